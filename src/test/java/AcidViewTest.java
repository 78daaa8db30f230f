/*
 * Drives the real viewer window as main builds it. Menu choices and scrollbar moves are handed to
 * handleEvent as AWT 1.0 Event objects on the event thread. The test then compares what paint
 * draws into an offscreen image with what the file's own text model draws through displayLine. The
 * Open item is fed by a file dialog that never shows, so no test waits on a modal window. Quitting
 * is tested in child JVMs, which run this class's main.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MediaTracker;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* the window as AcidView.main builds it; needs a display (xvfb-run) */
public class AcidViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    AcidView view;

    @Before
    public void start() {
        AcidView.main(new String[0]);
        // The cast fails unless the last frame getFrames lists is the window main just built.
        Frame[] frames = Frame.getFrames();
        view = (AcidView) frames[frames.length - 1];
    }

    @After
    public void close() throws Exception {
        // Disposing on the event thread keeps teardown in step with any event still being handled.
        EventQueue.invokeAndWait(() -> view.dispose());
    }

    /**
     * Searches every menu's items by label and returns null when none matches.
     */
    MenuItem item(String label) {
        MenuBar bar = view.getMenuBar();
        for (int m = 0; m < bar.getMenuCount(); m++)
            for (int i = 0; i < bar.getMenu(m).getItemCount(); i++)
                if (bar.getMenu(m).getItem(i).getLabel().equals(label))
                    return bar.getMenu(m).getItem(i);
        return null;
    }

    /* the event that choosing a menu item hands to handleEvent */
    Event menu(String label) {
        // Builds the same target, id and argument that choosing the item would deliver.
        return new Event(item(label), Event.ACTION_EVENT, label);
    }

    /* File > Open, with a dialog that has the file chosen already */
    void open(File file) throws Exception {
        // show does nothing, so the Open handler reads the directory and file set below without
        // blocking on a modal dialog.
        view.fileDialog = new FileDialog(view) {
            public void show() {}
        };
        // The directory is given with a trailing separator, the way a file dialog reports it.
        view.fileDialog.setDirectory(file.getParent() + File.separator);
        view.fileDialog.setFile(file.getName());
        EventQueue.invokeAndWait(() -> view.handleEvent(menu("Open")));
    }

    void scroll(Scrollbar bar, int id, int value) throws Exception {
        EventQueue.invokeAndWait(() -> {
            // The scrollbar clamps the value first, and the event carries the clamped value. For
            // example, a request of 1000 on a bar whose maximum is 15 arrives as 15.
            bar.setValue(value);
            view.handleEvent(new Event(bar, id, bar.getValue()));
        });
    }

    BufferedImage paint() throws Exception {
        // The image is the window's full 656 by 552 size, so paint's window coordinates map to it
        // one to one.
        BufferedImage shot = new BufferedImage(656, 552, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> view.paint(shot.getGraphics()));
        return shot;
    }

    /* the palette index of each pixel of the 640x400 text screen that paint draws */
    int[] drawn() throws Exception {
        BufferedImage shot = paint();
        byte[] palette = view.text.getPalette();
        int[] pixels = new int[640 * 400];
        for (int i = 0; i < pixels.length; i++) {
            // The 640 by 400 text screen starts at (4, 72) in the painted window.
            int rgb = shot.getRGB(4 + i % 640, 72 + i / 640) & 0xffffff;
            // A pixel stays -1 when it matches none of the 16 three-byte palette entries; if
            // entries repeat, the highest index wins.
            pixels[i] = -1;
            for (int c = 0; c < 16; c++)
                if (rgb == ((palette[c * 3] & 255) << 16 | (palette[c * 3 + 1] & 255) << 8 | (palette[c * 3 + 2] & 255)))
                    pixels[i] = c;
        }
        return pixels;
    }

    /* the screen that shows the text's rows from voff */
    static int[] expected(AcidText text, int voff) {
        // Draws at most 25 rows of 16 pixels, which fill the 400-pixel screen, starting at text
        // row voff. Rows past the text's end are not drawn. The pixels are copied into a new
        // array.
        int[] pixels = new int[640 * 400];
        for (int y = 0; y < 25 && voff + y < text.getHeight(); y++)
            text.displayLine(y, voff + y, 0);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = text.getPixels()[i];
        return pixels;
    }

    /* the colour that SGR 30-37 or 40-47 names */
    static final int[] COLOUR = {0, 4, 2, 6, 1, 5, 3, 7};

    /* an ANSI whose row r has background COLOUR[r % 8] */
    File ansi(String name, int rows) throws Exception {
        // With SGR 1, row r gets foreground 8 + COLOUR[(r / 8) % 8] and background COLOUR[r % 8].
        // COLOUR maps ANSI's black, red, green, yellow, blue, magenta, cyan, white order to PC
        // colour numbers, so 33 (yellow) becomes 6.
        StringBuilder ansi = new StringBuilder();
        for (int r = 0; r < rows; r++)
            ansi.append(AcidAnsiTest.CSI + "1;3" + (r / 8) % 8 + ";4" + r % 8 + "m" + name + " row " + r + "\r\n");
        return AcidAnsiTest.write(folder.newFile(name), ansi.toString().getBytes("ISO-8859-1"));
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 200 times, 50 ms apart, about ten seconds in all, then asserts once more so
        // a timeout fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startsWithItsMenusAndPicture() throws Exception {
        assertEquals(new Dimension(656, 552), view.size());
        StringBuilder menus = new StringBuilder();
        for (int m = 0; m < view.getMenuBar().getMenuCount(); m++) {
            Menu menu = view.getMenuBar().getMenu(m);
            menus.append(menu.getLabel()).append(':');
            for (int i = 0; i < menu.getItemCount(); i++)
                menus.append(' ').append(menu.getItem(i).getLabel());
            menus.append(';');
        }
        assertEquals("File: Open Quit;Help: About;", menus.toString());
        assertEquals("Help", view.getMenuBar().getHelpMenu().getLabel());

        // Waits until the startup picture has loaded before its width is read.
        MediaTracker tracker = new MediaTracker(view);
        tracker.addImage(view.image, 0);
        tracker.waitForID(0);
        assertEquals(640, view.image.getWidth(view));
        int rgb = paint().getRGB(320, 264);
        // The sampled pixel must have a blue byte above 0x30 while its red and green bytes stay
        // small.
        assertTrue(Integer.toHexString(rgb), (rgb & 0xff) > 0x30 && (rgb & 0xffff00) < 0x101000);
    }

    @Test
    public void opensAnAnsiAndShowsItsFirstRows() throws Exception {
        File file = ansi("colours.ans", 30);
        open(file);

        int[] shown = drawn();
        // The whole screen must equal the first 25 rows as the text model draws them.
        assertArrayEquals(expected(new AcidAnsi(file.getPath()), 0), shown);
        // Pixel (0, r * 16) is the top-left corner of screen row r and must show that row's
        // background.
        for (int r = 0; r < 25; r++)
            assertEquals(COLOUR[r % 8], shown[r * 16 * 640]);
        assertEquals(8, shown[6 * 640]);   /* the left stroke of the c that row 0 starts with */
    }

    @Test
    public void scrollsToTheLastRowAndOpensTheNextFileAtTheTop() throws Exception {
        File longer = ansi("long.ans", 70);
        File shorter = ansi("short.ans", 40);
        open(longer);

        // Seventy rows with 25 visible allow a top row of at most 45, so the last of the 50
        // line-downs are clamped.
        for (int i = 0; i < 50; i++)
            scroll(view.vScroll, Event.SCROLL_LINE_DOWN, view.vScroll.getValue() + 1);
        assertEquals(45, view.vScroll.getValue());
        int[] shown = drawn();
        assertArrayEquals(expected(new AcidAnsi(longer.getPath()), 45), shown);
        // Screen row 24 then shows text row 69, whose background is COLOUR[5], which is 5.
        assertEquals(COLOUR[69 % 8], shown[24 * 16 * 640]);

        scroll(view.vScroll, Event.SCROLL_LINE_UP, 44);
        assertArrayEquals(expected(new AcidAnsi(longer.getPath()), 44), drawn());
        scroll(view.vScroll, Event.SCROLL_ABSOLUTE, 10);
        assertArrayEquals(expected(new AcidAnsi(longer.getPath()), 10), drawn());

        // Opening a second file must show it from its top row, not at the scroll position left by
        // the first.
        open(shorter);
        assertArrayEquals(expected(new AcidAnsi(shorter.getPath()), 0), drawn());
    }

    /* a 120-column XBin whose column x of row y shows colour (x + y) % 16, as a full block or as a space */
    File wideXBin(String name, String id, int rows) throws Exception {
        // Even colours are drawn as character 219 (the full block in code page 437) in that colour
        // on colour + 8. Odd colours are a space with that colour as background. Either way, the
        // middle of cell (x, y) shows (x + y) % 16.
        int[] cells = new int[120 * rows * 2];
        for (int i = 0; i < 120 * rows; i++) {
            int colour = (i % 120 + i / 120) % 16;
            int other = (colour + 8) % 16;
            cells[i * 2] = colour % 2 == 0 ? 219 : ' ';
            cells[i * 2 + 1] = colour % 2 == 0 ? colour | other << 4 : other | colour << 4;
        }
        // Flags 0 means no palette, font or compression, so the raw cells follow the header.
        return AcidAnsiTest.write(folder.newFile(name), AcidXBinTest.xbin(id, 120, rows, 16, 0, cells));
    }

    void assertCellsFrom(int column, int row, int rows) throws Exception {
        int[] shown = drawn();
        // Samples pixel (x * 8 + 3, y * 16 + 7) inside each of 80 cells. With the view scrolled to
        // column and row, screen cell (x, y) must show (column + x + row + y) % 16.
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < 80; x++)
                assertEquals("cell " + x + "," + y, (column + x + row + y) % 16, shown[(y * 16 + 7) * 640 + x * 8 + 3]);
    }

    @Test
    public void opensAWideXBinAndScrollsItSideways() throws Exception {
        // 120 columns with 80 visible let one line step move the view one column right.
        open(wideXBin("wide.xb", "XBIN", 10));
        assertCellsFrom(0, 0, 10);
        scroll(view.hScroll, Event.SCROLL_LINE_DOWN, 1);
        assertCellsFrom(1, 0, 10);

        open(wideXBin("tall.xb", "XBIN", 40));
        scroll(view.vScroll, Event.SCROLL_ABSOLUTE, 1000);
        scroll(view.hScroll, Event.SCROLL_ABSOLUTE, 1000);
        // 40 rows with 25 visible stop at 15, and 120 columns with 80 visible stop at 40.
        assertEquals(15, view.vScroll.getValue());
        assertEquals(40, view.hScroll.getValue());
        assertCellsFrom(40, 15, 25);

        // After a file with a bad ID, the view holds neither a text nor an image producer.
        open(wideXBin("wrong.xb", "XBIM", 10));
        assertNull(view.text);
        assertNull(view.producer);
    }

    @Test
    public void scrollsAPictureToItsBottomRightCorner() throws Exception {
        BufferedImage picture = new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB);
        picture.getGraphics().setColor(java.awt.Color.blue);
        picture.getGraphics().fillRect(0, 0, 1200, 900);
        // Paints the bottom-right 20 by 20 corner red so the last shown pixel can be checked.
        for (int y = 880; y < 900; y++)
            for (int x = 1180; x < 1200; x++)
                picture.setRGB(x, y, 0xff0000);
        File file = folder.newFile("big.gif");
        ImageIO.write(picture, "gif", file);
        open(file);

        scroll(view.hScroll, Event.SCROLL_ABSOLUTE, 10000);
        scroll(view.vScroll, Event.SCROLL_ABSOLUTE, 10000);
        // The picture area is 640 by 480, so the scroll maxima are 1200 - 640 = 560 and 900 - 480
        // = 420.
        assertEquals(1200 - 640, view.hScroll.getValue());
        assertEquals(900 - 480, view.vScroll.getValue());
        // At those maxima, the picture's last pixel lands at (639, 543) of the window.
        assertEquals(0xff0000, paint().getRGB(639, 64 + 479) & 0xffffff);
    }

    @Test
    public void aboutShowsTheCreditAndOkayClosesIt() throws Exception {
        // invokeLater, not invokeAndWait, so a modal dialog cannot block this thread while it
        // stays open.
        EventQueue.invokeLater(() -> view.handleEvent(menu("About")));
        AVDialog[] about = new AVDialog[1];
        waitFor(() -> {
            for (Window window : Window.getWindows())
                if (window instanceof AVDialog && window.isShowing())
                    about[0] = (AVDialog) window;
            return about[0] != null;
        });
        assertEquals("About ACiDView 5.0b", about[0].getTitle());
        assertEquals("Code by Jane Example (c) Copyright 1997, Example Crew", ((Label) about[0].getComponent(0)).getText());

        // The dialog holds the credit label first and the Okay button second.
        Button okay = (Button) about[0].getComponent(1);
        // Posts the action a click would make, then waits until the dialog is disposed.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new ActionEvent(okay, ActionEvent.ACTION_PERFORMED, "Okay"));
        waitFor(() -> !about[0].isDisplayable());
    }

    @Test
    public void quitAndTheCloseBoxEndTheProgram() throws Exception {
        for (String how : new String[] {"Quit", "close"}) {
            // Runs this class's main in a child JVM that has the same classpath and shares this
            // process's output.
            Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), "AcidViewTest", how).inheritIO().start();
            // The child exits with 1 by itself after ten seconds, so status 0 shows that the
            // viewer ended the process.
            assertEquals(how, 0, program.waitFor());
        }
    }

    /* the program that the quit test starts: it ends by itself only with code 1 */
    public static void main(String[] args) throws Exception {
        AcidViewTest test = new AcidViewTest();
        test.start();
        // Quit goes through the menu, while close posts the WINDOW_CLOSING event a close box would
        // send.
        if (args[0].equals("Quit"))
            EventQueue.invokeLater(() -> test.view.handleEvent(test.menu("Quit")));
        else
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(test.view, WindowEvent.WINDOW_CLOSING));
        Thread.sleep(10000);
        System.exit(1);
    }
}
