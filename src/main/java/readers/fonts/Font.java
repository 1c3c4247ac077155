/*
 * Loads and trains bitmap digit fonts stored as text files under readers/fonts, and reads digits
 * from segmented images with them. Each file holds ten three-line records (width, height, then a
 * row-major string of '0'/'1' pixels), one per digit 0 to 9. TrainFont cuts a sample image into
 * glyphs, assigns them digits from the input string, merges them into the loaded font and writes
 * it back through saveFont. convertGlyphs scores each input glyph against all ten stored digits
 * with a pixel comparison that tolerates one-pixel shifts and returns the best digit for each
 * glyph. The static font constants are loaded once when the class initializes.
 */
package readers.fonts;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

public class Font {
    /**
     * Indexed by digit value; a slot stays null when the file had no record for that digit.
     */
    Glyph[] data = new Glyph[10];

    /**
     * Only this exact ARGB value counts as background; any other pixel, even one with alpha 0 but
     * non-zero colour bits, is treated as ink.
     */
    static final int TRANSPARENT = new Color(0, 0, 0, 0).getRGB();

    public static final Font FONT_DDR_DIFF = LoadFont("ddr_diff");
    public static final Font FONT_DDR_EXCOMBO = LoadFont("ddr_excombo");
    public static final Font FONT_DDR_NOTECOUNT = LoadFont("ddr_noteCount");
    public static final Font FONT_DDR_SCORE = LoadFont("ddr_score");
    public static final Font FONT_ITG_DIFF = LoadFont("itg_diff");
    public static final Font FONT_ITG_EX = LoadFont("itg_ex");
    public static final Font FONT_ITG_NOTECOUNT = LoadFont("itg_noteCount");
    public static final Font FONT_ITG_PCT = LoadFont("itg_pct");
    public static final Font FONT_LOVELIVE_NOTECOUNT = LoadFont("lovelive_noteCount");
    public static final Font FONT_LOVELIVE_PCT = LoadFont("lovelive_pct");
    public static final Font FONT_LOVELIVE_SCORE = LoadFont("lovelive_score");
    public static final Font FONT_POPN_COMBO = LoadFont("popn_combo");
    public static final Font FONT_POPN_NOTECOUNT = LoadFont("popn_noteCount");
    public static final Font FONT_POPN_SCORE = LoadFont("popn_score");
    public static final Font FONT_SDVX_EXSCORE = LoadFont("sdvx_EXScore");
    public static final Font FONT_SDVX_LITTLESCORE = LoadFont("sdvx_littleScore");
    public static final Font FONT_SDVX_NOTECOUNT = LoadFont("sdvx_noteCount");
    public static final Font FONT_SDVX_BIGSCORE = LoadFont("sdvx_largeScore");

