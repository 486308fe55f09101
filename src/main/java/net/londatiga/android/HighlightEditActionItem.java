/*
 * Builds a popup panel for choosing highlighter size and colour: a seek bar picks sizes 5 to 25
 * and a preview image shows a translucent dot of that size in the current colour. getView creates
 * the widgets and wires their listeners, so setHighlighterSize and the preview drawing need it to
 * have run first. Size changes go to the ValueChangeListener. Tapping the preview opens a colour
 * picker, and an accepted colour is stored in penColor, which the preview reads, and passed to the
 * ColorChangeListener as a ColorPt.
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

public class HighlightEditActionItem implements ActionItem {

	
	private SeekBar hightlightSizeSeekBar;
	private int penColor;
	/**
	 * This is only checked for null: when it is null, tapping the preview opens no colour dialog.
	 */
	private final ColorPt penColorPt;
	private ValueChangeListener highlightSizeChangeListener;
	private ColorChangeListener colorChangeListener;
	private ImageView hightlightSizeImage;
	private float density;

	public HighlightEditActionItem(int color, ColorPt colorPt, float density) {
		penColor = color;
		penColorPt = colorPt;
		this.density = density;
	}
	@Override
	public View getView(final LayoutInflater inflater, int index) {
		View mView = inflater.inflate(R.layout.highlightselectlayout, null);
		hightlightSizeImage=(ImageView)mView.findViewById(R.id.highlightSizeImage);
		hightlightSizeSeekBar = (SeekBar)mView.findViewById(R.id.penSizeBar);
		// Progress 0..20 maps to highlighter sizes 5..25 through the offset of five added in
		// onProgressChanged and removed in setHighlighterSize.
		hightlightSizeSeekBar.setMax(20);
		hightlightSizeSeekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (highlightSizeChangeListener != null) {
							highlightSizeChangeListener.valueChanged(5 + progress);
						}
						// The preview uses the raw progress, not the reported size, so progress 3
						// reports size 8 but its radius is worked out from 3.
						drawHightlightTransparency(progress);
					}
				});
		
		hightlightSizeImage.setOnClickListener(new View.OnClickListener() {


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
								drawHightlightTransparency(hightlightSizeSeekBar.getProgress());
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
		// No preview is drawn here, so the image stays empty until the progress changes or a
		// colour is accepted.
		return mView;
	}
	/**
	 * Sets the initial highlighter size
	 * 
	 * @param highlighterSize An integer value from 5 to 25.
	 */
	public void setHighlighterSize(int highlighterSize) {
		// Precondition: getView has run, or the seek bar is still null. If the value changes, the
		// seek bar's change listener fires, so the size listener also hears the new size.
		hightlightSizeSeekBar.setProgress(highlighterSize-5);
	}
	
	/**
	 * Sets the value change listener for this view. This will be called whenever the progress bar changes
	 * @param v The value change listener for the progress bar.
	 */
	public void setOnHighlighterSizeChangeListener(ValueChangeListener v) {
		highlightSizeChangeListener = v;
	}
	 private void drawHightlightTransparency(int HighlightSize) {
		 int width,height;
			// Before layout the view reports zero size, so a 30 dp square is used instead; for
			// example, density 1.5 gives 45 by 45 pixels.
			if(hightlightSizeImage.getWidth()>0)
				width=hightlightSizeImage.getWidth();
			else
				width=(int)(30*density);
			if(hightlightSizeImage.getHeight()>0)
				height=hightlightSizeImage.getHeight();
			else
				height=(int)(30*density);
		Bitmap bm=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		 Canvas canvas = new Canvas(bm);
		 // The radius is half the scaled size, rounded: density 1.5 and progress 10 give (15 + 1)
		 // / 2 = 8.
		 int rad = Math.round( (1*density * HighlightSize + 1) / 2);

		// draw white circle
		Paint wpaint = new Paint();
		wpaint.setColor(0xFFFFFFFF);
		wpaint.setAntiAlias(true);
		canvas.drawBitmap(bm, new Matrix(), null);
		// The white circle is one pixel larger, so the translucent dot drawn next sits on a white
		// disc with a one-pixel rim.
		canvas.drawCircle(bm.getWidth() / 2, bm.getHeight() / 2, rad + 1, wpaint);


		// draw colored circle
		Paint paint = new Paint();
		final int alpha = 40;
		// This keeps the picked red, green and blue but sets alpha to 40 of 255, about 16% opaque,
		// so the white disc beneath shows through the tint.
		int newcolor = Color.argb(alpha, Color.red(penColor), Color.green(penColor), Color.blue(penColor));
		paint.setColor(newcolor);

		paint.setAntiAlias(true);

		canvas.drawBitmap(bm, new Matrix(), null);
		canvas.drawCircle(bm.getWidth() / 2, bm.getHeight() / 2,  rad, paint);
		hightlightSizeImage.setImageBitmap(bm);

	}
	public void setOnColorChangeListener(ColorChangeListener colorChangeListener) {
		this.colorChangeListener=colorChangeListener;
		
	}
}
