/*
 * Checks three ways of putting a new file into a folder from the main screen: a camera photo, a
 * file picked on the device, and a new text document edited in the app's editor. Helpers open a
 * project, find rows by label in the container list, build a row's context menu as a long press
 * would, and search menus by title through their submenus. Each test logs in and reaches a folder,
 * then triggers the action. It hands the other activity's result back by hand through
 * Robolectric's shadows. It then waits until the server's listing of the folder holds the new
 * name, reading CacheDatabase's transfer queue along the way.
 */
package com.jalranix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import com.jalranix.android.AppHarness;
import com.jalranix.android.R;
import com.jalranix.android.client.TransferQueueItem;
import com.jalranix.android.client.TransferQueueItem.TransferState;
import com.jalranix.android.client.cache.CacheDatabase;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.model.ContainerModel;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;
import com.jalranix.android.model.Model.NetworkResultType;
import com.jalranix.android.tasks.TransferQueueTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * New files in a folder from the main screen: a photo, a file from the device, a new document.
 */
@RunWith(RobolectricTestRunner.class)
public class NewFilesTest extends AppHarness {

	/**
	 * Runs every task queued on the main looper, so that posted dialogs and fragment transactions
	 * are in place before the test reads them.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the projects tab, and the project with that label in it. */
	private static ListView openProject(final MainActivity main, String label) throws Exception {
		main.selectTab("projects");
		// The wait needs a loaded container fragment whose rows already include the label, since
		// the tab's rows load asynchronously.
		waitFor("the projects", () -> main.getContainerFragment() != null && main.getContainerFragment().isLoaded()
				&& rowOf(main, label) >= 0);
		ListView list = (ListView) main.getContainerFragment().getView().findViewById(R.id.container_list);
		int position = rowOf(main, label);
		// The project's id is read before the click so that the wait can tell the opened project
		// apart from the project list still on screen.
		final String id = ((DataItem) list.getAdapter().getItem(position)).getId();
		list.performItemClick(null, position, position);
		waitFor("the project", () -> main.getContainerFragment().getContainerId().equals(id)
				&& main.getContainerFragment().isLoaded() && rowOf(main, label) < 0 // and its rows shown: the model is
				&& ((ListView) main.getContainerFragment().getView().findViewById(R.id.container_list)).getCount() > 0); // loaded before they are
		return list;
	}

