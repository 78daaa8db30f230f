/*
 * Runs the main window. The File menu picks a file through a dialog and routes it by name suffix
 * to the image loader, the binary text reader or the escape-sequence reader. For text, the
 * reader's pixel buffer is wrapped in an AnsiImage producer. paint then redraws only the text
 * lines a scroll exposes and rebuilds the image from that shared buffer. Scroll events call
 * update, which goes straight to paint. With no text loaded, paint draws a plain image offset by
 * the scroll values.
 */
import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Scrollbar;
import java.awt.image.ImageProducer;

public class AcidView extends Frame {
    Scrollbar hScroll;
    Scrollbar vScroll;
    /**
     * The offsets from the previous paint, which paint compares with the current scroll values to
     * see how far the view moved.
     */
    int oldHoff;
    int oldVoff;
    int voff;
    int hoff;
    FileDialog fileDialog;
    AcidText text;
    ImageProducer producer;
    /**
     * Added to the 640 by 480 window size in main, and subtracted in openFile when deciding
     * whether an image needs scrolling.
     */
    static int hSize = 16;
    static int vSize = 72;
    Image image;

    public AcidView() {
        super("ACiD View for Java v5.0beta");
        MenuBar menuBar;
        Menu menu;

        setLayout(new BorderLayout());

        menuBar = new MenuBar();
        setMenuBar(menuBar);

        menu = new Menu("File");
        menu.add(new MenuItem("Open"));
        menu.add(new MenuItem("Quit"));
        menuBar.add(menu);

        menu = new Menu("Help");
        menu.add(new MenuItem("About"));
        menuBar.add(menu);
        menuBar.setHelpMenu(menu);

        fileDialog = new FileDialog(this, "Open File", FileDialog.LOAD);

        // Both scrollbars start with no range, so they do nothing until a file sets their values.
        hScroll = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 0);
        vScroll = new Scrollbar(Scrollbar.VERTICAL, 0, 1, 0, 0);
        add("East", vScroll);
        add("South", hScroll);

