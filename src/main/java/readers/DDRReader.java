/*
 * Reads a DDR-style result screenshot by cropping fixed pixel regions, recoloring each with a
 * per-index threshold filter, and reading digits from the crops with glyph fonts. The filtered
 * crops are also stacked into one image, written as result.png and passed to the inherited OCR
 * step unless only glyphs are wanted; either way the outcome goes to interpretOutput. The
 * constructor must register regions before init runs, and registration order fixes the indices
 * that ColorFilter, interpretImage and interpretResults all switch on. The failed flag set while
 * cropping is read later when the rank is chosen.
 */
package readers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import readers.fonts.Font;
import readers.fonts.Glyph;

public class DDRReader extends Reader {

    /**
     * Transparent gap in pixels left below each region in the stacked image; the height total and
     * the dy step both add it, so the two stay in step.
     */
    static final int REGION_PADDING = 32;
    List<Box> extraRegions  = new ArrayList<>();
    static int lastJump = 0;
    /**
     * Set in interpretBoxes when the sampled grey pixel matches; nothing in this class clears it,
     * so a reused reader keeps it true.
     */
    boolean failed = false;

    /**
     * Every addRegion call comes before init, so init sees the full list; the first twelve boxes
     * pass true as the second argument and the last four omit it.
     */
    public DDRReader(){

        /// SORT BY Y VALUE ///
        /// ALWAYS ///

        this.addRegion(new Box(305, 428, 402, 69), true);       // SCORE
        this.addRegion(new Box(603, 565, 133, 37), true);       // PERFECT
        this.addRegion(new Box(603, 612, 133, 37), true);       // GREAT
        this.addRegion(new Box(603, 651, 133, 37), true);       // GOOD
        this.addRegion(new Box(603, 698, 133, 37), true);       // CONTINUE / BOO
        this.addRegion(new Box(603, 742, 133, 37), true);       // BAD
        this.addRegion(new Box(603, 787, 133, 37), true);       // MISS
        this.addRegion(new Box(603, 830, 133, 37), true);       // OK
        this.addRegion(new Box(603, 876, 133, 37), true);       // NG
        this.addRegion(new Box(783, 738, 133, 37), true);       // EX ON SINGLES / HOLDS
        this.addRegion(new Box(783, 821, 133, 37), true);       // EX ON DOUBLES

/// HAS CHALLENGE POINTS ///
        this.addRegion(new Box(600, 165, 133, 53), true);       // DIFFICULTY

        this.addRegion(new Box(577, 91, 174, 36));              // LAMP ICON
        this.addRegion(new Box(253, 207, 357, 183));            // TITLE
        this.addRegion(new Box(756, 432, 411, 38));             // PLAYSTYLE
        this.addRegion(new Box(576, 126, 185, 40));             // MAX COMBO

        init();
    }

    /**
     * Picks twelve bounds per region index and hands them, with clr and the row width w, to the
     * inherited process; the caller writes clr back afterward, so only changes made in the array
     * itself survive. Indices with no case leave the pixels untouched.
     */
    void ColorFilter(int[] clr, int idx, int w) {
        switch (idx) {
            case 0:
                // SCORE
                process(clr, w, 247, 255, 247, 255, 247, 255, 200, 255, 200, 255, 200, 255);
                break;

            case 1:
                // EXSCORE
                process(clr, w, 180, 255, 180, 255, 180, 255, 70, 255, 70, 255, 70, 255);
                break;

            case 2: // loopset
            case 3: // loopset
            case 4: // loopset
            case 5: // loopset
            case 6: // loopset
            case 7: // loopset
            case 9: // loopset
            case 10: // loopset
                // NOTECOUNTS
                process(clr, w, 0, 50, 0, 50, 0, 50, 0, 160, 0, 160, 0, 160);
                break;
            // Index 12 gets the same bright filter as 8 and 11, though interpretImage returns an
            // empty string for it.
            case 8:
            case 11: // loopset
            case 12:
                // EXCOMBO / DIFFICULTY
                process(clr, w, 190, 255, 190, 255, 190, 255, 140, 255, 140, 255, 140, 255);
                break;
        }
    }


