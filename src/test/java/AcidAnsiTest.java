/*
 * Checks that AcidAnsi turns an ANSI file's text, SGR colour codes and cursor codes into a buffer
 * of two bytes per cell (character, then attribute), and that it draws a row through the glyphs of
 * AcidView.fnt. Each test writes its bytes to a temporary file, constructs the reader on that path
 * and reads the binary buffer directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AcidAnsiTest {
    /**
     * The escape-and-bracket control sequence introducer that begins each cursor and colour code
     * in these tests.
     */
    static final String CSI = "\033[";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns the file it was given so that a call can sit inside the constructor's argument.
     */
    static File write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /**
     * The font holds 256 glyphs of 16 one-byte rows, so row y of glyph c is at c * 16 + y. The
     * assert fails unless one read fills all 4096 bytes. The file is looked up in the working
     * directory.
     */
    static byte[] font() throws Exception {
        byte[] font = new byte[4096];
        FileInputStream in = new FileInputStream("AcidView.fnt");
        assertEquals(4096, in.read(font));
        in.close();
        return font;
    }

    /* the files that this program holds open, on Linux */
    static int openFiles() {
        return new File("/proc/self/fd").list().length;
    }

    /**
     * getWidth is the row length in bytes, two per cell, so a cell's character is at row *
     * getWidth + column * 2 and its attribute is the byte after it.
     */
    static void assertCell(AcidText text, int row, int column, int ch, int attr) {
        assertEquals("char at " + row + "," + column, (byte) ch, text.binary[row * text.getWidth() + column * 2]);
        assertEquals("attr at " + row + "," + column, (byte) attr, text.binary[row * text.getWidth() + column * 2 + 1]);
    }

    @Test
    public void readsColoursAndCursorCodesAndDrawsTheCells() throws Exception {
        // Trace: 2J clears the junk and homes the cursor. Bold 33 on 44 gives attribute 0x1e
        // (foreground 8 + 6, background 1), and 0m resets it to 0x07. 3C skips cells 1 to 3, which
        // stay zero. s saves (0,5), 3;5H writes C at row 2 column 4, and u puts D back at (0,5).
        // 2D then K erase Y and Z, and the lone LF puts E at column 0 of row 2. Ctrl-Z ends the
        // input before F, so the height is 3.
        String ansi = "junk\r\n" + CSI + "2J" + CSI + "1;33;44mA" + CSI + "0m" + CSI + "3CB" + CSI + "s"
                + CSI + "3;5HC" + CSI + "uD\r\nXYZ" + CSI + "2D" + CSI + "K\nE\r\n\032F\r\n\r\n";
        AcidAnsi text = new AcidAnsi(write(folder.newFile("test.ans"), ansi.getBytes("ISO-8859-1")).getPath());

        assertTrue(text.isOpened());
        assertEquals(3, text.getHeight());
        assertCell(text, 0, 0, 'A', 0x1e);
        assertCell(text, 0, 1, 0, 0);
        assertCell(text, 0, 4, 'B', 0x07);
        assertCell(text, 2, 4, 'C', 0x07);
        assertCell(text, 0, 5, 'D', 0x07);
        assertCell(text, 1, 0, 'X', 0x07);
        assertCell(text, 1, 1, 0, 0);
        assertCell(text, 2, 0, 'E', 0x07);
        assertCell(text, 3, 0, 0, 0);

        // Draws text row 0 onto screen row 0 with no sideways offset. Each set font bit, read from
        // the high bit leftwards, must give foreground 14 and each clear bit background 1.
        text.displayLine(0, 0, 0);
        byte[] font = font();
        int set = 0;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 8; x++) {
                boolean bit = (font['A' * 16 + y] & (0x80 >> x)) != 0;
                assertEquals(bit ? 14 : 1, text.getPixels()[y * 640 + x]);
                set += bit ? 1 : 0;
            }
        }
        // Keeps a blank glyph from letting the loop pass without testing anything.
        assertTrue(set > 0);
    }

    @Test
    public void keepsTheCursorInTheBufferAndClosesTheFile() throws Exception {
        StringBuilder ansi = new StringBuilder(CSI + "1;33m");
        for (int r = 0; r < 30; r++)
            ansi.append("\r\n");
        // After 30 line ends the cursor is on row 30, so B moves down and A lands on row 31. H
        // homes the cursor for B. 500;90H is clamped to row 399 column 79, the buffer's last cell.
        // Bold 33 with no background gives 0x0e.
        ansi.append(CSI + "BA" + CSI + "HB" + CSI + "500;90HC");
        File file = write(folder.newFile("cursor.ans"), ansi.toString().getBytes("ISO-8859-1"));
        int files = openFiles();
        AcidAnsi text = new AcidAnsi(file.getPath());

        // An equal descriptor count shows that the constructor closed the file it read.
        assertEquals(files, openFiles());
        assertCell(text, 31, 0, 'A', 0x0e);
        assertCell(text, 0, 0, 'B', 0x0e);
        assertCell(text, 399, 79, 'C', 0x0e);
    }

    @Test
    public void aMissingFileIsNotOpened() {
        // A missing file gives an unopened reader, with no exception thrown.
        assertFalse(new AcidAnsi(new File(folder.getRoot(), "none.ans").getPath()).isOpened());
    }
}
