/**
 * Draws text with a font read as 256 glyph records, each kept as a width, height and vertical
 * offset byte followed by a bit-packed mask, row by row and low bit first. Drawing expands one
 * glyph's bits into a static int buffer as ARGB pixels, either plain or as a one-pixel outline,
 * hands it to Renderer.drawRgbClipped and moves x right by width + 1, plus 2 when bold.
 * measureChars sums the same advance rule through getCharWidth.
 */
public final class BitmapFont {
    private static int[] scratch = null;
    public int lineHeight;
    public boolean bold;
    private byte[][] glyphs;

    public BitmapFont(ByteStream stream) {
        int scratchSize = 0;
        this.glyphs = new byte[256][];

        for(int charCode = 0; charCode < 256; ++charCode) {
            byte width = stream.readByte();
            if (width != 0) {
                byte height = stream.readByte();
                int pixelCount = (255 & width) * (255 & height);
                // The buffer must also fit the outlined grid, one pixel larger on each side, so a
                // 5 by 7 glyph needs 7 * 9 = 63 ints.
                if ((2 + (255 & width)) * (2 + (255 & height)) > scratchSize) {
                    scratchSize = (2 + (255 & width)) * (2 + (255 & height));
                }

                // The record is copied from the width byte on: three header bytes plus one bit per
                // pixel rounded up, so a 5 by 7 glyph takes 3 + 5 = 8 bytes.
                this.glyphs[charCode] = stream.subBytes(stream.getPosition() - 2, 3 + (pixelCount + 7) / 8);
                stream.seek(stream.getPosition() - 2 + 3 + (pixelCount + 7) / 8);
            } else {
                // A zero width has no other bytes; its glyph is three zero header bytes.
                this.glyphs[charCode] = new byte[3];
            }
        }

        // Line height is the space glyph's offset byte.
        this.lineHeight = this.glyphs[32][2];
        // The buffer is static, shared by every font, and only ever grows.
        if (scratch == null || scratch.length < scratchSize) {
            scratch = new int[scratchSize];
        }

    }

    public final int getCharWidth(char ch) {
        if (ch == 0) {
            return 0;
        } else {
            int width;
            // Characters map to glyphs by their low eight bits; a zero-width glyph advances
            // nothing.
            return (width = this.glyphs[ch & 255][0]) == 0 ? 0 : (this.bold ? width + 2 : width) + 1;
        }
    }

    public final void drawChars(char[] chars, int offset, int count, int x, int y, boolean outlined, int color) {
        int startX = x;

        while(count > 0) {
            char ch = chars[offset];
            switch(ch) {
                case '\n':
                    x = startX;
                    y += this.lineHeight;
                    break;
                case '\u00ad':
                    // A soft hyphen shows as '-' only at the end of the run or before a newline;
                    // elsewhere it is drawn with its own glyph.
                    if (count != 1 && chars[offset + 1] != '\n') {
                        break;
                    }

                    ch = '-';
                    break;
            }

            x = this.drawSingleChar(ch, x, y, outlined, color);
            ++offset;
            --count;
        }

    }

    public final int measureChars(char[] chars, int offset, int count) {
        int totalWidth = 0;

        while(count > 0) {
            totalWidth += this.getCharWidth(chars[offset]);
            ++offset;
            --count;
        }

        return totalWidth;
    }

    private int drawSingleChar(char ch, int x, int y, boolean outlined, int color) {
        int width = 255 & this.glyphs[ch & 255][0];
        if (width == 0) {
            return x;
        } else {
            int height;
            // A glyph with width but no height draws nothing yet still advances x.
            if ((height = 255 & this.glyphs[ch & 255][1]) > 0) {
                y += 255 & this.glyphs[ch & 255][2];
                // With full alpha, color times a mask bit is either the opaque color or 0, a fully
                // transparent pixel.
                color |= -16777216;
                int row;
                int column;
                int target;
                int bitIndex;
                int pixel;
                if (outlined) {
                    // Each set pixel is spread to its four neighbours in a grid one pixel wider on every side.
                    for(row = height + 1; row >= 0; --row) {
                        for(column = width + 1; column >= 0; --column) {
                            target = column + row * (width + 2);
                            bitIndex = column + row * width;
                            if (column < width && row < height) {
                                pixel = color * (this.glyphs[ch & 255][3 + (bitIndex >> 3)] >> (bitIndex & 7) & 1);
                                scratch[target] = 0;
                                // The pixel's own cell is target + width + 3; these four writes
                                // fill the cells above, left, below and right of it, so the glyph
                                // body stays empty unless a neighbour fills it.
                                scratch[target + 1] |= pixel;
                                scratch[target + width + 2] |= pixel;
                                scratch[target + width + width + 5] |= pixel;
                                scratch[target + width + 4] |= pixel;
                            } else {
                                scratch[target] = 0;
                            }
                        }
                    }

                    // Drawn one pixel up and left so the ring sits around the glyph's plain
                    // position.
                    Renderer.drawRgbClipped(scratch, 0, width + 2, x - 1, y - 1, width + 2, height + 2, true);
                } else {
                    int pixelCount = width * height;

                    for(bitIndex = 0; bitIndex < pixelCount; ++bitIndex) {
                        scratch[bitIndex] = color * (this.glyphs[ch & 255][3 + (bitIndex >> 3)] >> (bitIndex & 7) & 1);
                    }

                    Renderer.drawRgbClipped(scratch, 0, width, x, y, width, height, true);
                }
            }

            if (this.bold) {
                x += 2;
            }

            return x + width + 1;
        }
    }
}