    @Override
    public void interpretBoxes(Path inputImagePath, boolean glyphsOnly) {
        int image_size_y = 0;	// Y size of image.
        int image_size_x = 0;	// X size of image.
        int glyphIndex   = 0;

        // Stack height is every region height plus padding; width doubles only when a region is
        // wider than the current doubled value, so widths 402 then 133 give 804 and the 133
        // changes nothing.
        for(int i = 0; i < readRegions.size(); i++) {
            image_size_y += readRegions.get(i).h + REGION_PADDING;

            if (readRegions.get(i).w > image_size_x)
                image_size_x = readRegions.get(i).w * 2;
        }

        try {
            BufferedImage inputImage = ImageIO.read(inputImagePath.toFile());
            BufferedImage block = new BufferedImage(image_size_x, image_size_y, BufferedImage.TYPE_INT_ARGB);

            // Nothing is drawn through this context; it is disposed at the end of the try block,
            // so not when an exception is thrown.
            Graphics2D g2d = block.createGraphics();

            int dy = 0;
            for (int i = 0; i < readRegions.size(); i++) {
                // Copies the region's pixels into a crop of its own size; the region must lie
                // inside the screenshot or getRGB throws an ArrayIndexOutOfBoundsException.
                BufferedImage ret = new BufferedImage(readRegions.get(i).w, readRegions.get(i).h, BufferedImage.TYPE_INT_ARGB);
                ret.setRGB(0, 0, readRegions.get(i).w, readRegions.get(i).h, inputImage.getRGB(readRegions.get(i).x, readRegions.get(i).y, readRegions.get(i).w, readRegions.get(i).h, null, 0, readRegions.get(i).w), 0, readRegions.get(i).w);

                /// Re-Draw the image with the new filters.
                int[] clr = ret.getRGB(0, 0, readRegions.get(i).w, readRegions.get(i).h, null, 0, readRegions.get(i).w);

                /// Grey-out text to a point that OCR can fully read.
                ColorFilter(clr, i, readRegions.get(i).w);

                ret.setRGB(0, 0, readRegions.get(i).w, readRegions.get(i).h, clr, 0, readRegions.get(i).w);
                // The same file name is written on every pass, so after the loop sub.png holds
                // only the last region's crop.
                ImageIO.write(ret, "png", new File("sub.png"));

                // The filtered pixels go into the stack at row dy, left aligned.
                block.setRGB(0, dy, readRegions.get(i).w, readRegions.get(i).h, clr, 0, readRegions.get(i).w);

                // glyphIndex rises with i, so slot i of glyphData holds region i's glyph text;
                // glyphData needs at least as many slots as there are regions.
                glyphData[glyphIndex++] = interpretImage(ret, i);


                // The score stays in glyphData but is overwritten in the stack with a zero-filled
                // array, which in ARGB is fully transparent, so the OCR image never shows it.
                if(i == 0){ /// Delete Data
                    int imgsize = readRegions.get(i).w * readRegions.get(i).h;
                    int[] newimg = new int[imgsize];
                    block.setRGB(0, dy, readRegions.get(i).w, readRegions.get(i).h, newimg, 0, readRegions.get(i).w);
                }

                // NOT A PASS
                if(i == 13){ // FAILED
                    // Samples the filtered crop of region 13, so (131,84) must lie inside that
                    // region's width and height; the true flag keeps alpha, which ColorRange
                    // ignores, and a grey of 130 to 135 on every channel marks the play as failed.
                    Color pointsColor = new Color(ret.getRGB(131,84), true);
                    if(new ColorRange(130,135,130,135,130,135).colorInRange(pointsColor))
                    failed = true;
                }
                // Advancing by height plus padding matches the sum used for the stack height, so
                // the last region ends inside the block.
                dy += readRegions.get(i).h + REGION_PADDING;
            }

            final Path resultImagePath = Paths.get("result.png");
            ImageIO.write(block, "png", resultImagePath.toFile());

            if(glyphsOnly){
                // Glyph-only mode skips OCR and passes the two text arrays empty.
                interpretOutput(new String[0], new String[0], glyphData);
            } else {

            /// OCR PARSE, JAPANESE FIRST
            final String ocrOutput = readAllBoxes(resultImagePath);

            // The OCR output must have at least three lines: the first is read as Japanese text,
            // the second is skipped, the third as English. Pattern.quote keeps the separator
            // literal for the regex-based split.
            String[] ocrLines = ocrOutput.split(Pattern.quote("\n"));

            ocrLines[0] = parseOutCommas(ocrLines[0]);
            // Each comma then marks a field, so "a, b" yields "a" and " b" before trimAllData
            // runs.
            String[] jpData = ocrLines[0].split(Pattern.quote(","));

            /// ENGLISH PARSE
            ocrLines[2] = parseOutCommas(ocrLines[2]);
            String[] enData = ocrLines[2].split(Pattern.quote(","));

            trimAllData(jpData);
            trimAllData(enData);

            // Debug prints of the three arrays handed to interpretOutput.
            System.out.println(Arrays.toString(jpData));
            System.out.println(Arrays.toString(enData));
            System.out.println(Arrays.toString(glyphData));

            interpretOutput(jpData, enData, glyphData);
            }
            g2d.dispose();
        } catch (IOException ioe) {
            // Read and write failures are printed and swallowed, so the caller gets no signal and
            // interpretOutput is not reached.
            ioe.printStackTrace();
        }
    }

