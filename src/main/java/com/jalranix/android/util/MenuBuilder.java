/*
 * Builds the ActionBarSherlock menu for a selected item from its ItemDefinition and wires a click
 * listener to each entry. The first buildMenu overload reads permission policies, then reuses or
 * adds edit, scribble, link-submenu and per-action entries, hands lock and unlock actions to
 * checkLockOptions and checkUnlockOptions, and sends generic web actions to
 * createWebActionsDialog. Entries it adds use the hash code of their label as the menu item id, so
 * calling it again on the same menu finds and reconfigures them. The second overload adds edit and
 * scribble entries for a details screen and starts ScribbleActivity. Every listener returns true,
 * so each click is reported as consumed.
 */
package com.jalranix.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.jalranix.android.R;
import com.jalranix.android.activities.NewScribbleFragment;
import com.jalranix.android.activities.PasscodeBaseActivity;
import com.jalranix.android.activities.ScribbleActivity;
import com.jalranix.android.activities.WebPageActivity;
import com.jalranix.android.client.NetworkUtilities;
import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.client.json.ActionDefinition;
import com.jalranix.android.client.json.ItemDefinition;
import com.jalranix.android.client.json.LockDefinition;
import com.jalranix.android.client.json.ViewerContext;
import com.jalranix.android.dialog.fragments.WebPageFragment;
import com.jalranix.android.fragments.ContainerViewFragment;
import com.jalranix.android.fragments.IOpenEditImpl;
import com.jalranix.android.model.Model;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class MenuBuilder {
	
	@SuppressWarnings("unused")
	private static final String TAG = MenuBuilder.class.getSimpleName();

	/**
	 * Builds action bar menu items for use when displaying an ActionBar in a fragment.
	 * @param context the fragment Activity
	 * @param menu the menu object 
	 * @param containerId the current container (for messaging)
	 * @param itemId the ItemDefinition item currently selected
	 * @param itemDef the ItemDefinition instance
	 */
	public static void buildMenu(final Context context, final Menu menu, final String containerId, final String itemId, final ItemDefinition itemDef) {
		// The context must be a FragmentActivity or this cast throws ClassCastException; the edit,
		// download and lock handlers all use this activity.
		final FragmentActivity currentActivity = (FragmentActivity) context;

		// Filled by CommonMenuHelper.applyBlockedAtions below; a link action or action whose id is
		// in the set gets no entry, and the key "link" suppresses the whole link submenu.
		Set<String> blockedActions = new HashSet<String>();
		
		// With a null itemDef the menu is left exactly as the caller built it.
		if (itemDef != null) {
			boolean permDisableEdits = false;
			boolean permDisableAdd = false;
			Policies policies = Policies.getInstance();
			// The item's perms go to the shared Policies instance first; the edit and add flags
			// below are read only after this call.
			policies.updateLocalPolicyByPerm(itemDef.getPerms());
			CommonMenuHelper.applyBlockedAtions(blockedActions, true);

			permDisableEdits = policies.isDisableEditing();
			permDisableAdd = policies.isDisabledMobileAddingAndCreating();
			
			// getCanModify returns a Boolean, so it is null-checked before unboxing; the edit
			// listener and scribble entry exist only for type "item", modify permission true and
			// editing not disabled.
			if ("item".equals(itemDef.getType()) && itemDef.getCanModify() != null && itemDef.getCanModify() && !permDisableEdits) {
				// No edit entry is created here; one only gets a listener if the caller's menu
				// already holds R.id.menu_edit.
				MenuItem editMenuItem  = menu.findItem(R.id.menu_edit);
				if (editMenuItem != null) {
					editMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Without a data connection the offline edit path runs and no local
							// file is deleted.
							if (!Model.connectionState.isDataConnectionAvailable()) {
								CommonMenuHelper.editMenuOffline(itemDef, currentActivity);
							} else {
								// Before editing online, the local copy named by the second pane's
								// "local_uri" argument is deleted, so the editor does not open the
								// stale file. This is done only when the second pane is a
								// NewScribbleFragment.
								if (currentActivity instanceof IOpenEditImpl.IOpenEditActivity) {
									IOpenEditImpl.IOpenEditActivity openActivity = (IOpenEditImpl.IOpenEditActivity) currentActivity;
									Object pane = ((IOpenEditImpl) openActivity.getIOpenEditActivityImpl()).getSecondPaneFragment();
									if (pane instanceof NewScribbleFragment) {
										NewScribbleFragment sf = (NewScribbleFragment) pane;
										String fileToDelete = sf.getArguments().getString("local_uri");
										File f = new File(fileToDelete);
										FileUtils.deleteQuietly(f);
									}
								}
								// Runs whether or not a file was deleted, since deleteQuietly
								// reports failure instead of throwing.
								CommonMenuHelper.editMenu(itemDef, currentActivity);
							}
							return true;
						}
					});
				}
				
				// A label containing "(scribbled)" marks an image already scribbled over:
				// scribbling it again needs edit permission, while a first scribble needs add
				// permission.
				boolean isAlreadyScribbled = itemDef.getLabel().contains("(scribbled)");
				
				// Only image types ending in "jpeg" or "png" qualify, so "image/jpeg" passes and
				// "image/jpg" does not. For example, label "a (scribbled).png" with editing
				// disabled gets no scribble entry even when adding is allowed.
				if (itemDef.getMimeType().startsWith("image/") && 
						(itemDef.getMimeType().endsWith("jpeg") || itemDef.getMimeType().endsWith("png")) &&
						((!isAlreadyScribbled && !permDisableAdd) || (isAlreadyScribbled && !permDisableEdits))) {
					String menu_string = context.getString(R.string.menu_scribble);
					// Items added by this builder use the hash of their label as the item id, so
					// the same label maps to the same id on every rebuild. The item added below
					// uses that id, so this lookup finds it.
					int scribblehash = menu_string.hashCode();
					MenuItem scribbleMenuItem = menu.findItem(scribblehash);
					if (scribbleMenuItem == null) {
						// Added with the label hash as id, so later rebuilds find and reuse it.
						scribbleMenuItem = menu.add(1,scribblehash,1, R.string.menu_scribble);
					}
					scribbleMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							CommonMenuHelper.editMenu(itemDef, currentActivity);
							return true;
						}
					});
				}
			}
			
			if (!blockedActions.contains("link")) {
				if (itemDef.getLinkActions() != null && itemDef.getLinkActions().size() > 0) {
					// build link menu
					int linkmenuhash = itemDef.getLinkActionsLabel().hashCode();
					// The submenu is keyed by the hash of getLinkActionsLabel; an existing one is
					// reused through getSubMenu, and the icon is set only when it is first
					// created.
					MenuItem miLinkMenu = menu.findItem(linkmenuhash);
					SubMenu linkMenu;
					if (miLinkMenu == null) {
						linkMenu = menu.addSubMenu(1, linkmenuhash, 1, itemDef.getLinkActionsLabel());
						linkMenu.setIcon(R.drawable.ic_menu_publiclink);
					} else {
						linkMenu = miLinkMenu.getSubMenu();
					}
					
					for (final ActionDefinition action: itemDef.getLinkActions()) {
						if (!blockedActions.contains(action.getId())) {
							// Link entries are keyed by their own label hash inside the submenu,
							// so two actions with the same label share one entry and the later
							// listener replaces the earlier one.
							int menuhash = action.getLabel().hashCode();
							MenuItem menuItem = linkMenu.findItem(menuhash);
							if (menuItem == null) {
								menuItem = linkMenu.add(1,menuhash,1, action.getLabel());
							}
							// Link actions whose type is neither "webURL" nor "copyToClipboard"
							// still get an entry, but no listener from this method.
							if ("webURL".equals(action.getType())) {
								// The URL is fixed at build time: the server URL followed by the
								// web URL, or by the download URL when no web URL is set; e.g.
								// server "S" and web URL "/p" give "S/p".
								final String url = String.format("%1$s%2$s",Model.serverUrl, action.getWebUrl() != null ? action.getWebUrl() : action.getDownloadUrl());

								menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										createWebActionsDialog(context, url, containerId, itemDef.getId(), itemDef.getViewerContextId());
										return true;
									}
								});								
							} else if ("copyToClipboard".equals(action.getType())) {
								menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
									@SuppressWarnings("deprecation")
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										// clipboard
										ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
										// Copies the action's web URL as given, without the server
										// prefix used for "webURL" links.
										clipboard.setText(action.getWebUrl());
										Toast.makeText(context, R.string.info_clipboard_link, Toast.LENGTH_SHORT).show();

										return true;
									}
								});
							}
						}
					}
				}
			}
			// A null actions list is skipped, as in the second buildMenu overload.
			if (itemDef.getActions() != null) {
			// Each action yields at most one top-level entry keyed by its label hash; camera and
			// library sources are removed first, then a handler is picked by type.
			for (final ActionDefinition action: itemDef.getActions()) {
				if (!blockedActions.contains(action.getId())) {
					// special handling of data with camera source
					if ("camera".equals(action.getSource())) {
						// Camera-source actions never get an entry: an item with their label hash
						// left from an earlier build is removed, and nothing is added.
						int camerahash = action.getLabel().hashCode();
						if (menu.findItem(camerahash) != null) {
							menu.removeItem(camerahash);
						}
						continue;
					}
					// Reused when an earlier build, or an earlier action with the same label,
					// already added it.
					int menuhash = action.getLabel().hashCode();
					MenuItem menuItem  = menu.findItem(menuhash);
					if (menuItem == null) {
						menuItem = menu.add(1,menuhash,1, action.getLabel());
					}

					// Icons are chosen by action id; ids not listed keep whatever icon the entry
					// already had, and a null id gets the share icon.
					if ("add_project".equals(action.getId())) {
						menuItem.setIcon(R.drawable.ic_menu_add_project);
					} else if ("comments".equals(action.getId())) {
						menuItem.setIcon(R.drawable.ic_menu_comment);
					} else if ("unshare".equals(action.getId())) {
						menuItem.setIcon(R.drawable.ic_menu_unshare);
					} else if ("upload_library".equals(action.getId())) {
						menuItem.setIcon(R.drawable.ic_menu_upload);
					} else if ("lock".equals(action.getId())) {
						menuItem.setIcon(R.drawable.ic_menu_lock);
					} else if ("unlock".equals(action.getId())) {
						menuItem.setIcon(R.drawable.ic_menu_unlock);
					} else if ("download_image".equals(action.getId()) ||
							"download".equals(action.getId())) {
						menuItem.setIcon(R.drawable.ic_menu_downloaded_files);
					} else if ("create_public_link".equals(action.getId())) {
						menuItem.setIcon(R.drawable.ic_menu_publiclink);
					} else if ("send_team_link".equals(action.getId())) {
						menuItem.setIcon(R.drawable.ic_menu_teamlink);
					} else if ("add_folder".equals(action.getId())) {
						menuItem.setIcon(R.drawable.ab_addfolder);
					} else if ("rename".equals(action.getId())) {
						menuItem.setIcon(R.drawable.ic_menu_rename);
					} else if ("send_file".equals(action.getId())) {
						menuItem.setIcon(R.drawable.ic_menu_send);
					} else if ("delete".equals(action.getId())) {
						menuItem.setIcon(R.drawable.ic_menu_delete);
					} else if ("copy_to_project".equals(action.getId())) {
						menuItem.setIcon(R.drawable.ic_menu_copy_to_project);
					} else if ("remove_share".equals(action.getId())) {
						menuItem.setIcon(R.drawable.ic_menu_remove_share);
					} else if ("fax".equals(action.getId())) {
						menuItem.setIcon(R.drawable.ic_menu_fax);
					} else if (action.getId() == null) {
						menuItem.setIcon(R.drawable.ic_menu_share);
					}
					// suppress menu items from library source
					if ("library".equals(action.getSource())) {
						// The icon is set before this check, but library-source entries are
						// removed right after being added or found, so they never show.
						menu.removeItem(menuhash);
						continue;
					}
					// Email actions replace the id-based icon with the email upload icon.
					if ("email".equals(action.getType())) {
						menuItem.setIcon(R.drawable.ic_menu_email_upload);
						menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// The action's web URL is the mailto recipient, and its label
								// serves as both subject and chooser title.
								Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
										"mailto", action.getWebUrl(), null));
								intent.putExtra(Intent.EXTRA_SUBJECT, action.getLabel());
								context.startActivity(Intent.createChooser(intent, action.getLabel())); 
								
								return true;
							}
						});
					} else if (action.getType().equals("download") || action.getType().equals("download-image")) {

						menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								String url;
								
								// Prefers the copy in the "images" cache for the selected itemId;
								// only when that file is missing is the server download URL built.
								CacheFileIdentificator ident = new CacheFileIdentificator("images", itemId, ViewerContext.UrlType.CONTENTS);

								if (ident.getFile().exists()) {
									url = ident.getFile().getAbsolutePath();
								} else {
									url = String.format("%1$s%2$s", Model.serverUrl, action.getDownloadUrl());
								}
								NetworkUtilities.downloadFileAsync(currentActivity, url, itemDef.getMimeType(), itemDef.getLabel());
								return true;
							}
						});
					} else if (action.getType().equals("scribble")) {
						// Scribble actions are dropped here; the only scribble entry this overload
						// adds comes from the image check above.
						menu.removeItem(menuItem.getItemId());
					} else if (!checkLockOptions(itemDef, currentActivity, action, menuItem) &&
							!checkUnlockOptions(itemDef, currentActivity, action, menuItem)) {
						// Reached only when the action is neither a JSON lock nor a JSON unlock
						// action; by short-circuit evaluation, checkUnlockOptions runs only when
						// checkLockOptions declined.
						final String url = String.format("%1$s%2$s",Model.serverUrl, action.getWebUrl() != null ? action.getWebUrl() : action.getDownloadUrl());
						menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								createWebActionsDialog(context, url, containerId, itemDef.getId(), itemDef.getViewerContextId());
								return true;
							}
						});
					}
				}
			}
			}
		}
	}

	/**
	 * Attaches an unlock handler to the menu item if the action is a JSON unlock action.
	 * @return true if the action was handled
	 */
	public static boolean checkUnlockOptions(final ItemDefinition itemDef,
			final FragmentActivity currentActivity, ActionDefinition action,
			MenuItem menuItem) {
		boolean handled = false;
		// Matches only id "unlock" with type "jsonURL"; any other pair leaves the item untouched
		// and returns false, so the caller falls back to a web action.
		if ("unlock".equals(action.getId()) && "jsonURL".equals(action.getType())) {
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					LockDefinition lockDef = itemDef.getLockDefinition();
					// The lock definition and fragment are read at click time. If no fragment
					// under IOpenEditImpl.TAG implements RefreshVisibleData, the click does
					// nothing but is still consumed.
					Fragment f = currentActivity.getSupportFragmentManager().findFragmentByTag(IOpenEditImpl.TAG);
					if (f instanceof ContainerViewFragment.RefreshVisibleData) {
						LockUtil.unlockFile(itemDef.getId(), 
								lockDef.isLockedByMe(), lockDef.getFullname(), (ContainerViewFragment.RefreshVisibleData) f);
					}
					return true;
				}
			});
			handled = true;
		}
		return handled;
	}

	/**
	 * Attaches a lock handler to the menu item if the action is a JSON lock action.
	 * @return true if the action was handled
	 */
	public static boolean checkLockOptions(final ItemDefinition itemDef,
			final FragmentActivity activity, ActionDefinition action,
			MenuItem menuItem) {
		boolean handled = false;
		// Same shape as checkUnlockOptions but for id "lock"; lockFile receives the whole item
		// definition rather than lock-owner details.
		if ("lock".equals(action.getId()) && "jsonURL".equals(action.getType())) {
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Fragment f = activity.getSupportFragmentManager().findFragmentByTag(IOpenEditImpl.TAG);
					if (f instanceof ContainerViewFragment.RefreshVisibleData) {
						LockUtil.lockFile(itemDef, (ContainerViewFragment.RefreshVisibleData) f);
					}
					return true;
				}
			});
			handled = true;
		}
		return handled;
	}
	

	/**
	 * Builds the edit and scribble menu items for an item details screen.
	 * 
	 * @param context the fragment Activity
	 * @param menu the menu object 
	 * @param ditem the ItemDefinition instance
	 * @param scribbleEnabled passed on to the scribble screen
	 */
	public static void buildMenu(final Context context, final Menu menu, final ItemDefinition ditem, final boolean scribbleEnabled) {
		final FragmentActivity currentActivity = (FragmentActivity) context;					
		// Nothing is added unless the item is of type "item" with modify permission true; a null
		// ditem leaves the menu unchanged.
		if (ditem != null && "item".equals(ditem.getType()) && ditem.getCanModify() != null && ditem.getCanModify()) {
			// A null favorite flag counts as false; the edit entry is added only when
			// Util.isUsableOfflineContent accepts the item.
			if (Util.isUsableOfflineContent(ditem.getFavorite() == null ? false : ditem.getFavorite(), ditem.getId())) {
				MenuItem editMenuItem  = menu.add(R.string.menu_edit);
				editMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						CommonMenuHelper.editMenu(ditem, currentActivity);
						return true;
					}
				});
			}
			if (ditem.getActions() != null) {
				for (final ActionDefinition adef: ditem.getActions()) {
					if ("scribble".equals(adef.getType())) {
						// The entry also needs Util.isUsableOfflinePdf to accept the item; here
						// the favorite flag is passed without the null-to-false mapping.
						if (ditem.getCanModify() != null && ditem.getCanModify() && Util.isUsableOfflinePdf(ditem.getFavorite(), ditem.getId())) {
							// Added with item id 0 rather than a label hash, so it is not looked
							// up before adding.
							MenuItem menuItem  = menu.add(1,0,1, adef.getLabel());
							menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
								
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									String url;
									// PDFs open from their contents URL; other types use their
									// converted PDF URL.
									if ("application/pdf".equals(ditem.getMimeType())) url = ditem.getContentsUrl(); 
									else url = ditem.getPdfUrl();

									String filename = ditem.getLabel();
									String parentid = Long.toString(ditem.getParentContainerId());
									Map<String, String> params = Util.getUrlParams(ditem.getPdfConversionStatusUrl());
									// rcID comes from the query parameters of the PDF conversion
									// status URL; the extra is null when that key is absent, per
									// Map.get.
									String rcid = params.get("rcID");

									Intent i = new Intent(context, ScribbleActivity.class);
									i.putExtra("url", url);
									i.putExtra("filename", filename);
									i.putExtra("parentid", parentid);
									i.putExtra("fileid", ditem.getId());
									i.putExtra("rcid", rcid);
									i.putExtra("mimetype", ditem.getMimeType());
									i.putExtra("scribbleEnabled", scribbleEnabled);
									context.startActivity(i);
									return true;
								}
							});
						}
						break;	// only the first scribble action is used
					}
				}
			}
		}
	}
	
	/**
	 * Creates the web actions dialog, used for displaying a custom
	 * additional set of web actions for different item types
	 * @param context activity context
	 * @param url
	 * @param containerId
	 * @param fileId
	 * @param viewerContextId
	 */

	public static void createWebActionsDialog(Context context, String url, String containerId, String fileId, String viewerContextId) {
		// Honeycomb tablets show the page as a cancelable dialog fragment; other devices start
		// WebPageActivity. Both carry the same four values under the same keys.
		if (Util.isHoneycombTablet(context)) {
			Bundle b = new Bundle();
			b.putString("url", url);
			b.putString("containerId", containerId);
			b.putString("fileId", fileId);
			b.putString("viewerContextId", viewerContextId);

			WebPageFragment containerFragment = WebPageFragment.newInstance(b);
			containerFragment.setCancelable(true);

			FragmentActivity activity = (FragmentActivity) context;
			// Shown under the tag "webactions_dialog"; this branch also requires a
			// FragmentActivity context.
			containerFragment.show(activity.getSupportFragmentManager(), "webactions_dialog");
		} else {
			Intent intent = new Intent().setClass(context, WebPageActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("containerId", containerId);
			intent.putExtra("fileId", fileId);
			intent.putExtra("viewerContextId", viewerContextId);
			// When launched from a passcode-protected activity, the shared protectedActivity is
			// marked as passcode-checked before the new activity starts.
			if (context instanceof PasscodeBaseActivity) {
				@SuppressWarnings("unused")
				PasscodeBaseActivity basePasscodeActivity = (PasscodeBaseActivity) context;
				PasscodeBaseActivity.protectedActivity.setPasscodeChecked(true);
			}
			context.startActivity(intent);
		}
	}

}
