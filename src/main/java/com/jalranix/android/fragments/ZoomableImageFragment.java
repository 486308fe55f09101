/*
 * Shows one viewer page's large image in a zoomable view. The image comes from a shared MediaModel
 * keyed by the image id and URL. If the model already holds a bitmap, it is shown at once and no
 * load starts. Otherwise the fragment observes the model, starts a load, and shows the bitmap when
 * the load finishes, hiding the progress either way. Observation ends when the view is destroyed.
 */
package com.jalranix.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalranix.android.R;
import com.jalranix.android.client.json.ViewerContext;
import com.jalranix.android.controls.ZoomableTouchView;
import com.jalranix.android.model.MediaModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.tasks.LoadModelTask;

import java.util.Observable;
import java.util.Observer;

/**
 * One page of the document viewer: the large image of a page, zoomable and pannable.
 */
public class ZoomableImageFragment extends Fragment implements Observer {

	private static final String ARG_ID = "imageId";
	private static final String ARG_URL = "url";
	private static final String ARG_POSITION = "position";

	private ZoomableTouchView imageView;
	private View progress;
	private MediaModel model;

	/**
	 * The image id, the URL and the page position travel in the arguments, so a re-created
	 * fragment can rebuild its page.
	 */
	public static ZoomableImageFragment newInstance(String imageId, String largeImageUrl, int position) {
		ZoomableImageFragment f = new ZoomableImageFragment();
		Bundle b = new Bundle();
		b.putString(ARG_ID, imageId);
		b.putString(ARG_URL, largeImageUrl);
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}

	public String getImageId() {
		return getArguments().getString(ARG_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.zoomable_image, container, false);
		imageView = (ZoomableTouchView) v.findViewById(R.id.image_view);
		// the pager finds the current page's view by this tag
		imageView.setTag(Integer.valueOf(getArguments().getInt(ARG_POSITION)));
		progress = v.findViewById(R.id.image_progress);
		model = MediaModel.getMediaModel(getImageId(), getArguments().getString(ARG_URL), ViewerContext.UrlType.LARGE);
		// The fragment observes only when a load is needed. Observable.deleteObserver in
		// onDestroyView does nothing if the observer was never added.
		if (!showImage()) {
			model.addObserver(this);
			new LoadModelTask(model).execute();
		}
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		model.deleteObserver(this);
	}

	private boolean showImage() {
		Bitmap b = model.getBitmap();
		if (b != null) {
			imageView.setImage(b);
			progress.setVisibility(View.GONE);
		}
		return b != null;
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data == Model.UpdateType.LOAD_FINISHED && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// imageView is null until the view is created. A load that brings no bitmap
					// still hides the progress and leaves the view empty.
					if (imageView != null && !showImage()) {
						progress.setVisibility(View.GONE);
					}
				}
			});
		}
	}
}
