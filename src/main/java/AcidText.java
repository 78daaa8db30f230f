/*
 * Holds the state both text readers share: a cell buffer of character and attribute byte pairs, a
 * bitmap font, and a 640-pixel-wide buffer of colour indexes. Subclasses fill binary, font, width
 * and height. displayLine then draws a row of cells as 8 by 16 glyphs through printCh, and getCh
 * and close serve the readers.
 */
import java.io.FileInputStream;
import java.io.IOException;

public abstract class AcidText {
    byte[] pixels;
    byte[] binary;
    int height;
    boolean opened;
    int ch;
    int width;
    int column;
    byte[] font;

    public int getHeight() { return height; }

    public boolean isOpened() { return opened; }

    public int getWidth() { return width; }

    public byte[] getPixels() { return pixels; }

    public abstract byte[] getPalette();

    public void displayLine(int line, int row, int col) {
            // width counts bytes per row, so row * width + col * 2 is the first cell shown. At
            // most 80 cells are drawn, fewer when width / 2 is smaller.
            int offset = row * width + col * 2;
            column = 0;
            while (column < width / 2 && column < 80) {
                printCh(binary[offset], column, line, binary[offset + 1]);
                offset = offset + 2;
                column = column + 1;
            }
    }
    
    private void printCh(int chint, int col, int line, byte attr) {
        int j;
        byte[] bitmask = {      -128,64,32,16,8,4,2,1};
        int offset;
        int attrint;
        int y;

        attrint = attr;

        // Java bytes are signed, so both values are lifted into 0..255 before use; -1 becomes 255.
        if (chint < 0)
            chint = 256 + chint;
        if (attrint < 0)
            attrint = 256 + attrint;

        offset = chint * 16;
        // Each text line covers 16 pixel rows of 640, and each column is 8 pixels wide.
        y = line * 640 * 16 + col * 8;
        for (int row = 0; row < 16; row++) {
            byte paint = font[offset];
            for (j = 0; j < 8; j++) {
                // Clear font bits take the high attribute nibble and set bits the low one, so
                // attribute 0x1E draws colour 14 on colour 1.
                if ((paint & bitmask[j]) == 0) {
                    pixels[y + j] = (byte)((attrint / 16) & 15);
                } else {
                    pixels[y + j] = (byte)(attrint & 15);
                }
            }
            offset = offset + 1;
            y = y + 640;
        }
    }

    public boolean getCh(FileInputStream inputFile) {
        try {
            ch = inputFile.read();
        } catch (IOException getChIOerror){
            return true;
        }

        if (ch == 26	/* ^Z	*/ ||
                ch == -1) {
            return true;
        }
        return false;
    }

    void close(FileInputStream inputFile) {
        try {
            if (inputFile != null)
                inputFile.close();
        } catch (IOException itsOkay) {}
    }
}
