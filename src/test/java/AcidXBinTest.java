/*
 * Builds XBin files byte by byte, header then data, opens them with AcidXBin and checks the
 * palette it scales, the four compressed run kinds, a file's own font and the headers it refuses.
 * Files go in a temporary folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AcidXBinTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /* an XBin header followed by the given bytes */
    static byte[] xbin(String id, int width, int height, int fontSize, int flags, int... data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ID must be at least four characters; only its first four bytes are written.
        out.write(id.getBytes(), 0, 4);
        // After the 26 byte come width and height as little-endian 16-bit values, then font height
        // and flags. write keeps only the low 8 bits of each value, so width 120 is written as
        // 120, 0.
        int[] header = {26, width, width >> 8, height, height >> 8, fontSize, flags};
        for (int b : header)
            out.write(b);
        for (int b : data)
            out.write(b);
        return out.toByteArray();
    }

    AcidXBin open(byte[] data) throws Exception {
        File file = folder.newFile();
        return new AcidXBin(AcidAnsiTest.write(file, data).getPath());
    }

    @Test
    public void readsThePaletteAndTheFourKindsOfRun() throws Exception {
        // 48 palette bytes (16 colours of three bytes), then 22 bytes of runs.
        int[] data = new int[48 + 22];
        for (int i = 0; i < 48; i++)
            data[i] = i;
        // A run's top two bits pick its kind and its low six bits hold the count minus one. For
        // example, 0xc9 is kind 3 with 9 + 1 = 10 cells, exactly the second row.
        int[] runs = {0x01, 'a', 0x1f, 'b', 0x2e,      /* two cells as they are */
                      0x42, 'c', 0x11, 0x12, 0x13,     /* one char, three attributes */
                      0x82, 0x4e, 'd', 'e', 'f',       /* one attribute, three chars */
                      0xc1, 'g', 0x07,                 /* one cell twice */
                      0xc9, ' ', 0x70};                /* the next row, ten times */
        System.arraycopy(runs, 0, data, 48, runs.length);
        // Flags 1 | 4 give a palette and compressed data on a 10 by 2 grid.
        File file = AcidAnsiTest.write(folder.newFile(), xbin("XBIN", 10, 2, 16, 1 | 4, data));
        // An unchanged descriptor count after construction shows the file was closed.
        int files = AcidAnsiTest.openFiles();
        AcidXBin text = new AcidXBin(file.getPath());

        assertEquals(files, AcidAnsiTest.openFiles());
        assertTrue(text.isOpened());
        assertEquals(2, text.getHeight());
        assertEquals(20, text.getWidth());
        // Each six-bit palette value comes back multiplied by 4, so 47 becomes 188.
        for (int i = 0; i < 48; i++)
            assertEquals((byte) (i * 4), text.getPalette()[i]);
        // Two cells from the first run, three from each of the next two, and two repeated cells.
        String chars = "abcccdefgg";
        int[] attrs = {0x1f, 0x2e, 0x11, 0x12, 0x13, 0x4e, 0x4e, 0x4e, 0x07, 0x07};
        for (int x = 0; x < 10; x++) {
            AcidAnsiTest.assertCell(text, 0, x, chars.charAt(x), attrs[x]);
            AcidAnsiTest.assertCell(text, 1, x, ' ', 0x70);
        }
    }

    @Test
    public void drawsWithTheFontItHolds() throws Exception {
        // Flags 2 give a 4096-byte font, 256 glyphs of 16 rows, followed by one cell.
        int[] data = new int[4096 + 2];
        // 0xf0 sets the left four pixels of each row of A.
        for (int y = 0; y < 16; y++)
            data['A' * 16 + y] = 0xf0;
        data[4096] = 'A';
        data[4097] = 0x1f;
        AcidXBin text = open(xbin("XBIN", 1, 1, 16, 2, data));

        assertTrue(text.isOpened());
        // Attribute 0x1f draws A's set pixels as 15 and its clear ones as 1.
        text.displayLine(0, 0, 0);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 8; x++)
                assertEquals(x < 4 ? 15 : 1, text.getPixels()[y * 640 + x]);
    }

    @Test
    public void refusesWhatItCannotShow() throws Exception {
        int[] cell = {'A', 7};
        // A wrong ID, zero width, the 512-character flag 16 and a font height of 8 each leave the
        // file unopened.
        assertFalse("wrong ID", open(xbin("XBIM", 1, 1, 16, 0, cell)).isOpened());
        assertFalse("width 0", open(xbin("XBIN", 0, 1, 16, 0, cell)).isOpened());
        assertFalse("512 characters", open(xbin("XBIN", 1, 1, 16, 16, cell)).isOpened());
        assertFalse("font size 8", open(xbin("XBIN", 1, 1, 8, 0, cell)).isOpened());
    }
}
