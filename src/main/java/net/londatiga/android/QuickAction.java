/*
 * Shows a pop-up of action items anchored below a view. Items are inflated into one LinearLayout
 * as they are added and laid out as a row or a column. A dismiss of the pop-up window is relayed
 * to an optional listener.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.jalranix.android.scribble.R;

/**
 * A pop-up anchored to a view that shows the views of its action items in a row or a column.
 */
public class QuickAction {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public interface OnDismissListener {
		void onDismiss();
	}

	private final LayoutInflater inflater;
	private final PopupWindow window;
	private final LinearLayout tracks;
	private int count;
	private OnDismissListener dismissListener;

	public QuickAction(Context context, int orientation) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.quickaction_popup, null);
		tracks = (LinearLayout) root.findViewById(R.id.tracks);
		// Any orientation other than VERTICAL gives a row.
		tracks.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		window = new PopupWindow(root, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		// The transparent background together with outside touch lets a tap outside close the
		// pop-up; the window is also focusable.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// The listener is read when the window closes, so it may be set or cleared at any
				// time after construction.
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});
	}

	/** The item's view is built at once, so the item can be set up right after it is added. */
	public void addActionItem(ActionItem item) {
		// count only grows, so items get indexes 0, 1, 2 in add order.
		tracks.addView(item.getView(inflater, count++));
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
