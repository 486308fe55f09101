/*
 * Builds the pen settings popup: a seek bar for stroke size and an image that both previews the
 * pen and opens a color picker when tapped. getView inflates the layout and wires the listeners.
 * setPenSize drives the seek bar that getView creates, so getView must run first. Size changes go
 * to the value listener as raw progress. A confirmed color updates penColor, reaches the color
 * listener as a ColorPt and redraws the preview.
 */
package net.londatiga.android;

import android.content.DialogInterface;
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
import com.jalranix.android.scribble.utils.Util;

import soldebex.PDF.ColorPt;
import soldebex.PDF.Tools.DialogColorPicker;

/**
 * handle the view for selecting pen color and size
 *
 */
public class PenEditActionItem implements ActionItem {
	
	/**
	 * Current pen color as an int; it is replaced when the picker's OK button is pressed and fills
	 * the preview circle.
	 */
	private int penColor;
	private float density;
	private ColorChangeListener colorChangeListener;
	private ValueChangeListener pensizeChangeListener;

	private ImageView pensizeImage;
	private SeekBar pensizeSeekBar;

	/**
	 * Only checked for null: when null, tapping the preview opens no picker.
	 */
	private final ColorPt penColorPt;

	public PenEditActionItem(int penColor, ColorPt colorPt, float density){
		this.penColor = penColor;
		this.penColorPt = colorPt;
		this.density = density;
	}

	@Override
	public View getView(final LayoutInflater inflater, int layout) { 
		final View v = inflater.inflate(R.layout.penselectlayout, null);
		pensizeImage = (ImageView) v.findViewById(R.id.penSizeImage);
		pensizeSeekBar = (SeekBar) v.findViewById(R.id.penSizeBar);
		// Progress runs from 0 to 999, and the preview maps it to steps 1 to 10.
		pensizeSeekBar.setMax(999);
		
		pensizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(pensizeChangeListener != null){
					// The listener receives the raw 0 to 999 progress, not the 1 to 10 step used
					// for drawing.
					pensizeChangeListener.valueChanged(progress);
				}
				// Integer division gives ten steps: progress 0 to 110 gives 1, 500 gives 5, and
				// 999 gives 10.
				int newval = progress/111+1;
				drawPenSize(newval);
			}
		});

		pensizeImage.setOnClickListener(new View.OnClickListener() {
			// Keeps a second tap from stacking another picker over an open one; the dismiss
			// listener resets it.
			private boolean showingDialog = false;

			@Override
			public void onClick(View view) {
				final ColorPt color = penColorPt;
				if (color != null && !showingDialog) {
					final DialogColorPicker d;
					d = new DialogColorPicker(inflater.getContext(), penColor);
					d.setAlphaSliderVisible(false);
					d.setButton(DialogInterface.BUTTON_POSITIVE, inflater.getContext().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
								int c = d.getColor();
								// penColor is set before the listener call, so the preview keeps
								// the new color even if the listener throws; any exception is only
								// printed.
								penColor = c;
								colorChangeListener.colorChanged(Util.convertToColorPt(penColor));
								drawPenSize(pensizeSeekBar.getProgress()/111+1);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});
					d.setButton(DialogInterface.BUTTON_NEGATIVE, inflater.getContext().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					d.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							showingDialog = false;
						}
					});
					d.show();
					showingDialog = true;
				}
			}
		});
		drawPenSize(pensizeSeekBar.getProgress());
		return v;
	}

	public void setPenSize(int val){
		pensizeSeekBar.setProgress(val);
	}
	public void setOnPensizeChangeListener(ValueChangeListener v){
		this.pensizeChangeListener = v;
	}

	/**
	 * Renders the size preview as a white disc with a disc of penColor one pixel smaller inside
	 * it, so the pen shows with a thin white rim.
	 */
	private void drawPenSize(int progress) {
		int width; //default to 30dp x 30dp
		// Before layout the view reports a size of 0, so a 30dp square scaled by density is used
		// instead.
		if(pensizeImage.getWidth()>0)
			width = pensizeImage.getWidth();
		else
			width = (int)(30*density);
		int height;
		if(pensizeImage.getHeight()>0)
			height = pensizeImage.getHeight();
		else
			height = (int)(30*density);
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		// The diameter in dp is step*3+1, halved for the radius and scaled to pixels: step 5 at
		// density 2 gives round(16*2/2) = 16 px.
		int radius = Math.round(1.0f * (progress*3+1) * density / 2.0f);

		// draw outline
		Paint wpaint = new Paint();
		wpaint.setColor(Color.WHITE);
		wpaint.setAntiAlias(true);
		canvas.drawBitmap(bm, new Matrix(), null);
		canvas.drawCircle(bm.getWidth() / 2, bm.getHeight() / 2, radius, wpaint);

        // draw color circle
		Paint paint = new Paint();
		paint.setColor(penColor);
		paint.setAntiAlias(true);
		canvas.drawBitmap(bm, new Matrix(), null);
		canvas.drawCircle(bm.getWidth() / 2, bm.getHeight() / 2, radius-1, paint);
		pensizeImage.setImageBitmap(bm);
	}

	public void setOnColorChangeListener(ColorChangeListener colorChangeListener) {
		this.colorChangeListener = colorChangeListener;
	}
}