    /**
     * Record i/3 fills digit slot i/3, so lines "2", "1", "10" make glyph 0 two pixels wide, one
     * tall, with data {true, false}. On an IOException the font keeps whatever slots were filled
     * before the error.
     */
    public static Font LoadFont(String name) {
        Path path = Paths.get("readers", "fonts", name);
        if (Files.exists(path)) {
            Font font = new Font();
            try {
                List<String> lines = Files.readAllLines(path);
                for (int i = 0; i < lines.size(); i += 3) {
                    Glyph current = new Glyph();
                    current.width = Integer.parseInt(lines.get(i));
                    current.height = Integer.parseInt(lines.get(i + 1));
                    String tmp = lines.get(i + 2);
                    current.data = new boolean[tmp.length()];
                    for (int j = 0;  j < tmp.length(); j++) {
                        current.data[j] = (tmp.charAt(j) == '1');
                    }

                    // saveFont writes 0/0 records for untrained digits, so this warning flags
                    // them; the empty glyph is still stored.
                    if (current.width == 0 || current.height == 0) {
                        System.out.println(" WARNING! Font " + name +" does not have glyph data for " + i / 3 + "!");
                    }
                    font.data[i / 3] = current;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return font;
        } else {
            try {
                // Creating the empty file here matters because saveFont opens it with
                // TRUNCATE_EXISTING and no CREATE, so it needs the file to exist already.
                Files.createFile(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new Font();
        }
    }

    /**
     * input lists the digits shown in the image from left to right, one character per glyph; slots
     * not retrained keep the glyphs already in the file.
     */
    public static void TrainFont(String name, String input, BufferedImage image) {
        Path path = Paths.get("readers", "fonts", name);
        Font font = LoadFont(name);

        int start = -1;
        // x runs one past the last column so a glyph touching the right edge is still closed; the
        // inner loop's x guard skips the pixel read there.
        for (int x = 0; x <= image.getWidth(); x++) {
            boolean found = false;
            for (int y = 0; x < image.getWidth() && y < image.getHeight(); y++) {
                if (image.getRGB(x, y) != TRANSPARENT) {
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
                glyph.height = image.getHeight();

                // Scansize equals the span width, so buffer is row-major with index py * width +
                // px, matching glyph.data.
                int[] buffer = image.getRGB(start, 0, glyph.width, glyph.height, null, 0, glyph.width);
                // min and max track the topmost and bottommost inked rows to crop the glyph
                // vertically, e.g. ink on rows 3 to 7 gives height 7 + 1 - 3 = 5.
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

                glyph.height = max + 1 - min;

                glyph.data = new boolean[glyph.width * glyph.height];
                // build data.
                for (int px = 0; px < glyph.width; px++) {
                    for (int py = 0; py < glyph.height; py++) {
                        // Row py of the cropped glyph comes from row py + min of the uncropped
                        // buffer.
                        glyph.data[py * glyph.width + px] = buffer[(py + min) * glyph.width + px] != TRANSPARENT;
                    }
                }

                // The character '7' gives index 7; letters or punctuation fall outside 0..9 and
                // the glyph is discarded.
                int index = input.charAt(0) - '0';
                if (index >= 0 && index < font.data.length) {
                    font.data[index] = glyph;
                    System.out.println("Glyph for number " + index + " has been saved.");
                } else {
                    System.out.println("Skip unrecognized glyph: " + input.charAt(0));
                }

                // One character is consumed per glyph, saved or skipped, keeping later characters
                // aligned with later glyphs.
                input = input.substring(1);
                start = -1;
            }
        }

        saveFont(font, name);
    }

    /**
     * Writes all ten slots in LoadFont's format; a null slot becomes a width 0, height 0 record
     * with an empty data line, so the file always has thirty lines.
     */
    private static void saveFont(Font font, String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < font.data.length; i++) {
            Glyph glyph = font.data[i];
            if (glyph == null) {
                glyph = new Glyph();
            }

            sb.append(glyph.width).append('\n');
            sb.append(glyph.height).append('\n');
            for (int j = 0; j < glyph.data.length; j++) {
                sb.append(glyph.data[j] ? "1" : "0");
            }
            sb.append('\n');
        }

        try {
            Files.write(Paths.get("readers", "fonts", name), sb.toString().getBytes(), StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String convertGlyphs(List<Glyph> input) {
        return convertGlyphs(input, false);
    }

    /**
     * Ties keep the lower digit because only a strictly greater score replaces the best, and the
     * result contains only the characters 0 to 9.
     */
    public String convertGlyphs(List<Glyph> input, boolean debug) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.size(); i++) {
            int bestValue = Integer.MIN_VALUE;
            int bestIndex = 0;
            for (int j = 0; j < data.length; j++) {
                Glyph g1 = input.get(i);
                Glyph g2 = data[j] == null ? new Glyph() : data[j]; // a digit the font file lacks, as saveFont writes it

                // Each input pixel scores +1 if any pixel in the 3x3 neighbourhood at the same
                // spot in the stored glyph has the same value, otherwise -2; a 5x7 input against
                // an empty stored glyph scores 35 * -2 = -70.
                int value = 0;
                for (int x = 0; x < g1.width; x++) {
                    for (int y = 0; y < g1.height; y++) {
                        boolean found = false;
                        for (int fx = -1; fx <= 1; fx++) {
                            for (int fy = -1; fy <= 1; fy++) {
                                // Neighbours outside the stored glyph are ignored, so an input
                                // pixel whose whole neighbourhood lies outside counts as a miss.
                                if (x + fx < 0 || x + fx >= g2.width ||
                                        y + fy < 0 || y + fy >= g2.height) {
                                    continue;
                                }

                                int index = ((x + fx) + (y + fy) * g2.width);
                                if (g1.data[x + y * g1.width] == g2.data[index]) {
                                    found = true;
                                    break;
                                }
                            }

                            if (found) {
                                break;
                            }
                        }

                        if (found) {
                            value = value + 1;
                        } else {
                            if (debug) {
                                System.out.print("-");
                            }
                            value = value - 2;
                        }
                    }
                }

                // Penalises stored glyphs more than two columns wider, or otherwise more than two
                // rows taller, than the input: stored width 10 and height 12 against input width 6
                // subtracts 4 * 12 = 48. Only the width check applies when both differences exceed
                // two.
                if ((g2.width - g1.width) > 2) {
                    value = value - ((g2.width - g1.width) * g2.height);
                } else if ((g2.height - g1.height) > 2) {
                    value = value - ((g2.height - g1.height) * g2.width);
                }

                if (value > bestValue) {
                    bestValue = value;
                    bestIndex = j;
                    if (debug) {
                        System.out.println("Glyph " + j + " has a score of " + bestValue + ".");
                    }
                } else {
                    if (debug) {
                        System.out.println("  Glyph " + j + " has a score of " + value + ".");
                    }
                }
            }
            // Appends the digit index as its decimal character.
            sb.append(bestIndex);
        }

        if (debug) {
            System.out.println(sb.toString() + "\n========");
        }
        return sb.toString();
    }
}
