/*
 * Reads a game result screenshot by cutting fixed pixel boxes out of it, keeping only the pixels
 * reached from key colours, and turning the boxes into score fields. The order in which the
 * constructor registers boxes fixes an index that every later step reuses. interpretBoxes passes
 * each box's index to ColorFilter and interpretImage and stores the glyph text at that index in
 * glyphData. interpretResults maps each result entry's index to a field. interpretBoxes also sets
 * the failed and effectiveRate flags from two sampled pixels, and interpretResults later writes
 * failed into the closing part of the other JSON text.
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

public class SoundVoltexReader extends Reader{
    /**
     * Number of empty rows left below each box when the boxes are stacked into result.png. It is
     * added both to the total canvas height and to the drawing offset, so the two always agree.
     */
    static final int REGION_PADDING = 32;
    /**
     * Boxes kept in a list of their own rather than registered through addRegion, so the cutting
     * loop in interpretBoxes, which walks readRegions, does not process them.
     */
    List<Box> extraRegions = new ArrayList<>();
    static int lastJump = 0;
    /**
     * Set to true in interpretBoxes when the sampled rate pixel matches its range. Nothing in this
     * class sets it back to false.
     */
    boolean effectiveRate = false;
    /**
     * Set to true in interpretBoxes when the sampled pixel matches the red range. Nothing in this
     * class clears it, so a reader used on a second image keeps a true from the first.
     */
    boolean 	failed			= false;
    //Invoked when creating a SDVX reader object
    public SoundVoltexReader(){
        // The call order fixes the indices 0 to 22 that ColorFilter, interpretImage and
        // interpretResults switch on. For example, the box marked difficulty is index 4, which
        // interpretResults stores in pct. Every box must lie inside the screenshot: the largest
        // right edge is 875+125=1000 and the lowest bottom edge is 1424+23=1447, so a smaller
        // image makes getRGB throw.
        addRegion(new Box(385, 1006, 454,29));//Song title
        addRegion(new Box(476, 1075, 242,57), true);//score
        addRegion(new Box(717, 1096, 146, 34), true);//score (small digits)
        addRegion(new Box(630, 1142, 110, 16), true);//EX score
        addRegion(new Box(932, 1194, 55, 19));//difficulty
        //notes
        addRegion(new Box(617, 1237, 70, 23), true);//1
        addRegion(new Box(617, 1268, 70, 23), true);//2
        addRegion(new Box(617, 1300, 70, 23), true);//3
        addRegion(new Box(617, 1330, 70, 23), true);//4
        addRegion(new Box(617, 1362, 70, 23), true);//5
        addRegion(new Box(617, 1393, 70, 23), true);//6
        addRegion(new Box(617, 1424, 70, 23), true);//7
        //chip
        addRegion(new Box(188, 1231, 70, 23), true);//1
        addRegion(new Box(188, 1262, 70, 23), true);//2
        addRegion(new Box(188, 1294, 70, 23), true);//3
        addRegion(new Box(188, 1324, 70, 23), true);//4
        addRegion(new Box(266, 1231, 70, 23), true);//1
        addRegion(new Box(266, 1324, 70, 23), true);//4
        addRegion(new Box(345, 1231, 70, 23), true);//1
        addRegion(new Box(345, 1324, 70, 23), true);//4
        //volume
        addRegion(new Box(304, 1364, 70, 23), true);//1
        //Extra Bits
        addRegion(new Box(58, 862, 132,26));//Level
        addRegion(new Box(875, 1046, 125,82));//Jacket
        //images for the details
        extraRegions.add(new Box(531, 1152, 75, 16));//Max Chain
        extraRegions.add(new Box(753, 1197, 150, 16));//EX
        extraRegions.add(new Box(499, 1238, 78, 23));//1
        extraRegions.add(new Box(499, 1268, 78, 23));//2
        extraRegions.add(new Box(499, 1300, 93, 23));//3
        extraRegions.add(new Box(499, 1332, 108, 23));//4
        extraRegions.add(new Box(499, 1362, 93, 23));//5
        extraRegions.add(new Box(499, 1393, 78, 23));//6
        extraRegions.add(new Box(499, 1424, 78, 23));//7
        extraRegions.add(new Box(62, 1230, 119, 24));//1
        extraRegions.add(new Box(62, 1262, 119, 24));//2
        extraRegions.add(new Box(62, 1294, 119, 24));//3
        extraRegions.add(new Box(62, 1325, 119, 24));//4
        extraRegions.add(new Box(62, 1230, 119, 24));//1
        extraRegions.add(new Box(62, 1325, 119, 24));//4
        extraRegions.add(new Box(62, 1230, 119, 24));//1
        extraRegions.add(new Box(62, 1325, 119, 24));//4
        extraRegions.add(new Box(71, 1365, 171, 22));//Volume

        // Called only after every box has been registered, so init sees the full set of regions.
        init();
    }

    /**
     * Applies the corresponding color filter. Colors to filter are discovered using the seek method. The color
     * in the original pixel array is denoted if the target sample color is found. Upon denote all pixels are
     * removed except for the denoted pixels. For non uniformly colored text, a color range is scanned and filtered.
     *
     * @param iar The pixels to iterate through
     * @param format The region index selecting the filter for the iar
     * @param width the width of the region iar chops from
     */
    void ColorFilter(int[] iar, int format, int width) {
        // Every case runs the same two passes with its own pair of ranges. The first pass starts
        // seek at each pixel inside the key range; per the comment above, seek marks matching
        // target-range pixels in magenta. The second pass makes every pixel that is not magenta
        // transparent. A format with no case leaves iar untouched.
        switch (format) {
            case 0: {
                //Title
                ColorRange key = new ColorRange(0xF0, 0xFF, 0xF0, 0xFF, 0xF0, 0xFF);
                ColorRange target = new ColorRange(0x64, 0xFF, 0x64, 0xFF, 0x64, 0xFF);
                Color color = Color.MAGENTA;
                for (int i = 0; i < iar.length; i++) {
                    // Only key-range pixels start a seek. The wider target range controls which
                    // pixels the marking can then spread to.
                    if (key.colorInRange(new Color(iar[i], true))) {
                        seek(iar, i, target, color, width);
                    }
                }
                // Color.equals compares the full ARGB value, so only opaque magenta survives. A
                // screenshot pixel that was already opaque magenta is kept even if seek never
                // reached it.
                for (int i = 0; i < iar.length; i++) {
                    if (!new Color(iar[i], true).equals(Color.MAGENTA)) {
                        iar[i] = TRANSPARENT;
                    }
                }
                break;
            }
            // The large and small score digits share one filter.
            case 1:
            case 2: {
                //big score
                ColorRange key = new ColorRange(0xA0, 0xFF, 0xAA, 0xFF, 0xBE, 0xFF);
                ColorRange target = new ColorRange(0x1A, 0xFF, 0x35, 0xFF, 0x50, 0xFF);
                Color color = Color.MAGENTA;
                for (int i = 0; i < iar.length; i++) {
                    if (key.colorInRange(new Color(iar[i], true))) {
                        seek(iar, i, target, color, width);
                    }
                }
                for (int i = 0; i < iar.length; i++) {
                    if (!new Color(iar[i], true).equals(color)) {
                        iar[i] = TRANSPARENT;
                    }
                }
                break;
            }
            case 3:{
                //Exscore
                ColorRange key = new ColorRange(0xE6, 0xFF, 0xB4, 0xFF, 0x14, 0xFF);
                ColorRange target = new ColorRange(0xB4, 0xFF, 0x8C, 0xFF, 0x0F, 0xFF);
                Color color = Color.MAGENTA;
                for (int i = 0; i < iar.length; i++) {
                    if (key.colorInRange(new Color(iar[i], true))) {
                        seek(iar, i, target, color, width);
                    }
                }
                for (int i = 0; i < iar.length; i++) {
                    if (!new Color(iar[i], true).equals(color)) {
                        iar[i] = TRANSPARENT;
                    }
                }
                break;
            }
            // Indices 4 to 20 share one filter, so the box at index 4 is cleaned the same way as
            // the note and chip counts.
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20: {
                //Tally ratios
                ColorRange key = new ColorRange(0xC8, 0xFF, 0xC8, 0xFF, 0xC8, 0xFF);
                ColorRange target = new ColorRange(0x78, 0xFF, 0x78, 0xFF, 0x78, 0xFF);
                Color color = Color.MAGENTA;
                for (int i = 0; i < iar.length; i++) {
                    if (key.colorInRange(new Color(iar[i], true))) {
                        seek(iar, i, target, color, width);
                    }
                }
                for (int i = 0; i < iar.length; i++) {
                    if (!new Color(iar[i], true).equals(Color.MAGENTA)) {
                        iar[i] = TRANSPARENT;
                    }
                }
                break;
            }
            // Uses the same ranges as cases 4 to 20. It is kept as its own case, and index 21 is
            // the level box.
            case 21: {
                //tally details
                ColorRange key = new ColorRange(0xC8, 0xFF, 0xC8, 0xFF, 0xC8, 0xFF);
                ColorRange target = new ColorRange(0x78, 0xFF, 0x78, 0xFF, 0x78, 0xFF);
                Color color = Color.MAGENTA;
                for (int i = 0; i < iar.length; i++) {
                    if (key.colorInRange(new Color(iar[i], true))) {
                        seek(iar, i, target, color, width);
                    }
                }
                for (int i = 0; i < iar.length; i++) {
                    if (!new Color(iar[i], true).equals(color)) {
                        iar[i] = TRANSPARENT;
                    }
                }
                break;
            }
            // Cases 400 to 417 only run for callers that pass those numbers. interpretBoxes passes
            // box indices counted from 0, and index 22 (the jacket) has no case, so its pixels
            // reach the canvas unfiltered.
            case 400://song title
            {
                ColorRange key = new ColorRange(0xC8,0xFF,0x96,0xFF,0x00,0x32);
                ColorRange target = new ColorRange(0x64,0xFF,0x3c,0xFF,0x00,0x32);
                Color color = Color.MAGENTA;
                for (int i = 0; i < iar.length; i++) {
                    if (key.colorInRange(new Color(iar[i], true))) {
                        seek(iar, i, target, color, width);
                    }
                }
                for (int i = 0; i < iar.length; i++) {
                    if(!new Color(iar[i], true).equals(color)){
                        iar[i] = TRANSPARENT;
                    }
                }
                break;
            }
            case 401:// song details
            {
                ColorRange key = new ColorRange(0x00,0x3C,0x00,0x64,0x00,0x64);
                ColorRange target = new ColorRange(0x00,0x64,0x00,0xB4,0x00,0xB4);
                Color color = Color.MAGENTA;
                for (int i = 0; i < iar.length; i++) {
                    if (key.colorInRange(new Color(iar[i], true))) {
                        seek(iar, i, target, color, width);
                    }
                }
                for (int i = 0; i < iar.length; i++) {
                    if(!new Color(iar[i], true).equals(color)){
                        iar[i] = TRANSPARENT;
                    }
                }
                break;
            }
            case 402:
            case 403:
            case 407:
            case 408:
            case 411:
            case 412:
            case 414:
            case 416://Achieved and standard values
            {
                ColorRange key = new ColorRange(0xF0,0xFF,0xF0,0xFF,0xF0,0xFF);
                ColorRange target = new ColorRange(0x78,0xFF,0x78,0xFF,0x78,0xFF);
                Color color = Color.MAGENTA;
                for (int i = 0; i < iar.length; i++) {
                    if (key.colorInRange(new Color(iar[i], true))) {
                        seek(iar, i, target, color, width);
                    }
                }
                for (int i = 0; i < iar.length; i++) {
                    if(!new Color(iar[i], true).equals(color)){
                        iar[i] = TRANSPARENT;
                    }
                }
                break;
            }
            case 404:
            case 406:
            case 410: {
                ColorRange key = new ColorRange(0xC8,0xFF,0xBE,0xFF,0x8C,0xFF);
                ColorRange target = new ColorRange(0x78,0xFF,0x78,0xFF,0x78,0xFF);
                Color color = Color.MAGENTA;
                for (int i = 0; i < iar.length; i++) {
                    if (key.colorInRange(new Color(iar[i], true))) {
                        seek(iar, i, target, color, width);
                    }
                }
                for (int i = 0; i < iar.length; i++) {
                    if(!new Color(iar[i], true).equals(color)){
                        iar[i] = TRANSPARENT;
                    }
                }
                break;
            }
            case 405:
            case 409:
            case 413:
            case 415: {
                ColorRange key = new ColorRange(0xC8,0xFF,0xC8,0xFF,0x00,0x32);
                ColorRange target = new ColorRange(0x78,0xFF,0x78,0xFF,0x78,0xFF);
                Color color = Color.MAGENTA;
                for (int i = 0; i < iar.length; i++) {
                    if (key.colorInRange(new Color(iar[i], true))) {
                        seek(iar, i, target, color, width);
                    }
                }
                for (int i = 0; i < iar.length; i++) {
                    if(!new Color(iar[i], true).equals(color)){
                        iar[i] = TRANSPARENT;
                    }
                }
                break;
            }
            case 417: {
                //tally details
                ColorRange key = new ColorRange(0xE6, 0xFF, 0xE6, 0xFF, 0xE6, 0xFF);
                ColorRange target = new ColorRange(0x78, 0xFF, 0x78, 0xFF, 0x78, 0xFF);
                Color color = Color.MAGENTA;
                for (int i = 0; i < iar.length; i++) {
                    if (key.colorInRange(new Color(iar[i], true))) {
                        seek(iar, i, target, color, width);
                    }
                }
                for (int i = 0; i < iar.length; i++) {
                    if (!new Color(iar[i], true).equals(color)) {
                        iar[i] = TRANSPARENT;
                    }
                }
                break;
            }
        }
    }

    /**
     * Applies color filters and reads data from boxes
     * @param filePath path to the original file
     */
    @Override
    public void interpretBoxes(Path filePath, boolean glyphsOnly) {
        // The canvas height is the sum of each box's height plus padding, and its width is the
        // widest box. For example, the first two boxes alone give 29+32+57+32=150 rows.
        int totalheight = 0;
        int totalwidth = 0;
        // i advances in step with b, so glyphData[b] always holds the text for box b.
        int i = 0;
        for(int c = 0; c < readRegions.size(); c++){
            totalheight += readRegions.get(c).h + REGION_PADDING;
            if(readRegions.get(c).w > totalwidth){
                totalwidth = readRegions.get(c).w;
            }
        }
        try {
            // ImageIO.read returns null when no registered reader understands the file. The first
            // getRGB would then throw a NullPointerException, which the IOException catch does not
            // handle.
            BufferedImage image = ImageIO.read(filePath.toFile());
            // TYPE_INT_ARGB starts fully transparent, so the padding rows between boxes stay
            // empty.
            BufferedImage generateRaw = new BufferedImage(totalwidth, totalheight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = generateRaw.createGraphics();
            int heightToDrawAt = 0;
            for(int b = 0; b < readRegions.size(); b++) {
                // Copying through a fresh ARGB image gives the filter a pixel array in one known
                // format, whatever type the screenshot was decoded as.
                BufferedImage subimage = new BufferedImage(readRegions.get(b).w, readRegions.get(b).h, BufferedImage.TYPE_INT_ARGB);
                subimage.setRGB(0,0, readRegions.get(b).w, readRegions.get(b).h,
                        image.getRGB(readRegions.get(b).x, readRegions.get(b).y, readRegions.get(b).w, readRegions.get(b).h,
                                null, 0, readRegions.get(b).w ), 0, readRegions.get(b).w);
                //generate shifted rgb array
                int[] iar = subimage.getRGB(0, 0, readRegions.get(b).w, readRegions.get(b).h, null, 0, readRegions.get(b).w);
                //apply filter
                ColorFilter(iar, b, readRegions.get(b).w);
                //draw filtered image
                subimage.setRGB(0, 0, readRegions.get(b).w, readRegions.get(b).h, iar, 0, readRegions.get(b).w);
                // Written on every pass to the same file in the working directory, so only the
                // last box remains in sub.png afterwards.
                ImageIO.write(subimage, "png", new File("sub.png"));
                //generated result image
                generateRaw.setRGB(0,heightToDrawAt,readRegions.get(b).w,readRegions.get(b).h,iar,0, readRegions.get(b).w);
                // The filtered subimage is passed, so glyph splitting sees only the magenta
                // pixels.
                glyphData[i++] = interpretImage(subimage, b);
                heightToDrawAt += readRegions.get(b).h + REGION_PADDING;
            }
            //Sample the pixel that turns red when the track was failed
            Color full = new Color(image.getRGB(695, 933));
            //Check if red
            if(new ColorRange(0x87, 0xB4,0x00,0x0F,0x00,0x0F).colorInRange(full)){
                failed = true;
            }
            // This sample keeps its alpha, unlike the failed check above.
            Color rate = new Color(image.getRGB(912, 1204),true);
            if(new ColorRange(0x5A, 0x6E, 0xE1, 0xF5, 0xFA, 0xFF).colorInRange(rate)){
                effectiveRate = true;
            }
            // The stacked canvas is written before the branch, so result.png is refreshed even
            // when only glyphs are used.
            Path generatedRawPath = Paths.get("result.png");
            ImageIO.write(generateRaw, "png", generatedRawPath.toFile());
            if(glyphsOnly){
                // Empty arrays replace the text output, leaving glyphData as the only source of
                // values.
                interpretOutput(new String[0], new String[0], glyphData);
            } else {
                String ocrOutput = readAllBoxes(generatedRawPath);
                String[] jpData = parseOutCommas(ocrOutput.split(Pattern.quote("\n"))[0]).split(Pattern.quote(","));
                String[] enData = parseOutCommas(ocrOutput.split(Pattern.quote("\n"))[2]).split(Pattern.quote(","));
                trimAllData(jpData);
                trimAllData(enData);
                System.out.println(Arrays.toString(jpData));
                System.out.println(Arrays.toString(enData));
                System.out.println(Arrays.toString(glyphData));
                interpretOutput(jpData, enData, glyphData);
            }
            // Reached only when no exception was thrown earlier in the block.
            g2.dispose();
        } catch (IOException e){
            // After an I/O failure the error is printed and the method returns without calling
            // interpretOutput.
            e.printStackTrace();
        }
    }

    /**
     * Interprets glyphs and converts them into text approrpiately according to specific fonts
     *
     * @param sub The subimage used for glyph splitting
     * @param region The region index that relates to the font used
     * @return the text read, or an empty string for regions without a font
     */
    private String interpretImage(BufferedImage sub, int region){

        // Only indices 1, 2, 3 and 5 to 20 have glyph fonts. Every other index, including 4,
        // returns an empty string, so its value must come from the text output instead.
        switch (region){
            case 1:{
                List<Glyph> cache = Glyph.split(sub);
                return Font.FONT_SDVX_BIGSCORE.convertGlyphs(cache);
            }
            case 2: {
                //achieved part of the score
                List<Glyph> cache = Glyph.split(sub);
                return Font.FONT_SDVX_LITTLESCORE.convertGlyphs(cache);
            }
            case 3:{
                List<Glyph> cache = Glyph.split(sub);
                return Font.FONT_SDVX_EXSCORE.convertGlyphs(cache);
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20: {
                List<Glyph> cache = Glyph.split(sub);
                return Font.FONT_SDVX_NOTECOUNT.convertGlyphs(cache);
            }
        }
        // Reached by every index without a case above.
        return "";
    }

    /**
     * Turns read data into a JSON string
     * @param results Data that was read
     * @return JSON string of data returned
     */
    @Override
    String interpretResults(String[] results) {
        // Each entry is split into lines before the switch, and the entry's index alone decides
        // which field it fills. Entries past 22 are ignored.
        for (int c = 0; c < results.length; c++) {
            String[] filteredOutput = results[c].split(Pattern.quote("\n"));
            switch (c) {
                //region for title
                case 0: {
                    title = convertToString(filteredOutput);
                    break;
                }
                case 1: {
                    score = convertToInt(filteredOutput);
                    break;
                }
                case 2: {
                    String smallDigits = convertToString(filteredOutput);
                    // The large digits already parsed into score are joined with the small digits
                    // through convertToInt. Case 1 must therefore run first, which the rising loop
                    // index guarantees.
                    score = convertToInt(new String[]{Integer.toString(score), smallDigits});
                    break;
                }
                case 3: {
                    // This case opens the JSON object and case 22 closes it, so other is a
                    // complete object only when the results reach both indices. Each call appends
                    // to other, so a second call on the same reader adds a second object after the
                    // first.
                    other += "{\"ex\":" + Integer.toString(convertToInt("EX SCORE", filteredOutput)) + ",";
                    break;
                }
                case 4: {
                    pct = convertToDouble(filteredOutput);
                    break;
                }
                case 5: {
                    // notes[0] to notes[6] follow box order 5 to 11, so the first and last slots
                    // both use the ERROR label.
                    notes[0] = convertToInt("ERROR", filteredOutput);
                    break;
                }
                case 6: {
                    notes[1] = convertToInt("NEAR", filteredOutput);
                    break;
                }
                case 7: {
                    notes[2] = convertToInt("CRITICAL", filteredOutput);
                    break;
                }
                case 8: {
                    notes[3] = convertToInt("S-CRITICAL", filteredOutput);
                    break;
                }
                case 9: {
                    notes[4] = convertToInt("CRITICAL", filteredOutput);
                    break;
                }
                case 10: {
                    notes[5] = convertToInt("NEAR", filteredOutput);
                    break;
                }
                case 11: {
                    notes[6] = convertToInt("ERROR", filteredOutput);
                    break;
                }
                case 12: {
                    // Each chip, long and volume count is appended as a key followed by a trailing
                    // comma, so the next case can append straight after it.
                    other += "\"chip_scritical\":" + Integer.toString(convertToInt("S-Critical", filteredOutput)) + ",";
                    break;
                }
                case 13: {
                    other += "\"chip_critical\":" + Integer.toString(convertToInt("Critical", filteredOutput)) + ",";
                    break;
                }
                case 14: {
                    other += "\"chip_near\":" + Integer.toString(convertToInt("NEAR", filteredOutput)) + ",";
                    break;
                }
                case 15: {
                    other += "\"chip_error\":" + Integer.toString(convertToInt("ERROR", filteredOutput)) + ",";
                    break;
                }
                case 16: {
                    other += "\"long_scritical\":" + Integer.toString(convertToInt("S-Critical", filteredOutput)) + ",";
                    break;
                }
                case 17: {
                    other += "\"long_error\":" + Integer.toString(convertToInt("ERROR", filteredOutput)) + ",";
                    break;
                }
                case 18: {
                    other += "\"vol_scritical\":" + Integer.toString(convertToInt("S-CRITICAL", filteredOutput)) + ",";
                    break;
                }
                case 19: {
                    other += "\"vol_error\":" + Integer.toString(convertToInt("ERROR", filteredOutput)) + ",";
                    break;
                }
                case 20: {
                    maxcombo = convertToInt("MAXIMUM CHAIN", filteredOutput);
                    break;
                }
                case 21: {
                    difficulty = convertToInt("EXH", filteredOutput);
                    break;
                }
                //etc
                case 22: {
                    // Ends the object without a comma and uses the failed flag set in
                    // interpretBoxes, so interpretBoxes must have run on this reader first.
                    other += "\"failed\":" + failed + "}";
                    // The thresholds are checked from the highest down, and the first one met sets
                    // the rank. For example, 9,750,000 fails 9,900,000 and 9,800,000 but meets
                    // 9,700,000, giving rank 2. Any score below 7,000,000, including zero or a
                    // negative value, gives rank 9.
                    if (score >= 9900000) {
                        rank = 0;
                    } else if (score >= 9800000) {
                        rank = 1;
                    } else if (score >= 9700000) {
                        rank = 2;
                    } else if (score >= 9500000) {
                        rank = 3;
                    } else if (score >= 9300000) {
                        rank = 4;
                    } else if (score >= 9000000) {
                        rank = 5;
                    } else if (score >= 8700000) {
                        rank = 6;
                    } else if (score >= 8000000) {
                        rank = 7;
                    } else if (score >= 7000000) {
                        rank = 8;
                    } else {
                        rank = 9;
                    }

                    break;
                }
            }
        }
        // The JSON text comes from the inherited toString, built from the fields filled in above.
        return toString();
    }
}
