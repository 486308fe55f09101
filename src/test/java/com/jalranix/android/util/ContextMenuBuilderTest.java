/*
 * Checks the long-press menus of list rows against the server's permissions and team policies.
 * ActionsHarness helpers log in, open a folder, long-press a row and read or pick menu entries.
 * CommonMenuHelper.applyBlockedAtions is also called directly to see which action keys it adds to
 * a set, depending on the connection state and on Policies. The last test leaves a project.
 * Model.connectionState and Policies are static, so tests that change them restore them in finally
 * to keep later tests unaffected.
 */
package com.jalranix.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.jalranix.android.ActionsHarness;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.model.Model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuBuilderTest extends ActionsHarness {

	@Test
	public void rowMenuOffersTheServersActions() throws Exception {
		MainActivity main = openFolder("alice", "alice123", 1, "Engineering");
		AlertDialog menu = longPress(main, "Notes.txt");
		List<String> entries = entries(menu);
		// Checked with containsAll, so the menu may hold more entries than these. The printed list
		// shows what was there when it fails.
		assertTrue(entries.toString(), entries.containsAll(Arrays.asList("Edit", "Public link", "Download", "Lock", "Annotate",
				"Comments", "Rename", "Delete", "Copy to project", "Print", "E-mail")));
		pick(menu, "E-mail");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// E-mail starts a chooser. The mail intent inside it is SENDTO with a mailto address.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());

		pick(longPress(main, "Notes.txt"), "Public link");
		// The latest dialog shown after picking "Public link" offers only "Create public link" for
		// this file.
		AlertDialog links = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("Create public link"), entries(links));
	}

	@Test
	public void permissionAndPolicyTrimTheMenu() throws Exception {
		// dave may only update files in Garden, and his team's policy disables export
		MainActivity main = openFolder("dave", "dave123", 1, "Garden");
		// Each entry named in the loop below must be missing from this user's menu for this file.
		List<String> entries = entries(longPress(main, "Plan.txt"));
		assertTrue(entries.toString(), entries.containsAll(Arrays.asList("Lock", "Comments")));
		for (String gone : new String[] { "Download", "Print", "E-mail", "Rename", "Delete", "Edit" }) {
			assertFalse(gone + " in " + entries, entries.contains(gone));
		}
	}

	@Test
	public void eachRowsMenuFollowsItsOwnPermission() throws Exception {
		// bob may only update files in Marketing, and has full rights in Engineering
		MainActivity main = openFolder("bob@acme.example", "bob123", 1);
		List<String> full = Arrays.asList("Upload from device", "Add folder");
		// Per the comment above, Engineering grants full rights. Its menu is read again after
		// Marketing's, so narrower rights from one row must not carry over to the next row's menu.
		assertTrue(entries(longPress(main, "Engineering")).containsAll(full));
		assertFalse(entries(longPress(main, "Marketing")).contains("Add folder"));
		List<String> entries = entries(longPress(main, "Engineering"));
		assertTrue(entries.toString(), entries.containsAll(full));
	}

	@Test
	public void blockedActionsFollowPoliciesAndConnection() {
		Set<String> blocked = new HashSet<String>();
		// With default policies and the flag set to true, the set must equal exactly these four
		// keys: an extra key fails the comparison.
		CommonMenuHelper.applyBlockedAtions(blocked, true);
		assertEquals(new HashSet<String>(Arrays.asList("add_project", "add_folder", "upload_camera", "upload_library")), blocked);

		Model.connectionState.setDataConnectionAvailable(false);
		try {
			blocked.clear();
			// Offline, the actions that need the server are blocked, but download is not.
			CommonMenuHelper.applyBlockedAtions(blocked, false);
			assertTrue(blocked.containsAll(Arrays.asList("rename", "delete", "lock", "unlock", "comments", "link")));
			assertFalse(blocked.contains("download"));
		} finally {
			Model.connectionState.setDataConnectionAvailable(true);
		}

		try {
			Policies.init(new java.util.Hashtable<String, String>(java.util.Collections.singletonMap("disableExport", "true")));
			// With disableExport set and the permission value 40, the export-type and adding
			// actions are blocked while rename stays allowed.
			Policies.getInstance().updateLocalPolicyByPerm(40);
			blocked.clear();
			CommonMenuHelper.applyBlockedAtions(blocked, false);
			assertTrue(blocked.containsAll(Arrays.asList("download", "download_image", "print", "email", "send_file",
					"upload_camera", "upload_library", "add_folder", "copy_to_project")));
			assertFalse(blocked.contains("rename"));
			// The set is not cleared here, so it keeps the earlier keys. With 30, rename, delete
			// and annotate are added as well.
			Policies.getInstance().updateLocalPolicyByPerm(30);
			CommonMenuHelper.applyBlockedAtions(blocked, false);
			assertTrue(blocked.containsAll(Arrays.asList("rename", "delete", "annotate")));
		} finally {
			// init(null) takes the policies back to the state the later tests expect.
			Policies.init(null);
		}
	}

	@Test
	public void leavingAProjectRemovesItAndTheLastMemberIsRefused() throws Exception {
		MainActivity main = openFolder("bob@bluebird.example", "garden7", 1);
		// After leaving, the project's row disappears and a confirmation toast is shown.
		pick(longPress(main, "Garden"), "Leave project");
		waitFor("the project gone", () -> !rows(main).contains("Garden"));
		waitFor("the toast", () -> ShadowToast.showedToast("You left the project."));

		// The next user logs in only after logging out and pointing the app at the server again.
		logOut(main);
		pointAppAtServer();
		MainActivity dave = openFolder("dave", "dave123", 1);
		AlertDialog menu = longPress(dave, "Garden");
		pick(menu, "Leave project");
		// A dialog other than the menu shows that the refusal has appeared.
		waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != menu);
		assertEquals("You cannot leave Garden.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// The refused project stays in the list.
		assertTrue(rows(dave).contains("Garden"));
	}
}
