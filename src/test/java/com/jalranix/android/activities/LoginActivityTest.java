/*
 * Drives the login screen through Robolectric against the harness's server. It covers a correct
 * password, a wrong one, a user with several teams, a two-factor user, a server address changed in
 * settings, and the sign-up and forgot-password links. Each test submits credentials or builds a
 * fresh LoginActivity. It then polls with waitFor until the asynchronous login shows a dialog or
 * starts the next activity, and only then asserts. Dialogs are read as ShadowAlertDialog's latest
 * dialog, so a test must wait for one to be showing before it uses it.
 */
package com.jalranix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.jalranix.android.AppHarness;
import com.jalranix.android.R;
import com.jalranix.android.model.Model;

import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppHarness {

	/**
	 * Polls until the most recent alert dialog exists and is showing, then returns it; a dialog
	 * that was created but is not yet showing, or that has already been dismissed, does not end
	 * the wait.
	 */
	private static AlertDialog waitForDialog() throws Exception {
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void rightPasswordShowsMainScreenWithTheServersTabs() throws Exception {
		final MainActivity main = login("alice", "alice123");
		// The dashboard's rows arrive after the main screen starts, so the checks wait until at
		// least one row label is present.
		waitFor("the dashboard's rows", () -> !labels(main).isEmpty());
		// The action bar must carry exactly four navigation items for this user.
		assertEquals(4, main.getSupportActionBar().getNavigationItemCount());
		assertTrue(texts(main).contains("Dashboard"));
		assertTrue(labels(main).contains("Todo.txt"));
		assertEquals("1001", Model.getUserId());
	}

	@Test
	public void wrongPasswordShowsTheAppsMessage() throws Exception {
		// A refused login must show the app's own incorrect-name-or-password string resource and
		// must not start any next activity.
		LoginActivity login = submitLogin("alice", "wrong");
		AlertDialog dialog = waitForDialog();
		assertEquals(login.getString(R.string.login_activity_incorrect_uname_pwd), shadowOf(dialog).getMessage().toString());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void userOfSeveralTeamsChoosesOne() throws Exception {
		// bob belongs to two accounts, so instead of the main screen a chooser appears, titled
		// with the choose-account string and listing exactly two entries; picking the first
		// finishes the login.
		final LoginActivity login = submitLogin("bob", "bob123");
		AlertDialog dialog = waitForDialog();
		assertEquals(login.getString(R.string.login_activity_choose_account), shadowOf(dialog).getTitle().toString());
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(0);
		// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity on the
		// following line can still consume and check it.
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void twoFactorUserEntersTheCode() throws Exception {
		// carol's login stops at a dialog titled with the two-factor string; typing the code into
		// its field and pressing the positive button completes the login.
		final LoginActivity login = submitLogin("carol", "carol123");
		AlertDialog dialog = waitForDialog();
		assertEquals(login.getString(R.string.login_activity_2fa_title), shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.twofa_edit)).setText("246810");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsFromTheMenuReturnToLoginWhichUsesTheServerSet() throws Exception {
		LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The stored server address is first set to the app's default, so the change made in
		// settings starts from a known value.
		PreferenceManager.getDefaultSharedPreferences(first).edit().putString("pref_soonr_serverurl", first.getString(R.string.serverUrl)).commit();
		shadowOf(first).clickMenuItem(R.id.settings);
		// clickMenuItem only records the intent for the settings screen; building SettingsActivity
		// from that intent runs it the way the app would.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
		((EditTextPreference) settings.findPreference("pref_soonr_serverurl")).setText(server.getUrl() + "/");
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		Intent back = shadowOf(settings).getNextStartedActivity();
		// Leaving settings with back must both finish it and start LoginActivity again; a missing
		// intent is compared as null, so the assertion fails instead of throwing.
		assertEquals(LoginActivity.class.getName(), back == null ? null : back.getComponent().getClassName());
		// The new login screen is built from the intent that settings started, and an ordinary
		// login through its fields and button must reach the main screen with the address that was
		// set.
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
		((EditText) login.findViewById(R.id.userName)).setText("alice");
		((EditText) login.findViewById(R.id.password)).setText("alice123");
		login.findViewById(R.id.loginButton).performClick();
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signUpAndForgotPasswordOpenTheirPages() throws Exception {
		LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.freeTrial).performClick();
		// Each link's intent is consumed right after its click, so the sign-up intent is read
		// before the forgot-password click records another.
		Intent signup = shadowOf(login).getNextStartedActivity();
		assertEquals(WebPageActivity.class.getName(), signup.getComponent().getClassName());
		assertTrue(signup.getBooleanExtra("signup", false));
		login.findViewById(R.id.forgotPassword).performClick();
		Intent forgot = shadowOf(login).getNextStartedActivity();
		assertTrue(forgot.getBooleanExtra("forgot_password", false));
		// A WebPageActivity built from the sign-up intent must load the signupUrlMobile string
		// resource into its WebView.
		WebPageActivity page = org.robolectric.Robolectric.buildActivity(WebPageActivity.class, signup).setup().get();
		assertEquals(login.getString(R.string.signupUrlMobile),
				shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		// the server serves the forgot-password page at the address the app loads
		WebPageActivity forgotPage = Robolectric.buildActivity(WebPageActivity.class, forgot).setup().get();
		Uri loaded = Uri.parse(shadowOf((android.webkit.WebView) forgotPage.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(login.getString(R.string.forgotPasswordUrlMobile), loaded.toString());
		// Only the loaded address's encoded path and query are kept; they are appended to the test
		// server's base address, and the page is fetched as UTF-8 and must contain the reset
		// button's text.
		assertTrue(IOUtils.toString(new URL(server.getUrl() + loaded.getEncodedPath() + "?" + loaded.getEncodedQuery()), "UTF-8")
				.contains("Send reset link"));
	}
}
