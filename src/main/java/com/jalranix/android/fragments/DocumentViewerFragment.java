/*
 * Shows the items of one viewer context as swipeable pages, with previous, next, play and index
 * controls, a file label and an options menu for the current item. The arguments carry a context
 * id and a selected id, which select a shared ViewerModel for the whole set and an ItemModel for
 * the current page. This fragment observes both models. LoadModelTask loads them, and their
 * notifications come back through update(), which runs UI work on the UI thread and pushes the
 * context data into the pager adapter through onModelUpdate. Each page change moves the ItemModel
 * observer to the new item. A Handler drives the 2000 ms slideshow and the status-refresh polling.
 * An empty context id gives a placeholder layout in which every view and model field stays null.
 */
package com.jalranix.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.activities.DocumentViewerActivity;
import com.jalranix.android.activities.DocumentViewerIndexActivity;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.adapters.ImagePagerAdapter;
import com.jalranix.android.client.json.ItemDefinition;
import com.jalranix.android.client.json.ViewerContext;
import com.jalranix.android.client.json.ViewerContextInfo;
import com.jalranix.android.controls.ZoomableViewPager;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.model.ViewerModel;
import com.jalranix.android.tasks.LoadModelTask;
import com.jalranix.android.util.MenuBuilder;
import com.jalranix.android.util.Util;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Observer receives changes from the ViewerModel and the ItemModel; ClickPageListener receives
 * taps on a page.
 */
public class DocumentViewerFragment extends SherlockFragment implements Observer, ZoomableViewPager.ClickPageListener {
	private static final String LOG_TAG = "DocumentViewerFragment";

	/**
	 * Shared interface model, passed as the first argument whenever a ViewerModel or ItemModel is
	 * looked up.
	 */
	private InterfaceModel ifModel;

	/**
	 * Switches between the progress child and the document child; see showDocumentProgress for how
	 * it avoids toggling twice.
	 */
	private ViewSwitcher documentSwitcher;
	private ProgressBar documentProgressBar;
	private TextView documentStatusMessage;
	/**
	 * Model of the item on the current page. It is replaced on every page change and in onStart.
	 */
	private ItemModel itemModel;
	/**
	 * Model for the whole context. It stays null in blank mode, which is why several methods check
	 * it first.
	 */
	private ViewerModel model;
	private ViewerContextInfo contextInfo;
	/**
	 * Pager index of the current item. It can be -1 when the selected id is not found in the
	 * loaded data.
	 */
	private int selectedItemPosition;
	/**
	 * Makes sure a missing selection triggers only one reload in a row; see onModelUpdate.
	 */
	private boolean forceReload;
	/**
	 * Switches between a ProgressBar child and the ViewPager child.
	 */
	private ViewSwitcher galleryProgressSwitcher;

	/**
	 * Request code for the index activity, matched in onActivityResult.
	 */
	public static final int PICK_IMAGE_RESULT = 0;

	/** The adapter that backs the image pager. */
	private ImagePagerAdapter mImagePagerAdapter;

	/** The main pager instance that displays the images. */
	private ZoomableViewPager mImagePager;

	/**
	 * Panel that holds the navigation buttons and the file label. It is hidden while a status
	 * message is shown.
	 */
	private LinearLayout viewSwitcherPanel;
	
	private TextView fileLabel;
	private ImageButton previousBtn;
	private ImageButton playBtn;
	private ImageButton nextBtn;
	private ImageButton indexBtn;
	/**
	 * Both ids start from the arguments, may be replaced from saved state, and selectionId then
	 * follows page changes.
	 */
	private String viewerContextId;
	private String selectionId;

	/**
	 * Result of checkRequiredAction: keep this fragment, replace it with one for another context,
	 * or only move the selection.
	 */
	public enum ActionRequired {
		NONE, REPLACE, CHANGE_SELECTION
	}
	
