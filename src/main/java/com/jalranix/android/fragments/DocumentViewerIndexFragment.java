/*
 * Shows the images of one viewer context as a selectable grid and keeps it in step with a
 * ViewerModel looked up by the context id from the fragment arguments. onCreateView builds the
 * views and the ImageAdapter, onActivityCreated resolves the model and the selected id from saved
 * state or arguments, and onStart either draws a model already in memory or shows the progress
 * view, registers as observer and starts a LoadModelTask. Model notifications arrive in update,
 * which on the UI thread shows status or error text, schedules a timed reload, or calls
 * onModelUpdate to push the context into the adapter and restore the grid selection. Tapping an
 * item hands its index id back either as the activity result or to MainActivity.
 */
package com.jalranix.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.activities.DocumentViewerIndexActivity;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.adapters.ImageAdapter;
import com.jalranix.android.client.json.ItemDefinition;
import com.jalranix.android.client.json.ViewerContext;
import com.jalranix.android.client.json.ViewerContextInfo;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.model.ViewerModel;
import com.jalranix.android.tasks.LoadModelTask;
import com.jalranix.android.util.MenuBuilder;

import java.util.Observable;
import java.util.Observer;

public class DocumentViewerIndexFragment extends SherlockFragment implements AdapterView.OnItemSelectedListener,
		Observer {

	/**
	 * Answer of checkRequiredAction: NONE when both context and selection match the shown ones,
	 * CHANGE_SELECTION when only the selection differs, REPLACE when the context differs.
	 */
	public enum ActionRequired {
		NONE,
		REPLACE,
		CHANGE_SELECTION		
	}

	
	private static final String LOG_TAG = "DocumentViewerFragment";

	private ViewSwitcher documentSwitcher;

	private ProgressBar documentProgressBar;

	private TextView documentStatusMessage;

	/**
	 * Initial info handed to the adapter in onCreateView; onModelUpdate later gives the adapter
	 * the model's own context info.
	 */
	private ViewerContextInfo contextInfo;
	private String viewerContextId;
	/**
	 * Index id of the chosen item; it is written to the model whenever it changes and compared in
	 * checkRequiredAction.
	 */
	private String selectionId;
	private ViewerModel model;
	private InterfaceModel ifModel;

	private ImageAdapter indexAdapter;

	private GridView gridView;

	private ImageView emptyViewer;

	private LinearLayout viewSwitcherPanel;
	
	private TextView fileLabel;

	private ImageButton indexBtn;

	/**
	 * Stops a reload loop: set when the selected id is missing and a reload was started, then
	 * cleared by the next onModelUpdate, which returns before touching the adapter whatever
	 * position it found.
	 */
	private boolean forceReload;

	/**
	 * Grid position of the current item, read by getCurrentViewerContext for the options menu;
	 * findSelectedItemPosition may set it to -1.
	 */
	private int selectedItemPosition;
	
    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment; it runs
     * the timed status reloads and the error and offline messages.
     */
    Handler slideShowHandler = new Handler ( );


	/**
	 * Values go into the arguments Bundle under the keys read back in onActivityCreated, so a
	 * fragment re-created by the framework receives them again.
	 */
	public static DocumentViewerIndexFragment newInstance(String viewerContextId, String selectedId) {
		DocumentViewerIndexFragment viewer = new DocumentViewerIndexFragment();		
		Bundle args = new Bundle();
		args.putString("viewerContextId", viewerContextId);
		args.putString("viewerSelectedId", selectedId);
		viewer.setArguments(args);
		return viewer;
	}

	public DocumentViewerIndexFragment() {
		super();		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.document_view_index_fragment, null);

		documentSwitcher = (ViewSwitcher) view.findViewById(R.id.documentSwitcher);
		documentProgressBar = (ProgressBar) view
				.findViewById(R.id.documentProgressBar);
		documentStatusMessage = (TextView) view
				.findViewById(R.id.documentStatusMessage);
		gridView = (GridView) view.findViewById(R.id.indexview);
		emptyViewer = (ImageView) view.findViewById(R.id.empty_viewer);

		viewSwitcherPanel = (LinearLayout) view.findViewById(R.id.viewSwitcherPanel);
		
		fileLabel = (TextView) view.findViewById(R.id.file_label);
		indexBtn = (ImageButton) view.findViewById(R.id.btnIndex);
		
		contextInfo = new ViewerContextInfo(Boolean.TRUE);

		//TODO implement other types as well ...
		indexAdapter = new ImageAdapter(getActivity(), contextInfo, ViewerContext.UrlType.MEDIUM);

		gridView.setEmptyView(emptyViewer);
		gridView.setAdapter(indexAdapter);

		gridView.setOnItemSelectedListener(this);

		// The button exists only in some layouts. Pressing it flips the model's index mode, then
		// passes the same context and selection to MainActivity.onChangeViewerContent, or finishes
		// any other host activity.
		if (indexBtn != null) {
			indexBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (model != null) {
						model.setIndexActive(!model.isIndexActive());
						FragmentActivity activity = getActivity();
						if (activity instanceof MainActivity) {
							((MainActivity)activity).onChangeViewerContent(viewerContextId, selectionId);
						} else {
							activity.finish();
						}
					}
				}
			});
		}
		
		// Only records the highlighted position, which getCurrentViewerContext later uses for the
		// options menu.
		gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            selectedItemPosition = position;
	        }

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
	    });
		
		// In DocumentViewerIndexActivity the tapped item's index id goes back to the caller as
		// RESULT_OK with extra "viewerSelectedId" and the activity closes; any other host is cast
		// to MainActivity, which gets the context id and the tapped id.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	        	FragmentActivity activity = getActivity();
	        	ViewerContext viewerContext = indexAdapter.getItem(position);
	        	String selectionId = viewerContext.getViewerIndexId();
	        	if (activity instanceof DocumentViewerIndexActivity) {
	        		
					Intent data = new Intent();
					data.putExtra("viewerSelectedId", selectionId);
					activity.setResult(Activity.RESULT_OK, data);
					activity.finish();
	        		
	        	} else {
	        		 ((MainActivity)activity).onChangeViewerContent(viewerContextId, selectionId);
	        	}
	        }
	    });
		
		return view;
	}

	// Activity and fragment were created - load the corresponding model ...
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		ifModel = InterfaceModel.getInterfaceModel();
		viewerContextId = getArguments().getString("viewerContextId");		
		model = ViewerModel.getViewerModel(ifModel, viewerContextId);

		// Restored state wins over the arguments: the selection and bitmap sizes come from the
		// keys written in onSaveInstanceState, sizes defaulting to 0; a fresh start also turns
		// index mode off and zeroes both sizes.
		if (savedInstanceState != null) {
			
			selectionId = savedInstanceState.getString("selectedId");
			model.setSelectedId(selectionId);
			model.setBmMaxWidth(savedInstanceState.getInt("bmMaxWidth", 0));
			model.setBmMaxHeight(savedInstanceState.getInt("bmMaxHeight", 0));
		} else {
			selectionId  = getArguments().getString("viewerSelectedId");
			model.setSelectedId(selectionId);
			model.setIndexActive(false);
			model.setBmMaxHeight(0);
			model.setBmMaxWidth(0);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Three cases: a model already in memory is drawn at once without observing; an empty
		// definition id means nothing to show, so the switcher panel is hidden; otherwise the
		// progress view shows while the fragment observes the model and a load runs.
		if (model.isLoadedInMemory()) {
			onModelUpdate(true);
		}
		else if ("".equals(model.getDefinitionId())) { // check, if there is definitionId
			viewSwitcherPanel.setVisibility(View.GONE);
		} else {
			// Viewer is used
			documentStatusMessage.setText("");
			// Show viewer progress	
			showDocumentProgress(true);
			
				model.addObserver(this);
				reloadModel();
			
		}
	}
	
		@Override
		public void onResume() { 
		
			super.onResume();				
		}
		
		/**
		 * Starts loading the viewer model.
		 */
		public void reloadModel() {
			// The task's results reach the fragment only through update, so the observer must be
			// registered for the grid to refresh.
			LoadModelTask task = new LoadModelTask(model);
			task.execute();
		}
		
		
		// Unregister the observer ...
		@Override
		public void onPause() { 
			super.onPause();
			// Stop down-scaling to re-start when things become visible
			if (indexAdapter != null) {
				indexAdapter.stopLoader();
			}			
			model.deleteObserver(this);
		}	

		@Override
		public void update(Observable observable, final Object data) {
			 // Reacts only to this fragment's own model, and only when its result holds a
			 // container for the model's definition id; all view changes then run on the UI
			 // thread.
			 if (observable instanceof ViewerModel) {
				 if (observable == model && model.getViewerResult() != null && model.getViewerResult().getContainers() != null) {
					final ViewerContextInfo cinfo = model.getViewerResult().getContainers().get(model.getDefinitionId());
					if (cinfo!=null) {
						final FragmentActivity activity = getActivity();
						activity.runOnUiThread( new Runnable() {
							@Override
							public void run() {
								// A refresh interval means the content is not ready: the status
								// shows as "label: message" and the model is loaded again after
								// that many seconds, e.g. "30" gives 30000 ms; a non-numeric value
								// makes Long.parseLong throw NumberFormatException. A later update
								// that still carries an interval schedules the next reload.
								if (cinfo.getStatusRefreshSeconds() != null) {
									viewSwitcherPanel.setVisibility(View.GONE);
									
									
									documentStatusMessage.setText(cinfo.getLabel()+": "+cinfo.getStatusMessage());
									long timeout = Long.parseLong(cinfo.getStatusRefreshSeconds()) * 1000;
									slideShowHandler.postDelayed(new Runnable() {               

									    @Override
									    public void run ( ) {
									    	LoadModelTask task = new LoadModelTask(model);
											task.execute();
									    }

									}, timeout);
								}
								else {
									// A status message with no data keeps the progress side of the
									// switcher but hides its bar, so only the message text is
									// seen.
									if (cinfo.getStatusMessage()!=null && ( cinfo.getData() == null || cinfo.getData().size()==0)) {
										showDocumentProgress(true);	
										viewSwitcherPanel.setVisibility(View.GONE);
										documentStatusMessage.setText(cinfo.getLabel()+": "+cinfo.getStatusMessage());
										documentProgressBar.setVisibility(View.INVISIBLE);
									} else {
										// new data related with previously registered observer of his container definitionId arrived ...
									

										switch(model.getModelResultType()) {
										case SUCCESS:
											// On SUCCESS the notification argument must be a
											// Model.UpdateType, otherwise this cast throws
											// ClassCastException. Cached data is shown at once,
											// while a finished network load is shown only with
											// SC_OK.
											final Model.UpdateType updateType = (Model.UpdateType) data;
											activity.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													switch(updateType) {
													case FROM_MEMORY_CACHE:
														onModelUpdate(true);
													case FROM_FILE_CACHE:
														onModelUpdate(true);
														break;
													case LOAD_FINISHED:													
														if (model.getNetworkResultType() == Model.NetworkResultType.SC_OK){
															onModelUpdate(true);
														}
														break;
													default:
														break;
													}
												}
											});

											break;
										case ERROR:	

											slideShowHandler.post(new Runnable(){
												@Override
												public void run() {
													documentStatusMessage.setText(R.string.info_viewer_error);
													documentProgressBar.setVisibility(View.INVISIBLE);
												}
											});
											break;
										// Any result type other than SUCCESS and ERROR lands here:
										// the offline not-available text is shown and the type is
										// logged.
										default:
											//nothing to do, just wait for information ...
											slideShowHandler.post(new Runnable( ) {             

												@Override
												public void run ( ) {
	
													showDocumentProgress(true);	
													documentStatusMessage.setText(R.string.info_viewer_na_offline);
													documentProgressBar.setVisibility(View.INVISIBLE);
												}
											});

											Log.d(LOG_TAG, model.getModelResultType().toString());
											break;
										}
									}
								}
							}
						});
					}
				}
			} 	
		}
		
		/**
		 * The ViewSwitcher shows one of its two children and getNextView returns the hidden one,
		 * so showNext runs only when the wanted view (documentProgress for true, documentView for
		 * false) is currently hidden, which makes repeated calls harmless.
		 */
		private void showDocumentProgress(boolean visible) {
			View nextView = this.documentSwitcher.getNextView();
			
			if (visible) {
				//if not shown ...
				if (nextView.getId() == R.id.documentProgress) {
					this.documentProgressBar.setVisibility(View.VISIBLE);								
					this.documentSwitcher.showNext();
				}
				
			} else {
				//if not shown ...
				if (nextView.getId() == R.id.documentView) {							
					this.documentSwitcher.showNext();
				}
			}
			
		}
		
		/**
		 * 
		 * If the model was updated, this method moves to the model record which is related with the loaded content 
		 *
		 */
		private void onModelUpdate(boolean refreshAdapters) {
			// Called with true after loads and from onStart, and with false from changeSelection,
			// which then skips re-setting the adapter when it already holds the same context id.
			if (model != null) { //model was loaded
				ViewerContextInfo info = model.getViewerContext();
			
				if (info != null) {
					//hide progressbar ..., show imageview .....
					
					showDocumentProgress(false);
					// One item hides the index button and shows the panel only when the layout has
					// a file label; several items show both; an empty list leaves both as they
					// were.
					if (info.getData().size() == 1) {
						//do not allow activity use index view
						indexBtn.setVisibility(View.GONE);
						if (fileLabel != null) {
							viewSwitcherPanel.setVisibility(View.VISIBLE);
						} else {
							viewSwitcherPanel.setVisibility(View.GONE);
						}
					} else if (info.getData().size() > 1){
						indexBtn.setVisibility(View.VISIBLE);
						viewSwitcherPanel.setVisibility(View.VISIBLE);
					}
					
					
					
					// Example: the selected id is missing, so the position is -1; a reload starts
					// and forceReload becomes true, but this pass still goes on with -1; on the
					// next pass the flag is cleared and the method returns early.
					selectedItemPosition = info.findSelectedItemPosition(model.getSelectedId());
					// index of selectedId record was not found, reload the model ...
					if (selectedItemPosition == -1 && !forceReload) {
						reloadModel();
						forceReload = true;
					} else if (forceReload) {
						forceReload = false;
						return;
					}
				
				
					if (info != null && info.getId() != null && indexAdapter != null) {
						
						// A different context id means new data: the adapter gets the info and the
						// grid jumps to the selection. The same id re-sets the info only when
						// refreshAdapters is true, so getView sees fresh data, and restores the
						// selection either way.
						if (indexAdapter == null || indexAdapter.getContextInfo() == null || !info.getId().equals(indexAdapter.getContextInfo().getId()) ) {
							Log.d(LOG_TAG, "updating data for: " + info.getId());
							indexAdapter.setContextInfo(info);
							gridView.setSelection(selectedItemPosition);
						}
						else {
							Log.d(LOG_TAG, "we already have same context loaded: " + info.getId());
							if (refreshAdapters) {	
								// for the purpose of getView ...!
								indexAdapter.setContextInfo(info);
							}
							gridView.setSelection(selectedItemPosition);
						}
					}
				}
			}
		}
		
		/**
		 * Online with an item id, a cached ItemDefinition builds the item menu at once, while no
		 * cache only starts a full ItemModel load and adds nothing now. Offline or without an id,
		 * a modifiable item gets a menu from an ItemDefinition filled from the viewer context, a
		 * non-modifiable one gets none; with no current item the general menu is built.
		 */
		@Override
		public void onPrepareOptionsMenu(Menu menuInput) {
			// dynamic add of menu items ...
			ViewerContext vc = getCurrentViewerContext();
			
			SherlockFragmentActivity activity = getSherlockActivity();
			if (activity != null) {		
				if (vc!=null) {
				
					String itemId = vc.getId();
					// check onLine connection ... 
					if (Model.connectionState.isDataConnectionAvailable() && itemId != null) {
						//request complete onLine view of specified item ...	
						//NOTE: this can be REALLY slow ..... 
						ItemModel itemModel = ItemModel.getItemModel(ifModel, itemId);
						if (itemModel.loadOnlyFromCache() == false) {	
							Log.w(LOG_TAG,"Doing complete ItemDefinition load => slow menu preparation");
							LoadModelTask task = new LoadModelTask(itemModel);			
							task.execute();
						} else {
							MenuBuilder.buildMenu(activity, menuInput, null, itemId, itemModel.getItemDefinition());
						}	
						
					} else if (vc.getCanModify()){
						// build a minimal item definition from the viewer context
						ItemDefinition id = new ItemDefinition(model.getDefinitionId(),
								null,
								vc.getType(),
								null,
								vc.getChecksum(),
								null,
								vc.getContentsUrl(),
								null,
								null,
								null,
								null,
								null,
								vc.getIconName(),
								vc.getLabel(),
								null,
								null,
								null,
								null,
								null,
								vc.getParentContainerId(),
								"",
								null,
								vc.getCanModify(),
								null,
								null,
								false,
								null,
								-1);
							
						 MenuBuilder.buildMenu(activity, menuInput, id, ifModel.isScribbleAvailable());
					}
				} else {
					MenuBuilder.buildMenu(activity, menuInput, null, ifModel.isScribbleAvailable());
				}
			
			}	
		}
		
		/**
		 * Follows selectedItemPosition, so it reflects either the grid highlight or the position
		 * found by onModelUpdate.
		 */
		public  ViewerContext getCurrentViewerContext() {
			ViewerContext vc = null;
			if (indexAdapter != null) {
				vc = indexAdapter.getItem(this.selectedItemPosition);		
			}			
			return vc;
		}


		/**
		 * Stores the position and the item's index id in the fragment and in the model, so the
		 * menu and saved state follow the choice.
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			ViewerContext vc = indexAdapter.getItem(position);
			if (vc != null) {
				
				this.selectedItemPosition = position;
				this.selectionId = indexAdapter.getItem(position).getViewerIndexId();
				model.setSelectedId(this.selectionId);
				if (this.fileLabel != null) {
					ViewerContext context = (ViewerContext)this.gridView.getSelectedItem();
					// The label is plain when the item's select id equals its index id; otherwise
					// that select id is queued for menu preloading and the label combines the item
					// and viewer labels through viewer_activity_viewer_label.
					if (context != null) {
						
						//update also top label
						if (context.getViewerContextSelectId().equals(context.getViewerIndexId())) {
							this.fileLabel.setText(context.getLabel());
						}
						else {								
							((AndroidApplication)getActivity().getApplication()).addMenuToPreload(context.getViewerContextSelectId());
							this.fileLabel.setText(this.getString(R.string.viewer_activity_viewer_label, context.getLabel(), context.getViewerLabel()));
						}
						
					}
				}
				boolean isFirst = false;
				boolean isLast = false;
				if( position == 0)
				{
				    isFirst = true;
				}

				if( position == indexAdapter.getCount()-1)
				{
				    isLast = true;
				}
				
				// Only one item exists when the position is both first and last, e.g. count 1 and
				// position 0; then the index button is hidden.
				if (isFirst && isLast) {
					//do not allow activity use index view
					indexBtn.setVisibility(View.GONE);
				} else {
					indexBtn.setVisibility(View.VISIBLE);
				}
					
			} 

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

		/**
		 * Keys match the ones read back in onActivityCreated; the model carries the values between
		 * instances.
		 */
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putString("definitionId", model.getDefinitionId());
			outState.putString("selectedId", model.getSelectedId());
			outState.putInt("bmMaxWidth", model.getBmMaxWidth());
			outState.putInt("bmMaxHeight", model.getBmMaxHeight());
		}

		/**
		 * Applies the model's bitmap size to the visible grid cells.
		 */
		public void updateViewSizes() {
			if (gridView != null) {
				int count = gridView.getCount();

				for (int idx = 0; idx < count; idx++) {
					ViewSwitcher v = (ViewSwitcher) gridView.getChildAt(idx);
					if (v != null && v.isShown()) {
						AbsListView.LayoutParams params = new AbsListView.LayoutParams(
								model.getBmMaxWidth(), model.getBmMaxHeight());
						v.setLayoutParams(params);
						ImageView imageView = (ImageView) v.findViewById(R.id.image_view);
						imageView.setLayoutParams(new FrameLayout.LayoutParams(
								model.getBmMaxWidth(), model.getBmMaxHeight()));
						imageView.invalidate();

					} else {
						Log.d(LOG_TAG, "view: " + idx + " is not shown");
					}
	

				}
				gridView.setColumnWidth(model.getBmMaxWidth());
				gridView.requestLayout();
			}
		}

		/**
		 * The sizes live on the model, so onSaveInstanceState keeps them and updateViewSizes reads
		 * them.
		 */
		public void setBmMaxWidth(int bmMaxWidth) {
			model.setBmMaxWidth(bmMaxWidth);
		}

		public int getBmMaxWidth() {
			return model.getBmMaxWidth();
		}

		public void setBmMaxHeight(int bmMaxHeight) {
			model.setBmMaxHeight(bmMaxHeight);
		}

		public int getBmMaxHeight() {
			return model.getBmMaxHeight();
		}
		
		/**
		 * Passing false keeps the adapter's info when the context is unchanged; index mode is
		 * switched off only after the grid selection has moved.
		 */
		public void changeSelection(String selectedId) {
			this.selectionId = selectedId;
			model.setSelectedId(selectedId);
			onModelUpdate(false);
			model.setIndexActive(false);
		}

		public String getViewerContextId() {
			return viewerContextId;
		}

		public void setViewerContextId(String viewerContextId) {
			this.viewerContextId = viewerContextId;
		}

		public String getSelectionId() {
			return selectionId;
		}

		public void setSelectionId(String selectionId) {
			this.selectionId = selectionId;
		}
		
		
		/**
		 * Example: showing context "c1" with selection "s1", the call ("c1","s2") gives
		 * CHANGE_SELECTION and ("c2","s1") gives REPLACE.
		 */
		public ActionRequired checkRequiredAction (String contextId, String selectId) {
			if (viewerContextId.equals(contextId)){
				if (this.selectionId.equals(selectId)) {
					return ActionRequired.NONE;
				} else {
					return ActionRequired.CHANGE_SELECTION;
				}
			} else {
				return ActionRequired.REPLACE;
			}
		}
	}
