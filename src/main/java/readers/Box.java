package readers;

public class Box{
    /// x	    - X offset of the top corner
    /// y	    - Y offset of the top corner
    /// w	    - Width
    /// h	    - Height
    public int x, y, w, h;
    boolean ja_required;
    boolean isNumber = false;

    static final int BOX_THRESHOLD = 8;

    public Box(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Bounds are widened by BOX_THRESHOLD on every side and are inclusive. For example, x=100 and
     * w=50 accept x from 92 to 158.
     */
    boolean insideBox(int x, int y)
    {
        return(this.x-BOX_THRESHOLD <= x && this.x + this.w+BOX_THRESHOLD >= x) && (this.y-BOX_THRESHOLD <= y && this.y + this.h+BOX_THRESHOLD >= y);
    }
    public void setNumber(boolean state){isNumber = state;}
    public boolean isNumber(){return isNumber;}
}
