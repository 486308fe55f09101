// Stand-in for the PDF SDK's colour picker dialog: red, green, blue (and alpha) sliders over a
// swatch of the colour.
package soldebex.PDF.Tools;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class DialogColorPicker extends AlertDialog {
    private final SeekBar[] bars = new SeekBar[4]; // alpha, red, green, blue
    private final View swatch;

    public DialogColorPicker(Context context, int initialArgb) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        swatch = new View(context);
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
        int[] values = {Color.alpha(initialArgb), Color.red(initialArgb), Color.green(initialArgb), Color.blue(initialArgb)};
        for (int i = 0; i < 4; i++) {
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setProgress(values[i]);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s, int p, boolean fromUser) { swatch.setBackgroundColor(getColor()); }
                public void onStartTrackingTouch(SeekBar s) { }
                public void onStopTrackingTouch(SeekBar s) { }
            });
            layout.addView(bars[i]);
        }
        swatch.setBackgroundColor(getColor());
        setView(layout);
    }

    /** Without the alpha slider the colour is opaque. */
    public void setAlphaSliderVisible(boolean visible) {
        bars[0].setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) bars[0].setProgress(255);
    }

    public int getColor() {
        return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
    }
}
