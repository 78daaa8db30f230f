/*
 * Reads a binary text-art file into the shared character and attribute buffer: a fixed header, an
 * optional palette and font, then cell data stored either raw or in compressed runs. The
 * constructor sets a default 16-colour palette and opens the file and the default font; header
 * flags can then replace either. opened takes readXBin's result, which is false for a wrong
 * signature, a zero size, flag bit 16 set, a font height other than 16, or a read error.
 */
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AcidXBin extends AcidText {
    int x;
    int y;
    byte[] ID;
    byte eofChar;
    byte fontSize;
    byte flags;
    int xWidth;
    int xHeight;
    byte count;
    int x_char;
    int x_len;
    byte[] lineBuf;
    byte[] palette;

    public AcidXBin(String fileName) {
        FileInputStream fontFile;

        // Holds one run's payload; the largest, an uncompressed run of 64 cells, needs 128 bytes.
        lineBuf = new byte[1024];
        ID = new byte[4];
        palette = new byte[]{0, 0, 0, 0x00, 0x00, (byte) 0xaa, 0x00, (byte) 0xaa,
                0, 0x00, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, 0x00, 0x00, (byte) 0xaa,
                0, (byte) 0xaa, (byte) 0xaa, 0x55, 0x00, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa,
                0x55, 0x55, 0x55, 0x55, 0x55, (byte) 0xff, 0x55, (byte) 0xff,
                0x55, 0x55, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x55, 0x55, (byte) 0xff,
                0x55, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x55, (byte) 0xff, (byte) 0xff, (byte) 0xff};

        FileInputStream inputXbin = null;

        try {
            inputXbin = new FileInputStream(fileName);
            fontFile = new FileInputStream("AcidView.fnt");
        } catch (FileNotFoundException notFound) {
            close(inputXbin);
            return;
        }

        pixels = new byte[256000];
        font = new byte[4096];

        try {
            fontFile.read(font);
            fontFile.close();
        } catch (IOException fontIOerror) {
            close(fontFile);
            close(inputXbin);
            return;
        }

        opened = readXBin(inputXbin);
        close(inputXbin);
    }

    public byte[] getPalette() {
        return palette;
    }

    private boolean readXBin(FileInputStream xbin) {
        try {
            xbin.read(ID);
            eofChar = (byte) xbin.read();
            // Sizes are little-endian 16-bit values, low byte plus 256 times the high byte, so the
            // bytes 80, 0 give 80.
            xWidth = xbin.read(); xWidth = xWidth + 256 * xbin.read();
            xHeight = xbin.read(); xHeight = xHeight + 256 * xbin.read();
            fontSize = (byte) xbin.read();
            flags = (byte) xbin.read();
        } catch (IOException IDerror) {
            return false;
        }

        if (ID[0] != 'X' || ID[1] != 'B' || ID[2] != 'I' || ID[3] != 'N') return false;
        if (xWidth == 0 || xHeight == 0) return false;

        // Counts two bytes per cell per row, matching the indexing in displayLine.
        width = xWidth * 2;
        height = xHeight;
        binary = new byte[height * width];

        // Files with flag bit 16 set are rejected, as are fonts whose height is not 16.
        if ((flags & 16) != 0) return false;
        if (fontSize != 16) return false;

        // Bit 1 means a 48-byte palette follows. Each entry is multiplied by 4, so 63 becomes 252.
        if ((flags & 1) != 0) {
            try {
                xbin.read(palette);
            } catch (IOException paletteError) {
                return false;
            }

            // Uses the inherited column field as the loop counter.
            for (column = 0; column < 48; column++)
                palette [column] = (byte)(palette[column] * 4);
        }

        // Bit 2 means a font follows; it is read over the default font, up to the array's 4096
        // bytes.
        if ((flags & 2) != 0) {
            try {
                xbin.read(font);
            } catch (IOException fontError) {
                return false;
            }
        }

        y = 0;
        // Bit 4 selects run compression; without it, all cells are read raw in one call.
        if ((flags & 4) != 0) {
            while (y < xHeight) {
                x = 0;
                while (x < xWidth) {
                    try {
                        x_char = xbin.read();
                    } catch (IOException x_charError) {
                        return false;
                    }
                    // The top two bits of each run byte give its type, and the low six give its
                    // length minus one. 0xC4 means 5 cells repeating a single character and
                    // attribute pair.
                    x_len = (x_char & 63) + 1; /* x_len is 1 to 64 */

                    try {
                        // Payload sizes: two bytes per cell when raw; one shared byte plus one per
                        // cell when only the character or only the attribute repeats; two bytes
                        // when both repeat.
                        switch (x_char & 192) {
                            case 0:
                                xbin.read(lineBuf, 0, x_len * 2);
                                break;
                            case 64:
                            case 128:
                                xbin.read(lineBuf, 0, x_len + 1);
                                break;
                            case 192:
                                xbin.read(lineBuf, 0, 2);
                                break;
                        }
                    } catch (IOException blockError) {
                        return false;
                    }

                    byte ch;
                    byte attr;

                    ch = 32;
                    attr = 7;

                    count = 0;
                    while (count < x_len) {
                        switch (x_char & 192) {
                            case 0: /* no rle at all */
                                ch = lineBuf[count * 2];
                                attr = lineBuf[count * 2 + 1];
                                break;
                            case 64: /* rle ch only */
                                ch = lineBuf[0];
                                attr = lineBuf[count + 1];
                                break;
                            case 128: /* rle attr only */
                                ch = lineBuf[count + 1];
                                attr = lineBuf[0];
                                break;
                            case 192: /* rle ch and attr */
                                ch = lineBuf[0];
                                attr = lineBuf[1];
                                break;
                        }

                        // Each cell lands at y * width + (x + count) * 2, the same layout
                        // displayLine reads.
                        binary[y * width + (x + count) * 2] = ch;
                        binary[y * width + (x + count) * 2 + 1] = attr;
                        count++;
                    }
                    // x advances by the run length, and the row ends once x reaches the header
                    // width.
                    x = x + x_len;
                }
                y++;
            }
        } else {
            try {
                xbin.read(binary,0,height*width);
            } catch(IOException imageError){
                return false;
            }
        }
        return true;
    }
}