    /**
     * Turns one filtered crop into digit text: Glyph.split breaks it into glyphs and the region's
     * font converts them. Regions without a case, 12 and above, yield an empty string.
     */
    private String interpretImage(BufferedImage sub, int region) {

        switch (region) {
            case 0:
                /// Drop the comma glyphs before reading the score.
                Font font = Font.FONT_DDR_SCORE;
                List<Glyph> glyphs = Glyph.split(sub);
                // A 9-glyph read such as 1,000,000 has commas at 1 and 5; removing 5 first keeps
                // index 1 on the other comma. Any read of 5 to 8 glyphs loses index 3, the comma
                // in a 7-glyph 999,999.
                if(glyphs.size() == 9){
                    glyphs.remove(5);
                    glyphs.remove(1);
                } else if (glyphs.size() > 4){
                    glyphs.remove(3);
                }
                return font.convertGlyphs(glyphs);

            case 1:
            // Region 8 is read with the EX font as well, not the note count font.
            case 8:
            /// EXSCORE INTERPERT
                font = Font.FONT_DDR_EXCOMBO;
                glyphs = Glyph.split(sub);
                return font.convertGlyphs(glyphs);
            case 2:
                /// ALL OF LOOPSET FOR NOTECOUNTS
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
                /// NOTE COUNT INTERPERT
                font = Font.FONT_DDR_NOTECOUNT;
                glyphs = Glyph.split(sub);
                return font.convertGlyphs(glyphs);

            case 11:
                /// DIFFICULTY INTERPERT
                font = Font.FONT_DDR_DIFF;
                glyphs = Glyph.split(sub);
                return font.convertGlyphs(glyphs);

            default:
                return "";
        }
    }

    @Override
    String interpretResults(String[] results) {
        for(int i = 0; i < results.length; i++){
            String[] temp = results[i].split(Pattern.quote("\n"));

            switch(i){
                // continue and break end the switch alike here, since nothing follows it in the
                // loop body.
                case 0: score = convertToInt(temp); continue;
                case 1: maxcombo = convertToInt(temp); continue;

                case 2: notes[0] = convertToInt(temp); continue;
                case 3: notes[1] = convertToInt(temp); continue;
                case 4: notes[2] = convertToInt(temp); continue;
                case 5: notes[3] = convertToInt(temp); continue;
                case 6: notes[4] = convertToInt(temp); continue;
                case 7: notes[5] = convertToInt(temp); continue;

                // Index 8 replaces other, discarding earlier content. Example: ex 120, fast 3,
                // slow 5, playstyle SINGLE, diff EXPERT give
                // {"ex":120,"fast":3,"slow":5,"playstyle":"SINGLE","diff":"EXPERT"}; the brace
                // closes only if results reaches index 15.
                case 8: other = "{\"ex\":" + convertToInt(temp); continue;
                case 9: other += ",\"fast\":" + convertToInt(temp); continue;
                case 10: other += ",\"slow\":" + convertToInt(temp); continue;

                case 11: difficulty = convertToInt(temp); continue;
                case 12: other += ",\"playstyle\":\"" + convertToString(temp) + "\""; continue;
                // The text at index 13 is not used; rank comes from the score, highest band first,
                // so 955000 misses 990000, meets 950000 and gets rank 1, and anything under 550000
                // gets 14. A failed play gets 15 instead.
                case 13:
                    if(failed){
                        rank = 15;
                        break;
                    } else if (score >= 990000) rank = 0;
                    else if (score >= 950000) rank = 1;
                    else if (score >= 910000) rank = 2;
                    else if (score >= 900000) rank = 3;
                    else if (score >= 850000) rank = 4;
                    else if (score >= 810000) rank = 5;
                    else if (score >= 800000) rank = 6;
                    else if (score >= 750000) rank = 7;
                    else if (score >= 710000) rank = 8;
                    else if (score >= 700000) rank = 9;
                    else if (score >= 650000) rank = 10;
                    else if (score >= 610000) rank = 11;
                    else if (score >= 600000) rank = 12;
                    else if (score >= 550000) rank = 13;
                    else rank = 14;
                    break;
                case 14:
                    title = convertToString(temp); continue;
                case 15:
                    other +=  ",\"diff\":" + "\"" + convertToString(temp) + "\"" + "}"; continue;
            }
        }

        return this.toString();
    }
}
