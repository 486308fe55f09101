package com.jalranix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.jalranix.android.AppHarness;
import com.jalranix.android.R;
import com.jalranix.android.newscribble.CoreFragmentBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import soldebex.PDF.PDFViewCtrl;

/**
 * The scribble screens as a user reaches them from the main screen on the stand-in server's drive.
 */
@RunWith(RobolectricTestRunner.class)
public class ScribbleScreensTest extends AppHarness {

	/** Long-presses the row and picks the context menu's entry with that title. */
	static void contextMenu(MainActivity main, String row, String entry) {
		ListView list = (ListView) main.getContainerFragment().getView().findViewById(R.id.container_list);
		int position = labels(main).indexOf(row);
		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		main.getContainerFragment().onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, position, position));
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (entry.equals(item.getTitle().toString())) {
				menu.performItemAction(item, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no " + entry + " for " + row);
	}

	/** Logs in and opens the project folder, waiting for a row of it. */
	static MainActivity folder(String name, final String row) throws Exception {
		final MainActivity main = login("alice", "alice123");
		selectTab(main, 1);
		open(main, name);
		waitFor(name, () -> labels(main).contains(row));
		return main;
	}

	/** Drags the current tool across the middle of the page. */
	static void stroke(PDFViewCtrl v) {
		float y = v.getHeight() / 2f, x1 = v.getWidth() / 3f, x2 = v.getWidth() * 2 / 3f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y, 0));
	}

	/** Reloads the folder until the row shows (the upload runs in the transfer queue's thread). */
	static void waitForRow(final MainActivity main, final String label) throws Exception {
		final long[] next = { 0 };
		waitFor(label + " on the server", () -> {
			if (System.currentTimeMillis() > next[0]) {
				main.getContainerFragment().reloadModels();
				next[0] = System.currentTimeMillis() + 500;
			}
			return labels(main).contains(label);
		});
	}

	@Test
	public void newScribbleIsDrawnSavedAndUploadedIntoTheFolder() throws Exception {
		MainActivity main = folder("Marketing", "Photos");
		contextMenu(main, "Photos", main.getString(R.string.menu_new_scribble));
		android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) main.getSupportFragmentManager()
				.findFragmentByTag("new_scribble");
		EditText name = (EditText) dialog.getView().findViewById(R.id.scribble_name);
		name.setText("Sketch");
		dialog.getView().findViewById(R.id.button_ok).performClick();

		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(NewScribbleActivity.class.getName(), started.getComponent().getClassName());
		NewScribbleActivity screen = Robolectric.buildActivity(NewScribbleActivity.class, started).setup().get();
		CoreFragmentBase core = (CoreFragmentBase) screen.getFragment().getChildFragmentManager().findFragmentById(R.id.scribble_core);
		stroke(core.getPDFViewCtrl());
		screen.findViewById(com.jalranix.android.scribble.R.id.handtool).performClick();
		assertEquals(1, core.getPDFViewCtrl().getDoc().getPage(1).getNumAnnots());

		core.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		open(main, "Photos");
		waitForRow(main, "Sketch.pdf");
	}
}
