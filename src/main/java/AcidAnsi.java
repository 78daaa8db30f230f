/*
 * Loads a text file of ANSI escape sequences into an 80-column buffer of character and attribute
 * byte pairs, which the base class later draws with a 16-line bitmap font read from a fixed font
 * file. The constructor allocates the buffers, opens both files, reads the font and then runs the
 * parser. opened stays false if either file is missing or the font read fails. readAnsi reads the
 * stream one byte at a time through getCh. It tracks a cursor and a current attribute byte, and
 * writes each printable character into its cell with that attribute.
 */
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AcidAnsi extends AcidText {
    public AcidAnsi(String filename) {
        FileInputStream fontFile;

        // Room for 256 glyphs of 16 bytes each, matching the chint * 16 offset and the 16-row loop
        // in printCh.
        font = new byte[4096];
        // Each of up to 400 rows takes 160 bytes: 80 cells, each a character byte followed by an
        // attribute byte.
        binary = new byte[160 * 400];
        // One palette index per pixel for a 640 by 400 view, which is 25 text lines of 16 pixel
        // rows each.
        pixels = new byte[640 * 400];

        // Starts as null so the catch block can pass it to close, which skips a null stream when
        // the first open failed.
        FileInputStream inputAnsi = null;

        try {
            inputAnsi = new FileInputStream(filename);
            fontFile = new FileInputStream("AcidView.fnt");
        } catch (FileNotFoundException notFound) {
            close(inputAnsi);
            return;
        }

        try {
            fontFile.read(font);
            fontFile.close();
        } catch (IOException fontIOerror) {
            close(fontFile);
            close(inputAnsi);
            return;
        }

        // Every exit of readAnsi returns true, so opened is set whenever both files opened and the
        // font was read.
        opened = readAnsi(inputAnsi);
        close(inputAnsi);
    }

    /**
     * Builds a new array on each call: 16 RGB triples, 48 bytes, in the order AnsiImage's
     * IndexColorModel reads them.
     */
    public byte[] getPalette() {
        byte[] palette =
                {      0,      0,      0, 0x00, 0x00, (byte) 0xaa, 0x00, (byte) 0xaa,
                       0, 0x00, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, 0x00, 0x00, (byte) 0xaa,
                       0, (byte) 0xaa, (byte) 0xaa, 0x55, 0x00, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa,
                0x55, 0x55, 0x55, 0x55, 0x55, (byte) 0xff, 0x55, (byte) 0xff,
                0x55, 0x55, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x55, 0x55, (byte) 0xff,
                0x55, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x55, (byte) 0xff, (byte) 0xff, (byte) 0xff};

        return palette;
    }

    /**
     * Interprets ESC [ params letter sequences for cursor moves, cursor save and restore,
     * attribute changes and clearing, and stores every other byte as a cell. width stays fixed at
     * 160 bytes per row, and height follows the cursor row after each plain character.
     */
    private boolean readAnsi(FileInputStream ansi) {
        int k;
        // printCh draws the low nibble as the foreground index and the high nibble as the
        // background index.
        byte attr = 0x07;
        /* SGR code, attribute mask, attribute bits */
        byte[] sgrTable = {   0,0x00,0x07, 1,(byte)0xff,0x08, 4,(byte)0xf8,0x01,
                              5,(byte)0xff,(byte)0x80, 7,(byte)0xf8,0x70, 8,(byte)0x88,0x00,
                             30,(byte)0xf8,0x00,31,(byte)0xf8,0x04,32,(byte)0xf8,0x02,
                             33,(byte)0xf8,0x06,34,(byte)0xf8,0x01,35,(byte)0xf8,0x05,
                             36,(byte)0xf8,0x03,37,(byte)0xf8,0x07,40,(byte)0x8f,0x00,
                             41,(byte)0x8f,0x40,42,(byte)0x8f,0x20,43,(byte)0x8f,0x60,
                             44,(byte)0x8f,0x10,45,(byte)0x8f,0x50,46,(byte)0x8f,0x30,
                             47,(byte)0x8f,0x70,-1 };
        int i;
        // Holds up to six numeric parameters. The ';' handling stops advancing p at index 5, so
        // any further parameters overwrite the last slot.
        int[] params = new int[6];
        int p;
        int column = 0;
        int row = 0;
        int savedColumn = 0;
        int savedRow = 0;

        height = 0;
        width = 160;
               /* parsing */

        do {
            // getCh returns true at end of stream, on a read error or on a 0x1A byte, so any of
            // these ends parsing with what has been read so far.
            if (getCh(ansi)) return true;

            if (ch == 27) {
                if (getCh(ansi)) return true; /* read the character after the escape code */
                // Only ESC followed by '[' starts a sequence; for any other following byte,
                // nothing is stored and that byte is dropped.
                if (ch == '[') {
                    // Only the first two slots are reset here; each later slot is zeroed when a
                    // ';' moves to it.
                    p = 0;
                    params[0] = 0;
                    params[1] = 0;
                    // Keeps reading until a byte in 'A'..'u' arrives. That range covers both
                    // upper- and lower-case final letters, and the byte both names the command and
                    // ends the loop.
                    do {
                        if (getCh(ansi)) return true;
                        // '?' becomes a zero digit, so ESC [ ? 7 h parses as parameter 7, and the
                        // 'h' just ends the sequence.
                        if (ch == '?') ch = '0'; /* eliminate question mark */
                        if (ch >= '0' && ch <= '9') {
                            // Digits accumulate in decimal: "12" gives 1, then 1 * 10 + 2 = 12.
                            params[p] = params[p] * 10 + ch - '0';
                        }
                        if (ch == ';') {
                            if (p < 5) p++;
                            params[p] = 0;
                        }
                        // For cursor moves A to D, a missing or zero count means one, so ESC [ C
                        // moves right a single column.
                        if (ch >= 'A' && ch <= 'D' && params[0] == 0) {
                            params[0] = 1;
                        }
                        switch (ch) {
                            case 'H':
                            case 'f':
                                // Parameters are 1-based row;column, clamped to 1..400 and 1..80
                                // and then made 0-based, so ESC [ 5 ; 10 H puts the cursor at row
                                // 4, column 9.
                                row = Math.min(Math.max(params[0], 1), 400) - 1;
                                column = Math.min(Math.max(params[1], 1), 80) - 1;
                            break;
                            case 'A': {
                                // A move up that would pass row 0 is skipped entirely rather than
                                // stopping at the top; the left move at 'D' behaves the same way.
                                if (row >= params[0]) {
                                    row = row - params[0];
                                }
                            }
                            break;
                            case 'B': {
                                row = row + params[0];
                                // Moves down and right clamp to the last row and column instead.
                                if (row > 399) {
                                    row = 399;
                                }
                            }
                            break;
                            case 'C': {
                                column = column + params[0];
                                if (column > 79) {
                                    column = 79;
                                }
                            }
                            break;
                            case 'D': {
                                if (column >= params[0]) {
                                    column = column - params[0];
                                }
                            }
                            break;
                            case 's': {
                                savedColumn = column;
                                savedRow = row;
                            }
                            break;
                            case 'u': {
                                column = savedColumn;
                                row = savedRow;
                            }
                            break;
                            case 'm': {
                                // Applies parameters 0..p in order, so ESC [ 1 ; 31 m applies code
                                // 1 and then code 31.
                                for (k = 0; k < p + 1; k++) {
                                    // The table is a list of code, mask and bits triples ended by
                                    // -1. A matching code keeps only the attribute bits inside its
                                    // mask and then ORs in its bits.
                                    for (i = 0; sgrTable[i] != -1; i = i + 3) {
                                        if (sgrTable[i] == params[k]) {
                                            attr = (byte)((attr & sgrTable[i+1]) | (sgrTable[i + 2]));
                                        }
                                    }
                                }
                            }
                            break;
                            case 'J': {
                                // Only parameter 2 clears: it zeroes the first 4000 bytes of
                                // binary (25 rows of 160), homes the cursor and resets height.
                                if (params[0] == 2) { /* ^[2J clear the screen*/
                                    for (k = 0; k < 4000; k++) {
                                        binary[k] = 0;
                                    }
                                    column = 0;row = 0;
                                    height = 0;
                                }
                            }
                            break;
                            case 'K': {
                                // Erases from the cursor to the end of the row, (80 - column)
                                // cells of two bytes each; at column 50 that is 60 bytes.
                                for (i = 0; i < ((80 - column) * 2); i++) {
                                    binary[160 * row + column * 2 + i] = 0;
                                }
                            }
                            break;
                        }
                    } while (ch < 'A' || ch > 'u');
                }
            } else {
                // CR only returns to column 0; LF also moves down one row.
                if (ch == '\n' || ch == '\r') {
                    column = 0;
                    if (ch == '\n')
                        row++;
                } else {
                    // A cell starts at 160 * row + 2 * column, so row 2, column 5 puts the
                    // character at 325 and the attribute at 326.
                    binary[160 * row + column * 2] = (byte) ch;
                    binary[160 * row + column * 2 + 1] = attr;
                    column++;
                    // Wraps to the next row after the 80th column.
                    if (column >= 80) {
                        column = 0;
                        row++;
                    }
                }
                height = row;
                // Parsing stops once the cursor reaches row 400, the buffer's row count.
                if(row>=400)return true;
            }
        } while (true);
    }
}
