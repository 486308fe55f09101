/*
 * Builds the shape fill popup, whose seek bar sets the fill opacity and whose image previews the
 * fill color at that opacity. getView inflates the layout and must run before
 * setShapeTransparency, which drives the same seek bar. Alpha values cross the class boundary as
 * 26 to 255 and are held in the seek bar as 0 to 229.
 */
package net.londatiga.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.jalranix.android.scribble.R;

/**
 * handle the view for selecting shape fill color 
 *
 */
public class ShapeEditActionItem implements ActionItem {
	
	private int penColor;
	private ValueChangeListener shapeTransparencyChangeListener;

	private ImageView shapeOpacityImage;
	private SeekBar shapeTransparencySeekBar;

	public ShapeEditActionItem(int penColor){
		this.penColor = penColor;
	}

	@Override
	public View getView(final LayoutInflater inflater, int layout) { 
		final View v = inflater.inflate(R.layout.shapeselectlayout, null);
		shapeOpacityImage = (ImageView) v.findViewById(R.id.shapeOpacityImage);
		shapeTransparencySeekBar = (SeekBar) v.findViewById(R.id.shapeTransparencyBar);
		// Since 229 + 26 = 255, the alpha passed on stays between 26 and 255.
		shapeTransparencySeekBar.setMax(229);
		
		shapeTransparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(shapeTransparencyChangeListener != null){
					shapeTransparencyChangeListener.valueChanged(progress+26);
				}
				drawShapeTransparency(progress);
			}
		});

		drawShapeTransparency(shapeTransparencySeekBar.getProgress());
		return v;
	}

	public void setShapeTransparency(int val){
		// Inverse of the listener's +26: an alpha of 128 sets progress 102.
		shapeTransparencySeekBar.setProgress(val-26);
	}
	public void setOnShapeTransparencyChangeListener(ValueChangeListener v){
		this.shapeTransparencyChangeListener = v;
	}

	private void drawShapeTransparency(int progress) {
		// The fallback of 30 pixels is not scaled by density and applies until the image has been
		// laid out.
		int width = 30; //default to 30x30
		if(shapeOpacityImage.getWidth()>0)
			width = shapeOpacityImage.getWidth();
		int height = 30; //default to 30x30
		if(shapeOpacityImage.getHeight()>0)
			height = shapeOpacityImage.getHeight();
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		// draw color circle with "opacity"
		Paint paint = new Paint();
		// Keeps the RGB of penColor and swaps in the alpha, so progress 0 draws at alpha 26.
		int c = Color.argb(progress+26, Color.red(penColor), Color.green(penColor), Color.blue(penColor));
		paint.setColor(c);
		paint.setAntiAlias(true);
		canvas.drawBitmap(bm, new Matrix(), null);
		// The radius is half the width, so the disc spans the full width and is cropped top and
		// bottom if the view is shorter than it is wide.
		int radius = bm.getWidth()/2;
		canvas.drawCircle(bm.getWidth() / 2, bm.getHeight() / 2, radius, paint);
		shapeOpacityImage.setImageBitmap(bm);
	}

}
