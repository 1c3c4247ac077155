/*
 * Holds the result fields of one read (score, rank, note counts, difficulty, title, percentage,
 * max combo and other) and the shared steps that fill them from OCR. Regions are registered with
 * addRegion, whose call order gives each region its index and its vertical slot, and init then
 * sizes glyphData to that count. readAllBoxes collects Japanese and English OCR output from an
 * external Python script. interpretOutput places each OCR result in a region by its vertical
 * centre, then passes the per-region text to the subclass's interpretResults. process and
 * processBrightness turn an ARGB pixel array into a magenta mask on transparent by flood fill, and
 * the convertTo helpers read digits through a table of look-alike characters.
 */
package readers;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public abstract class Reader {
    /**
     * Vertical gap added below each region's height when interpretOutput walks down the regions;
     * it is in the same units as the OCR y coordinates.
     */
    static final int REGION_PADDING = 32;
    static final boolean NUMBER = true;
    
    int score; 
    int rank;
    /**
     * Starts as seven zeros; toString prints the whole array.
     */
    int[] notes;
    int difficulty;
    String title;
    double pct;
    int maxcombo;
    String other;
    /**
     * One entry per region, indexed like readRegions; isReasonableData checks the entries of
     * number regions.
     */
    String[] glyphData;
    /**
     * This order is the region order used everywhere: the data arrays in interpretOutput and
     * glyphData share its indices, and regions are treated as stacked top to bottom in this order.
     */
    List<Box> readRegions;
    int numberRegionCount;
    /**
     * Fully transparent ARGB value written over every pixel left outside the magenta mask.
     */
    final int TRANSPARENT;
    
    public Reader() {
        notes = new int[7];
        title = "";
        other = "";
        numberRegionCount = 0;
        readRegions = new ArrayList<Box>();
        TRANSPARENT = new Color(0,0,0,0).getRGB();
    }
    
    protected void addRegion(Box b) {
        addRegion(b,false);
    }
    
    /**
     * With number true the box is flagged and counted, so isReasonableData will require text for
     * it.
     */
    protected void addRegion(Box b, boolean number) {
        readRegions.add(b);
        if (number) {
            b.setNumber(true);
            numberRegionCount++;
        }
    }
    
    /**
     * Sizes glyphData once from the current region count, so it must run after the last addRegion;
     * a region added later has no glyphData slot.
     */
    protected void init() {
        glyphData = new String[readRegions.size()];
    }
    
    /**
     * Copies s, replacing each comma inside a single- or double-quoted span with the look-alike
     * character '،' while keeping the quotes; a span closes only on the same quote character that
     * opened it. Example: a,'b,c',"d,e" becomes a,'b،c',"d،e", so splitting the result on ','
     * afterwards keeps each quoted span whole.
     */
    String parseOutCommas(String s) {
        StringBuilder str = new StringBuilder();
        boolean inQuote = false;
        char qtype = '\'';
        for (int i = 0; i < s.length(); i++) {
        	if (!inQuote) {
        		if (s.charAt(i) == '\'' || s.charAt(i) == '"') {
        			qtype = s.charAt(i);
        			inQuote = true;
        		}
        	}
        	else if (s.charAt(i) == qtype) {
        		inQuote = false;
        	}
        	if (inQuote && s.charAt(i) == ',') {
        		str.append('،'); 
            } 
        	else {
                str.append(s.charAt(i));
            }
        }
        return str.toString();
    }

    public void interpretBoxes(Path filePath) {
        interpretBoxes(filePath, false);
    }
    
    public abstract void interpretBoxes(Path filePath, boolean glyphsOnly);

    /**
     * Runs python3 runocr.py first with "ja", then with "en", on the absolute image path, reading
     * each process's standard output to its end with the platform default charset; the script path
     * is relative to the working directory.
     */
    String readAllBoxes(Path filePath) {
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"python3", "runocr.py", "ja", filePath.toAbsolutePath().toString()});
            InputStreamReader isr = new InputStreamReader(p.getInputStream());
            StringBuilder str = new StringBuilder();
            for (int c = isr.read(); c != -1; c = isr.read()) {
                str.append((char) c);
            }
            isr.close();
            // Separates the Japanese output from the English output.
            str.append("\n");
            p = Runtime.getRuntime().exec(new String[]{"python3", "runocr.py", "en", filePath.toAbsolutePath().toString()});
            isr = new InputStreamReader(p.getInputStream());
            for (int c = isr.read(); c != -1; c = isr.read()) {
                str.append((char) c);
            }
            return str.toString();
        } catch (IOException e) {
            // Any IOException, including one from the second run, discards both outputs and the
            // method returns an empty string.
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * jpData and enData each hold records of 10 fields, so each length must be a multiple of 10.
     * Fields 1 and 5 give the y values averaged for placement, field 8 is the text with one
     * wrapping character at each end, and field 9 is the confidence. overrideData is indexed by
     * region and must be no longer than the region list.
     */
    String interpretOutput(String[] jpData, String[] enData, String[] overrideData) {
        double[] bestConfidence = new double[readRegions.size()];
        String[] data = new String[readRegions.size()];
        // Entries start empty so text can be appended with +=.
        for (int i = 0; i < data.length; i++) data[i] = "";
        
        // Each OCR result spans 10 fields; its vertical centre decides which region it belongs to.
        for (int i = 0; i < enData.length; i += 10) {
            int curY = 0;
            for (int j = 0; j < readRegions.size(); j++) {
                // The cast applies to the sum before the integer division: y values 10.4 and 40.9
                // give (int)51.3 = 51, then 51/2 = 25.
                int avgY = (int)(Double.parseDouble(enData[i + 1]) + Double.parseDouble(enData[i + 5]))/2;
                // Slots are [curY, curY + h + 32] with shared boundaries, so the earlier region
                // wins a tie. Heights 40 and 50 give slots 0–72 and 72–154, placing avgY 72 in
                // region 0 and 100 in region 1; a centre below the last slot is dropped.
                if (avgY >= curY && avgY <= curY + readRegions.get(j).h + REGION_PADDING) {
                    System.out.print("[");
                    for (int k = 0; k < 10; k++) {
                        if (k != 0)
                            System.out.print(",");
                        System.out.print(enData[i+k]);
                    }
                    System.out.print("]");
                    System.out.println(" belongs to region " + j + ".");
                    // Strips the wrapping characters from the text; each result adds a leading
                    // newline, so several results in one region stay on separate lines.
                    data[j] += "\n" + enData[i+8].substring(1, enData[i+8].length()-1);
                    if (Double.parseDouble(enData[i + 9]) > bestConfidence[j]) {
                        bestConfidence[j] = Double.parseDouble(enData[i + 9]);
                    }
                    break;
                }
                curY += readRegions.get(j).h + REGION_PADDING;
            }
        }
        
        // Japanese results replace a region's text only when more confident than the English ones.
        for (int i = 0; i < jpData.length; i += 10) {
            int curY = 0;
            for (int j = 0; j < readRegions.size(); j++) {
                int avgY = (int)(Double.parseDouble(jpData[i + 1]) + Double.parseDouble(jpData[i + 5]))/2;
                if (avgY >= curY && avgY <= curY + readRegions.get(j).h + REGION_PADDING
                        && bestConfidence[j] < Double.parseDouble(jpData[i + 9])) {
                    System.out.print("JP[");
                    for (int k = 0; k < 10; k++) {
                        if (k != 0)
                            System.out.print(",");
                        System.out.print(jpData[i+k]);
                    }
                    System.out.print("]");
                    System.out.println(" belongs to region " + j + ".");
                    // Clears the English text only on the first accepted Japanese result. Setting
                    // bestConfidence to 0 below lets any later Japanese result with positive
                    // confidence in the same region pass, and it is appended instead.
                    if (bestConfidence[j] != 0) data[j] = "";
                    data[j] += "\n" + jpData[i+8].substring(1, jpData[i+8].length()-1);
                    bestConfidence[j] = 0;
                    break;
                }
                curY += readRegions.get(j).h + REGION_PADDING;
            }
        }
        
        // A non-empty override replaces whatever OCR text the region collected; an empty string
        // leaves it as is.
        for (int i = 0; i < overrideData.length; i++) 
            if (!overrideData[i].isEmpty()) data[i] = overrideData[i];
        
        System.out.println(Arrays.toString(data));
        return interpretResults(data);
    }

    
    abstract String interpretResults(String[] data);
    
    /**
     * Removes every '[', ']', '(' and ')' from each entry, then trims surrounding whitespace,
     * writing back into the same array; for example "\n[12]" becomes "12".
     */
    void trimAllData(String[] data) {
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            d.delete(0, d.length());
            for (int j = 0; j < data[i].length(); j++) {
                if (data[i].charAt(j) == '[' || data[i].charAt(j) == '('
                        || data[i].charAt(j) == ')' || data[i].charAt(j) == ']')
                    continue;
                d.append(data[i].charAt(j));
            }
            data[i] = d.toString();
            data[i] = data[i].trim();
        }
    }

    /**
     * Plain fill that drops the returned maximum x.
     */
    void seek(int[] colors, int curPos, ColorRange checkRange,
            Color newColor, int imgWidth) {
        seek(colors, curPos, checkRange, newColor, imgWidth, 0);
    }

    // Flood-fills neighbouring pixels within the range with the given colour; returns the largest x reached.
    int seek(int[] colors, int curPos, ColorRange checkRange, Color c, int imgWidth, int maxX) {
        return fill(colors, curPos, checkRange::colorInRange, c, imgWidth, maxX);
    }
    
    void seekThreshold(int[] colors, int curPos, int threshold, Color c, int imgWidth) {
        seekThreshold(colors, curPos, threshold, c, imgWidth, 0);
    }
    
    int seekThreshold(int[] colors, int curPos, int threshold, Color c, int imgWidth, int maxX) {
        return fill(colors, curPos, pcolor -> colorIsBright(pcolor, threshold), c, imgWidth, maxX);
    }
    
    // The flood fill of seek and seekThreshold: it takes each neighbouring pixel, not yet magenta, that inRange accepts.
    private int fill(int[] colors, int curPos, Predicate<Color> inRange, Color c, int imgWidth, int maxX) {
        // The start pixel is painted even if inRange would reject it.
        colors[curPos] = c.getRGB();
        // pixels filled whose neighbours are still to be checked: a stack, not recursion, so large areas fit
        ArrayDeque<Integer> pending = new ArrayDeque<>(List.of(curPos));
        while (!pending.isEmpty()) {
            curPos = pending.pop();
            // Column of the pixel being expanded; it feeds the maxX result.
            int x = curPos%imgWidth;
            // Checks the 3x3 block around the pixel, the pixel itself included.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    // Column and row come from the flat index curPos + dx + dy*imgWidth. A
                    // negative index gives a negative column or row and fails the check below, as
                    // does an index at or past the last full row.
                    int neighbourX = (curPos + dx + dy*imgWidth) % imgWidth;
                    int neighbourY = (curPos + dx + dy*imgWidth) / imgWidth;
                    if (neighbourX >= 0 && neighbourY >= 0 && neighbourX < imgWidth
                            && neighbourY < colors.length / imgWidth) {
                        Color pcolor = new Color(colors[curPos + dx + dy*imgWidth]);
                        // Magenta pixels are skipped; every fill started from this class paints
                        // magenta, so a painted pixel is never pushed twice and the loop ends.
                        if (!pcolor.equals(Color.MAGENTA) && 
                                inRange.test(pcolor)) {
                            colors[curPos+dx+dy*imgWidth] = c.getRGB();
                            pending.push(curPos+dx+dy*imgWidth);
                        }
                    }
                }
            }
            // Keeps the larger of the passed maxX and the rightmost column expanded: maxX 0 with
            // expanded columns 3, 9 and 5 gives 9.
            maxX = x > maxX ? x : maxX;
        }
    
        return maxX;
    }
    
    /**
     * The first six numbers build the range that picks seed pixels, and the last six build the
     * range the fill may spread through. Every seed and every pixel reached from it turns magenta,
     * then all other pixels become TRANSPARENT, leaving a mask.
     */
    void process(int[] colors, int imgWidth, int red, int red2, int green, int green2, int blue, int blue2, int red3,
            int red4, int green3, int green4, int blue3, int blue4) {
        ColorRange keyRange = new ColorRange(red, red2, green, green2, blue, blue2);
        ColorRange fillRange = new ColorRange(red3, red4, green3, green4, blue3, blue4);
        Color magenta = Color.MAGENTA;
        for (int i = 0; i < colors.length; i++) {
            Color pixelColor = new Color(colors[i], true);
            if (keyRange.colorInRange(pixelColor)) {
                seek(colors, i, fillRange, magenta, imgWidth);
            }
        }
        for (int i = 0; i < colors.length; i++) {
            // Alpha is read here, so only opaque magenta survives; a magenta pixel with lower
            // alpha is cleared.
            Color pixelColor = new Color(colors[i], true);
            if (!pixelColor.equals(Color.MAGENTA)) {
                colors[i] = TRANSPARENT;
            }
        }
    }
    
    /**
     * Compares the sum of the three channels, 0 to 765, against threshold, ignoring alpha: (200,
     * 100, 50) sums to 350 and is bright for threshold 300 but not for 350.
     */
    boolean colorIsBright(Color c, int threshold) {
        return c.getRed() + c.getBlue() + c.getGreen() > threshold;
    }
    
    
    /**
     * Works like process but by brightness: a pixel brighter than brightmin seeds a fill that
     * spreads through neighbours brighter than fillThreshold, and every pixel not magenta
     * afterwards becomes TRANSPARENT.
     */
    void processBrightness(int[] colors, int imgWidth, int brightmin, int fillThreshold) {
        Color magenta = Color.MAGENTA;
        for (int i = 0; i < colors.length; i++) {
            Color pixelColor = new Color(colors[i], true);
            if (colorIsBright(pixelColor, brightmin)) seekThreshold(colors, i, fillThreshold, magenta, imgWidth);
        }
        for (int i = 0; i < colors.length; i++) {
            Color pixelColor = new Color(colors[i], true);
            if (!pixelColor.equals(Color.MAGENTA)) {
                colors[i] = TRANSPARENT;
            }
        }
    }
        
    /**
     * Row z lists the characters read as digit z, with the digit itself first; rows are searched
     * from 0 up, so a character listed in two rows would count as the lower digit.
     */
    char[][] number_alternatives = {
            new char[]{'0','o','O','e'},
            new char[]{'1','\\','/','I','i'},
            new char[]{'2','己'},
            new char[]{'3'},
            new char[]{'4'},
            new char[]{'5'},
            new char[]{'6','b','G'},
            new char[]{'7','z','Z'},
            new char[]{'8','B'},
            new char[]{'9','g','y'}
    };
    
    /**
     * Takes multiple strings (separated by spaces), and converts them to a 
     * single string.
     * @param strings A string array
     * @return A formatted string
     */
    String convertToString(String[] strings) {
        // Joins with spaces and then deletes only the first space: {"12", "34", "5"} becomes "1234
        // 5".
        return String.join(" ", strings).replaceFirst(Pattern.quote(" "), "");
    }
    
    /**
     * Takes multiple strings (separated by spaces), and converts them to a 
     * single double. A special check is made to ignore non-digit characters, by
     * assuming any characters that are similar to digits are actually digits. 
     * 
     * @param strings A string array 
     * @return A formatted double
     */
    double convertToDouble(String[] strings) {
        return convertToDouble("", strings);
    }
    
    /**
     * Reads look-alike digits from every string in order and skips characters found in no row.
     * Before the first '.' or ',' each digit extends the whole part as whole*10 + digit; after it,
     * each digit is appended to the fraction, and later separators change nothing.
     */
    double convertToDouble(String leftover, String[] strings) {
        boolean seen_decimal = false;
        int whole = 0;
        String fraction = "";
        for (int x = 0; x < strings.length; x++) {
            String d = strings[x];
            // Only the second string skips a prefix as long as leftover; the first string and any
            // later strings are read from their start.
            for (int y = (x == 1 ? leftover.length() : 0); y < d.length(); y++) {
                if (d.charAt(y) == '.' || d.charAt(y) == ',') seen_decimal = true;
                for (int z = 0; z < number_alternatives.length; z++) {
                    boolean found = false;
                    for (int a = 0; a < number_alternatives[z].length; a++) {
                        if (d.charAt(y) == number_alternatives[z][a]) {
                            if (!seen_decimal) 
                                whole = whole*10 + z;
                            else
                                fraction += z;
                            found = true;
                            break;
                        }
                    }
                    if (found) break;
                }
            }
        }
        // Example: {"9", "8.5o"} gives whole 98 and fraction "50", so "98.50" parses to 98.5; with
        // no fraction digits the string ends in ".0".
        return Double.parseDouble(Integer.toString(whole)+"."+(fraction.isEmpty() ? "0" : fraction));
    }
    
    int convertToInt(String[] strings) {
        return convertToInt("",strings);
    }
    
    /**
     * Scans like convertToDouble, skipping leftover's length at the start of the second string and
     * any character in no row, but it has no decimal handling and keeps each matched character as
     * written rather than its row's digit. For example, {"1,234"} collects "1234" and returns
     * 1234; with nothing collected it returns 0.
     */
    int convertToInt(String leftover, String[] strings) {			
        String digits = "";
        for (int x = 0; x < strings.length; x++) {
            String d = strings[x];
            for (int y = (x == 1 ? leftover.length() : 0); y < d.length(); y++) {
                for (int z = 0; z < number_alternatives.length; z++) {
                    boolean found = false;
                    for (int a = 0; a < number_alternatives[z].length; a++) {
                        if (d.charAt(y) == number_alternatives[z][a]) {
                            digits += number_alternatives[z][a];
                            found = true;
                            break;
                        }
                    }
                    if (found) break;
                }
            }
        }
        if (digits.length() > 0) return Integer.parseInt(digits);
        return 0;
    }
    
      
    @Override
    public String toString() {
        // Builds a JSON-style object with the concrete class's simple name as "game". other is
        // inserted without quotes, so it must already be a JSON value for the text to parse, and
        // each newline in title is written as the two characters \n.
        return "{"
        		+ "\"game\":\"" + this.getClass().getSimpleName() + "\","
                + "\"difficulty\":" + difficulty + ", "
                + "\"maxcombo\":" + maxcombo + ", "
                + "\"notes\":" + Arrays.toString(notes) + ", "
                + "\"other\":" + other + ", "
                + "\"pct\":" + pct + ", "
                + "\"rank\":" + rank + ", "
                + "\"score\":" + score + ", "
                + "\"title\":\"" + title.replaceAll(Pattern.quote("\n"), "\\\\n") + "\""
                + "}";
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int[] getNotes() {
        return notes;
    }

    public void setNotes(int[] notes) {
        this.notes = notes;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getPct() {
        return pct;
    }

    public void setPct(double pct) {
        this.pct = pct;
    }

    public int getMaxcombo() {
        return maxcombo;
    }

    public void setMaxcombo(int maxcombo) {
        this.maxcombo = maxcombo;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }
    
    @Override
    public int hashCode() {
        // Mixes in the digit table and title as well as the result fields, with pct folded from
        // its 64 bits as Double.hashCode does.
        final int prime = 31;
        int result = 1;
        result = prime * result + difficulty;
        result = prime * result + maxcombo;
        result = prime * result + Arrays.hashCode(notes);
        result = prime * result + Arrays.deepHashCode(number_alternatives);
        result = prime * result + ((other == null) ? 0 : other.hashCode());
        long temp;
        temp = Double.doubleToLongBits(pct);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + rank;
        result = prime * result + score;
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) {
        	System.out.println("Null");
        	return false;
        }
        Reader other = (Reader) obj;
        if (difficulty != other.difficulty) {
            return false;
        }
        if (maxcombo != other.maxcombo) {
            return false;
        }
        if (!Arrays.equals(notes, other.notes)) {
            return false;
        }
        if (this.other == null) {
            if (other.other != null) {
                return false;
            }
        } else if ((this.other.length() > 0 &&
        		other.other.length() > 0) && !this.other.equals(other.other)) {
            return false;
        }
        // Comparing bits means 0.0 and -0.0 differ while NaN equals NaN.
        if (Double.doubleToLongBits(pct) != Double.doubleToLongBits(other.pct)) {
            System.out.println("Doubles don't match!");
        	return false;
        }
        if (rank != other.rank) {
            return false;
        }
        if (score != other.score) {
            return false;
        }
        return true;
    }

    /**
     * Returns false when any number region has empty text in glyphData, which must be filled for
     * every number region before this runs; regions not marked as numbers are never checked.
     */
    public boolean isReasonableData() {
        for (int i = 0; i < readRegions.size(); i++) {
            if (readRegions.get(i).isNumber() &&
                    glyphData[i].length() == 0)
                return false;
        }
        return true;
    }

}
