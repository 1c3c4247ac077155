/*
 * Reads an ITG-style result screenshot: fixed regions are cropped, recolored per index, read as
 * digits with glyph fonts, and stacked into result.png for the inherited OCR pass unless only
 * glyphs are wanted. A lifebar check against fixed screenshot pixels sets failed during the same
 * loop. interpretResults then maps results by index into score, note counts, percent, difficulty,
 * other text and title, ranking by percent. Registration order defines every index the switches
 * use, so it must match across all of them.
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

public class ITGReader extends Reader {

    /**
     * Gap below each stacked region; the height total and the dy step both add it, so the block
     * always fits.
     */
    static final int REGION_PADDING = 32;
    List<Box> extraRegions  = new ArrayList<>();
    static int lastJump = 0;
    /**
     * Set by the lifebar check; nothing in this class resets it, so a reused reader keeps it true.
     */
    boolean failed = false;

    /**
     * All regions are registered before init; the first nine pass true as the second argument and
     * the last three omit it.
     */
    public ITGReader(){

        /// SORT BY Y VALUE ///
        /// ALWAYS ///

        /// JUDGEMENTS
        this.addRegion(new Box(388, 552, 227, 60), true);   // EX SCORE  //
        this.addRegion(new Box(797, 438, 164, 58), true);   // PERFECT   //
        this.addRegion(new Box(797, 493, 164, 58), true);   // GREAT     //
        this.addRegion(new Box(797, 551, 164, 58), true);   // GOOD      //
        this.addRegion(new Box(797, 618, 164, 58), true);   // BAD       //
        this.addRegion(new Box(797, 673, 164, 58), true);   // MISS      //
        this.addRegion(new Box(797, 736, 164, 58), true);   // OK        //

        this.addRegion(new Box(279, 443, 340, 104), true);  // PERCENT
        this.addRegion(new Box(277, 364, 64, 60), true);    // DIFFICULTY
        this.addRegion(new Box(344, 393, 266, 36));         // MAX COMBO
        this.addRegion(new Box(277, 174, 324, 171));        // TITLE
        this.addRegion(new Box(632, 106, 656, 43));         // PROFILE NAME

        init();
    }

    /**
     * Picks twelve bounds per region index and hands them, with clr and the row width, to the
     * inherited process; the caller writes clr back afterward, so only changes made in the array
     * survive. Most cases repeat the same six bounds twice, while 9 and 11 differ in the last six.
     */
    void ColorFilter(int[] clr, int idx, int w) {
        switch (idx) {
            // Region 1 shares the EX filter with region 0, even though interpretImage reads it
            // with the note count font.
            case 0:
            case 1:
                // EXSCORE
                process(clr, w, 20, 40, 195, 215, 225, 240, 20, 40, 195, 215, 225, 240);
                break;

            case 2:
            case 7:
            case 10:
                process(clr, w, 240, 255, 240, 255, 240, 255, 240, 255, 240, 255, 240, 255);
                break;

            case 3:
                process(clr, w, 215, 240, 145, 165, 10, 30, 215, 240, 145, 165, 10, 30);
                break;
            case 4:
                process(clr, w, 90, 110, 190, 210, 75, 100, 90, 110, 190, 210, 75, 100);
                break;
            case 5:
                process(clr, w, 170, 190, 80, 105, 240, 255, 170, 190, 80, 105, 240, 255);
                break;
            case 6:
                process(clr, w, 240, 255, 40, 55, 40, 55, 240, 255, 40, 55, 40, 55);
                break;
            case 8:
                // DIFFICULTY
                process(clr, w, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5);
                break;
            case 9:
                // MAX COMBO
                process(clr, w, 170, 255, 170, 255, 170, 255, 170, 255, 100, 255, 120, 255);
                break;
            case 11:
                // PROFILE-NAME
                process(clr, w, 180, 255, 180, 255, 180, 255, 150, 255, 150, 255, 150, 255);
                break;
        }
    }


    @Override
    public void interpretBoxes(Path inputImagePath, boolean glyphsOnly) {
        int image_size_y = 0;	// Y size of image.
        int image_size_x = 0;	// X size of image.
        int glyphIndex   = 0;

        // Width doubles only when a region exceeds the current doubled value: 227 gives 454, a
        // later 340 changes nothing, and 656 gives 1312.
        for(int i = 0; i < readRegions.size(); i++) {
            image_size_y += readRegions.get(i).h + REGION_PADDING;

            if (readRegions.get(i).w > image_size_x)
                image_size_x = readRegions.get(i).w * 2;
        }

        try {
            BufferedImage inputImage = ImageIO.read(inputImagePath.toFile());
            BufferedImage block = new BufferedImage(image_size_x, image_size_y, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2d = block.createGraphics();

            int dy = 0;
            for (int i = 0; i < readRegions.size(); i++) {
                BufferedImage ret = new BufferedImage(readRegions.get(i).w, readRegions.get(i).h, BufferedImage.TYPE_INT_ARGB);
                // The crop must lie inside the screenshot or getRGB throws an
                // ArrayIndexOutOfBoundsException.
                ret.setRGB(0, 0, readRegions.get(i).w, readRegions.get(i).h, inputImage.getRGB(readRegions.get(i).x, readRegions.get(i).y, readRegions.get(i).w, readRegions.get(i).h, null, 0, readRegions.get(i).w), 0, readRegions.get(i).w);

                /// Re-Draw the image with the new filters.
                int[] clr = ret.getRGB(0, 0, readRegions.get(i).w, readRegions.get(i).h, null, 0, readRegions.get(i).w);

                /// Grey-out text to a point that OCR can fully read.
                ColorFilter(clr, i, readRegions.get(i).w);

                ret.setRGB(0, 0, readRegions.get(i).w, readRegions.get(i).h, clr, 0, readRegions.get(i).w);
                // Rewritten on each pass, so sub.png ends as the last region's crop.
                ImageIO.write(ret, "png", new File("sub.png"));

                // Stacked at row dy, left aligned; unlike the DDR reader no region is blanked
                // here, so the EX score also reaches the OCR image.
                block.setRGB(0, dy, readRegions.get(i).w, readRegions.get(i).h, clr, 0, readRegions.get(i).w);
                // Slot i of glyphData holds region i's glyph text, so glyphData needs at least as
                // many slots as there are regions.
                glyphData[glyphIndex++] = interpretImage(ret, i);

                // NOT A PASS
                if(i == 10){ // LIFEBAR
                    // Points come from the full screenshot, not the crop, so it must be at least
                    // 481 by 305 pixels. new Color(int) forces alpha to 255, so equals matches
                    // opaque pure white exactly with no tolerance; five white points and a
                    // non-white sixth mark a failed play.
                    Color lifebarColor1 = new Color(inputImage.getRGB(432,300));
                    Color lifebarColor2 = new Color(inputImage.getRGB(480,255));
                    Color lifebarColor3 = new Color(inputImage.getRGB(430,254));
                    Color lifebarColor4 = new Color(inputImage.getRGB(430,207));
                    Color lifebarColor5 = new Color(inputImage.getRGB(480,207));
                    Color lifebarColor6 = new Color(inputImage.getRGB(480,304));
                    if(lifebarColor1.equals(Color.WHITE) && lifebarColor2.equals(Color.WHITE) && lifebarColor3.equals(Color.WHITE) &&
                            lifebarColor4.equals(Color.WHITE) && lifebarColor5.equals(Color.WHITE) && !lifebarColor6.equals(Color.WHITE))
                        failed = true;
                }
                // Advances by the same height plus padding summed for the stack size.
                dy += readRegions.get(i).h + REGION_PADDING;
            }

            final Path resultImagePath = Paths.get("result.png");
            ImageIO.write(block, "png", resultImagePath.toFile());

            if(glyphsOnly){
                // Glyph-only mode skips OCR and sends empty text arrays.
                interpretOutput(new String[0], new String[0], glyphData);
            } else {

                /// OCR PARSE, JAPANESE FIRST
                final String ocrOutput = readAllBoxes(resultImagePath);

                // OCR output needs at least three lines: the first feeds jpData, the third feeds
                // enData and the second is skipped; Pattern.quote keeps the separators literal.
                String[] ocrLines = ocrOutput.split(Pattern.quote("\n"));

                ocrLines[0] = parseOutCommas(ocrLines[0]);
                String[] jpData = ocrLines[0].split(Pattern.quote(","));

                /// ENGLISH PARSE
                ocrLines[2] = parseOutCommas(ocrLines[2]);
                String[] enData = ocrLines[2].split(Pattern.quote(","));

                trimAllData(jpData);
                trimAllData(enData);

                System.out.println(Arrays.toString(jpData));
                System.out.println(Arrays.toString(enData));
                System.out.println(Arrays.toString(glyphData));

                interpretOutput(jpData, enData, glyphData);
            }

            // Disposed only when the try body completes.
            g2d.dispose();
        } catch (IOException ioe) {
            // IO failures are printed and swallowed; no result reaches interpretOutput.
            ioe.printStackTrace();
        }
    }

    /**
     * Splits a filtered crop into glyphs and converts them with the font for its region; 9 to 11
     * and any higher index give an empty string.
     */
    private String interpretImage(BufferedImage sub, int region) {
        Font font;
        List<Glyph> glyphs;
        String score;
        switch (region) {
            case 0:
                /// EXSCORE INTERPERT
                font = Font.FONT_ITG_EX;
                glyphs = Glyph.split(sub);
                // The third glyph from the end is dropped as the decimal point: 98.76 has five
                // glyphs, loses index 2 and leaves 9876.
                if (glyphs.size() >= 3) {
                    glyphs.remove(glyphs.size() - 3);}
                score = font.convertGlyphs(glyphs);
                while (score.length() < 2) score = "0" + score; // a blank region reads as zero
                // The point goes back before the last two digits: 9876 becomes 98.76, a lone 5 is
                // padded to 05 and becomes .05, and an empty read becomes .00.
                return score.substring(0, score.length() - 2) + "." +
                        score.substring(score.length() - 2, score.length());
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                /// NOTE COUNT INTERPERT = LOOPSET ID:1-6
                font = Font.FONT_ITG_NOTECOUNT;
                glyphs = Glyph.split(sub);
                return font.convertGlyphs(glyphs);
            case 7:
                /// PERCENT INTERPERT
                font = Font.FONT_ITG_PCT;
                glyphs = Glyph.split(sub);
                // Same decimal handling with the percent font: a six-glyph 100.00 loses index 3
                // and comes back as 100.00.
                if (glyphs.size() >= 3) {
                    glyphs.remove(glyphs.size() - 3);}
                score = font.convertGlyphs(glyphs);
                while (score.length() < 2) score = "0" + score; // a blank region reads as zero
                return score.substring(0, score.length() - 2) + "." +
                        score.substring(score.length() - 2, score.length());
            case 8:
                /// DIFFICULTY INTERPERT
                font = Font.FONT_ITG_DIFF;
                glyphs = Glyph.split(sub);
                return font.convertGlyphs(glyphs);
            default:
                return "";
        }
    }

    @Override
    String interpretResults(String[] results) {
        for(int i = 0; i < results.length; i++) {
            String[] temp = results[i].split(Pattern.quote("\n"));

            // continue moves on to the next result; case 10 has none until after the title, so
            // rank and title both come from the same entry.
            switch (i) {
                case 0: score = convertToInt(temp); continue;
                case 1: notes[0] = convertToInt(temp); continue;
                case 2: notes[1] = convertToInt(temp); continue;
                case 3: notes[2] = convertToInt(temp); continue;
                case 4: notes[3] = convertToInt(temp); continue;
                case 5: notes[4] = convertToInt(temp); continue;
                case 6: notes[5] = convertToInt(temp); continue;
                // Only the first line is parsed; Double.parseDouble accepts forms like .05 but
                // throws NumberFormatException on text that is not a number.
                case 7: pct = Double.parseDouble(temp[0]); continue;
                case 8: difficulty = convertToInt(temp); continue;
                // other holds plain text here, not an object as in the DDR reader.
                case 9: other = convertToString(temp); continue;
                // Bands run from rank 0 at 100 percent down to 16 below 55, so 97.5 misses 99 and
                // 98, meets 96 and gets 3; a failed play gets 17 instead.
                case 10:
                    // Falls through to the title assignment below.
                    if(failed){
                        rank = 17;
                    } else if (pct >= 100) rank = 0;
                        else if (pct >= 99) rank = 1;
                        else if (pct >= 98) rank = 2;
                        else if (pct >= 96) rank = 3;
                        else if (pct >= 94) rank = 4;
                        else if (pct >= 92) rank = 5;
                        else if (pct >= 89) rank = 6;
                        else if (pct >= 86) rank = 7;
                        else if (pct >= 83) rank = 8;
                        else if (pct >= 80) rank = 9;
                        else if (pct >= 76) rank = 10;
                        else if (pct >= 72) rank = 11;
                        else if (pct >= 68) rank = 12;
                        else if (pct >= 64) rank = 13;
                        else if (pct >= 60) rank = 14;
                        else if (pct >= 55) rank = 15;
                        else rank = 16;
                    title = convertToString(temp); continue;
            }
        }

        return this.toString();
    }
}