        image = getToolkit().getImage("AcidView.jpg");
    }

    public void paint(Graphics g) {
        int length;

        oldVoff = voff;
        oldHoff = hoff;

        voff = vScroll.getValue();
        hoff = hScroll.getValue();

                   /* text mode and moving */

        if (producer != null) {
            if (voff > oldVoff && voff < oldVoff + 25) {
                length = (voff - oldVoff) * 640 * 16;
                for (int i = 0; i < (25 - (voff - oldVoff)) * 640 * 16; i++)
                    text.getPixels()[i] = text.getPixels()[i + length];

                for (int y = (25 - (voff - oldVoff)); y < 25; y++)
                    text.displayLine(y, voff + y, hoff);
            } else if (voff < oldVoff && voff + 25 > oldVoff) {
                length = (oldVoff - voff) * 640 * 16;
                // A scroll up copies backwards from the end of the 256000-entry (640 x 400)
                // buffer, so each source row is read before it is overwritten; the new top lines
                // are then redrawn.
                for (int i = 256 * 1000 - 1; i >= 256 * 1000 - (25 - (oldVoff - voff)) * 640 * 16; i--)
                    text.getPixels()[i] = text.getPixels()[i - length];
                for (int y = 0; y < (oldVoff - voff); y++)
                    text.displayLine(y, voff + y, hoff);
            } else if (voff != oldVoff) {
                for (int y = 0; y < 25; y++)
                    text.displayLine(y, voff + y, hoff);
            }

            // A horizontal move redraws every visible line from the new column, stopping at the
            // text's height.
            if (hoff != oldHoff) {
                for (int y = 0; y < 25 && voff + y < text.getHeight(); y++)
                    text.displayLine(y, voff + y, hoff);
            }

            // createImage pulls the current buffer through the producer again, so the lines drawn
            // above appear in the new image.
            image = createImage(producer);

            g.drawImage(image, 4, 72, 640, 400, this);
        }
        else {
            if (image != null) {
                g.drawImage(image, -hoff, 64 - voff, this);
            }
        }
    }

    /**
     * Calls paint directly, skipping the default clearing of the window before painting.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public boolean handleEvent(Event event) {
        switch (event.id) {
            case Event.WINDOW_DESTROY:
                System.exit(0);
                return true;
            case Event.SCROLL_LINE_UP:
            case Event.SCROLL_LINE_DOWN:
            case Event.SCROLL_PAGE_UP:
            case Event.SCROLL_PAGE_DOWN:
            case Event.SCROLL_ABSOLUTE:
                // Each scroll action repaints at once through a new Graphics, which is disposed
                // afterwards.
                Graphics g = getGraphics();
                update(g);
                g.dispose();
                return true;
            case Event.ACTION_EVENT:
                if (event.target instanceof MenuItem) {
                    if (event.arg.equals("Open")) {
                        // show() on the modal dialog blocks until a file is picked. A cancel
                        // leaves getFile null, so nothing is opened.
                        fileDialog.show();
                        String file = fileDialog.getFile();
                        if (file != null && !file.equals("")) {
                            openFile(fileDialog.getDirectory(), file);
                        }
                        return true;
                    }
                    if (event.arg.equals("Quit")) {
                        System.exit(0);
                        return true;
                    }
                    if (event.arg.equals("About")) {
                        new AVDialog(this, "About ACiDView 5.0b",
                                "Code by Jane Example (c) Copyright 1997, Example Crew");
                    }
                }
        }
              /* otherwise: */
        return super.handleEvent(event);
    }

    /**
     * Resets the view, blanks the window and loads by suffix. Suffixes match case-sensitively, so
     * ".GIF" or any unknown extension is read as escape-sequence text.
     */
    private void openFile(String dir, String fileName) {
        image = null;
        producer = null;
        voff = 0;
        hoff = 0;
        // clean only requests a garbage collection; it runs before loading and again after it.
        clean();

        Graphics g = getGraphics();
        g.setColor(getBackground());
        g.fillRect(0, 0, size().width, size().height);
        g.dispose();

        if (fileName.endsWith(".gif") || fileName.endsWith(".jpg")) {
                      /* open an image */
            image = getToolkit().getImage(dir + fileName);

            MediaTracker mediaTracker;
            mediaTracker = new MediaTracker(this);
            mediaTracker.addImage(image, 0);
            try {
                // Waits for the image to finish loading so its width and height can be read; an
                // interrupt is swallowed.
                mediaTracker.waitForID(0);
            } catch (Exception interrupted) {
            }

            if (image.getWidth(this) > size().width - hSize) {
                // The maximum is the overflow plus the visible amount, so the value ranges over
                // the overflow. A 1000-pixel image in a 656-wide window gives 1000 - 640 + 656 =
                // 1016, so the value can reach 360.
                hScroll.setValues(0, size().width, 0, image.getWidth(this) - (size().width - hSize) + size().width);
                hScroll.setPageIncrement(size().width);
            }
            else {
                hScroll.setValues(0, 1, 0, 0);
            }

            if (image.getHeight(this) > size().height - vSize) {
                vScroll.setValues(0, size().height, 0, image.getHeight(this) - (size().height - vSize) + size().height);
                vScroll.setPageIncrement(size().height);
            }
            else {
                vScroll.setValues(0, 1, 0, 0);
            }
        } else if (fileName.endsWith(".xb")) {
                     /* open an xbin */
            text = new AcidXBin(dir + fileName);
            if (text.isOpened()) {
                // The vertical range is the height in lines with 25 visible; the horizontal range
                // is the number of cells with 80 visible.
                vScroll.setValues(0, 25, 0, text.getHeight());
                vScroll.setPageIncrement(25);
                hScroll.setValues(0, 80, 0, text.getWidth() / 2);
                hScroll.setPageIncrement(80);

                // The producer shares the reader's pixel array, so displayLine's drawing is what
                // the producer sends.
                producer = new AnsiImage(text.getPixels(), text.getPalette());
                // Only the first screen is drawn now, fewer lines when the file is shorter than
                // 25.
                int lines = 25;
                if (text.getHeight() < lines)
                    lines = text.getHeight();

                for (int line = 0; line < lines; line++)
                    text.displayLine(line, line, 0);
            } else {
                // A failed load leaves producer and image null, so paint draws nothing.
                text = null;
            }
        } else {
              /* open an ansi */
            text = new AcidAnsi(dir + fileName);
            if (text.isOpened()) {
                vScroll.setValues(0, 25, 0, text.getHeight());
                vScroll.setPageIncrement(25);
                // Escape-sequence text is always 80 columns, so the horizontal bar gets no range.
                hScroll.setValues(0, 1, 0, 0);

                producer = new AnsiImage(text.getPixels(), text.getPalette());
                int lines = 25;
                if (text.getHeight() < lines)
                    lines = text.getHeight();

                for (int line = 0; line < lines; line++)
                    text.displayLine(line, line, 0);
            } else {
                text = null;
            }
        }

        clean();

        repaint();
    }

    private void clean() {
        Runtime.getRuntime().gc();
    }

    public static void main(String[] args) {
        AcidView app = new AcidView();
        app.resize(640 + hSize, 480 + vSize);
        app.show();
    }
}
