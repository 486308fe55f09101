/*
 * Replaces the PDF view with a full-size grid of page thumbnails while the Thumb decoration is
 * active. onCreate builds the grid once, and tapping a thumbnail removes the decoration and moves
 * the PDF view to that page. onClose tears the grid down and shows the PDF view again once the
 * shared state no longer lists Thumb. The grid's background depends on whether Presentation is
 * also active, and onPrepareOption hides four menu items while the grid is shown.
 */
package com.jalranix.android.newscribble;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.jalranix.android.newscribble.SettingsState.Decorators;
import com.jalranix.android.newscribble.helpers.ScribbleHelper;
import com.jalranix.android.scribble.R;
import com.jalranix.android.scribble.thumbs.PdfThumbsAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ThumbDecorator extends Decorator {

	public static final String PDF_THUMBS_FOLDER = "pdf_thumbs_folder";
	public static final String TAG = ThumbDecorator.class.getSimpleName();
	private RelativeLayout parent;
	protected GridView pdfThumbsGridView;
	protected PdfThumbsAdapter adapter;

	public ThumbDecorator(Component activity) {
		super(activity);
	}

	/**
	 * The grid is added and the PDF view hidden before the file stream is opened. If the
	 * "local_uri" file is missing, the grid is shown with no adapter, which is why onClose
	 * null-checks adapter.
	 */
	private void createView(RelativeLayout mainFrame)
			throws FileNotFoundException {
		LayoutInflater factory = (LayoutInflater) getFragment().getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		pdfThumbsGridView = (GridView) factory.inflate(
				R.layout.thumb_grid_view, null);
		mainFrame.addView(pdfThumbsGridView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		getPDFViewCtrl().setVisibility(View.GONE);

		AdapterView.OnItemClickListener pdfThumbClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Grid positions start at 0 and pages at 1, so position 0 opens page 1.
				removeDecorations(Decorators.Thumb);
				getPDFViewCtrl().setCurrentPage(position + 1);
			}
		};

		pdfThumbsGridView.setOnItemClickListener(pdfThumbClickListener);

		// Thumbnails are keyed by the SHA-1 of the local file's contents and stored under
		// pdf_thumbs_folder on external storage.
		adapter = new PdfThumbsAdapter(getFragment().getActivity(), getPDFViewCtrl().getDoc(),
				ScribbleHelper.getSHA1Hash(new FileInputStream(getFragment()
						.getArguments().getString("local_uri"))),
				getThumbFolder().getAbsolutePath());
		pdfThumbsGridView.setAdapter(adapter);
		pdfThumbsGridView.setSelection(getUState().getCurrentPage());

		if (getUState().hasDecorator(Decorators.Presentation)) {
			pdfThumbsGridView.setBackgroundColor(Color.BLACK);
		} else {
			pdfThumbsGridView.setBackgroundColor(Color.rgb(190, 190, 190));
		}

	}

	private File getThumbFolder() {
		return new File(Environment.getExternalStorageDirectory(),
				PDF_THUMBS_FOLDER);
	}

	@Override
	public void onClose() {
		super.onClose();
		// Teardown happens only when the state no longer lists Thumb. Closing while it is still
		// listed leaves the grid in place.
		if (!getUState().hasDecorator(getDecoratorType())) {
			Log.i(TAG, "onClose");
			if (adapter != null)
				adapter.discardOldThumbnails(true);
			parent.removeView(pdfThumbsGridView);
			getPDFViewCtrl().setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Decorators... allItemDecorators) {
		// The isCreated guard stops a second grid from being inflated and added on top of the
		// first.
		if (!isCreated) {
			super.onCreate(allItemDecorators);
			parent = (RelativeLayout) getFragment().getView().findViewById(R.id.scribble_content);
			try {
				createView(parent);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPrepareOption(Menu menu) {
		super.onPrepareOption(menu);
		menu.findItem(R.id.menu_scribble).setVisible(false);
		menu.findItem(R.id.menu_rotate_page).setVisible(false);
		menu.findItem(R.id.menu_page_mode).setVisible(false);
		menu.findItem(R.id.menu_edit).setVisible(false);
	}

	@Override
	Decorators getDecoratorType() {
		return Decorators.Thumb;
	}

}
