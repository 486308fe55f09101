package soldebex.PDF.MyTools;

/**
 * Holds one sample in both screen and document space, so drawing and PDF output can share one
 * list.
 */
public class PointWithPressure {
	//these will be the screen coordinates. 
	public float x;
	public float y;
	//these are the document coordinates
	public double docX;
	public double docY;
	
	public float pressure;

	public boolean endPoint;
	
	public PointWithPressure(float x, float y, double docX, double docY, float pressure, boolean endPoint)
	{
		this.x = x;
		this.y = y;
		this.docX = docX;
		this.docY = docY;
		this.pressure = pressure;
		this.endPoint = endPoint;
	}
	/**
	 * Euclidean distance in document coordinates, so the result does not change with zoom; the
	 * screen x and y are ignored.
	 */
	public double distanceTo(PointWithPressure rp)
	{
		//i just need the magnitude, so no negative numbers allowed. 
		double deltaX = Math.abs(this.docX-rp.docX);
		double deltaY = Math.abs(this.docY-rp.docY);
		return Math.sqrt(deltaX*deltaX + deltaY*deltaY);
	}
}
