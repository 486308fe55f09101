// Stand-in for the PDF SDK's circle record used for the round caps of a stroke.
package soldebex.PDF.Tools;

public class TempCircle {
    private final double x, y, r;

    public TempCircle(double x, double y, double r) {
        this.x = x;
        this.y = y;
        this.r = r;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getR() { return r; }
}
