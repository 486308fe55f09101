// Stand-in for the PDF SDK's point in page space.
package soldebex.PDF;

public class Point {
    public double x, y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
