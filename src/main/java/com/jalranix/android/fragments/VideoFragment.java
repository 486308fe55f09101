/*
 * Plays a video or audio URL in a SurfaceView through a MediaPlayer, with a seek bar and
 * play/pause controller that hides itself after a delay. onCreate reads the fragment arguments,
 * starts a local StreamProxy, builds the player and calls changeVideo. changeVideo routes https
 * sources through the proxy on 127.0.0.1. An unconverted https item that needs conversion, or
 * whose mime type is outside the supported set, goes to a VideoConversionModel task instead;
 * update polls it while converting and calls changeVideo again with the stream URL once it is
 * done. Player callbacks drive the shared flags that gate starting, seeking and showing the
 * controller, layout callbacks fit the surface to the video's aspect ratio, and failures are
 * reported to the hosting activity through VideoContainerListener.
 */
package com.jalranix.android.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.jalranix.android.R;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.activities.VideoActivity;
import com.jalranix.android.dao.VideoDAO;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.model.VideoConversionModel;
import com.jalranix.android.tasks.LoadModelTask;
import com.jalranix.android.util.MenuBuilder;
import com.jalranix.android.util.StreamProxy;
import com.jalranix.android.util.StreamProxy.ProxyOcuuped;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Video fragment
 *
 */

public class VideoFragment extends SherlockFragment implements SurfaceHolder.Callback, OnPreparedListener,
		OnErrorListener, OnTouchListener, OnBufferingUpdateListener, OnVideoSizeChangedListener,
		OnGlobalLayoutListener, ProxyOcuuped, SeekBar.OnSeekBarChangeListener, View.OnClickListener,
		OnCompletionListener, Observer, OnInfoListener {

	private static final String TAG = "VideoPlayer";
	/**
	 * Gates only the verbose logs; the error and shutdown logs are written whatever its value.
	 */
	private static boolean DEBUG = false;
	/**
	 * Bundle key for the URL argument, written in newInstance and read back in onCreate.
	 */
	private static final String URL_CONSTANT = "com.jalranix.android.url";
	/**
	 * Delay before the controller hides; the same value is passed to a VideoFullscreen host as its
	 * own hide delay.
	 */
	private static final int HIDE_DELAY_MS = 3000;

	/**
	 * Mime types played as they are; an unconverted https item whose mime type is not in this set
	 * is sent to conversion by changeVideo.
	 */
	public static Set<String> SUPPORT_MIMETYPE_VIDEO = new HashSet<String>();
	static{
		SUPPORT_MIMETYPE_VIDEO.add("video/mp4");
		SUPPORT_MIMETYPE_VIDEO.add("audio/mp3");
		SUPPORT_MIMETYPE_VIDEO.add("audio/mpeg");
	}


	private MediaPlayer mp = null;
	private SurfaceHolder holder;

	/**
	 * Background loop that copies the player position into the seek bar once a second; replaced by
	 * setUpMediaController and interrupted in onStop.
	 */
	Thread getCurPositionThread;

	/**
	 * Stays zero until onVideoSizeChanged reports a non-zero size, and is reset to zero by
	 * doCleanUp.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	private String url;
	private String id;
	private String containerId;
	private VideoDAO mVideoDAO;

	/**
	 * Last measured size of the fragment's root view, stored by onGlobalLayout and used by
	 * fitVideoToScreen.
	 */
	private int fragmentWidth, fragmentHeight;
	/**
	 * Set only after a non-zero video size arrives; hideMediaController does nothing until then.
	 */
	private boolean mIsVideoSizeKnown = false;
	/**
	 * True between onPrepared and cleanup, and cleared while buffering; it gates start, seeking,
	 * the controller and the position loop.
	 */
	private boolean mIsVideoReadyToBePlayed = false;
	private boolean mIsComplete = false;
	/**
	 * Records a pause from the buttons so onStart and startVideoPlayback do not resume the player;
	 * doCleanUp leaves it unchanged, so it carries over to the next video.
	 */
	private boolean mIsPausedFromUser = false;
	/**
	 * True while the seek bar is being dragged, which keeps the controller from auto-hiding.
	 */
	private boolean mIsSeeking = false;

	private SurfaceView mSurfaceView;
	private SeekBar mSeekBar;
	private View mProgress;
	private View mainFragment;
	private View mMediaController;
	private TextView curDurationTime;
	private TextView wholeDurationTime;
	private ImageButton mPlayButton;
	private ImageButton mStopButton;

	/**
	 * Created once by startProxy; its port and key form the local URL given to the player for
	 * https sources.
	 */
	private StreamProxy proxy;

	/**
	 * Created in onCreate, so its callbacks run on the thread that created the fragment.
	 */
	private Handler handler;

	/**
	 * Create new instance of this
	 * 
	 * @param url
	 *            content to display URL
	 * @param id
	 *            file ID
	 * @param containerId
	 *            Id of parent container
	 * @return new VideoPlayer fragment
	 */
	public static VideoFragment newInstance(final String url, final String id, final String containerId,
			VideoDAO videoDAO) {
		// The Bundle keys written here must match the ones read in onCreate; the VideoDAO travels
		// as a Parcelable.
		final VideoFragment newVideoFragment = new VideoFragment();
		final Bundle args = new Bundle();
		args.putString(URL_CONSTANT, url);
		args.putString("fileId", id);
		args.putString("containerId", containerId);
		args.putParcelable("com.jalranix.android.videodao", videoDAO);
		newVideoFragment.setArguments(args);
		return newVideoFragment;
	}

	@TargetApi(11)
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.video_fragment, null);

		mSurfaceView = (SurfaceView) view.findViewById(R.id.mysurface);

		// The listener API exists from API 14; on older devices the controller is shown only by
		// touches.
		if (Build.VERSION.SDK_INT >= 14) {
			mSurfaceView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {

				@Override
				public void onSystemUiVisibilityChange(int visibility) {

					// Visibility 0 means the system bars have come back, so the controller is
					// shown and a fullscreen host is told to hide them again after HIDE_DELAY_MS.
					if (visibility == 0) {
						showWithAutoHideMediaController();
						if (DEBUG)
							Log.w(TAG, "onSystemUiVisibilityChange");

						if (getSherlockActivity() instanceof VideoFullscreen) {
							((VideoFullscreen) getSherlockActivity()).SystemUIVisibilityChange(visibility, false,
									HIDE_DELAY_MS);
						}
					}
				}
			});
		}
		mProgress = view.findViewById(R.id.loandingProgressBar);
		mainFragment = view.findViewById(R.id.main_fragment);
		mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
		mPlayButton = (ImageButton) view.findViewById(R.id.playButton);
		// The play and pause buttons share one click handler, which toggles according to
		// mp.isPlaying().
		mStopButton = (ImageButton) view.findViewById(R.id.pauseButton);
		mPlayButton.setOnClickListener(this);
		mStopButton.setOnClickListener(this);

		curDurationTime = (TextView) view.findViewById(R.id.timeCurDuration);
		mMediaController = view.findViewById(R.id.mediaController);
		wholeDurationTime = (TextView) view.findViewById(R.id.timeWholeDuration);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retains the fragment across activity recreation, so the player, proxy and flags persist
		// and onCreate runs once, while onCreateView runs again to bind new views.
		setRetainInstance(true);

		if (DEBUG)
			Log.w(TAG, "onCreate");

		final Bundle bundle = getArguments();
		id = bundle.getString("fileId");
		containerId = bundle.getString("containerId");
		url = bundle.getString(URL_CONSTANT);
		mVideoDAO = bundle.getParcelable("com.jalranix.android.videodao");

		setHasOptionsMenu(true);
		// Order matters: the proxy must exist before changeVideo builds an https URL from its
		// port, the player must exist before it is reset, and the handler must exist before
		// doCleanUp removes callbacks from it.
		startProxy();
		initMediaPlayer();
		handler = new Handler();
		changeVideo(url, id, containerId, mVideoDAO);
	}

	/**
	 * Change video source and play it
	 * 
	 * @param url
	 *            - Video URL
	 * @param id
	 *            - Video ID
	 * @param containerId
	 *            - Item container id
	 */
	public void changeVideo(String url, String id, String containerId, VideoDAO videoDAO) {

		// The url field is not updated here; it keeps the argument URL, which
		// checkMediaPlayerAbility uses when it rebuilds the player.
		mVideoDAO = videoDAO;
		this.id = id;
		this.containerId = containerId;

		// If the player is null, checkMediaPlayerAbility rebuilds it and calls changeVideo itself,
		// then returns false so this call goes no further.
		if (checkMediaPlayerAbility()) {
			doCleanUp();
			showWithAutoHideMediaController();

			// Reset returns the player to its idle state, which setDataSource requires before a
			// new source is set.
			mp.reset();
			// Conversion is chosen only for https URLs that are not yet converted and are either
			// flagged as needing conversion or have an unsupported mime type; for example, an
			// unconverted https item of type video/webm is converted, while a video/mp4 one
			// streams directly.
			if ((url.startsWith("https") && !mVideoDAO.isConverted() && mVideoDAO.isNeedConverted()) || (url.startsWith("https") && !mVideoDAO.isConverted() && !SUPPORT_MIMETYPE_VIDEO
					.contains(mVideoDAO.getMime()))) {

				convertVideo(videoDAO);

			} else {

				if (DEBUG)
					Log.w(TAG, "ChANGING VIDEO SOURCE\nURL:" + url + "\nid:" + id + "\ncontainer:" + containerId);

				try {
					if (url.startsWith("https")) {
						// https sources go through the local proxy URL; any other scheme is handed
						// to the player unchanged.
						mp.setDataSource(startStreamProxy(url));
					} else
						mp.setDataSource(url);

					// Preparation is asynchronous; playback begins in onPrepared.
					mp.prepareAsync();

				} catch (Exception e) {
					if (DEBUG)
						Log.e(TAG, "source url is invalid, do clean up");
					e.printStackTrace();

					// A bad source is reported with its DAO so the host can react to that item.
					if (getSherlockActivity() instanceof VideoContainerListener)
						((VideoContainerListener) getSherlockActivity()).onErrorPlaybackEvent(mVideoDAO);
				}

			}
		}
	}

	private void initMediaPlayer() {

		if (DEBUG)
			Log.w(TAG, "INIT media player");

		// Any earlier player is released first, so only one MediaPlayer is held at a time.
		releaseMediaPlayer();

		mp = new MediaPlayer();
		mp.setScreenOnWhilePlaying(true);
		mp.setOnPreparedListener(this);
		mp.setOnErrorListener(this);
		mp.setOnBufferingUpdateListener(this);
		mp.setOnVideoSizeChangedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnInfoListener(this);
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	private void convertVideo(VideoDAO videoDAO) {

		if (DEBUG)
			Log.w(TAG, "Converting video...");

		// The observer is attached before the task runs so the result reaches update; update
		// removes it again once the result arrives.
		VideoConversionModel conversionModel = new VideoConversionModel(videoDAO);
		conversionModel.setDefinitionid(videoDAO.getDefinitionId());

		LoadModelTask task = new LoadModelTask(conversionModel);
		conversionModel.addObserver(this);
		task.execute();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// Registers the global layout listener; onDetach removes it.
		measureSizeOfFragment();
		mainFragment.setOnTouchListener(this);
	}

	@Override
	public void onDetach() {
		removeMeauseSizeListener();
		super.onDetach();
	}

	/**
	 * Measure fragment size to place surfaceView to center
	 */
	private void measureSizeOfFragment() {
		getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	/**
	 * Remove global measure view listener
	 */
	@TargetApi(16)
	private void removeMeauseSizeListener() {
		// The removal method was renamed in API 16, so the older name is used below that level.
		if (getView() != null) {
			if (Build.VERSION.SDK_INT >= 16)
				getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
			else
				getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	}

	@Override
	public void onStart() {

		super.onStart();
		// surfaceDestroyed unregisters this callback, so it is registered again on each start.
		holder = mSurfaceView.getHolder();
		holder.addCallback(this);

		// Rebuilds the seek bar and restarts the position loop that onStop interrupted.
		setUpMediaController(mp);

		mSeekBar.setEnabled(true);

		// Resumes only a prepared, unfinished video that the user did not pause.
		if (mIsVideoReadyToBePlayed && !mIsComplete && !mIsPausedFromUser)
			mp.start();

		showWithAutoHideMediaController();

		if (DEBUG)
			Log.w(TAG, "onStart");
	}

	@Override
	public void onStop() {

		mSeekBar.setEnabled(false);
		super.onStop();

		// The position loop is stopped and the player paused rather than stopped, so onStart can
		// resume with start().
		if (getCurPositionThread != null) {
			getCurPositionThread.interrupt();
			getCurPositionThread = null;
		}
		if (mp != null && mIsVideoReadyToBePlayed) {

			mp.pause();
		}

		if (DEBUG)
			Log.w(TAG, "onStop");
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		if (DEBUG)
			Log.w(TAG, "onDestroy");
		// Releases the player and destroys the proxy; with a retained instance this happens only
		// when the fragment is finally removed.
		shutdownNow();
	}

	private void releaseMediaPlayer() {

		if (mp != null) {

			if (DEBUG)
				Log.w(TAG, "Release Media player");
			// mp is set to null so checkMediaPlayerAbility later knows to rebuild the player.
			mp.release();
			mp = null;
		}
	}

	/**
	 * Clean Up resources
	 */
	private void doCleanUp() {

		if (DEBUG)
			Log.w(TAG, "do Clean UP");
		hideMediaController();

		handler.removeCallbacks(hideMediaControllerRunnable);
		handler.removeCallbacks(getCurPositionThread);

		// Resets the per-video state so the next source starts unprepared, with an unknown size.
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
		mIsComplete = false;

		if (mp != null && mp.isLooping())
			mp.stop();
		// Detaches the seek listener so no seeks are sent before the next source is prepared.
		if (mSeekBar != null)
			mSeekBar.setOnSeekBarChangeListener(null);

	}

	/**
	 * Start video playback
	 */
	private void startVideoPlayback() {

		if (mIsVideoReadyToBePlayed && !mp.isLooping()) {
			mIsComplete = false;
			// Sizes the surface buffer to the video dimensions reported by onVideoSizeChanged.
			holder.setFixedSize(mVideoWidth, mVideoHeight);

			mProgress.setVisibility(View.GONE);

			if (DEBUG)
				Log.w(TAG, "Start Video Playback");
			if (!mIsPausedFromUser)
				mp.start();

			showWithAutoHideMediaController();
		}
	}

	/**
	 * Start proxy
	 */
	private void startProxy() {

		// Builds the proxy only once, passing this fragment so proxy failures reach
		// proxyErrorHandlig.
		if (proxy == null) {
			proxy = StreamProxy.newInstance(this);
			proxy.init();
			proxy.start();
		}
	}

	/**
	 * Start stream proxy for video
	 */
	@SuppressLint("DefaultLocale")
	private String startStreamProxy(String url) {

		return String.format("http://127.0.0.1:%d/%s/%s", proxy.getPort(), proxy.getKey(), url);
	}

	/**
	 * Stop proxy
	 */
	private void stopProxy() {
		if (proxy != null)
			proxy.stop();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {

		if (DEBUG)
			Log.w(TAG, "Media player prepared.");

		// The flag must be set first because setUpMediaController and startVideoPlayback both
		// check it.
		mIsVideoReadyToBePlayed = true;
		setUpMediaController(mp);

		startVideoPlayback();
	}

	/**
	 * Set up media controller
	 * 
	 * @param mp
	 *            - media player
	 */
	private void setUpMediaController(final MediaPlayer mp) {

		// The seek bar is scaled in milliseconds; the total is shown in seconds, so a duration of
		// 125000 ms becomes 125 and is shown as 02:05.
		if (mp != null && mIsVideoReadyToBePlayed) {

			mSeekBar.setMax(mp.getDuration());

			wholeDurationTime.setText(DateUtils.formatElapsedTime(mp.getDuration() / 1000));

			mSeekBar.setOnSeekBarChangeListener(this);

			// Interrupts any earlier loop so only one position loop runs.
			if (getCurPositionThread != null)
				getCurPositionThread.interrupt();
			getCurPositionThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// The loop ends when the ready flag clears (buffering or cleanup) or when the
					// thread is interrupted.
					while (mp != null && mIsVideoReadyToBePlayed && !Thread.interrupted()) {

						mSeekBar.setProgress(mp.getCurrentPosition());
						// The time label is updated through the handler so the text change runs on
						// the handler's thread.
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (mIsVideoReadyToBePlayed)
									curDurationTime.setText(DateUtils.formatElapsedTime(mp.getCurrentPosition() / 1000));

							}
						});

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			});
			getCurPositionThread.start();

		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

		boolean result = true;
		// The first playback error on an unconverted https video marks it for conversion and
		// restarts through changeVideo, so a second error after conversion, an error on a
		// non-https source, or any error without a data connection, ends in shutdown. Returning
		// false here lets MediaPlayer go on to call onCompletion.
		if (!mVideoDAO.isConverted() && mVideoDAO.getDirectUrl() != null
				&& mVideoDAO.getDirectUrl().startsWith("https")
				&& Model.connectionState.isDataConnectionAvailable()) {
			Log.e("VideoPlayer", "onError--->   what:" + what + "    extra:" + extra + "\nTry to convert...");
			mVideoDAO.setNeedConverted(true);
			changeVideo(mVideoDAO.getDirectUrl(), id, containerId, mVideoDAO);

		} else {
			Log.e("VideoPlayer", "onError--->   what:" + what + "    extra:" + extra + "\nConverted false, Shutdown!");

			shutdownNow();

			FragmentActivity mFragment = getActivity();
			if (mFragment instanceof VideoContainerListener) {
				((VideoContainerListener) mFragment).onErrorPlaybackEvent(null);
			}

			result = false;
		}

		return result;
	}

	/**
	 * Shutdown player, release resources and destroy proxy
	 */
	public void shutdownNow() {

		// doCleanUp runs while the player still exists, then the player is released and the proxy
		// destroyed.
		Log.w("VideoPlayer", "Shutdown!");
		doCleanUp();
		releaseMediaPlayer();
		proxy.destroy();
	}

	/**
	 * Hide media controller
	 */
	private void hideMediaController() {
		// The hide is posted to the handler, so it runs later on the handler's thread.
		if (mMediaController != null && mIsVideoSizeKnown) {

			handler.post(new Runnable() {

				@Override
				public void run() {

					mMediaController.setVisibility(View.GONE);
					mStopButton.setVisibility(View.GONE);
					mPlayButton.setVisibility(View.GONE);
				}
			});

		}
	}

	/**
	 * Show media controller
	 */
	private void showMediaController() {

		// While playing only the pause button shows; while paused or finished only the play button
		// shows.
		if (mIsVideoReadyToBePlayed) {

			mMediaController.setVisibility(View.VISIBLE);

			if (mp.isPlaying()) {

				mStopButton.setVisibility(View.VISIBLE);
				mPlayButton.setVisibility(View.GONE);
			} else {

				mStopButton.setVisibility(View.GONE);
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Show media controller with auto hide after HIDE_DELAY_MS
	 */
	private void showWithAutoHideMediaController() {

		// Before preparation the loading spinner is shown instead of the controller.
		if (mIsVideoReadyToBePlayed) {

			if (DEBUG)
				Log.w(TAG, "show media controller");

			showMediaController();

			// Removing the pending hide first restarts the delay, so repeated touches keep the
			// controller visible.
			handler.removeCallbacks(hideMediaControllerRunnable);
			handler.postDelayed(hideMediaControllerRunnable, HIDE_DELAY_MS);

		} else if (mProgress != null)
			mProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * Skips hiding when the video has finished, is paused or is being dragged, so the controls
	 * stay on screen in those states.
	 */
	Runnable hideMediaControllerRunnable = new Runnable() {

		@Override
		public void run() {
			if (!mIsComplete && mp.isPlaying() && !mIsSeeking)
				hideMediaController();
		}
	};

	@TargetApi(11)
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (DEBUG)
			Log.w(TAG, "onTOuch");

		boolean result = true;
		// When the player had to be rebuilt the touch is consumed; otherwise false is returned and
		// the controller is shown.
		if (!checkMediaPlayerAbility())
			;
		else {
			showWithAutoHideMediaController();

			if (getSherlockActivity() instanceof VideoFullscreen) {
				((VideoFullscreen) getSherlockActivity()).SystemUIVisibilityChange(v.SYSTEM_UI_FLAG_VISIBLE, true,
						HIDE_DELAY_MS);
			}
			result = false;
		}

		return result;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {

		// Maps the buffered percentage onto the seek bar range: a maximum of 200000 ms at 45
		// percent gives a secondary progress of 90000.
		double doublePercent = (double) percent;

		Double bufAmount = mSeekBar.getMax() * (doublePercent / 100);
		mSeekBar.setSecondaryProgress(bufAmount.intValue());
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		final String LOG_TAG = "VideoPlayer";

		Log.v(LOG_TAG, "onVideoSizeChanged called");

		// A zero dimension is ignored, leaving the size unknown and the previous dimensions in
		// place.
		if (width == 0 || height == 0) {
			Log.e(LOG_TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Refits using the last stored fragment size; onGlobalLayout fires again once the new
		// layout is measured.
		fitVideoToScreen();
	}

	/**
	 * Scale video to the screen
	 */
	private void fitVideoToScreen() {

		final ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();

		// Letterboxing: with a 1280x720 fragment and a 640x480 video, ratio_width is 2,
		// ratio_height is 1.5 and the aspect ratio is 1.333, so the height fills 720 and the width
		// becomes 960.
		int surfaceView_Width = fragmentWidth;
		int surfaceView_Height = fragmentHeight;

		float video_Width = mVideoWidth;
		float video_Height = mVideoHeight;

		float ratio_width = surfaceView_Width / video_Width;
		float ratio_height = surfaceView_Height / video_Height;
		float aspectratio = video_Width / video_Height;

		int width, height;
		if (ratio_width > ratio_height) {
			width = (int) (surfaceView_Height * aspectratio);
			height = surfaceView_Height;
		} else {
			width = surfaceView_Width;
			height = (int) (surfaceView_Width / aspectratio);
		}

		// Setting the same size again asks for another layout pass, whose onGlobalLayout comes
		// back here: only a new size is set.
		if (layoutParams.width != width || layoutParams.height != height) {
			layoutParams.width = width;
			layoutParams.height = height;
			mSurfaceView.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void onGlobalLayout() {
		if (getView() != null) {
			// A zero width means the view has not been measured yet, so the fit waits for a later
			// layout pass.
			if (getView().getWidth() > 0) {
				fragmentWidth = getView().getWidth();
				fragmentHeight = getView().getHeight();
				fitVideoToScreen();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (DEBUG)
			Log.w(TAG, "Surface destroyed.");
		// onStart registers the callback again; clearing the display detaches the player from the
		// surface that is going away.
		holder.removeCallback(this);
		if (mp != null)
			mp.setDisplay(null);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (DEBUG)
			Log.w(TAG, "Surface created.");
		// Attaches the player to the new surface so video frames have somewhere to render.
		if (mp != null)
			mp.setDisplay(holder);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		// The viewer menu and its full-screen item are added only for these two hosting
		// activities.
		if (getActivity() instanceof MainActivity || getActivity() instanceof VideoActivity) {
			inflater.inflate(R.menu.viewer_menu, menu);
			menu.findItem(R.id.menu_full_screen).setVisible(true);
		}
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// Runs a load task for the item and builds the item menu only when loadOnlyFromCache
		// reports true; otherwise it only logs.
		InterfaceModel interfaceModel = InterfaceModel.getInterfaceModel();
		final ItemModel itemModel = ItemModel.getItemModel(interfaceModel, id);
		LoadModelTask task = new LoadModelTask(itemModel);
		task.execute();

		if (!itemModel.loadOnlyFromCache()) {
			Log.w(TAG, "Doing complete ItemDefinition load => slow menu preparation");
		} else {
			MenuBuilder.buildMenu(getActivity(), menu, containerId, id, itemModel.getItemDefinition());
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// Only user drags seek; setProgress calls from the position loop arrive with fromUser
		// false and are ignored here.
		if (fromUser && mIsVideoReadyToBePlayed) {
			mp.seekTo(progress);
			if (DEBUG)
				Log.w(TAG, "seekTo: " + progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mIsSeeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mIsSeeking = false;
		// Restarts the hide timer once the drag ends.
		showWithAutoHideMediaController();

	}

	@Override
	public void onClick(View v) {

		// Pausing records a user pause so onStart and startVideoPlayback leave the player paused.
		if ((v == mStopButton || v == mPlayButton) && mp != null)
			if (mp.isPlaying()) {

				mp.pause();
				mIsPausedFromUser = true;
				showMediaController();

			} else {

				hideMediaController();
				mp.start();
				// Clearing the completion flag lets the auto-hide runnable hide the controller
				// again during replay.
				mIsComplete = false;
				mIsPausedFromUser = false;
			}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		// Shows the controller with the play button for replay and asks the host to leave full
		// screen; this also runs after onError returns false.
		mIsComplete = true;
		showMediaController();

		if (getActivity() instanceof VideoContainerListener)
			((VideoContainerListener) getActivity()).changeFullScreen(false);
	}

	/**
	 * Get surfaceView
	 * 
	 * @return surfaceView
	 */
	public SurfaceView getSurfaceView() {
		return mSurfaceView;
	}

	/**
	 * Check availability to use mediaPlayer. Reinitialize if needed.
	 * 
	 * @return true if availiable to use, false otherwise
	 */
	private boolean checkMediaPlayerAbility() {

		boolean result = true;
		// When the player is missing it is rebuilt and the argument URL is restarted through
		// changeVideo, where this check then passes; false tells the caller to skip its own work.
		if (mp == null) {
			Log.e("VideoPlayer", "Something wrong, MP is null, reinizializate");
			initMediaPlayer();
			doCleanUp();
			changeVideo(url, id, containerId, mVideoDAO);
			result = false;
		}

		return result;
	}

	/**
	 * Update for handling conversion result
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof VideoConversionModel) {
			final VideoConversionModel model = (VideoConversionModel) observable;
			// Observers are removed first so each result is handled once; the CONVERTING branch
			// attaches this fragment again before polling.
			model.deleteObservers();

			switch (model.getModelResultType()) {
			case ERROR:
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getActivity(), "Can't get conversion status of video", Toast.LENGTH_SHORT)
								.show();

						if (getSherlockActivity() instanceof VideoContainerListener) {
							((VideoContainerListener) getSherlockActivity()).onErrorPlaybackEvent(mVideoDAO);
						}
					}
				});
				break;

			case SUCCESS:

				// A SUCCESS result without a conversion result takes no action.
				if (model.getConversionResult() != null)
					switch (model.getConversionResult().getConversionStatus()) {
					case CONVERTING:

						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getActivity(), "Converting video ...", Toast.LENGTH_SHORT).show();

							}
						});

						// Poll the conversion status again after a short delay
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// Re-adds the observer removed above before the model is loaded
								// again, 1850 ms after the CONVERTING result.
								model.addObserver(VideoFragment.this);
								LoadModelTask task = new LoadModelTask(model);
								task.execute();
							}
						}, 1850);

						break;
					case DONE:

						Log.w("VideoPlayer", "Video converted");

						// The DAO gets the stream URL and is marked converted, so changeVideo
						// plays it directly and a later onError does not try conversion again.
						VideoDAO mVideoDAO = model.getVideoDAO();
						mVideoDAO.setDirectUrl(model.getContentToStreamUrl());
						Log.w("VideoPlayer", model.getContentToStreamUrl());

						mVideoDAO.setConverted(true);

						changeVideo(model.getContentToStreamUrl(), model.getDefinitionId(), mVideoDAO.getContainerId(),
								mVideoDAO);
						break;
					case FAIL:
						// FAIL and UNKNOWN report a null DAO to the host, while the ERROR branch
						// passes the current DAO.
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getActivity(), "Conversion failed", Toast.LENGTH_SHORT).show();

								if (getSherlockActivity() instanceof VideoContainerListener) {
									((VideoContainerListener) getSherlockActivity()).onErrorPlaybackEvent(null);
								}
							}
						});
						break;
					case UNKNOWN:
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getActivity(), "Can't get conversion status of video", Toast.LENGTH_SHORT)
										.show();
								if (getSherlockActivity() instanceof VideoContainerListener)
									((VideoContainerListener) getSherlockActivity()).onErrorPlaybackEvent(null);
							}
						});
						break;

					}
				break;
			}
		}
	}

	/**
	 * VideoPlayer container listener
	 * <p>
	 * Fullscreen mode and playback error events
	 */
	public interface VideoContainerListener {
		/**
		 * onCompletion calls this with false to leave full screen.
		 */
		void changeFullScreen(boolean flag);

		/**
		 * Receives the failing item's DAO for source and status errors, and null when playback is
		 * abandoned.
		 */
		void onErrorPlaybackEvent(VideoDAO videoDAO);

		void onChangeVideoContent(VideoDAO nextItem, String itemUrl, String definitionId);
	}

	/**
	 * Video fullscreen listener
	 */
	public interface VideoFullscreen {
		/**
		 * Called with the new visibility, whether to auto-hide the action bar, and the hide delay
		 * in milliseconds.
		 */
		void SystemUIVisibilityChange(int visibilityStatus, boolean autoHideActionBar, int delay);

		boolean isFullscreen();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {

		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			if (DEBUG)
				Log.w(TAG, "start buffering");
			// While buffering, the ready flag is cleared so the controller is not shown, seeks are
			// ignored and the position thread ends; on BUFFERING_END the flag is set again and
			// the thread is restarted.
			mIsVideoReadyToBePlayed = false;
			showWithAutoHideMediaController();
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			if (DEBUG)
				Log.w(TAG, "stop buffering");
			mIsVideoReadyToBePlayed = true;
			// Marks the player ready again and rebuilds the seek bar and position loop that ended
			// during buffering.
			setUpMediaController(mp);

			if (mProgress != null)
				mProgress.setVisibility(View.GONE);

			break;

		}
		// Returns false for every info event, including the buffering ones handled above.
		return false;

	}

	@Override
	public void proxyErrorHandlig() {

		// Called by the proxy on failure: playback is shut down and the host gets a null DAO, as
		// for a final error.
		shutdownNow();

		FragmentActivity mFragment = getActivity();
		if (mFragment instanceof VideoContainerListener) {
			((VideoContainerListener) mFragment).onErrorPlaybackEvent(null);
		}
	}
}
