/*
 * Tests the passcode end to end: the settings screen turns it on, changes it and turns it off,
 * each time through PasscodeActivity, and the main screen asks for it once enough time has passed
 * since the last stamp. Passcode state lives in the default shared preferences, which setPasscode
 * writes directly to skip the settings screen. Robolectric does not run a started activity by
 * itself, so passcodeScreen reads the start request the calling screen recorded and builds the
 * passcode screen from it. Results are handed back with receiveResult to play the return to the
 * caller.
 */
package com.jalranix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalranix.android.ActionsHarness;
import com.jalranix.android.Constants;
import com.jalranix.android.R;
import com.jalranix.android.util.PasscodeUtils;
import com.jalranix.android.util.Policies;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The passcode: set, changed and turned off in the settings, asked by the protected screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest extends ActionsHarness {

	/**
	 * The same default preferences the app reads, so values written here are what the passcode
	 * code sees.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private static PasscodeActivity passcodeScreen(Activity from) {
		// Takes the next start-for-result the screen recorded and fails unless it targets the
		// passcode screen.
		ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(PasscodeActivity.class.getName(), asked.intent.getComponent().getClassName());
		// Builds a real passcode activity from that very intent, so its extras decide which prompt
		// it shows.
		return Robolectric.buildActivity(PasscodeActivity.class, asked.intent).setup().get();
	}

	private static void enter(PasscodeActivity screen, String code) {
		((EditText) screen.findViewById(R.id.passcode_edit)).setText(code);
		// One call is one submission: the field is filled and OK pressed.
		screen.findViewById(R.id.passcode_ok).performClick();
	}

	private static String prompt(PasscodeActivity screen) {
		return ((TextView) screen.findViewById(R.id.passcode_prompt)).getText().toString();
	}

	private void setPasscode(String code, long minutesAgo) {
		// Turns the passcode on, stores its value and puts the last stamp minutesAgo minutes back
		// (60000 ms a minute); commit writes at once, so the next read sees it.
		prefs.edit().putBoolean(Constants.PREF_PASSCODE, true).putString(Constants.PREF_PASSCODE_VALUE, code)
				.putLong(Constants.PREF_PASSCODE_STAMP, System.currentTimeMillis() - minutesAgo * 60000).commit();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsSetChangeAndTurnOffThePasscode() {
		ApplicationSettingsActivity settings = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(Constants.PREF_PASSCODE);
		// Calls the checkbox's listener directly with true, as a tap would, which starts the
		// passcode screen to set a code.
		box.getOnPreferenceChangeListener().onPreferenceChange(box, true);
		PasscodeActivity screen = passcodeScreen(settings);
		enter(screen, "1234");
		enter(screen, "4321");
		// A second entry that differs from the first gets the mismatch prompt, and nothing is
		// stored.
		assertEquals(settings.getString(R.string.passcode_mismatch), prompt(screen));
		assertFalse(PasscodeUtils.isPasscodeSet(settings));
		// After a mismatch the screen starts over, so two matching entries are needed again.
		enter(screen, "1234");
		enter(screen, "1234");
		// Two matching entries store the code and close the screen.
		assertTrue(screen.isFinishing());
		assertTrue(PasscodeUtils.isPasscodeSet(settings));

		// The change entry is found by the change extra's key and started through its click
		// listener.
		settings.findPreference(Constants.EXTRA_PASSCODE_CHANGE).getOnPreferenceClickListener()
				.onPreferenceClick(settings.findPreference(Constants.EXTRA_PASSCODE_CHANGE));
		// turned mid-change, the screen still asks for the new code
		ActivityController<PasscodeActivity> change = Robolectric.buildActivity(PasscodeActivity.class,
				shadowOf(settings).getNextStartedActivityForResult().intent).setup();
		// The current code is entered first; recreating right after checks that the screen keeps
		// having moved on to asking for the new code.
		enter(change.get(), "1234");
		screen = change.recreate().get();
		assertEquals(settings.getString(R.string.passcode_new), prompt(screen));
		enter(screen, "5678");
		enter(screen, "5678");
		// The new value is stored as entered and the fail counter is zero after the successful
		// change.
		assertEquals("5678", prefs.getString(Constants.PREF_PASSCODE_VALUE, ""));
		assertEquals(0, prefs.getInt(Constants.PREF_PASSCODE_FAIL_COUNTER, 0));

		// Turning the box off also asks for the current code; one correct entry closes the screen
		// and clears the passcode.
		box.getOnPreferenceChangeListener().onPreferenceChange(box, false);
		screen = passcodeScreen(settings);
		enter(screen, "5678");
		assertTrue(screen.isFinishing());
		assertFalse(PasscodeUtils.isPasscodeSet(settings));
	}

	@Test
	public void mainScreenAsksAfterTheTimeAndRefusesAWrongCode() throws Exception {
		login("alice", "alice123");
		// Six minutes back is past the default time, as the timing test shows, so the main screen
		// must ask.
		setPasscode("1234", 6);
		// Drops the starts recorded during login, so passcodeScreen sees the main screen's request
		// first.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PasscodeActivity screen = passcodeScreen(main);
		// A wrong code keeps the screen open with the wrong-code prompt.
		enter(screen, "0000");
		assertEquals(main.getString(R.string.passcode_wrong), prompt(screen));
		assertFalse(screen.isFinishing());
		enter(screen, "1234");
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Hands the passcode screen's result back to the main screen as Android would; the main
		// screen then stays open.
		shadowOf(main).receiveResult(screen.getIntent(), Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		assertFalse(main.isFinishing());
	}

	@Test
	public void webActionPageAndTheWayBackAskNoPasscode() throws Exception {
		MainActivity main = openFolder("alice", "alice123", 1, "Engineering");
		// the last stamp is past the time when the page comes up (a first web view may be slow to start)
		setPasscode("1234", 6);
		// Renaming the file opens a web page screen, which the main screen starts.
		pick(longPress(main, "Notes.txt"), "Rename");
		ActivityController<WebPageActivity> page = Robolectric.buildActivity(WebPageActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		// Finishes the page and then plays the return to the main screen by hand with restart,
		// start and resume.
		page.get().finish();
		page.pause();
		Instrumentation i = InstrumentationRegistry.getInstrumentation();
		i.callActivityOnRestart(main);
		i.callActivityOnStart(main);
		i.callActivityOnResume(main);
		// Drains every start recorded since and fails if any is the passcode screen, so a return
		// from the app's own page does not count as coming back.
		for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null;) {
			assertNotEquals(PasscodeActivity.class.getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void tooManyWrongCodesWithEraseDataLogOut() throws Exception {
		login("alice", "alice123");
		setPasscode("1234", 6);
		// With erase-data on and nine failures already counted, one more wrong code is enough to
		// log out.
		prefs.edit().putBoolean(Constants.PREF_PASSCODE_ERASE_DATA, true).putInt(Constants.PREF_PASSCODE_FAIL_COUNTER, 9).commit();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PasscodeActivity screen = passcodeScreen(main);
		enter(screen, "0000");
		// The logout is signalled by the result intent's action, not by the result code.
		assertEquals(PasscodeUtils.PASSCODE_LOGOUT, shadowOf(screen).getResultIntent().getAction());
		shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// The main screen answers by starting login, clearing the stored username to an empty
		// string and turning the passcode off.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", prefs.getString(Constants.PREF_USERNAME, null));
		assertFalse(PasscodeUtils.isPasscodeSet(main));
	}

	@Test
	public void passcodeIsAskedOnlyWhenSetAndAfterTheChosenTime() {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		// Nothing is set yet, so it never asks.
		assertFalse(PasscodeUtils.checkShowPasscode(ctx));
		setPasscode("1234", 4);
		// Four minutes after the stamp is within the default time; six is past it.
		assertFalse(PasscodeUtils.checkShowPasscode(ctx));
		setPasscode("1234", 6);
		assertTrue(PasscodeUtils.checkShowPasscode(ctx));
		// A chosen time of 15 minutes covers the six minutes again.
		prefs.edit().putString(Constants.PREF_PASSCODE_REQUIRE_MINUTES, "15").commit();
		assertFalse(PasscodeUtils.checkShowPasscode(ctx));
		prefs.edit().putString(Constants.PREF_PASSCODE_REQUIRE_MINUTES, "0").commit();
		// With 0 the six-minute-old stamp is asked; with a stamp of now it still is not, so some
		// time must have passed.
		assertTrue(PasscodeUtils.checkShowPasscode(ctx));
		setPasscode("1234", 0);
		assertFalse(PasscodeUtils.checkShowPasscode(ctx));
		// the policy's time goes before the user's
		Hashtable<String, String> policy = new Hashtable<String, String>();
		// The policy gives 10 minutes, which overrides the user's 0, so six minutes is not enough.
		policy.put(Policies.PASSCODE_PROTECT_MINUTES, "10");
		Policies.init(policy);
		setPasscode("1234", 6);
		assertFalse(PasscodeUtils.checkShowPasscode(ctx));
		// A null policy clears it, so the user's time applies again.
		Policies.init(null);
		// An empty stored value counts as no passcode even with the flag on.
		prefs.edit().putString(Constants.PREF_PASSCODE_VALUE, "").commit();
		assertFalse(PasscodeUtils.checkShowPasscode(ctx));
	}
}
