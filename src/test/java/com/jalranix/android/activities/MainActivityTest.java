/*
 * Exercises the main screen against the harness's server. It covers the redirect to login when
 * nobody is signed in, browsing projects and folders with back navigation, the search tab and its
 * options, sorting, logging out, and switching to a team that has its own password. Tests log in
 * through harness helpers, then change tabs, open rows and press back. Before asserting labels or
 * texts, each step waits with waitFor for the rows that load asynchronously. Model holds the
 * session, so its user id and username are checked after logins and logout.
 */
package com.jalranix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jalranix.android.ActionsHarness;
import com.jalranix.android.R;
import com.jalranix.android.model.Model;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ActionsHarness {

	@Test
	public void startShowsLoginWhenNobodyIsLoggedIn() {
		// Built with nobody logged in, MainActivity must finish itself and start LoginActivity;
		// building the login from that same intent checks that its button is actually on screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertTrue(login.findViewById(R.id.loginButton).isShown());
	}

	@Test
	public void browsesProjectsAndFoldersAndBackUp() throws Exception {
		final MainActivity main = login("alice", "alice123");
		// Navigation index 1 is the tab whose rows are the projects, with the Locked files row
		// ahead of them.
		selectTab(main, 1);
		assertEquals(Arrays.asList("Locked files", "Engineering", "Marketing"), labels(main));
		open(main, "Marketing");
		waitFor("the folder", () -> labels(main).contains("Brochure.pdf"));
		assertEquals(Arrays.asList("Photos", "Brochure.pdf", "Launch.mp4"), labels(main));
		// A file row's secondary text joins its size and modification time, and it is checked as
		// exact text.
		assertTrue(texts(main).contains("857 bytes modified on 2024-03-13 10:00"));
		open(main, "Photos");
		waitFor("the subfolder", () -> labels(main).contains("Beach.jpg"));
		// Each back press climbs one level, from subfolder to folder to the project list; at the
		// top the activity must still not be finishing.
		main.onBackPressed();
		waitFor("the folder again", () -> labels(main).contains("Brochure.pdf"));
		main.onBackPressed();
		waitFor("the projects again", () -> labels(main).contains("Engineering"));
		assertFalse(main.isFinishing());
	}

	@Test
	public void searchesWithItsOptions() throws Exception {
		final MainActivity main = login("alice", "alice123");
		main.getSupportActionBar().setSelectedNavigationItem(3);
		// The wait is on the container fragment's tab id, so the view read next belongs to the
		// search tab and not the one shown before.
		waitFor("the search tab", () -> "search".equals(main.getContainerFragment().getTabId()));
		final View tab = main.getContainerFragment().getView();
		final LinearLayout options = (LinearLayout) tab.findViewById(R.id.search_options);
		// The option row is filled in later; four children are expected, and their texts include
		// Type, All, Where and Everywhere.
		waitFor("the search options", () -> options.getChildCount() == 4);
		assertTrue(texts(main).containsAll(Arrays.asList("Type", "All", "Where", "Everywhere")));
		// no search runs before one is asked for (an empty one's late reply would wipe the first results)
		Thread.sleep(1000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(texts(main).contains("Nothing here yet"));
		// a result deleted from its menu leaves the results once the main screen resumes
		((EditText) tab.findViewById(R.id.search_query)).setText("todo");
		tab.findViewById(R.id.search_button).performClick();
		waitFor("the todo results", () -> labels(main).contains("Todo.txt"));
		// Deleting from the long-press menu starts a web page, which is loaded at the address it
		// last opened with an empty body; pausing and resuming the main screen must then drop the
		// deleted row.
		pick(longPress(main, "Todo.txt"), "Delete");
		WebPageActivity page = startedPage(main);
		load(page, web(page).getLastLoadedUrl(), "");
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		waitFor("the deleted result gone", () -> !labels(main).contains("Todo.txt"));
		((EditText) tab.findViewById(R.id.search_query)).setText("notes");
		tab.findViewById(R.id.search_button).performClick();
		waitFor("the results", () -> labels(main).contains("Notes.txt"));
		// a folder opened from the results has no search panel; back at the results it has
		((EditText) tab.findViewById(R.id.search_query)).setText("photos");
		tab.findViewById(R.id.search_button).performClick();
		waitFor("the folder found", () -> labels(main).contains("Photos"));
		open(main, "Photos");
		waitFor("the folder", () -> labels(main).contains("Beach.jpg"));
		// A folder opened from the results is shown in the same tab view, and the search panel in
		// that view must be hidden.
		assertFalse(tab.findViewById(R.id.search_panel).isShown());
		selectTab(main, 1); // and so when the tab is shown again
		main.getSupportActionBar().setSelectedNavigationItem(3);
		waitFor("the folder in the tab again", () -> labels(main).contains("Beach.jpg"));
		// The view is read again from the container fragment rather than reused, and its panel
		// must still be hidden after the tab switch.
		assertFalse(main.getContainerFragment().getView().findViewById(R.id.search_panel).isShown());
		// This view is kept so that, after back, the panel, query field and options of the results
		// view are used directly.
		final View results = main.getContainerFragment().getView();
		main.onBackPressed();
		waitFor("the results again", () -> labels(main).contains("Photos"));
		assertTrue(results.findViewById(R.id.search_panel).isShown());
		((EditText) results.findViewById(R.id.search_query)).setText("notes");
		results.findViewById(R.id.search_button).performClick();
		waitFor("the notes results", () -> labels(main).contains("Notes.txt"));
		final LinearLayout shown = (LinearLayout) results.findViewById(R.id.search_options);
		waitFor("the search options again", () -> shown.getChildCount() == 4);
		((android.widget.Spinner) shown.getChildAt(1)).setSelection(5);
		results.findViewById(R.id.search_button).performClick();
		waitFor("no folders named notes", () -> labels(main).isEmpty());
	}

	@Test
	public void sortsByNameSizeAndDateBothWays() throws Exception {
		final MainActivity main = login("alice", "alice123");
		selectTab(main, 1);
		// the projects are sorted below their "Locked files" row, which stays first
		shadowOf(main).clickMenuItem(R.id.menu_sort);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DialogFragment sort = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("sortby_dialog");
		((CheckBox) sort.getView().findViewById(R.id.check_sort_order)).setChecked(false);
		// With the order unchecked the projects come by name descending, Marketing before
		// Engineering, and Locked files stays on top.
		assertEquals(Arrays.asList("Locked files", "Marketing", "Engineering"), labels(main));
		((CheckBox) sort.getView().findViewById(R.id.check_sort_order)).setChecked(true);
		assertEquals(Arrays.asList("Locked files", "Engineering", "Marketing"), labels(main));
		sort.dismiss();
		open(main, "Engineering");
		waitFor("the folder", () -> labels(main).contains("Notes.txt"));
		assertEquals(Arrays.asList("Demo.webm", "Notes.txt", "Specification.docx"), labels(main));
		shadowOf(main).clickMenuItem(R.id.menu_sort);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("sortby_dialog")).getView();
		((RadioButton) dialog.findViewById(R.id.radio_sortby_size)).setChecked(true);
		assertEquals(Arrays.asList("Notes.txt", "Specification.docx", "Demo.webm"), labels(main));
		((CheckBox) dialog.findViewById(R.id.check_sort_order)).setChecked(false);
		assertEquals(Arrays.asList("Demo.webm", "Specification.docx", "Notes.txt"), labels(main));
		((RadioButton) dialog.findViewById(R.id.radio_sortby_filedate)).setChecked(true);
		assertEquals(Arrays.asList("Demo.webm", "Notes.txt", "Specification.docx"), labels(main));
		((CheckBox) dialog.findViewById(R.id.check_sort_order)).setChecked(true);
		assertEquals(Arrays.asList("Specification.docx", "Notes.txt", "Demo.webm"), labels(main));
		((RadioButton) dialog.findViewById(R.id.radio_sortby_name)).setChecked(true);
		assertEquals(Arrays.asList("Demo.webm", "Notes.txt", "Specification.docx"), labels(main));
	}

	@Test
	public void logsOut() throws Exception {
		MainActivity main = login("alice", "alice123");
		// After logout the main screen must start LoginActivity, leave the model's username equal
		// to the empty string, and finish.
		logOut(main);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", Model.getUsername());
		assertTrue(main.isFinishing());
	}

	/**
	 * bob logs into Acme, picks Bluebird in the main screen's "Switch team" and types the password
	 * it asks for; returns the login screen the switch starts.
	 */
	private static LoginActivity switchBobToBluebird(String password) throws Exception {
		final LoginActivity login = submitLogin("bob", "bob123");
		// The title check keeps a dialog that is still showing from before from being taken for
		// the team chooser.
		waitFor("the team chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& login.getString(R.string.login_activity_choose_account).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		// The main screen is built by hand from the intent the login recorded, because Robolectric
		// only records started activities and does not run them.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// the rows' pictures are in first: one still loading is fetched again after the switch, and its
		// refused request logs in again in the background, racing the switch's own login
		waitFor("the rows' pictures", () -> {
			// A missing fragment or view means the list is not ready yet; the wait ends only once
			// a list exists and none of its visible rows has an icon view that still holds a tag.
			android.widget.ListView rows = main.getContainerFragment() == null || main.getContainerFragment().getView() == null ? null
					: (android.widget.ListView) main.getContainerFragment().getView().findViewById(R.id.container_list);
			for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
				View icon = rows.getChildAt(i).findViewById(R.id.item_icon);
				if (icon != null && icon.getTag() != null) {
					return false;
				}
			}
			return rows != null;
		});
		// Switch team must list both teams; item 1 is Bluebird, and the dialog that follows is its
		// password prompt.
		shadowOf(main).clickMenuItem(R.id.menu_switch_team);
		AlertDialog teams = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, teams.getListView().getAdapter().getCount());
		shadowOf(teams).clickOnItem(1);
		// Bluebird's password differs from Acme's: it is asked for before the switch
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bluebird", shadowOf(ask).getTitle().toString());
		// The prompt's positive button stays disabled until text is typed into the password field.
		assertFalse(ask.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) ask.findViewById(R.id.twofa_password)).setText(password);
		assertTrue(ask.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Draining the looper after the click lets the switch start a fresh LoginActivity, which
		// is built from that intent and returned.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void switchesToATeamWithItsOwnPassword() throws Exception {
		final LoginActivity wrong = switchBobToBluebird("bob123");
		// With Acme's password the switch's login is refused; String.valueOf turns a null message
		// into text, so the comparison fails rather than throwing, and no next activity may start.
		waitFor("the refusal", () -> wrong.getString(R.string.login_activity_incorrect_uname_pwd)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(null, shadowOf(wrong).getNextStartedActivity());

		// With the right password the switch logs into Bluebird, whose projects tab holds only
		// Locked files and Garden, and the model's user id changes.
		final LoginActivity relogin = switchBobToBluebird("garden7");
		waitFor("the main screen", () -> shadowOf(relogin).peekNextStartedActivity() != null);
		MainActivity bluebird = Robolectric.buildActivity(MainActivity.class, shadowOf(relogin).getNextStartedActivity()).setup().get();
		selectTab(bluebird, 1);
		assertEquals(Arrays.asList("Locked files", "Garden"), labels(bluebird));
		assertEquals("1003", Model.getUserId());
	}
}