	/**
	 * A linear search of the adapter by DataItem label. It returns -1 when no row matches or no
	 * adapter is set, so callers use it both to wait for a row and to wait for one to vanish.
	 */
	private static int rowOf(MainActivity main, String label) {
		ListView list = (ListView) main.getContainerFragment().getView().findViewById(R.id.container_list);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (label.equals(((DataItem) list.getAdapter().getItem(i)).getLabel())) {
				return i;
			}
		}
		return -1;
	}

	/** The context menu of a row, as a long press builds it. */
	private static Menu longPress(MainActivity main, String label) throws Exception {
		ListView list = (ListView) main.getContainerFragment().getView().findViewById(R.id.container_list);
		int position = rowOf(main, label);
		// the app preloads each row's menu; here it is loaded at once
		ItemModel.getItemModel(InterfaceModel.getInterfaceModel(), ((DataItem) list.getAdapter().getItem(position)).getId()).loadModel();
		// The fragment's own onCreateContextMenu fills a fresh ContextMenuBuilder, with menu info
		// giving the row's position as both position and id.
		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		main.getContainerFragment().onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, position, position));
		return menu;
	}

	/** The item with that title, in the menu or one of its submenus, or null. */
	private static MenuItem find(Menu menu, String title) {
		// Searches depth first: an item's own title is tested before its submenu, so the first
		// match in menu order is returned.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			MenuItem found = title.equals(String.valueOf(item.getTitle())) ? item
					: item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static List<TransferQueueItem> queue() {
		// Each call asks CacheDatabase again instead of keeping a list, so polling assertions see
		// later changes.
		return CacheDatabase.getInstance(RuntimeEnvironment.getApplication()).getTransferQueue();
	}

	/** The device's media store, as far as starting the camera needs it: a scanned file gets an address. */
	public static class MediaScanner extends android.content.ContentProvider {
		/**
		 * Whatever the method and arguments, call returns a new bundle whose EXTRA_STREAM is one
		 * fixed content address; the other operations return null or zero.
		 */
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
			return out;
		}

		/**
		 * Returning true reports that the provider loaded.
		 */
		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void photoTakenInAFolderIsNamedAndUploaded() throws Exception {
		final MainActivity main = login("alice", "alice123");
		// Earlier transfers are cleared, so the empty-queue check after the nameless attempt shows
		// that nothing was queued.
		CacheDatabase.getInstance(main).clearAllTransfers();
		// The shadow package manager reports a camera before the Photo action is invoked.
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		openProject(main, "Marketing");
		// The Photos row's id is kept so that TransferQueueTest.labels can show the upload landing
		// in that folder.
		final String photosId = ((DataItem) ((ListView) main.getContainerFragment().getView().findViewById(R.id.container_list))
				.getAdapter().getItem(rowOf(main, "Photos"))).getId();
		// MediaScanner is registered under the media store authority before the action, so a call
		// to that authority gets its fixed address.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		((MenuItemImpl) find(longPress(main, "Photos"), "Photo")).invoke();

		// The Photo action starts an activity for result with the image-capture action; the test
		// then writes the picture file itself and returns RESULT_OK with no data intent.
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes its picture where the app asked
		FileOutputStream out = new FileOutputStream(new File(android.os.Environment.getExternalStorageDirectory(), "image_capture.jpg"));
		out.write(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
		out.close();
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		// After the result is delivered, draining the looper lets the naming dialog tagged
		// new_media appear.
		idle();

		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("new_media");
		EditText name = (EditText) dialog.getView().findViewById(R.id.file_name);
		assertTrue(name.getText().toString().startsWith("Photo "));
		// a harmless mistake: no name
		name.setText("");
		// OK with an empty name sets the field's error to the empty-filename string and queues
		// nothing; the name Team lunch then uploads the photo into Photos as Team lunch.jpg.
		dialog.getView().findViewById(R.id.button_ok).performClick();
		assertEquals(main.getString(R.string.error_filename_cannot_be_empty), String.valueOf(name.getError()));
		assertTrue(queue().isEmpty());
		name.setText("Team lunch");
		dialog.getView().findViewById(R.id.button_ok).performClick();
		waitFor("the photo in the folder", () -> TransferQueueTest.labels(photosId).contains("Team lunch.jpg"));
	}

	@Test
	public void fileFromTheDeviceIsUploadedIntoTheFolder() throws Exception {
		final MainActivity main = login("alice", "alice123");
		openProject(main, "Marketing");
		final String photosId = ((DataItem) ((ListView) main.getContainerFragment().getView().findViewById(R.id.container_list))
				.getAdapter().getItem(rowOf(main, "Photos"))).getId();
		((MenuItemImpl) find(longPress(main, "Photos"), "Upload from device")).invoke();

		// The upload action starts the app's FilePicker for a result, and the file is written to
		// external storage before the picker is built so that its list includes it.
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(FilePicker.class.getName(), picker.getComponent().getClassName());
		File picked = new File(android.os.Environment.getExternalStorageDirectory(), "Menu.pdf");
		FileOutputStream out = new FileOutputStream(picked);
		out.write("%PDF-1.4".getBytes("UTF-8"));
		out.close();
		// the picker opens on the device's storage, where the file is picked
		FilePicker files = Robolectric.buildActivity(FilePicker.class, picker).setup().get();
		ListView list = ((ListFragment) files.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
		int position = -1;
		// The loop keeps the last index whose adapter item equals Menu.pdf, leaving -1 when there
		// is none, and the failure message names the picker's title.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			position = "Menu.pdf".equals(list.getAdapter().getItem(i)) ? i : position;
		}
		assertTrue(files.getTitle() + " lists Menu.pdf", position >= 0);
		list.performItemClick(null, position, position);
		// Clicking the row sets the picker's result code and intent, which are handed back to the
		// main screen as that activity's answer.
		shadowOf(main).receiveResult(picker, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		waitFor("the file in the folder", () -> TransferQueueTest.labels(photosId).contains("Menu.pdf"));
	}

	@Test
	public void newDocumentIsEditedThenUploaded() throws Exception {
		final MainActivity main = login("alice", "alice123");
		// The queue is emptied so the new document is its only transfer, which the checks at index
		// 0 rely on.
		CacheDatabase.getInstance(main).clearAllTransfers();
		openProject(main, "Engineering");
		final String folderId = main.getContainerFragment().getContainerId();
		// The new-text menu item shows a dialog tagged new_document once the looper runs; naming
		// it Agenda and pressing OK starts the editor.
		shadowOf(main).clickMenuItem(R.id.menu_new_text);
		idle();
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("new_document");
		((EditText) dialog.getView().findViewById(R.id.file_name)).setText("Agenda");
		dialog.getView().findViewById(R.id.button_ok).performClick();

		// the app's own editor opens the copied template; the row waits while it is edited
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(DocumentEditorActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// The edited file lies under uploads, in a folder named by the target folder's id, with
		// .txt added to the typed name.
		assertTrue(edit.getData().getPath().endsWith("/uploads/" + folderId + "/Agenda.txt"));
		// The half-second sleep lets the queue row be written; it must be the only row, be marked
		// as edited, and still be Pending, so nothing is sent while editing goes on.
		Thread.sleep(500);
		assertEquals(1, queue().size());
		assertTrue(queue().get(0).isEdited());
		assertEquals(TransferState.Pending, queue().get(0).getState());

		// The editor runs from the same intent; typing a and then back must finish it, and pause,
		// stop and destroy carry it through to the end of its lifecycle.
		ActivityController<DocumentEditorActivity> editor = Robolectric.buildActivity(DocumentEditorActivity.class, edit).setup();
		idle();
		editor.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		editor.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		editor.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		editor.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(editor.get().isFinishing());
		editor.pause().stop().destroy();

		// back in the app, the edit has ended and the document goes to the server
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		// Pausing and resuming the main screen lets the edit end: the row must reach Completed and
		// lose its edited mark before Agenda.txt appears in the folder.
		waitFor("the document uploaded", () -> !queue().isEmpty() && queue().get(0).getState() == TransferState.Completed);
		assertFalse(queue().get(0).isEdited());
		waitFor("the document in the folder", () -> TransferQueueTest.labels(folderId).contains("Agenda.txt"));

		// the upload has the main screen reload the folder; a second new document goes into it too
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		final ContainerModel folder = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(), folderId);
		// The reload counts as finished once the folder's model reports SC_NOT_MODIFIED and is no
		// longer loading, so the second document starts from a settled folder.
		waitFor("the folder reloaded", () -> folder.getNetworkResultType() == NetworkResultType.SC_NOT_MODIFIED && !folder.isLoading());
		shadowOf(main).clickMenuItem(R.id.menu_new_text);
		idle();
		dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("new_document");
		((EditText) dialog.getView().findViewById(R.id.file_name)).setText("Minutes");
		dialog.getView().findViewById(R.id.button_ok).performClick();
		// No editor is run for Minutes: pausing and resuming the main screen right after OK must
		// be enough for Minutes.txt to reach the folder.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		waitFor("the second document in the folder", () -> TransferQueueTest.labels(folderId).contains("Minutes.txt"));
	}
}
