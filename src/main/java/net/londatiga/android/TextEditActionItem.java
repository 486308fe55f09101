/*
 * Builds the text settings popup: a seek bar for text size and a button that opens a color picker.
 * getView inflates the layout and wires both. setPenSize acts on the seek bar that getView
 * creates, so getView must come first. Size reaches the value listener as 1 to 37. A confirmed
 * color updates penColor and reaches the color listener as a ColorPt.
 */
package net.londatiga.android;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.jalranix.android.scribble.R;
import com.jalranix.android.scribble.utils.Util;

import soldebex.PDF.ColorPt;
import soldebex.PDF.Tools.DialogColorPicker;

/**
 * handle the view for selecting text pen color and size
 *
 */
public class TextEditActionItem implements ActionItem {
	
	private int penColor;
	private float density;
	private ColorChangeListener colorChangeListener;
	private ValueChangeListener pensizeChangeListener;

	private Button textColorPicker;
	private SeekBar pensizeSeekBar;

	/**
	 * Only checked for null: when null, the button opens no picker.
	 */
	private final ColorPt penColorPt;

	public TextEditActionItem(int penSize, int penColor, ColorPt colorPt, float density){
		this.penColor = penColor;
		this.penColorPt = colorPt;
		this.density = density;
	}

	@Override
	public View getView(final LayoutInflater inflater, int layout) { 
		final View v = inflater.inflate(R.layout.textselectlayout, null);
		textColorPicker = (Button) v.findViewById(R.id.textColorPickerButton);
		pensizeSeekBar = (SeekBar) v.findViewById(R.id.textSizeBar);
		// Progress 0 to 36 maps to sizes 1 to 37 through the +1 in the listener call.
		pensizeSeekBar.setMax(36);
		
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
					pensizeChangeListener.valueChanged(progress+1);
				}
			}
		});

		textColorPicker.setOnClickListener(new View.OnClickListener() {
			// Blocks another picker while one is showing; the dismiss listener clears it.
			private boolean showingDialog = false;

			@Override
			public void onClick(View view) {
				final ColorPt color = penColorPt;
				if (color != null && !showingDialog) {
					final DialogColorPicker d;
					// The picker starts on the last confirmed color, because penColor is updated
					// on OK.
					d = new DialogColorPicker(inflater.getContext(), penColor);
					d.setAlphaSliderVisible(false);
					d.setButton(DialogInterface.BUTTON_POSITIVE, inflater.getContext().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
								int c = d.getColor();
								// penColor changes before the listener call, so the next picker
								// opens on this color even if the listener throws; exceptions are
								// only printed.
								penColor = c;
								colorChangeListener.colorChanged(Util.convertToColorPt(penColor));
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
		return v;
	}

	public void setPenSize(int val){
		// Inverse of the +1 mapping: a size of 12 sets progress 11.
		pensizeSeekBar.setProgress(val-1);
	}
	public void setOnPensizeChangeListener(ValueChangeListener v){
		this.pensizeChangeListener = v;
	}

	public void setOnColorChangeListener(ColorChangeListener colorChangeListener) {
		this.colorChangeListener = colorChangeListener;
	}
}