	/**
	 * Stores the ids under the keys that onCreateView reads. An empty context id produces the
	 * blank placeholder fragment.
	 */
	public static DocumentViewerFragment newInstance(String viewerContextId, String selectedId) {
		DocumentViewerFragment viewer = new DocumentViewerFragment();

		Bundle args = new Bundle();
		args.putString("viewerContextId", viewerContextId);
		args.putString("viewerSelectedId", selectedId);
		viewer.setArguments(args);

		return viewer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
		// fragment.
		setHasOptionsMenu(true);
	
		ifModel = InterfaceModel.getInterfaceModel();
		Log.d(LOG_TAG, "onCreate");
	}

    /**
     * Created only in the non-blank branch of onCreateView, so it is null in blank mode. It
     * schedules slideshow steps and status polls, and posts error text.
     */
    Handler slideShowHandler = null;
    private boolean blank = false;

    /**
     * Moves one page forward and schedules itself again after 2000 ms. On the last page
     * moveToNextImage clears the play button and returns false, so pending runs are cancelled and
     * the chain stops.
     */
    private final Runnable slideshowRunnable = new Runnable() {
        @Override
        public void run() {
            if (moveToNextImage()) {
                onContinueSlideshow(true);
            } else {
                onContinueSlideshow(false);
            }
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d(LOG_TAG, "onCreateView");
		viewerContextId = getArguments().getString("viewerContextId");
		selectionId = getArguments().getString("viewerSelectedId");

		View view;
		
		
		// Only the blank flag is set here. Later lifecycle methods skip their work either through
		// that flag (onStart) or through model null checks.
		if ("".equals(viewerContextId)) {
			view = inflater.inflate(R.layout.image_viewer_empty, null);
			blank = true;
		}
		else {

            slideShowHandler = new Handler();

			view = inflater.inflate(R.layout.document_view_fragment, null);

			documentSwitcher = (ViewSwitcher) view.findViewById(R.id.documentSwitcher);
			documentProgressBar = (ProgressBar) view.findViewById(R.id.documentProgressBar);
			documentStatusMessage = (TextView) view.findViewById(R.id.documentStatusMessage);
			

			galleryProgressSwitcher = (ViewSwitcher) view.findViewById(R.id.gallery_progress_switcher);

			// The adapter starts with this fresh info object; onModelUpdate later replaces it with
			// the model's loaded context through setContextInfo.
			contextInfo = new ViewerContextInfo(true);

			// Get the view pager source from the interface
			mImagePager = (ZoomableViewPager) view.findViewById(R.id.image_pager);
			mImagePagerAdapter = new ImagePagerAdapter(getActivity().getSupportFragmentManager(), contextInfo);

			mImagePager.setAdapter(mImagePagerAdapter);
			mImagePager.setOnClickPageListener(this);
			
			
			
			mImagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {

					// The page index doubles as the index into the model's data list, because the
					// adapter was given that same info object.
					ViewerContext vc = model.getViewerContext().getData().get(
							position);
					if (vc != null) {

						selectedItemPosition = position;
						selectionId = vc.getViewerIndexId();
						// Keeping the model's selection in step with the page means
						// onSaveInstanceState and a later onModelUpdate both return to this page.
						model.setSelectedId(selectionId);

						// Stop observing the previous item first, so that a late notification from
						// it cannot retitle the activity for the wrong page.
						if(itemModel != null) {
							itemModel.deleteObserver(DocumentViewerFragment.this);
						}

						itemModel = ItemModel.getItemModel(ifModel, selectionId);
						itemModel.addObserver(DocumentViewerFragment.this);

                        // When the item is readable from cache, the menu is rebuilt at once rather
                        // than after the load task, because onPrepareOptionsMenu reads itemModel.
                        if(itemModel.loadOnlyFromCache()) {
                            SherlockFragmentActivity activity = getSherlockActivity();
                            if (activity != null) {
                                activity.supportInvalidateOptionsMenu();
                            }
                        }

                        // The load result comes back through update() with the ItemModel as the
                        // observable.
                        LoadModelTask task = new LoadModelTask(itemModel);
                        task.execute();


						updateButtonStates(vc);

					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});

			viewSwitcherPanel = (LinearLayout) view.findViewById(R.id.viewSwitcherPanel);

			fileLabel = (TextView) view.findViewById(R.id.file_label);
			
			previousBtn = (ImageButton) view.findViewById(R.id.btnPrevious);
			playBtn = (ImageButton) view.findViewById(R.id.btnPlay);
			nextBtn = (ImageButton) view.findViewById(R.id.btnNext);
			indexBtn = (ImageButton) view.findViewById(R.id.btnIndex);

			// Does nothing on the first page. setCurrentItem fires onPageSelected, which updates
			// selectedItemPosition. Any manual move also stops the slideshow.
			previousBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (selectedItemPosition > 0) {
						mImagePager.setCurrentItem(selectedItemPosition - 1);
                        stopSlideshow();
					}
				}
			});

