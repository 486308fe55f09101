/*
 * Sets up each test class against a server started by StandInServer on a fresh copy of the sample
 * drive, and each test against a logged-out app whose static state points at that server.
 * Per-class setup starts and stops the server. Per-test setup resets the app's statics and fakes
 * the host's running task and offline-service binding. Teardown lets pending star requests finish
 * before destroying that service. Subclasses then drive screens through helpers that type, click
 * and poll, and every helper that waits goes through waitFor, which runs the main looper because
 * background work posts its results there.
 */
package com.jalranix.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalranix.android.activities.LoginActivity;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.activities.PasscodeBaseActivity;
import com.jalranix.android.client.NetworkUtilities;
import com.jalranix.android.client.cache.CacheManager;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.fragments.ContainerViewFragment;
import com.jalranix.android.model.Model;
import com.jalranix.android.service.OfflineService;
import com.jalranix.android.service.OfflineState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.StandInServer;

/**
 * The app against the stand-in server on the sample drive, as a user reaches it: the server
 * address goes into the app's setting, and each test starts logged out.
 */
public abstract class AppHarness {

	/**
	 * Shared by every test in a subclass: it starts once before the first test and stops after the
	 * last, so anything a test leaves on the server is seen by the tests after it.
	 */
	protected static StandInServer server;
	/** The server's copy of the sample drive on disk. */
	protected static File drive;
	/**
	 * Created in hostTheApp before each test and destroyed in leaveTheApp, so each test binds to a
	 * service instance of its own.
	 */
	private ServiceController<OfflineService> offlineService;

	@BeforeClass
	public static void startServer() throws Exception {
		// The server is started on the copied directory, so files a test writes under drive are
		// what the server then lists and serves.
		drive = StandInServer.copySampleDrive();
		server = StandInServer.start(drive);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAppAtServer() {
		// a device has its shared storage mounted, and the app's cache lives there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CacheManager.init(RuntimeEnvironment.getApplication());
		// The server is named twice, once as the stored setting and once in Model.serverUrl.
		// commit writes synchronously, so the value is stored before any screen starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_soonr_serverurl", server.getUrl()).commit();
		Model.serverUrl = server.getUrl();
		// Empty credentials and a null user id clear any login that an earlier test in the same
		// process left in Model's statics.
		Model.setUsername("");
		Model.setPassword("");
		Model.setUserId(null);
		Model.clientApiPath = Model.CLIENT_API_BASE_PATH;
		// Clearing Model's instances and the HTTP client means no model object or client from an
		// earlier test is reused.
		Model.clearModelInstances();
		NetworkUtilities.httpClient = null;
		PasscodeBaseActivity.protectedActivity = null;
		// Resets the offline state with an empty list of DataItems, so it starts from no items
		// rather than those of the previous test.
		OfflineState.getOfflineState().reset(Collections.<DataItem>emptyList());
		hostTheApp();
	}

	/**
	 * The host's part, as Android does it for the app (the start runs it too): the app's own task
	 * is the running one, with the activity last resumed on top, and the app's offline sync
	 * service binds, Robolectric being told which binder to hand over.
	 */
	private void hostTheApp() {
		Application app = RuntimeEnvironment.getApplication();
		// One task object is registered as the only running task. The callback below changes that
		// same object, so ActivityManager reports the last resumed activity as the top one without
		// setTasks being called again.
		final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) {
				task.topActivity = activity.getComponentName();
			}

			public void onActivityCreated(Activity activity, Bundle state) {
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
		// create() runs the service's onCreate, and onBind(null) gives its binder. The shadow
		// hands that binder back whenever the app binds to the OfflineService component name.
		offlineService = Robolectric.buildService(OfflineService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OfflineService.class),
				offlineService.get().onBind(null));
	}

	@After
	public void leaveTheApp() throws Exception {
		// a star request still going ends first, as it would on a device: its end is posted to the
		// main looper, which is emptied after the test, and the queue would wait for it for good
		waitFor("the star requests", () -> AndroidApplication.favoritingTasks.isEmpty());
		// Runs the service's onDestroy, so the next test's hostTheApp builds a fresh instance.
		offlineService.destroy();
	}

	/** Runs the main looper until the condition holds (background loads post their results there). */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The 20-second deadline is on the wall clock, not the looper's clock. Each round idles
		// the main looper, checks the condition, then sleeps 20 ms so background threads can
		// progress; on timeout, fail throws AssertionError with the given text. The looper is
		// idled before the first check, so even a condition that is already true runs pending
		// main-thread work once. An exception from the condition ends the wait at once and
		// propagates.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Types user and password into the login screen and presses the button. */
	protected static LoginActivity submitLogin(String user, String password) {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the fields are filled.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.userName)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		// The click only begins the login; its outcome arrives later through the main looper, so
		// callers must wait for it.
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	/** Logs in through the login screen and starts the main screen it asks for. */
	protected static MainActivity login(String user, String password) throws Exception {
		final LoginActivity login = submitLogin(user, password);
		waitFor("the main screen", new Callable<Boolean>() {
			public Boolean call() {
				// Uses peek, not get, so the condition leaves the started intent in place for the
				// getNextStartedActivity call after the wait, which removes it.
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(login).getNextStartedActivity();
		// The main screen is built from the login screen's own intent, so it receives the same
		// extras the app passed.
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** The labels of the rows of the list the main screen shows now. */
	public static List<String> labels(MainActivity main) {
		List<String> out = new ArrayList<String>();
		ContainerViewFragment f = main.getContainerFragment();
		// Returns an empty list while the main screen has no container fragment or that fragment
		// has no view yet, so callers polling with waitFor see no labels instead of failing.
		if (f != null && f.getView() != null) {
			ListView list = (ListView) f.getView().findViewById(R.id.container_list);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Every adapter item is cast to DataItem, so an item of any other type would throw
				// ClassCastException.
				out.add(((DataItem) list.getAdapter().getItem(i)).getLabel());
			}
		}
		return out;
	}

	/** Touches the row with that label in the main screen's list, once it is listed. */
	public static void open(final MainActivity main, final String label) throws Exception {
		// Waiting first keeps the lookup from running before the row is there. indexOf then takes
		// the first row with that label, so when labels repeat, the upper row is touched.
		waitFor(label + " listed", () -> labels(main).contains(label));
		ListView list = (ListView) main.getContainerFragment().getView().findViewById(R.id.container_list);
		int position = labels(main).indexOf(label);
		// No row view is passed; the position is also given as the row id, since the list's
		// listener receives both.
		list.performItemClick(null, position, position);
	}

	/** Picks a tab in the action bar's list and waits until its rows show. */
	protected static void selectTab(final MainActivity main, int position) throws Exception {
		// Waits until the action bar has more than position navigation items; for position 1, at
		// least two must exist before the selection.
		waitFor("the tabs", () -> main.getSupportActionBar().getNavigationItemCount() > position);
		main.getSupportActionBar().setSelectedNavigationItem(position);
		// more than the virtual "Locked files" row the Projects list shows alone until its rows are drawn
		waitFor("the tab's rows", () -> main.getContainerFragment() != null && main.getContainerFragment().isLoaded()
				&& labels(main).size() > 1);
	}

	/** The texts shown on the screen, in view order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A hidden view is skipped together with its whole subtree, so text under a GONE or
		// INVISIBLE parent is never collected.
		if (!v.isShown()) {
			return;
		}
		// Buttons and edit fields extend TextView, so their texts are included, while empty texts
		// are left out. Each view's text is added before its children's, giving a depth-first,
		// top-down order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
