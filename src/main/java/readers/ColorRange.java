/*
 * Holds inclusive low and high bounds for each of red, green and blue, and tests whether a color
 * lies inside all three.
 */
package readers;

import java.awt.Color;

public class ColorRange {
    int r_h, r_l, g_h, g_l, b_h, b_l;
    public ColorRange(int r_l, int r_h, int g_l, int g_h, int b_l, int b_h) {
        this.r_l = r_l;
        this.r_h = r_h;
        this.g_l = g_l;
        this.g_h = g_h;
        this.b_l = b_l;
        this.b_h = b_h;
    }

    /**
     * Alpha is ignored, so bounds of 130 to 135 accept (132,130,135) at any opacity.
     */
    public boolean colorInRange(Color pointColor){
        return (pointColor.getRed() >= r_l)
                && (pointColor.getRed() <= r_h)
                && (pointColor.getGreen() >= g_l)
                && (pointColor.getGreen() <= g_h)
                && (pointColor.getBlue() >= b_l)
                && (pointColor.getBlue() <= b_h);
    }
}
