/*
 * Builds a popup panel for choosing arrow size and colour: a seek bar picks sizes 1 to 20 and a
 * preview image shows a dot of that size in the current colour. getView creates the widgets and
 * wires their listeners, so setArrowSize and the preview drawing need it to have run first. Size
 * changes go to the ValueChangeListener. Tapping the preview opens a colour picker, and an
 * accepted colour is stored in penColor, which the preview reads, and passed to the
 * ColorChangeListener as a ColorPt.
 */
package net.londatiga.android;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

public class ArrowEditActionItem implements ActionItem {

	
	private SeekBar arrowsizeSeekBar;
	private int penColor;
	/**
	 * This is only checked for null: when it is null, tapping the preview opens no colour dialog.
	 */
	private final ColorPt penColorPt;
	private ValueChangeListener arrowSizeChangeListener;
	private ColorChangeListener colorChangeListener;
	private ImageView arrowsizeImage;
	private float density;
	

	public ArrowEditActionItem(int color, ColorPt colorPt, float density) {
		penColor = color;
		penColorPt = colorPt;
		this.density = density;

	}
	@Override
	public View getView(final LayoutInflater inflater, int index) {
		View mView = inflater.inflate(R.layout.arrowselectlayout, null);
		arrowsizeImage=(ImageView)mView.findViewById(R.id.arrowSizeImage);
		arrowsizeSeekBar = (SeekBar)mView.findViewById(R.id.arrowSizeBar);
		// Progress 0..19 maps to arrow sizes 1..20 through the offset of one added in
		// onProgressChanged and removed in setArrowSize.
		arrowsizeSeekBar.setMax(19);
		arrowsizeSeekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (arrowSizeChangeListener != null) {
							arrowSizeChangeListener.valueChanged(1 + progress);
						}

						// The preview uses the raw progress, not the reported size, so progress 4
						// reports size 5 but is drawn as size 4.
						drawPenSize(progress);

					}
				});
		arrowsizeImage.setOnClickListener(new View.OnClickListener() {


			private boolean showingDialog = false; // to prevent opening the same dialog twice.
			@Override
			public void onClick(View v) {
				final ColorPt c = penColorPt;
				if (c != null && !showingDialog) {
					
					final DialogColorPicker d = new DialogColorPicker(inflater.getContext(), penColor);
					d.setAlphaSliderVisible(false);
					d.setButton(DialogInterface.BUTTON_POSITIVE, inflater.getContext().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								int color = d.getColor();
								penColor=color;
								// penColor is updated before this call, so if the conversion or
								// the listener throws, the catch leaves the new colour stored but
								// the preview not redrawn.
								colorChangeListener.colorChanged(Util.convertToColorPt(penColor));
								drawPenSize(arrowsizeSeekBar.getProgress());
							} catch (Exception e) {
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
					// This is set after show, and the dismiss listener above clears it, so taps
					// open the dialog again once it has closed.
					showingDialog = true;
				}
			}
		});
		drawPenSize(arrowsizeSeekBar.getProgress());
		return mView;
	}
	/**
	 * Sets the initial arrow size
	 * 
	 * @param arrowSize An integer value from 1 to 20.
	 */
	public void setArrowSize(int arrowSize) {
		// Precondition: getView has run, or the seek bar is still null. If the value changes, the
		// seek bar's change listener fires, so the size listener also hears the new size.
		arrowsizeSeekBar.setProgress(arrowSize-1);
	}
	
	/**
	 * Sets the value change listener for this view. This will be called whenever the progress bar changes
	 * @param v The value change listener for the progress bar.
	 */
	public void setOnArrowSizeChangeListener(ValueChangeListener v) {
		arrowSizeChangeListener = v;
	}
	 private void drawPenSize(int ArrowSize) {
		 int width,height;
			// Before layout the view reports zero size, so a 30 dp square is used instead; for
			// example, density 2 gives 60 by 60 pixels.
			if(arrowsizeImage.getWidth()>0)
				width=arrowsizeImage.getWidth();
			else
				width=(int)(30*density);
			if(arrowsizeImage.getHeight()>0)
				height=arrowsizeImage.getHeight();
			else
				height=(int)(30*density);
		 Bitmap bm=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		 Canvas canvas = new Canvas(bm);
		 // The radius is half the scaled size, rounded: density 2 and size 4 give (8 + 1) / 2 =
		 // 4.5, which rounds to 5.
		 int rad = Math.round( (1*density * ArrowSize + 1) / 2);


		// draw white circle
		Paint wpaint = new Paint();
		wpaint.setColor(0xFFFFFFFF);
		wpaint.setAntiAlias(true);
		canvas.drawBitmap(bm, new Matrix(), null);
		// The white circle is one pixel larger, so a one-pixel white ring shows around the
		// coloured dot drawn next.
		canvas.drawCircle(bm.getWidth() / 2, bm.getHeight() / 2, rad + 1, wpaint);


		// draw colored circle
		Paint paint = new Paint();
		paint.setColor(penColor);
		paint.setAntiAlias(true);

		canvas.drawBitmap(bm, new Matrix(), null);
		canvas.drawCircle(bm.getWidth() / 2, bm.getHeight() / 2,  rad, paint);
		 arrowsizeImage.setImageBitmap(bm);

	}
	public void setOnColorChangeListener(ColorChangeListener colorChangeListener) {
		this.colorChangeListener=colorChangeListener;
		
	}
}
