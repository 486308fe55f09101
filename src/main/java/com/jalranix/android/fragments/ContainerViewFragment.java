/*
 * Shows one container's items in a list backed by a shared ContainerModel, which the fragment
 * observes only while resumed. Model updates may arrive on any thread and are redrawn on the UI
 * thread. When the fragment shows a segmented tab's own root, it hosts a pager of child lists
 * instead and forwards sort, reload, up and row refreshes to them. Navigation rewrites the
 * containerId argument and swaps the observed model in place, and the tab's view stack in
 * InterfaceModel records the path. On the search tab, a second model supplies the search options
 * and the results come from the SearchModel.
 */
package com.jalranix.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalranix.android.Constants;
import com.jalranix.android.R;
import com.jalranix.android.activities.DocumentViewerActivity;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.activities.VideoActivity;
import com.jalranix.android.adapters.ContainerPagerAdapter;
import com.jalranix.android.adapters.DataItemAdapter;
import com.jalranix.android.adapters.SearchOptionAdapter;
import com.jalranix.android.client.json.ContainerInfo;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.client.json.SearchOption;
import com.jalranix.android.client.json.TabInfo;
import com.jalranix.android.dao.VideoDAO;
import com.jalranix.android.model.ContainerModel;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.model.SearchModel;
import com.jalranix.android.tasks.LoadModelTask;
import com.jalranix.android.util.CommonMenuHelper;
import com.jalranix.android.util.ContextMenuBuilder;
import com.jalranix.android.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

/**
 * The list of one container of a tab. A segmented tab shows its segments in a pager instead, one
 * such list each. Opening a folder pushes it on the tab's view stack and shows it here; up pops
 * it. The search tab adds a query field and the search options the server offers.
 */
