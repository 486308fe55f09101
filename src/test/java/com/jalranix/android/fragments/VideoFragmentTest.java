/*
 * Robolectric tests that log in, open a folder on the HTTPS test server, pick a media file and
 * check what the shadowed media player is given to play. The server and its copied drive are
 * started once per class and shared by every test, so files one test writes remain for the others.
 * Before each test, the accepted certificate is stored and a media info provider records each
 * player's data source into played. The play helper then builds VideoActivity from the intent
 * MainActivity fires, and the tests check the proxy address, the served bytes, pausing, rotation
 * and conversion.
 */
package com.jalranix.android.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.jalranix.android.AppHarness;
import com.jalranix.android.Constants;
import com.jalranix.android.R;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.activities.VideoActivity;
import com.jalranix.android.model.Model;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;

/** Video and audio from the https server, as the real one serves them: through the local proxy. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in server's TLS runs in this JVM, on the JDK's provider
public class VideoFragmentTest extends AppHarness {

	/** What the device's media player was given to play. */
	private final List<String> played = new CopyOnWriteArrayList<String>();
	/**
	 * Kept so a test can drive the lifecycle (pause, stop, recreate) of the activity that play
	 * built.
	 */
	private ActivityController<VideoActivity> controller;

	@BeforeClass
	public static void startServer() throws Exception {
		// The fields assigned here are inherited; the drive copy is what the served bytes are
		// compared against.
		drive = StandInServer.copySampleDrive();
		server = StandInServer.startHttps(drive);
	}

	/**
	 * The certificate is accepted in both the preferences and the Model static field. Each
	 * MediaInfo reports a duration of 65000 ms, which the length and seek bar checks rely on.
	 */
	@Before
	public void player() {
		// the user accepted the server's certificate
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Constants.PREF_ACCEPT_CERT, server.getUrl()).commit();
		Model.acceptCertFromUrl = server.getUrl();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// The provider receives a data source object, so its private dataSource field is read
			// by reflection to get the address string.
			played.add((String) ReflectionHelpers.getField(source, "dataSource"));
			return new ShadowMediaPlayer.MediaInfo(65000, 0);
		});
	}

	/**
	 * The listing loads asynchronously, so the file is opened only once its label appears. The
	 * next started activity must be VideoActivity, and setup takes it through create, start and
	 * resume.
	 */
	private VideoActivity play(String folder, String file) throws Exception {
		final MainActivity main = login("alice", "alice123");
		selectTab(main, 1);
		open(main, folder);
		waitFor("the folder", () -> labels(main).contains(file));
		open(main, file);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
		controller = Robolectric.buildActivity(VideoActivity.class, next).setup();
		return controller.get();
	}

	@Test
	public void playsAVideoThroughTheLocalProxy() throws Exception {
		final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		final VideoActivity video = play("Marketing", "Launch.mp4");
		waitFor("the player", () -> !played.isEmpty());
		String source = played.get(0);
		// The address must be loopback HTTP with a port, then a key segment of hex digits and
		// dashes, then the full server URL, then /media/<number>/contents.
		assertTrue(source, source.matches("http://127\\.0\\.0\\.1:\\d+/[0-9a-f-]+/" + server.getUrl() + "/media/\\d+/contents"));
		InputStream in = new URL(source).openStream();
		assertArrayEquals(Files.readAllBytes(new File(drive, "Acme/Projects/Marketing/Launch.mp4").toPath()), IOUtils.toByteArray(in));
		in.close();
		// asked for the same address without its key (by another app), the proxy refuses
		java.net.HttpURLConnection other = (java.net.HttpURLConnection) new URL(source.replaceFirst("/[0-9a-f-]+/http", "/http")).openConnection();
		assertEquals(403, other.getResponseCode());
		final TextView whole = (TextView) video.findViewById(R.id.timeWholeDuration);
		// 65000 ms is 65 seconds, which is shown as 01:05.
		waitFor("the length", () -> "01:05".equals(whole.getText().toString()));
		assertEquals(65000, ((android.widget.SeekBar) video.findViewById(R.id.seekBar)).getMax());
		// paused by the user, it stays paused after home and back
		waitFor("the playback", () -> players.get(0).isPlaying());
		video.findViewById(R.id.pauseButton).performClick();
		// Simulates leaving for the home screen and coming back while paused.
		controller.pause().stop().restart().start().resume();
		// Runs the work posted during the lifecycle calls before the state is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(!players.get(0).isPlaying());
		// turned, the bar keeps the video's name
		assertEquals("Launch.mp4", controller.recreate().get().getSupportActionBar().getTitle().toString());
	}

	@Test
	public void convertsATypeThePlayerCannotTakeThenPlaysIt() throws Exception {
		play("Engineering", "Demo.webm");
		waitFor("the conversion", () -> "Converting video ...".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(played.isEmpty());
		// Advances the main looper clock by 1850 ms so that delayed work posted there runs.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1850));
		waitFor("the converted video", () -> !played.isEmpty());
		// The converted file is served from /video rather than /contents.
		assertTrue(played.get(0), played.get(0).matches("http://127\\.0\\.0\\.1:\\d+/[0-9a-f-]+/" + server.getUrl() + "/media/\\d+/video"));
	}

	@Test
	public void convertsAfterTheFirstPlaybackErrorOrSaysTheConversionFailed() throws Exception {
		// a file the server cannot read as a video
		Files.write(new File(drive, "Acme/Projects/Engineering/Broken.avi").toPath(), "not a video".getBytes("UTF-8"));
		final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		play("Marketing", "Launch.mp4");
		waitFor("the player", () -> !played.isEmpty());
		// An error on the first player should trigger a conversion, which gives a second data
		// source.
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		waitFor("the converted video", () -> played.size() == 2);
		assertTrue(played.get(1), played.get(1).endsWith("/video"));

		// Navigation would otherwise resume inside Marketing instead of at the folder list.
		Model.clearModelInstances(); // a fresh start, not in the folder left before
		VideoActivity broken = play("Engineering", "Broken.avi");
		waitFor("the failure", () -> ShadowToast.showedToast("Conversion failed"));
		assertTrue(broken.isFinishing());
		// On failure the activity finishes and no further source is handed to a player.
		assertEquals(2, played.size());
	}
}
