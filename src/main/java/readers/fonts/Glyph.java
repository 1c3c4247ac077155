/*
 * Holds one character as a cropped binary bitmap and cuts a rendered image into such glyphs for
 * Font to match. split scans columns left to right, treating each run of columns that contain any
 * non-transparent pixel as one glyph.
 */
package readers.fonts;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class Glyph {
    static final int TRANSPARENT = new Color(0, 0, 0, 0).getRGB();

    /**
     * The zero sizes and empty data are the blank glyph that saveFont writes and convertGlyphs
     * substitutes for missing digits.
     */
    int width = 0;
    int height = 0;
    /**
     * Row-major pixels, index y * width + x; true marks ink.
     */
    boolean[] data = new boolean[0];

    /**
     * Glyphs come back in left-to-right order and must be separated by at least one fully
     * transparent column; an image with no ink gives an empty list.
     */
    public static List<Glyph> split(BufferedImage img) {
        int start = -1;

        List<Glyph> list = new ArrayList<>();
        for (int x = 0; x <= img.getWidth(); x++) {
            boolean found = false;
            for (int y = 0; x < img.getWidth() && y < img.getHeight(); y++) {
                if (img.getRGB(x, y) != TRANSPARENT) {
                    found = true;
                    if (start == -1) {
                        start = x;
                    }
                    break;
                }
            }

            // a fully transparent column, or the right edge, ends the current glyph
            if (!found && start != -1) {
                Glyph glyph = new Glyph();
                glyph.width = x - start;
                glyph.height = img.getHeight();

                int[] buffer = img.getRGB(start, 0, glyph.width, glyph.height, null, 0, glyph.width);
                int min = glyph.height;
                int max = 0;
                for (int px = 0; px < glyph.width; px++) {
                    for (int py = 0; py < glyph.height; py++) {
                        if (buffer[py * glyph.width + px] != TRANSPARENT) {
                            if (py < min) {
                                min = py;
                            }
                        }
                        if (buffer[py * glyph.width + px] != TRANSPARENT) {
                            if (py > max) {
                                max = py;
                            }
                        }
                    }
                }

                // Crops to the inked rows, so glyphs of one image can differ in height and
                // vertical offset.
                glyph.height = max + 1 - min;

                glyph.data = new boolean[glyph.width * glyph.height];
                // build data.
                for (int px = 0; px < glyph.width; px++) {
                    for (int py = 0; py < glyph.height; py++) {
                        glyph.data[py * glyph.width + px] = buffer[(py + min) * glyph.width + px] != TRANSPARENT;
                    }
                }

                list.add(glyph);
                start = -1;
            }
        }

        return list;
    }

}
