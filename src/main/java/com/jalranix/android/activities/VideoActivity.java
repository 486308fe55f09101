package com.jalranix.android.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.jalranix.android.Constants;
import com.jalranix.android.R;
import com.jalranix.android.dao.VideoDAO;
import com.jalranix.android.fragments.VideoFragment;

/**
 * The phone's video screen: hosts the VideoFragment of one video, full screen on request.
 */
public class VideoActivity extends PasscodeBaseActivity implements VideoFragment.VideoContainerListener,
		VideoFragment.VideoFullscreen {

	private final Handler handler = new Handler();
	private boolean fullscreen;

	private final Runnable hideBar = new Runnable() {
		@Override
		public void run() {
			if (fullscreen) {
				getSupportActionBar().hide();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			VideoDAO dao = getIntent().getParcelableExtra(Constants.EXTRA_VIDEODAO);
			show(dao, getIntent().getStringExtra(Constants.EXTRA_URL_VIDEOACTIVITY),
					getIntent().getStringExtra(Constants.EXTRA_FILE_ID), getIntent().getStringExtra(Constants.EXTRA_CONTAINER_ID));
		} else {
			setTitle(savedInstanceState.getCharSequence("title"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequence("title", getTitle());
	}

	private void show(VideoDAO dao, String url, String fileId, String containerId) {
		if (dao != null) {
			setTitle(dao.getLabel());
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.viewer_fragment, VideoFragment.newInstance(url, fileId, containerId, dao)).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.menu_full_screen) {
			changeFullScreen(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void changeFullScreen(boolean flag) {
		fullscreen = flag;
		if (flag) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getSupportActionBar().hide();
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getSupportActionBar().show();
		}
	}

	@Override
	public void onErrorPlaybackEvent(VideoDAO videoDAO) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(VideoActivity.this, R.string.info_video_cannot_play, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	@Override
	public void onChangeVideoContent(VideoDAO nextItem, String itemUrl, String definitionId) {
		show(nextItem, itemUrl, definitionId, nextItem != null ? nextItem.getContainerId() : null);
	}

	@Override
	public void SystemUIVisibilityChange(int visibilityStatus, boolean autoHideActionBar, int delay) {
		getSupportActionBar().show();
		handler.removeCallbacks(hideBar);
		if (autoHideActionBar) {
			handler.postDelayed(hideBar, delay);
		}
	}

	@Override
	public boolean isFullscreen() {
		return fullscreen;
	}
}