public class ContainerViewFragment extends SherlockFragment implements GeneralFragment, Observer,
		AdapterView.OnItemClickListener {

	/**
	 * The screen that shows a file whose lock changed.
	 */
	public interface RefreshVisibleData {
		void refreshContainer(String itemId, boolean locked, boolean editing);

		void showInformationUnlockFile();

		Context getContext();
	}

	/**
	 * Argument keys. The container id is rewritten on navigation, so getContainerId names the
	 * container shown now, not the one the fragment was created with.
	 */
	private static final String ARG_CONTAINER_ID = "containerId";
	private static final String ARG_TAB_ID = "tabId";

	/**
	 * Set in onCreateView. getTab, isSearch and modelOf all read it, so none of them may run
	 * before that.
	 */
	private InterfaceModel ifModel;
	private ContainerModel model;
	/**
	 * Non-null only on the search tab. It is loaded and observed next to model, and its updates go
	 * to showSearchOptions instead of the list.
	 */
	private ContainerModel optionsModel;
	private DataItemAdapter adapter;
	private ListView list;
	private TextView footer;
	private View progress;
	private EditText filter;
	private EditText query;
	private LinearLayout optionsPanel;
	/**
	 * One spinner per search option, each tagged with its SearchOption. Its size also tells
	 * showSearchOptions whether the panel is already built.
	 */
	private final List<Spinner> optionSpinners = new ArrayList<Spinner>();
	/**
	 * Non-null only in pager mode. In that mode list, adapter, filter and model stay null, and the
	 * public methods forward to the pages.
	 */
	private ViewPager pager;

	public static ContainerViewFragment newInstance(String containerId, String tabId) {
		ContainerViewFragment f = new ContainerViewFragment();
		Bundle b = new Bundle();
		b.putString(ARG_CONTAINER_ID, containerId);
		b.putString(ARG_TAB_ID, tabId);
		f.setArguments(b);
		return f;
	}

	public String getContainerId() {
		return getArguments().getString(ARG_CONTAINER_ID);
	}

	public String getTabId() {
		return getArguments().getString(ARG_TAB_ID);
	}

	/**
	 * Null when the interface model knows no tab with this id, so callers check for null.
	 */
	private TabInfo getTab() {
		return ifModel.getTabs().get(getTabId());
	}

	private boolean isSearch() {
		TabInfo tab = getTab();
		return tab != null && Constants.TAB_TYPE_SEARCH.equals(tab.getType());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ifModel = InterfaceModel.getInterfaceModel();
		TabInfo tab = getTab();
		// Pager mode is only for a segmented tab showing its own root, where the container id
		// equals the tab id. Any other container gets the list layout.
		if (tab != null && tab.getSegments() != null && tab.getSegments().size() > 0
				&& getTabId().equals(getContainerId())) {
			View v = inflater.inflate(R.layout.container_pager, container, false);
			pager = (ViewPager) v.findViewById(R.id.container_pager);
			pager.setAdapter(new ContainerPagerAdapter(this, tab));
			return v;
		}
		View v = inflater.inflate(R.layout.container_view, container, false);
		list = (ListView) v.findViewById(R.id.container_list);
		footer = (TextView) v.findViewById(R.id.container_footer);
		progress = v.findViewById(R.id.container_progress);
		filter = (EditText) v.findViewById(R.id.container_filter);
		adapter = new DataItemAdapter(getActivity(), getTabId());
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		registerForContextMenu(list);
		filter.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Every edit narrows the rows through the adapter's Filter, without reloading the
				// model.
				adapter.getFilter().filter(s);
			}
		});
		// The model is chosen before the search panel is set up, because showSearchPanel decides
		// its visibility from the model's type.
		model = modelOf(getContainerId());
		if (isSearch()) {
			showSearchPanel(v);
			query = (EditText) v.findViewById(R.id.search_query);
			if (tab.getPlaceholderText() != null) {
				query.setHint(tab.getPlaceholderText());
			}
			optionsPanel = (LinearLayout) v.findViewById(R.id.search_options);
			v.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					search();
				}
			});
			// the search tab's own container offers the search options
			optionsModel = ContainerModel.getContainerModel(ifModel, getTabId());
		}
		return v;
	}

	/** The search's model on the search tab's results; a folder, also one opened from them, has its own. */
	private ContainerModel modelOf(String containerId) {
		// With tab id T on the search tab, modelOf(T) is the SearchModel and any other id gets its
		// own ContainerModel. Outside the search tab, every id gets a ContainerModel.
		return isSearch() && getTabId().equals(containerId) ? SearchModel.getSearchModel(ifModel)
				: ContainerModel.getContainerModel(ifModel, containerId);
	}

	/** The search panel searches from the results, not from a folder opened from them. */
	private void showSearchPanel(View v) {
		v.findViewById(R.id.search_panel).setVisibility(model instanceof SearchModel ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Null in pager mode, where each child page observes its own model.
		if (model != null) {
			model.addObserver(this);
			// Cached contents are drawn at once, before any load finishes.
			if (model.getContainerInfo() != null) {
				show(Model.UpdateType.FROM_MEMORY_CACHE);
			}
			if (optionsModel != null) {
				optionsModel.addObserver(this);
				new LoadModelTask(optionsModel).execute();
			}
			// A SearchModel is reloaded only when it already holds results, so resuming a search
			// tab that was never used does not run an empty query.
			if (!(model instanceof SearchModel) || model.isLoadedInMemory()) {
				new LoadModelTask(model).execute();
			}
		}
	}

	@Override
	public void onPause() {
		// This mirrors onResume: a paused fragment receives no model updates.
		if (model != null) {
			model.deleteObserver(this);
		}
		if (optionsModel != null) {
			optionsModel.deleteObserver(this);
		}
		super.onPause();
	}

	/**
	 * The list that shows now: this one, or the current segment's.
	 */
	public ContainerViewFragment getVisibleList() {
		if (pager != null && pager.getAdapter() != null) {
			// PagerAdapter expects finishUpdate after instantiateItem. The page is type-checked
			// because the adapter's items need not be lists.
			Object page = pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
			pager.getAdapter().finishUpdate(pager);
			if (page instanceof ContainerViewFragment) {
				return (ContainerViewFragment) page;
			}
		}
		return this;
	}

	@Override
	public void update(final Observable observable, final Object data) {
		// PROGRESS_CHANGED and notifications that are not an UpdateType are dropped. Without an
		// activity there is no UI thread to post to.
		if (data instanceof Model.UpdateType && data != Model.UpdateType.PROGRESS_CHANGED && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again when the runnable runs, because the fragment may be detached
					// between posting and running.
					if (!isAdded()) {
						return;
					}
					if (observable == optionsModel) {
						showSearchOptions(optionsModel.getContainerInfo());
					} else {
						show((Model.UpdateType) data);
					}
				}
			});
		}
	}

	/**
	 * Redraws from whatever the model holds. With no ContainerInfo yet, only the handling of a
	 * finished load runs.
	 */
	private void show(Model.UpdateType updateType) {
		ContainerInfo info = model.getContainerInfo();
		if (info != null) {
			adapter.addedVirtualFolder = false;
			adapter.replaceAllItems(info, updateType, false);
			// The locked-files folder is prepended only in the projects container, and never on
			// the search tab.
			if (ContainerModel.PROJECTS.equals(getContainerId()) && !isSearch()) {
				adapter.prependLockedFolder(getString(R.string.locked_files), ContainerModel.LOCKED);
			}
			filter.setVisibility(Boolean.TRUE.equals(info.getInlineSearchEnabled()) ? View.VISIBLE : View.GONE);
			if (info.getInlineSearchHint() != null) {
				filter.setHint(info.getInlineSearchHint());
			}
			String message = info.getFooterMessage();
			if (info.getEmptyListMessageDetail() != null) {
				// The footer message and the empty-list detail are joined by a newline. For
				// example, "A" and "B" give "A\nB", one of them alone is shown as it is, and
				// neither hides the footer.
				message = message == null ? info.getEmptyListMessageDetail() : message + "\n" + info.getEmptyListMessageDetail();
			}
			footer.setText(message);
			footer.setVisibility(message == null ? View.GONE : View.VISIBLE);
		}
		if (updateType == Model.UpdateType.LOAD_FINISHED) {
			// goUp pops the stack and starts loading the parent. Returning here keeps the progress
			// visible for that new load.
			if (model.getNetworkResultType() == Model.NetworkResultType.SC_NOT_FOUND && goUp()) {
				return;
			}
			progress.setVisibility(View.GONE);
			// An error is shown only when there is nothing to list, and never on the search tab.
			if (info == null && model.getModelResultType() != Model.ModelResult.SUCCESS && !isSearch()) {
				footer.setText(model.getModelResultType() == Model.ModelResult.OFFLINE_UNAVAILABLE ? getString(R.string.info_viewer_na_offline)
						: (model.getErrorMessage() != null ? model.getErrorMessage() : getString(R.string.error_generic)));
				footer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * One choice list per option the server offers for the search.
	 */
	private void showSearchOptions(ContainerInfo info) {
		// Progress is hidden on every options update, including one that brings no options.
		progress.setVisibility(View.GONE);
		Map<String, SearchOption> options = info == null ? null : info.getSearchOptions();
		// Equal counts are taken as already built, so repeated updates keep the existing spinners
		// and the values the user chose.
		if (options == null || optionSpinners.size() == options.size()) {
			return;
		}
		optionsPanel.removeAllViews();
		optionSpinners.clear();
		for (SearchOption option : options.values()) {
			TextView label = new TextView(getActivity());
			label.setText(option.getLabel());
			optionsPanel.addView(label);
			Spinner spinner = new Spinner(getActivity());
			SearchOptionAdapter optionAdapter = new SearchOptionAdapter(getActivity(), android.R.layout.simple_spinner_item, option);
			optionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(optionAdapter);
			spinner.setTag(option);
			optionsPanel.addView(spinner);
			optionSpinners.add(spinner);
		}
	}

	/**
	 * Runs the search: the query and the value chosen for each option.
	 */
	public void search() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("query", query.getText().toString());
		for (Spinner spinner : optionSpinners) {
			SearchOption option = (SearchOption) spinner.getTag();
			int selected = spinner.getSelectedItemPosition();
			// Out-of-range positions, such as -1 from a spinner with nothing selected, add no
			// parameter for that option.
			if (selected >= 0 && selected < option.getValues().size()) {
				params.put(option.getQueryParam(), option.getValues().get(selected));
			}
		}
		Util.hideKeyboard(getActivity());
		((SearchModel) model).setParameters(params);
		progress.setVisibility(View.VISIBLE);
		new LoadModelTask(model).execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DataItem item = adapter.getItem(position);
		// Rows without an item or an id do nothing.
		if (item == null || item.getId() == null) {
			return;
		}
		if (Constants.CONTAINER.equals(item.getType())) {
			openFolder(item.getId(), item.getLabel());
		} else if (Constants.ITEM.equals(item.getType())) {
			openItem(item);
		}
	}

	/**
	 * Shows the folder here, pushed on the tab's view stack, as touching its row does.
	 */
	public void openFolder(String id, String label) {
		// The top of this stack is the folder shown. goUp pops it and shows the new top. The tab's
		// stack is assumed to exist here.
		Stack<Pair<String, String>> stack = ifModel.getViewStacks().get(getTabId());
		stack.push(Pair.create(id, label));
		openContainer(id);
	}

	/**
	 * Goes one folder up the tab's view stack.
	 *
	 * @return false when this already is the tab's top
	 */
	public boolean goUp() {
		// In pager mode the visible page goes up. If the page is this fragment itself, the result
		// is false, so there is no recursion.
		if (pager != null) {
			ContainerViewFragment visible = getVisibleList();
			return visible != this && visible.goUp();
		}
		Stack<Pair<String, String>> stack = ifModel.getViewStacks().get(getTabId());
		// One entry or fewer means the tab's top is shown, and there is nothing to pop.
		if (stack == null || stack.size() <= 1) {
			return false;
		}
		stack.pop();
		openContainer(stack.peek().first);
		return true;
	}

	private void openContainer(String containerId) {
		// The old model stops being observed first, so its late updates cannot redraw over the new
		// container.
		model.deleteObserver(this);
		// The argument is rewritten before modelOf, so getContainerId, show, openItem and a
		// re-created fragment all see the new container.
		getArguments().putString(ARG_CONTAINER_ID, containerId);
		model = modelOf(containerId);
		model.addObserver(this);
		showSearchPanel(getView());
		// The rows are emptied and the list scrolled to the top, so the previous folder's items
		// never show under the new one while it loads.
		adapter.replaceAllItems(new ContainerInfo(new ArrayList<DataItem>()), Model.UpdateType.FROM_MEMORY_CACHE, false);
		list.setSelection(0);
		progress.setVisibility(View.VISIBLE);
		if (model.getContainerInfo() != null) {
			show(Model.UpdateType.FROM_MEMORY_CACHE);
		}
		new LoadModelTask(model).execute();
		// MainActivity is told that the shown container changed.
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).onContainerChanged(this);
		}
	}

	private void openItem(DataItem item) {
		// A missing MIME type becomes empty, so the startsWith checks below are false instead of
		// failing on null.
		String mime = item.getMimeType() == null ? "" : item.getMimeType();
		boolean tablet = Util.isHoneycombTablet(getActivity()) && getActivity() instanceof MainActivity;
		// offline, a favourite's stored contents open in another app, unless its viewer's images are stored
		boolean offline = !Model.connectionState.isDataConnectionAvailable()
				&& (item.getPdfUrl() != null || item.getViewerContextId() == null);
		// The branches are tried in order: offline to an external app, the image viewer for
		// non-media items with a viewer context, the player for audio or video with contents, and
		// otherwise an external app.
		if (offline && getActivity() instanceof MainActivity) {
			Util.openFileInExternalApp(getActivity(), ((MainActivity) getActivity()).getIOpenEditActivityImpl(), item);
		} else if (item.getViewerContextId() != null && !mime.startsWith("video") && !mime.startsWith("audio")) {
			// On a tablet in MainActivity the viewer opens inside the activity. Otherwise the
			// viewer activity is started from the activity, so its result goes to MainActivity
			// under REQUEST_VIEWER.
			if (tablet) {
				((MainActivity) getActivity()).onChangeViewerContent(item.getViewerContextId(), item.getViewerContextSelectId());
			} else {
				Intent i = new Intent(getActivity(), DocumentViewerActivity.class);
				i.putExtra(Constants.EXTRA_VIEWER_CONTEXT_ID, item.getViewerContextId());
				i.putExtra(Constants.EXTRA_VIEWER_SELECTED_ID, item.getViewerContextSelectId());
				getActivity().startActivityForResult(i, MainActivity.REQUEST_VIEWER);
			}
		} else if ((mime.startsWith("video") || mime.startsWith("audio")) && item.getContentsUrl() != null) {
			// Contents and video URLs are relative to Model.serverUrl. The video URL is built only
			// when the item has one.
			String url = Model.serverUrl + item.getContentsUrl();
			VideoDAO dao = new VideoDAO(url, item.getVideoUrl() == null ? null : Model.serverUrl + item.getVideoUrl(),
					item.getLabel(), mime, item.getVideoConversionStatus(), item.getId(), getContainerId());
			if (tablet) {
				((MainActivity) getActivity()).showVideo(dao, url, item.getId(), getContainerId());
			} else {
				Intent i = new Intent(getActivity(), VideoActivity.class);
				i.putExtra(Constants.EXTRA_URL_VIDEOACTIVITY, url);
				i.putExtra(Constants.EXTRA_FILE_ID, item.getId());
				i.putExtra(Constants.EXTRA_CONTAINER_ID, getContainerId());
				i.putExtra(Constants.EXTRA_VIDEODAO, dao);
				startActivity(i);
			}
		} else if (getActivity() instanceof MainActivity) {
			Util.openFileInExternalApp(getActivity(), ((MainActivity) getActivity()).getIOpenEditActivityImpl(), item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		DataItem item = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		// No menu is built for rows without an id or for top-level containers.
		if (item == null || item.getId() == null || ContainerModel.isTopLevelContainer(item.getId())) {
			return;
		}
		menu.setHeaderTitle(item.getLabel());
		ItemModel itemModel = ItemModel.getItemModel(ifModel, item.getId());
		itemModel.loadOnlyFromCache();
		// Online, the full menu is built. Offline, a menu is built only when a cached item
		// definition exists, otherwise just the scribble option below may be added.
		if (Model.connectionState.isDataConnectionAvailable()) {
			ContextMenuBuilder.buildMenu(getActivity(), menu, getContainerId(), item.getId(), itemModel.getItemResult(), false,
					ifModel.isScribbleAvailable());
		} else if (itemModel.getItemDefinition() != null) {
			ContextMenuBuilder.buildOfflineMenu(getActivity(), menu, itemModel.getItemDefinition(), ifModel.isScribbleAvailable());
		}
		CommonMenuHelper.addNewScribbleMenuOption(itemModel.getItemDefinition(), ifModel.isScribbleAvailable(), menu, getActivity());
	}

	/**
	 * Re-sorts the list after the sort settings changed.
	 */
	public void refreshSort() {
		if (pager != null) {
			// Sorting applies only to the page on screen.
			getVisibleList().refreshSort();
		} else if (adapter != null) {
			// Redrawing from the memory cache re-applies the sort without loading.
			show(Model.UpdateType.FROM_MEMORY_CACHE);
		}
	}

	/**
	 * Draws the rows again: their offline state or the sync's progress changed. A pager redraws
	 * every page it holds, not only the one on screen.
	 */
	public void refreshRows() {
		if (pager != null && getChildFragmentManager().getFragments() != null) {
			for (Fragment page : getChildFragmentManager().getFragments()) {
				if (page instanceof ContainerViewFragment) {
					((ContainerViewFragment) page).refreshRows();
				}
			}
		} else if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void reloadModels() {
		// The one-argument form is called with true, so this default reload asks for data from the
		// network only.
		reloadModels(true);
	}

	@Override
	public void reloadModels(boolean forceReloadAllForChange) {
		if (pager != null) {
			getVisibleList().reloadModels(forceReloadAllForChange);
		} else if (model != null) {
			LoadModelTask task = new LoadModelTask(model);
			// The flag is passed on as only-from-network: true for a forced reload after a change.
			task.setOnlyFromNetwork(forceReloadAllForChange);
			task.execute();
		}
	}

	@Override
	public boolean isLoaded() {
		// Always false in pager mode, because model stays null there.
		return model != null && model.isLoadedInMemory();
	}
}