			// With 5 pages the positions are 0 to 4, so at position 4 nothing happens.
			nextBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (selectedItemPosition < mImagePagerAdapter.getCount() - 1) {
						mImagePager.setCurrentItem(selectedItemPosition + 1);
                        stopSlideshow();
					}
				}
			});

			// The button's selected state marks a running slideshow. The model flag is stored as
			// well so that onActivityCreated can resume after the fragment is recreated. The first
			// step comes 2000 ms after the press.
			playBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (selectedItemPosition < mImagePagerAdapter.getCount()) {
						if (playBtn.isSelected()) {
							stopSlideshow();
						} else {
							playBtn.setSelected(true);
							model.setPlayingSlideshow(true);
							onContinueSlideshow(true);
						}
					}
				}
			});
			

			// Inside DocumentViewerActivity this opens the index as a separate activity, whose
			// result arrives in onActivityResult. In any other host it swaps the index fragment
			// into R.id.viewer_fragment.
			indexBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

                    stopSlideshow();
					
					if (model != null) {
						

						FragmentActivity activity = getActivity();
						if (activity instanceof DocumentViewerActivity) {
							Intent intent = new Intent(getActivity(), DocumentViewerIndexActivity.class);
							intent.putExtra("viewerContextId", viewerContextId);
							intent.putExtra("viewerSelectedId", selectionId);

							startActivityForResult(intent, PICK_IMAGE_RESULT);
						} else {
							FragmentManager fragmentManager = activity.getSupportFragmentManager();

							DocumentViewerIndexFragment indexFragment = DocumentViewerIndexFragment.newInstance(viewerContextId, selectionId);

							fragmentManager.beginTransaction().replace(R.id.viewer_fragment, indexFragment).commit();
						}
					}
				}
			});

			ifModel = InterfaceModel.getInterfaceModel();
			// Saved values from onSaveInstanceState take priority over the arguments. A missing
			// bitmap size falls back to 0, and a missing index flag to false.
			if (savedInstanceState != null) {
				viewerContextId = savedInstanceState.getString("definitionId");
				selectionId = savedInstanceState.getString("selectedId");

				model = ViewerModel.getViewerModel(ifModel, viewerContextId);
				model.setSelectedId(selectionId);
				model.setBmMaxWidth(savedInstanceState.getInt("bmMaxWidth", 0));
				model.setBmMaxHeight(savedInstanceState.getInt("bmMaxHeight", 0));
				model.setIndexActive(savedInstanceState.getBoolean("indexActive", false));
			}

			else {
				// On a fresh start the shared model's index flag and bitmap limits are reset, so
				// values left by an earlier viewer are not reused.
				model = ViewerModel.getViewerModel(ifModel, viewerContextId);
				model.setSelectedId(selectionId);
				model.setIndexActive(false);

				model.setBmMaxHeight(0);
				model.setBmMaxWidth(0);
			}

			// java.util.Observable ignores an observer that is already registered, so the repeated
			// addObserver calls in onStart and reloadModel do not create duplicates.
			model.addObserver(this);
		}
		
		return view;
	}


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(LOG_TAG, "onActivityCreated");
        // Blank mode has no model, so the whole method is skipped.
        if(model!=null) {

            documentStatusMessage.setText("");


            if (savedInstanceState != null) {

                // After recreation, data that is already in memory is shown without a reload, and
                // a slideshow that was running carries on.
                if(model.isLoadedInMemory()) {
                    onModelUpdate(true);

                    if(model.isPlayingSlideshow()) {
                        playBtn.setSelected(true);
                        onContinueSlideshow(true);
                    }


                } else {
                    reloadModel();
                }

            } else {
                // First start: the progress child is shown until update() receives the first
                // result.
                showDocumentProgress(true);

                reloadModel();
            }

            setHasOptionsMenu(true);

        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the index pick is handled. An OK result carries the chosen id in viewerSelectedId.
		switch (requestCode) {
		case PICK_IMAGE_RESULT:

			if (resultCode == Activity.RESULT_OK) {

				String selectId = data.getStringExtra("viewerSelectedId");
				changeSelection(selectId);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();

        // Each start fetches the item model for the current selection and registers again, because
        // onStop removed the observers.
        if(!blank) {
            itemModel = ItemModel.getItemModel(ifModel, selectionId);

            addObservers();

            LoadModelTask task = new LoadModelTask(itemModel);
            task.execute();
        }

	}

	private void addObservers() {
		if (model != null) {
			model.addObserver(this);
		}

		if (itemModel != null) {
			itemModel.addObserver(this);
		}
	}

	/**
	 * deleteObservers clears every observer of the item model, not only this fragment; the viewer
	 * model loses only this one.
	 */
	private void removeObservers() {
		if (model != null) {
			model.deleteObserver(this);
		}

		if (itemModel != null) {
			itemModel.deleteObservers();
		}
	}

    /**
     * Requires a non-null model. The result arrives asynchronously through update().
     */
    public void reloadModel() {
		Log.d(LOG_TAG, "about to reload model - observers" + model.countObservers());
		model.addObserver(this);
        LoadModelTask task = new LoadModelTask(model);
        task.execute();
	}



	@Override
	public void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();

		removeObservers();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The handler is null in blank mode. Only the slideshow runnable is removed here.
		if (slideShowHandler != null) {
			slideShowHandler.removeCallbacks(slideshowRunnable);
		}
	}

	@Override
	public void update(Observable observable, final Object data) {

        // Notifications that arrive while the fragment is detached are dropped. The data argument
        // is expected to be a Model.UpdateType.
        final SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null) {
			if (observable instanceof ViewerModel) {
				Log.d(LOG_TAG, "update: viewermodel got updated");
				// ViewerModels of other contexts may notify too, so only this fragment's model is
				// handled.
				if (observable == model) {
					Log.d(LOG_TAG, "update: our viewermodel got updated");
					if (model.getViewerResult() != null && model.getViewerResult().getContainers() != null) {
						// Containers are keyed by definition id. If this context has no entry,
						// nothing changes on screen.
						final ViewerContextInfo cinfo = model.getViewerResult().getContainers().get(model.getDefinitionId());

						if (cinfo == null) {
							Log.d(LOG_TAG, "update: contextinfo == null");
							return;
						}

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // The server requested polling. A value of "5" gives a delay of
                                // 5000 ms, after which the model is reloaded and this path runs
                                // again, possibly scheduling another poll. Long.parseLong throws
                                // on a non-numeric value.
                                if (cinfo.getStatusRefreshSeconds() != null) {
                                    viewSwitcherPanel.setVisibility(View.GONE);
                                    documentStatusMessage.setText(cinfo.getLabel() + ": " + cinfo.getStatusMessage());

                                    final long delay = Long.parseLong(cinfo.getStatusRefreshSeconds()) * 1000;
                                    slideShowHandler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            LoadModelTask task = new LoadModelTask(model);
                                            task.execute();

                                        }

                                    }, delay);

                                } else if (cinfo.getStatusMessage() != null && (cinfo.getData() == null || cinfo.getData().size() == 0)) {
                                    // A status message with no data is shown in place of the
                                    // document. The adapter still receives the info, and the
                                    // spinner is hidden.
                                    showDocumentProgress(true);

                                    viewSwitcherPanel.setVisibility(View.GONE);

                                    documentStatusMessage.setText(cinfo.getLabel() + ": " + cinfo.getStatusMessage());

                                    mImagePagerAdapter.setContextInfo(cinfo);
                                    documentProgressBar.setVisibility(View.INVISIBLE);

                                } else {

                                    // Normal data: the model's result type decides whether to
                                    // render the pages or show a message.
                                    switch (model.getModelResultType()) {
                                        case SUCCESS:
                                            Log.d(LOG_TAG, "update: viewermodel success");
                                            Model.UpdateType updateType = (Model.UpdateType) data;

                                            switch (updateType) {
                                                case FROM_MEMORY_CACHE:

                                                    onModelUpdate(true);
                                                    break;
                                                case FROM_FILE_CACHE:
                                                    onModelUpdate(true);
                                                    break;

                                                // A finished load is rendered only on an SC_OK
                                                // network result; any other result leaves the
                                                // current view as it was.
                                                case LOAD_FINISHED:
                                                    if(model.getNetworkResultType() == Model.NetworkResultType.SC_OK) {
                                                        onModelUpdate(true);
                                                    }

                                                    break;
                                                default:
                                                    break;
                                            }

                                            break;
                                        case ERROR:
                                            Log.d(LOG_TAG, "update: viewermodel error");

                                            // This already runs on the UI thread; the handler was
                                            // created on that thread too, so posting only defers
                                            // the change to the next message.
                                            slideShowHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    documentStatusMessage.setText(R.string.info_viewer_error);
                                                    documentProgressBar.setVisibility(View.INVISIBLE);
                                                }
                                            });

                                            break;
                                        default:
                                            Log.d(LOG_TAG, "update: viewermodel unknown state");

                                            slideShowHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showDocumentProgress(true);

                                                            documentStatusMessage.setText(R.string.info_viewer_na_offline);
                                                            documentProgressBar.setVisibility(View.INVISIBLE);
                                                        }
                                                    }
                                            );

                                            Log.d(LOG_TAG, model.getModelResultType().toString());
                                    }
                                }
                            }
                        });
					}

				}
			}

			// Item updates only retitle the activity and refresh its menu, and only for file-cache
			// or finished loads. A memory-cache update changes nothing.
			if (observable instanceof ItemModel) {
				if (itemModel.getModelResultType() == Model.ModelResult.SUCCESS) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null) {
                                Model.UpdateType updateType = (Model.UpdateType) data;
                                switch (updateType) {

                                    case FROM_FILE_CACHE:
                                    case LOAD_FINISHED:
                                        if (itemModel.getItemDefinition() != null) {
                                            activity.setTitle(itemModel.getItemDefinition().getLabel());
                                            activity.supportInvalidateOptionsMenu();
                                        }
                                    default:
                                        break;
                                }
                            }
                        }
                    });
				}
			}
		}
	}

    /**
     * A ViewSwitcher has two children and getNextView returns the hidden one. showNext runs only
     * when the wanted child is hidden, so repeated calls leave the display unchanged. For example,
     * if progress is already showing, a call with true finds documentView as the next view and
     * does nothing.
     */
    private void showDocumentProgress(boolean show) {

        View nextView = documentSwitcher.getNextView();

        Log.d(LOG_TAG, "showDocumentProgress: " + show);

        if(show) {
            if (nextView.getId() == R.id.documentProgress) {
                documentProgressBar.setVisibility(View.VISIBLE);
                documentSwitcher.showNext();
            }

        } else {
            if (nextView.getId() == R.id.documentView) {
                documentSwitcher.showNext();
            }
        }

    }

    /**
     * Hides the document progress, puts the model's context data into the adapter, moves the pager
     * to the selected id and refreshes the buttons and label.
     */
    private void onModelUpdate(boolean refreshAdapters) {

        if (model != null) {
            ViewerContextInfo info = model.getViewerContext();
            if (info != null && info.getData() != null) {
                showDocumentProgress(false);

                galleryProgressSwitcher.setVisibility(View.VISIBLE);


                // Returns -1 when the selected id is not in the data.
                selectedItemPosition = info.findSelectedItemPosition(model.getSelectedId());


                // selection not found: reload once
                if(selectedItemPosition == -1 && !forceReload) {
                    reloadModel();
                    forceReload = true;
                } else if(forceReload) {
                    // Trace: the first update finds -1, reloads and sets the flag; the next update
                    // clears it whatever it finds, so a later miss can trigger one more reload.
                    forceReload = false;
                }


                if (info != null && info.getId() != null && mImagePagerAdapter != null) {
                    Log.d(LOG_TAG, "updating data for: " + info.getId());


                    mImagePagerAdapter.setContextInfo(info);
                    // If this differs from the current page, the pager's listener loads the item
                    // model for it.
                    mImagePager.setCurrentItem(selectedItemPosition);

                    showNavigationButtons();

                    // Bounds check, because the position can be -1.
                    if (selectedItemPosition > -1 && selectedItemPosition < info.getData().size()) {
                        ViewerContext vc = info.getData().get(selectedItemPosition);
                        updateButtonStates(vc);

                    }

                    showGalleryProgressIndicator(false);
                    Log.d(LOG_TAG, "hiding progress indicator");
                }

            }
        }
    }
	/**
	 * Both getters require an item model whose definition is loaded, or they throw.
	 */
	public String getParentLabel() {
		return Util.parseParentLabel(itemModel.getItemDefinition());
	}

	public String getParentId() {
		return String.valueOf(itemModel.getItemDefinition().getParentContainerId());
	}

	/**
	 * A single item hides every control. A count of 0 matches neither branch and leaves the
	 * visibility unchanged.
	 */
	private void showNavigationButtons() {
		if (mImagePagerAdapter.getCount() == 1) {
			previousBtn.setVisibility(View.GONE);
			playBtn.setVisibility(View.GONE);
			nextBtn.setVisibility(View.GONE);
			indexBtn.setVisibility(View.GONE);

            // controls are hidden; the panel stays visible for the file label
            if(fileLabel != null) {
                viewSwitcherPanel.setVisibility(View.VISIBLE);
            } else {
                viewSwitcherPanel.setVisibility(View.GONE);
            }
		} else if (mImagePagerAdapter.getCount() > 1) {
			previousBtn.setVisibility(View.VISIBLE);
			playBtn.setVisibility(View.VISIBLE);
			nextBtn.setVisibility(View.VISIBLE);
			indexBtn.setVisibility(View.VISIBLE);
			viewSwitcherPanel.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The viewer menu is inflated only when the host is MainActivity; other hosts add their
		// items through onPrepareOptionsMenu and MenuBuilder.
		if (getActivity() instanceof MainActivity) {
			inflater.inflate(R.menu.viewer_menu, menu);
			menu.findItem(R.id.menu_full_screen).setVisible(true);
		}
	}

	@Override
	public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		if (model != null && model.getViewerContext() != null && model.getViewerContext().getData() != null) {
		
			// Adds no items until the current item is either in memory or loadable from cache.
			if(!itemModel.isLoadedInMemory()) {
                boolean isCached = itemModel.loadOnlyFromCache();
                if (!isCached) {
                    return;
                }
			}
			
			List<ViewerContext> data = model.getViewerContext().getData();

			int currentItem = mImagePager.getCurrentItem();

			ViewerContext viewerContext = null;

			// The pager index is bounds-checked because it may not match the data list, for
			// example while the list is empty.
			if (data.size() > 0 && currentItem >= 0 && currentItem < data.size()) {
				viewerContext = data.get(currentItem);
			}

            SherlockFragmentActivity activity = getSherlockActivity();
			if (activity != null) {
				
				
				if(viewerContext != null) {
					String itemId = viewerContext.getId();
					
					// we are online
					if (Model.connectionState.isDataConnectionAvailable() && itemId != null) {
						MenuBuilder.buildMenu(activity, menu, viewerContextId, itemId, itemModel.getItemDefinition());
					} else if (viewerContext.getCanModify()) {
						// Offline but modifiable: a minimal definition is built from the page's
						// own fields so that MenuBuilder can still offer its actions. The
						// constructor is positional, so argument order matters.
						ItemDefinition item = new ItemDefinition(model.getDefinitionId(), null, viewerContext.getType(), null,
								viewerContext.getChecksum(), null, viewerContext.getContentsUrl(), null, null, null, null, null,
								viewerContext.getIconName(), viewerContext.getLabel(), null, null, null, null, null, viewerContext.getParentContainerId(), "", null, 
								viewerContext.getCanModify(), null, null, false,  null, -1);

						MenuBuilder.buildMenu(activity, menu, item, ifModel.isScribbleAvailable());
					}
					
					// While a slideshow runs, a menu refresh does not bring the action bar back.
					if (model != null && !model.isPlayingSlideshow()) {
						showActionBarIfAvailable();
					}
				}
				else {
					// No page is current, so the menu is built with a null item.
					MenuBuilder.buildMenu(activity, menu, null, ifModel.isScribbleAvailable());
				}
			}
		}

	}

	/**
	 * Returns true when it moved forward. On the last page it clears the play button and returns
	 * false, which ends the slideshow chain.
	 */
	public boolean moveToNextImage() {
		if (selectedItemPosition < mImagePagerAdapter.getCount() - 1) {
			mImagePager.setCurrentItem(selectedItemPosition + 1);
			return true;
		} else {
			playBtn.setSelected(false);
			return false;
		}
	}

    /**
     * Same idempotent pattern as showDocumentProgress, but it tells the children apart by type
     * instead of id. It does nothing in blank mode, where the switcher is null.
     */
    public void showGalleryProgressIndicator(boolean show) {


        if (galleryProgressSwitcher != null) {
            Log.d(LOG_TAG, "showGalleryProgressIndicator: " + show);

            if (show) {
                if (galleryProgressSwitcher.getNextView() instanceof ProgressBar) {
                    galleryProgressSwitcher.showNext();
                }
            } else {
                if (galleryProgressSwitcher.getNextView() instanceof ViewPager) {
                    galleryProgressSwitcher.showNext();
                }
            }
        }

    }


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are read back in onCreateView. Blank mode saves nothing.
		if (model != null) {
			outState.putString("definitionId", model.getDefinitionId());
			outState.putString("selectedId", model.getSelectedId());
			outState.putInt("bmMaxWidth", model.getBmMaxWidth());
			outState.putInt("bmMaxHeight", model.getBmMaxHeight());
		}
	}

	/**
	 * These accessors pass straight through to the model and require a non-blank fragment.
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
	 * true schedules a single step 2000 ms from now; false cancels any pending step.
	 */
	public void onContinueSlideshow(boolean moveon) {

		if(moveon) {
            slideShowHandler.postDelayed(slideshowRunnable, 2000);
		} else {
			slideShowHandler.removeCallbacks(slideshowRunnable);
		}
	}

	
	/**
	 * Used with an id chosen in the index. onModelUpdate looks the id up and moves the pager to
	 * its position.
	 */
	public void changeSelection(String selectedId) {
		if (model != null) {
			this.selectionId = selectedId;
			model.setSelectedId(selectedId);
			onModelUpdate(false);

			model.setIndexActive(false);
		}
	}

	public boolean isBlank() {
		return blank;
	}
	
	public String getViewerContextId() {
		return this.viewerContextId;
	}

	/**
	 * Example: the same context id with a different selection gives CHANGE_SELECTION; a different
	 * context id gives REPLACE whatever the selection is.
	 */
	public ActionRequired checkRequiredAction(String contextId, String selectId) {

		ActionRequired action = ActionRequired.NONE;
		if (!this.viewerContextId.equals(contextId)) {
			action = ActionRequired.REPLACE;
		} else {
			if (!this.selectionId.equals(selectId)) {
				action = ActionRequired.CHANGE_SELECTION;
			}
		}

		return action;
	}
	
	/**
	 * Clears all three places that record a running slideshow: the button, the model flag and the
	 * pending step.
	 */
	private void stopSlideshow() {
		playBtn.setSelected(false);
		model.setPlayingSlideshow(false);
		onContinueSlideshow(false);
	}

	/**
	 * Updates the file label and the navigation button states.
	 */
	private void updateButtonStates(ViewerContext vc) {
		
		// If the page's select id equals its index id, only its label is shown. Otherwise the
		// label is combined with the viewer label, and that select id is queued for menu
		// preloading.
		if (fileLabel != null) {
			if (vc.getViewerContextSelectId().equals(vc.getViewerIndexId())) {
				fileLabel.setText(vc.getLabel());
			} else {
				((AndroidApplication)getActivity().getApplication()).addMenuToPreload(vc.getViewerContextSelectId());
				
				fileLabel.setText(getString(R.string.viewer_activity_viewer_label, vc.getLabel(), vc.getViewerLabel()));
			}
		}
		
		// Updating buttons
		boolean isFirst = false;
		boolean isLast = false;
		// Examples: with 3 pages at position 2, only previous is enabled. With 1 page at position
		// 0 the page is both first and last, so every control is hidden.
		if (selectedItemPosition == 0) {
			previousBtn.setEnabled(false);
			playBtn.setEnabled(true);
			nextBtn.setEnabled(true);
			isFirst = true;
		}

		if (selectedItemPosition == mImagePagerAdapter.getCount() - 1) {
			previousBtn.setEnabled(true);
			playBtn.setEnabled(false);
			nextBtn.setEnabled(false);
			isLast = true;
		}

		if (!isFirst && !isLast) {
			previousBtn.setEnabled(true);
			playBtn.setEnabled(true);
			nextBtn.setEnabled(true);
		}
		
		if (isFirst && isLast) {
			previousBtn.setVisibility(View.GONE);
			playBtn.setVisibility(View.GONE);
			nextBtn.setVisibility(View.GONE);
			indexBtn.setVisibility(View.GONE);
		} else {
			indexBtn.setVisibility(View.VISIBLE);
		}
		
		
	}


	@Override
	public void onPageClick() {

		showActionBarIfAvailable();
	}


	/**
	 * Only DocumentViewerActivity has an action bar to show. The label stays null unless the item
	 * definition is in memory.
	 */
	private void showActionBarIfAvailable() {
		if(getActivity() instanceof DocumentViewerActivity) {
			DocumentViewerActivity docActivity = (DocumentViewerActivity) getActivity();

			String label = null;

			if(itemModel.isLoadedInMemory()) {
				if (itemModel.getItemDefinition()!=null) {
					label = itemModel.getItemDefinition().getLabel();
				}
			}
			docActivity.showActionbar(label);
		}
	}


}
