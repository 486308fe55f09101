/*
 * Backs a list of DataItem rows for one container and tab. replaceAllItems copies the container's
 * items into allData, adds section header rows, sorts by the user's shared preferences, and
 * getView binds each row to one of three layouts. When viewedData is not null, the list shows it
 * instead of allData; it is either allData with section headers inserted or the result of the
 * label filter. Icons come from cached MediaModel bitmaps when present; otherwise the ImageView is
 * tagged with its model and one background thread loads the bitmaps and posts them back on the UI
 * thread. Toggling a row's star queues a FavoriteTask on the application and updates the offline
 * and favorites state.
 */
package com.jalranix.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonsware.cwac.task.AsyncTaskEx;
import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.client.json.ContainerInfo;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.client.json.Sections;
import com.jalranix.android.client.json.ViewerContext;
import com.jalranix.android.controls.StarCheckBox;
import com.jalranix.android.model.ContainerModel;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;
import com.jalranix.android.model.MediaModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.service.OfflineItem;
import com.jalranix.android.service.OfflineState;
import com.jalranix.android.tasks.FavoriteTask;
import com.jalranix.android.util.IconUtil;
import com.jalranix.android.util.Util;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The rows shown come only from allData and viewedData through the overridden getCount, getItem
 * and getPosition, not from ArrayAdapter's own storage.
 */
public class DataItemAdapter extends ArrayAdapter<DataItem> {
    /**
     * Stored as the row view's tag. getView sets data on every bind, and the star listener reads
     * it to learn which item was toggled.
     */
    public static class Holder {
        public WeakReference<TextView> labelView;
        public DataItem data;

        public Holder(View convertView) {
            // Held weakly, so callers check the result of get() for null before using it.
            this.labelView = new WeakReference<TextView>((TextView)convertView.findViewById(R.id.item_label));
        }
    }

    /**
     * A separate type so getView can tell a recycled section row from item rows by checking the
     * tag with instanceof.
     */
    static class SectionHolder extends Holder {
        public SectionHolder(View convertView) {
            super(convertView);
        }
    }

    /**
     * Holder for the item_item_description layout. Being an ItemHolder subclass, its rows also
     * take the ItemHolder branches at the end of getView.
     */
    static class ItemDescriptionHolder extends ItemHolder {
        public TextView descriptionView;

        public ItemDescriptionHolder(View convertView, final InterfaceModel model, final String containerId) {
            super(convertView, model, containerId);
            descriptionView = (TextView)convertView.findViewById(R.id.item_description);
        }
    }

    static class ItemHolder extends Holder {
        public ImageView itemIcon;
        public StarCheckBox favoriteView;
        public ItemModel menuModel;

        /**
         * The star listener keeps model and the containerId passed here for as long as this row
         * view is reused.
         */
        public ItemHolder(View convertView, final InterfaceModel model, final String containerId) {
            super(convertView);
            itemIcon = (ImageView)convertView.findViewById(R.id.item_icon);
            favoriteView = (StarCheckBox)convertView.findViewById(R.id.favoriteStar);
            final CheckBox favView = favoriteView;
            if(favView != null) {
                favView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Rows whose star is hidden ignore check changes, so a setChecked while
                        // the star is GONE sends no request.
                        if(favView.getVisibility() != View.GONE){
                            // The star must be a direct child of the row's RelativeLayout root,
                            // because that root's tag is the Holder set in getView.
                            RelativeLayout parent = (RelativeLayout)buttonView.getParent();
                            Holder holder = (Holder)parent.getTag();
                            DataItem item = holder.data;
                            // getView sets holder.data before calling setChecked with the item's
                            // own value. Rebinding a recycled row therefore finds the values equal
                            // and does nothing; only a real toggle gets past here.
                            if(item.getFavorite().booleanValue() != isChecked) {
                                item.setFavorite(isChecked);

                                /*
                                 * if a document that is currently being downloaded is deselected
                                 * then cancel the download.
                                 */
                                OfflineItem oItem = OfflineState.getOfflineState().getCurrentlyDownloadingItem();
                                // The match is by checksum, so only a download of this item's
                                // content is cancelled.
                                if (oItem != null && oItem.getData().getChecksum().equals(item.getChecksum())) {
                                    oItem.setCanceled(true);
                                }

                                buttonView.startAnimation(AnimationUtils.loadAnimation(buttonView.getContext(), R.anim.rotate));
                                // For a check of an item with id 42, the url is serverUrl followed
                                // by the starAdd base path and then 42. An uncheck uses the
                                // starRemove path instead.
                                String url = Model.serverUrl;
                                if(isChecked) {
                                    url = url.concat(model.getInterfaceResult().getBaseUrls().getStarAdd() + item.getId());
                                } else {
                                    url = url.concat(model.getInterfaceResult().getBaseUrls().getStarRemove() + item.getId());
                                }
                                // make a copy for the closure
                                final String favoriteUrl = url;
                                final FavoriteTask task = new FavoriteTask(favView, favoriteUrl, item.getId(), containerId);
                                // The task is queued on the application and also mapped by item
                                // id, so a later toggle of the same item replaces the map entry.
                                AndroidApplication.favoritingTasks.add(task);
                                AndroidApplication.idToFavoriteTaskMap.put(item.getId(), task);
                                // Only the head of the shared queue is started here, and only
                                // while it is still PENDING. A task added behind a running head is
                                // not started by this code.
                                FavoriteTask task1 = AndroidApplication.favoritingTasks.peek();
                                if (task1 != null && task1.getStatus() == AsyncTaskEx.Status.PENDING) {
                                    task1.execute();
                                }
                                // if the favorite is removed then remove entry from the favorites
                                // card
                                if(!isChecked){
                                    // The favorites list is changed only when it is already loaded
                                    // in memory; a favorites model that is not loaded is left as
                                    // it is.
                                    ContainerModel favoriteModel = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(), "favorites");
                                    // remove from  map if data is present
                                    if (favoriteModel.isLoadedInMemory()) {
                                        favoriteModel.removeFileWithId(item.getId());
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    private static final String TAG = "DataItemAdapter";
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_ITEM_WITH_DESCRIPTION = 1;
    private static final int TYPE_SECTION = 2;
    /**
     * View types run from 0 to 2, so the count is three. The list's view recycling needs the count
     * to be larger than every value getItemViewType returns.
     */
    private static final int TYPE_MAX_COUNT = 2 + 1;

    /**
     * Set by replaceAllItems. While it is null, changeSortOrder does nothing and new holders get a
     * null container id.
     */
    private String containerId;
    private final String tabId;
    /**
     * The unfiltered items in display order. It holds no section headers, apart from the virtual
     * locked folder. Sorting, filtering and section insertion all read from it.
     */
    private List<DataItem> allData;
    /**
     * When null, the list shows allData. Otherwise it is a separate list holding either allData
     * with section headers inserted or the filter's matches.
     */
    private List<DataItem> viewedData;
    private final Activity ctx;
    private Sections sections;
    /**
     * Resource text appended to the format templates for the description line.
     */
    private final String modifiedOn;
    private final String saved;
    private LabelFilter filter;
    /**
     * True only after a LOAD_FINISHED update. It makes getView preload menus and setIcon reload
     * thumbnails even when cached data exists.
     */
    private boolean forceLoadDependentItems = false;

    /**
     * Every ImageView passed through setIcon. The loader thread iterates this set while the UI
     * thread adds to it, which a copy-on-write set allows without locking.
     */
    private final CopyOnWriteArraySet<ImageView> visibleImageViews = new CopyOnWriteArraySet<ImageView>();
    private LoadImageIconsThread loadThumbsThread;
    private final InterfaceModel model;
    private final AndroidApplication app;

    /**
     * getView falls back to this container's colors; inside MainActivity it is dereferenced, so
     * replaceAllItems must have set it before rows are drawn.
     */
    private ContainerInfo visibleContainerData;

    /**
     * Set once the virtual locked folder is at index 0 of allData; addSectionsToView then starts
     * inserting headers at index 1.
     */
    public boolean addedVirtualFolder = false;

    /**
     * Set on the filter's worker thread and cleared on the UI thread in publishResults. It lets an
     * empty query skip the work while no filter is in effect.
     */
    private volatile boolean filterUsed = false;

    private ReentrantLock lockedFolderLock = new ReentrantLock();

    public enum SortOrder {
        ASCENDING,
        DESCENDING
    }

    /**
     * Ascending order by collated label, with containers always ahead of other items.
     */
    public class LabelComparator implements Comparator<DataItem> {
        private SortOrder sortOrder;

        public LabelComparator(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(DataItem lhs, DataItem rhs) {
            int compare;

            DataItem vlhs = lhs, vrhs = rhs;
            if (sortOrder == SortOrder.DESCENDING) {
                vlhs = rhs;
                vrhs = lhs;
            }
            boolean isLhsContainer = vlhs.getType().equals("container");
            boolean isRhsContainer = vrhs.getType().equals("container");

            if (isLhsContainer == isRhsContainer) {
                // A new Collator on each call gives ordering for the default locale rather than
                // plain String order.
                Collator collator = Collator.getInstance();
                compare = collator.compare(vlhs.getLabel(), vrhs.getLabel());
            } else {
                // Mixed kinds read the unswapped lhs, so containers come first in both orders. For
                // example, sorting descending with folder "B" and file "A" still puts "B" first.
                boolean isLContainer = lhs.getType().equals("container");
                compare = isLContainer ? -1 : 1;
            }
            return compare;
        }
    }

    /**
     * Orders by file date among items of the same kind, with containers ahead of other items in
     * both orders.
     */
    public class DateComparator implements Comparator<DataItem> {
        private SortOrder sortOrder;

        public DateComparator(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(DataItem lhs, DataItem rhs) {
            int i = -1;
            DataItem vlhs = lhs, vrhs = rhs;
            if (sortOrder == SortOrder.DESCENDING) {
                vlhs = rhs;
                vrhs = lhs;
            }
            boolean isLhsContainer = vlhs.getType().equals("container");
            boolean isRhsContainer = vrhs.getType().equals("container");

            // With the same kind on both sides, a missing date on the left gives -1 and a missing
            // date only on the right gives 1; two missing dates give 0.
            if (isLhsContainer == isRhsContainer) {
                if (vlhs.getFileDate() != null) {
                    if (vrhs.getFileDate() == null)
                        return 1;
                    // Ascending, an earlier date gives a negative result and sorts first.
                    // Descending swaps the sides, so the later date sorts first.
                    i = vlhs.getFileDate().compareTo(vrhs.getFileDate());
                } else if (vrhs.getFileDate() == null) {
                    i = 0;
                }
            } else {
                // As in LabelComparator, the unswapped lhs decides, so containers lead in both
                // orders.
                boolean isLContainer = lhs.getType().equals("container");
                if (isLContainer)
                    i = -1;
                else
                    i = 1;
            }
            return i;
        }

    }

    /**
     * Orders containers by label and other items by size within the same type. Containers always
     * come first.
     */
    public class SizeComparator implements Comparator<DataItem> {
        private SortOrder sortOrder;

        public SizeComparator(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(DataItem lhs, DataItem rhs) {
            int i = -1;
            boolean isLhsContainer = lhs.getType().equals("container");
            boolean isRhsContainer = rhs.getType().equals("container");
            // Containers are compared by collated label in ascending order, whatever sortOrder is.
            if (isLhsContainer && isRhsContainer) {
                Collator collator = Collator.getInstance();
                i = collator.compare(lhs.getLabel(), rhs.getLabel());
            } else if (!isLhsContainer) {
                // A non-container on the left of a container gives 1. A container on the left of a
                // non-container keeps the initial -1.
                if (isRhsContainer) {
                    i = 1;
                } else {
                    DataItem vlhs = lhs, vrhs = rhs;
                    if (sortOrder == SortOrder.DESCENDING) {
                        vlhs = rhs;
                        vrhs = lhs;
                    }
                    // Sizes are compared only between items of the same type; items of different
                    // types are ordered by their type names.
                    if (vlhs.getType().equals(vrhs.getType())) {
                        // Descending with sizes 10 and 20: the sides are swapped, so 20 is
                        // compared with 10, the result is positive, and the 20-byte item sorts
                        // first.
                        Long lsize = vlhs.getContentSize();
                        if (null != lsize) {
                            Long rsize = vrhs.getContentSize();
                            // A missing size only on the right gives 1. A missing size only on the
                            // left keeps the initial -1, and two missing sizes give 0.
                            if (null == rsize)
                                return 1;
                            i = vlhs.getContentSize().compareTo(rsize);
                        } else if (null == vrhs.getContentSize()) {
                            i = 0;
                        }
                    } else {
                        i = vlhs.getType().compareTo(vrhs.getType());
                    }
                }
            }
            return i;
        }
    }

    /**
     * The context must be an Activity whose application is an AndroidApplication, since both are
     * cast here. Resource 0 is passed because getView inflates its own layouts.
     */
    public DataItemAdapter(Context context, String tabId) {
        super(context, 0);
        this.tabId = tabId;
        this.ctx = (Activity) context;
        this.allData = new ArrayList<DataItem>();
        this.viewedData = null;
        this.modifiedOn = context.getString(R.string.modified_on);
        this.saved = context.getString(R.string.saved);
        this.app = (AndroidApplication) (context.getApplicationContext());
        this.model = InterfaceModel.getInterfaceModel();

    }

    /**
     * LOAD_FINISHED turns forced reloading of icons and menus on; every other update type turns it
     * off. A null containerInfo still changes that flag but leaves the rows unchanged.
     */
    public synchronized void replaceAllItems(ContainerInfo containerInfo, Model.UpdateType updateType, boolean loadLockedContainer) {
        switch (updateType) {
            case LOAD_FINISHED:
                forceLoadDependentItems = true;
                break;
            default:
                forceLoadDependentItems = false;
        }

        if (containerInfo != null) {
            containerId = containerInfo.getId();
            visibleContainerData = containerInfo;
            if (null != containerInfo.getData()) {
                // The container's list is copied, so sorting and prepending here do not change it.
                allData = new ArrayList<DataItem>(containerInfo.getData());
            } else {
                allData = new ArrayList<DataItem>();
            }
            // viewedData is dropped first so addSectionsToView builds it from the new allData.
            // changeSortOrder then sorts allData and builds it again, except for the recent and
            // computer containers, which keep the received order and this first section pass.
            viewedData = null;
            setSections(containerInfo.getSections());
            addSectionsToView();
            changeSortOrder();
            Log.w("DataItemAdapter", "replacingItems, allData size:" + allData.size());
            notifyDataSetChanged();
        }
    }

    /**
     * Runs on the UI thread. An id of "0" adds nothing, and later calls add nothing while
     * addedVirtualFolder stays true.
     */
    public void prependLockedFolder(final String label, final String id) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (lockedFolderLock) {
                    if (!addedVirtualFolder) {
                        if (!id.equals("0")) {
                            DataItem lockesFilesFolder = new DataItem(null, "locked", "container", "opencontainer", label, "");
                            lockesFilesFolder.setId(id);
                            lockesFilesFolder.setBoldText(true);

                            addedVirtualFolder = true;
                            if(allData != null){
                                // Only allData gets the new row; while viewedData is set, the row
                                // shows up only once viewedData is rebuilt from allData. No change
                                // notification is sent here.
                                allData.add(0, lockesFilesFolder);
                                addedVirtualFolder = true;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads sortOrder (true, the default, means ascending) and sortValue (default "name"). An
     * unknown sortValue leaves the order unchanged but still rebuilds the section headers.
     */
    public void changeSortOrder(){
        if (containerId != null && !containerId.equals("recent") && !containerId.equals("computer")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
            Boolean sortOrderBool = prefs.getBoolean("sortOrder", true);
            String sortVal = prefs.getString("sortValue", "name");
            SortOrder sortOrder = SortOrder.ASCENDING;
            if (!sortOrderBool) {
                sortOrder = SortOrder.DESCENDING;
            }
            if (sortVal.equals("name"))
                Collections.sort(allData, new LabelComparator(sortOrder));
            else if (sortVal.equals("size"))
                Collections.sort(allData, new SizeComparator(sortOrder));
            else if (sortVal.equals("filedate"))
                Collections.sort(allData, new DateComparator(sortOrder));
            viewedData = null;
            // Need to do this as we clear the viewedData object
            addSectionsToView();
        }
    }

    /**
     * Example: titles A and B with 3 and 2 rows and five items in allData. A is inserted at 0, the
     * start moves to 0+1+3=4, and B is inserted at 4, giving A,i0,i1,i2,B,i3,i4. With the virtual
     * folder present, A goes in at 1 instead.
     */
    public void addSectionsToView() {

        int startPosition = addedVirtualFolder ? 1 : 0;

        if (getSections() != null) {
            if (viewedData == null)
                viewedData = new ArrayList<DataItem>(allData);
            for (int counter = 0; counter < getSections().getSectionsIndexStart().size(); counter++) {
                DataItem sectionLabel = new DataItem(getSections().getSectionTitles().get(counter));
                // A header whose position is at or past the end of the list is skipped.
                // startPosition then stays put, so every later header is skipped too.
                if (startPosition < viewedData.size()) {
                    viewedData.add(startPosition, sectionLabel);
                    startPosition += 1 + getSections().getRowsInSection().get(counter);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return viewedData == null ? allData.size() : viewedData.size();
    }

    @Override
    public DataItem getItem(int position) {
        if(viewedData != null) {
            if(position < viewedData.size()) {
                return viewedData.get(position);
            }
        } else {
            if(position < allData.size()) {
                return allData.get(position);
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever the list is sorted, filtered or given
        // section headers.
        return position;
    }

    @Override
    public int getPosition(DataItem obj) {
        List<DataItem> data = (viewedData != null) ? viewedData : allData;
        for(int i = 0; i < data.size(); i++) {
            DataItem di = data.get(i);
            if(di.equals(obj)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Must be false because isEnabled can turn rows off.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean disabled = false;
        if(getItemViewType(position) != TYPE_SECTION) {
            DataItem item = getItem(position);
            disabled = !"container".equals(item.getType()) && !Model.connectionState.isDataConnectionAvailable() &&
                    !Util.isUsableOffline(item);
        }
        return !disabled;
    }

    @Override
    public int getItemViewType(int position) {
        DataItem item = getItem(position);
        if(item == null) {
            Log.e("DataItemAdapter", "Item does not exist at position: " + position);
        } else {
            String type = item.getType();
            String description = item.getDescription();
            String lastModified = item.getLastModified();
            String labelTeritary = item.getLabelTeritary();
            if("container".equals(type) || "item".equals(type) || "message".equals(type)) {
                if(description == null && (lastModified == null || "".equals(lastModified)) &&
                        (labelTeritary == null || "".equals(labelTeritary))) {
                    return TYPE_ITEM;
                } else {
                    return TYPE_ITEM_WITH_DESCRIPTION;
                }
            } else if(type.equals("section")) {
                return TYPE_SECTION;
            } else {
                Log.e("DataItemAdapter", "Unknown type of item: " + type);
            }
        }
        // A missing item or an unknown type falls through to the superclass, which returns 0 and
        // so gives the plain item layout.
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DataItem item = getItem(position);
        if(item == null) {
            return null;
        }

        int type = getItemViewType(position);
        Holder holder = null;
        switch (type) {
            case TYPE_ITEM_WITH_DESCRIPTION: {
                ItemDescriptionHolder itemDHolder;
                // A recycled view whose tag is another holder type is not reused; a new row is
                // inflated for this type.
                if (convertView == null || !(convertView.getTag() instanceof ItemDescriptionHolder)) {
                    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_item_description, null);

                    itemDHolder = new ItemDescriptionHolder(convertView, model, containerId);
                    convertView.setTag(itemDHolder);
                } else {
                    itemDHolder = (ItemDescriptionHolder)convertView.getTag();
                }
                if (item != null) {
                    if (itemDHolder.labelView != null) {
                        TextView lView = itemDHolder.labelView.get();
                        setLabel(item, lView);
                    }
                    if (itemDHolder.itemIcon != null) {
                        ImageView iView = itemDHolder.itemIcon;
                        setIcon(item, iView);
                    }
                    if (itemDHolder.descriptionView != null) {
                        String description;
                        // A description of "Locked by me" is skipped. The tertiary label is used
                        // next if it is non-empty and differs from lastModified; otherwise the
                        // text is built from size and date.
                        if (item.getDescription() != null && !item.getDescription().equals("Locked by me")) {
                            description = item.getDescription();
                        }else if(item.getLabelTeritary() != null && !"".equals(item.getLabelTeritary()) &&
                                !item.getLabelTeritary().equals(item.getLastModified())){
                            description = item.getLabelTeritary();
                        } else {
                            // Argument 1 is lastModified and argument 2 is size. The template
                            // starts with the size, followed by the modified_on resource text.
                            description = String.format("%2$s " + modifiedOn, item.getLastModified(), item.getSize());
                        }
                        itemDHolder.descriptionView.setText(description);
                    }
                }
                holder = itemDHolder;
                break;
            }
            case TYPE_ITEM: {
                ItemHolder itemHolder;
                if (convertView == null || !(convertView.getTag() instanceof ItemHolder)) {
                    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_item, null);

                    itemHolder = new ItemHolder(convertView, model, containerId);
                    convertView.setTag(itemHolder);
                } else {
                    itemHolder = (ItemHolder)convertView.getTag();
                }
                if (item != null) {
                    TextView lView;
                    if (itemHolder.labelView != null) {
                        lView = itemHolder.labelView.get();
                        setLabel(item, lView);
                    }
                    if (itemHolder.itemIcon != null) {
                        ImageView iView = itemHolder.itemIcon;
                        setIcon(item, iView);
                    }
                }
                holder = itemHolder;
                break;
            }
            case TYPE_SECTION: {
                SectionHolder sectionHolder;
                if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof SectionHolder)) {
                    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_section, null);

                    sectionHolder = new SectionHolder(convertView);
                    convertView.setTag(sectionHolder);
                } else {
                    sectionHolder = (SectionHolder)convertView.getTag();
                }
                if (item != null && sectionHolder.labelView != null) {
                    TextView lView = sectionHolder.labelView.get();
                    if(lView != null){
                        lView.setText(item.getLabel());
                    }
                }
                holder = sectionHolder;
                break;
            }
        }

        if(TYPE_SECTION != type) {
            // Set here, before the star's setChecked further down, so the listener reads this item
            // rather than the row's previous one.
            holder.data = item;

            // set the colors of the item, falling back to those of the visible container
            if ( getContext() instanceof MainActivity ) {
                Integer highlight, background;
                int highColor, backgroundColor;
                if ( null != item.getHighlightColor() ) {
                    highlight = item.getHighlightColor();
                } else {
                    // An item without its own colors uses the container's; when both are null, the
                    // color becomes transparent.
                    highlight = visibleContainerData.getHighlightColor();
                }
                highColor = null != highlight ? highlight.intValue() : Color.TRANSPARENT;
                if ( null != item.getBackgroundColor()) {
                    background = item.getBackgroundColor();
                } else {
                    background = visibleContainerData.getBackgroundColor();
                }
                backgroundColor = null != background ? background.intValue() : Color.TRANSPARENT;

                // The normal background is shown when active, and the highlight when pressed or
                // selected.
                StateListDrawable itemBackground = new StateListDrawable();
                ColorDrawable activeBackground = new ColorDrawable(backgroundColor);
                ColorDrawable pressedBackground = new ColorDrawable(highColor);
                ColorDrawable selectedBackground = new ColorDrawable(highColor);
                itemBackground.addState(new int[] { android.R.attr.state_active }, activeBackground);
                itemBackground.addState(new int[] { android.R.attr.state_pressed }, pressedBackground);
                itemBackground.addState(new int[] { android.R.attr.state_selected }, selectedBackground);
                convertView.setBackgroundDrawable(itemBackground);
                if ( ctx instanceof  MainActivity ) {
                    MainActivity mainActivity  = (MainActivity) ctx;
                    // The activity's current row in this tab gets a flat highlight color,
                    // replacing the state list.
                    if ( position == mainActivity.getCurrentRow()
                            && tabId == mainActivity.getSelectedRowTabID() ) {
                        convertView.setBackgroundDrawable(new ColorDrawable(highColor));
                    }
                }
            }
        }

        // Example: indentation 2 gives 6 + 2*15 = 36 pixels. The compound assignment narrows the
        // double back to int.
        final double padDensityScale = 15;
        // containers are indented according to their nesting level
        int paddingLeft = 6;
        if (item != null && "container".equals(item.getType()) && item.getIndentation() != null) {
            paddingLeft += (item.getIndentation() * padDensityScale);
        }

        // Every row is padded, so a recycled container row that is no longer indented goes back to
        // 6.
        convertView.setPadding(paddingLeft, convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());

        if (holder instanceof ItemHolder) {
            final ItemHolder iholder = (ItemHolder) holder;

            final String itemType = item.getType();
            // Top-level containers and rows without an id get no menu model and no preload.
            if (("container".equals(itemType) || "item".equals(itemType)) && item.getId() != null && !ContainerModel.isTopLevelContainer(item.getId())) {
                ItemModel itemModel = ItemModel.getItemModel(this.model, item.getId());
                // Menus that would only come from the cache are still preloaded once
                // forceLoadDependentItems is set.
                if (forceLoadDependentItems || !itemModel.loadOnlyFromCache()) {
                    this.app.addMenuToPreload(item.getId());
                }
                iholder.menuModel = itemModel;
            }

            final StarCheckBox favView = iholder.favoriteView;
            if (favView != null) {
                favView.clearAnimation();
                // The star shows only when the favorite flag is set, a data connection is
                // available and the item's permission value is at least 20. Otherwise it is
                // hidden, which also mutes its listener.
                if (item.getFavorite() != null && Model.connectionState.isDataConnectionAvailable() && item.getPerm() >= 20) {

                    if ((holder instanceof ItemDescriptionHolder) && item.getFavorite()) {
                        if (Util.isUsableOffline(item)) {
                            if (item.getDescription() == null) {
                                // Argument 3 is the saved text, 2 is size and 1 is lastModified.
                                // The line starts with the saved text, then the size and the
                                // modified_on text.
                                String description = String.format("%3$s %2$s " + modifiedOn, item.getLastModified(), item.getSize(), saved);
                                ((ItemDescriptionHolder) holder).descriptionView.setText(description);
                            }
                        } else if ("favorites".equals(containerId)) {
                            OfflineState state = OfflineState.getOfflineState();
                            if(state.getUnableStoreOffline().contains(item.getId())) {
                                ((ItemDescriptionHolder) holder).descriptionView.setText(R.string.info_viewer_na_offline);
                            } else {
                                OfflineItem oitem = state.getCurrentlyDownloadingItem();
                                if (oitem != null && oitem.getData().getId().equals(item.getId())) {
                                    String text = this.ctx.getString(R.string.downloading_progress, oitem.getProgress());
                                    ((ItemDescriptionHolder)holder).descriptionView.setText(text);
                                } else {
                                    ((ItemDescriptionHolder)holder).descriptionView.setText(R.string.sync_waiting);
                                }
                            }
                        }
                    }
                    // The check is set before the star is made visible. A star that was GONE
                    // ignores it, and a visible one sees an unchanged value, so neither sends a
                    // request.
                    favView.setChecked(item.getFavorite());
                    favView.setVisibility(View.VISIBLE);

                } else {
                    favView.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    private void setIcon(DataItem item, ImageView iView) {
        // Tracks the view for the loader thread, then shows a cached thumbnail, a queued thumbnail
        // load, or the type icon from IconUtil.
        if (iView != null) {
            boolean offline = false;
            if (!visibleImageViews.contains(iView)) {
                visibleImageViews.add(iView);
                Log.d("DataItemAdapter", "visibleImageViews size=" + visibleImageViews.size());
            }
            // Clearing the tag stops the loader thread from later loading a thumbnail into this
            // recycled view; only a row whose icon is still to be loaded puts its model back.
            iView.setTag(null);
            boolean setIconFromCache = true;
            // Without a connection, an item that is not usable offline skips the thumbnail and
            // gets the offline icon.
            if(!Model.connectionState.isDataConnectionAvailable() && !"container".equals(item.getType()) &&
                    !Util.isUsableOffline(item)) {
                offline = true;
                setIconFromCache = false;
            }
            boolean iconSuccessfullySet = false;
            if(setIconFromCache) {
                if("item".equals(item.getType())) {
                    if (item.getIconUrl() != null) {
                        MediaModel model = MediaModel.getMediaModel(item.getId(), item.getIconUrl(),
                                ViewerContext.UrlType.SMALL);
                        Bitmap b = model.getBitmap();
                        if(b != null) {
                            iView.setImageDrawable(IconUtil.processLockIcon(item, iView, new BitmapDrawable(iView.getResources(), b), true));
                            iconSuccessfullySet = true;
                        }
                        // On a forced reload the cached bitmap stays on screen while a fresh copy
                        // is queued. Tagging the view is what makes the loader thread pick it up.
                        if(forceLoadDependentItems || b == null) {
                            model.setDataItem(item);
                            iView.setTag(model);
                            startIconsLoaderThread();
                        }
                    }
                }
            }
            // Items that are not "item" type, or have no icon url or no cached bitmap, get the
            // generic icon here; a queued load can replace it later.
            if(!iconSuccessfullySet){
                IconUtil.setIcon(iView, item, offline);
            }

        }
    }

    private void setLabel(DataItem item, TextView lView) {
        // The typeface is reset to normal for non-bold items because recycled rows may still carry
        // a bold one.
        if (lView != null) {
            lView.setText(item.getLabel());
            if ( item.isBoldText() ) {
                lView.setTypeface(null, Typeface.BOLD);
            } else {
                lView.setTypeface(null);
            }
            // Greys out the label under the same offline rule that isEnabled uses.
            if (!Model.connectionState.isDataConnectionAvailable() && !"container".equals(item.getType()) &&
                    !Util.isUsableOffline(item)) {
                lView.setEnabled(false);
            } else {
                lView.setEnabled(true);
            }
        }
    }

    @Override
    public Filter getFilter() {
        // Created on first use and reused, so its filterUsed state carries over from one query to
        // the next.
        if (filter == null) {
            filter = new LabelFilter();
        }
        return filter;
    }

    /**
     * Case-insensitive substring match on labels over allData. An empty query restores the
     * unfiltered, sectioned list.
     */
    private class LabelFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // An empty query before any filter is in effect returns null values, which
            // publishResults ignores.
            if(!filterUsed && constraint.length() == 0) {
                return results;
            }

            filterUsed = true;

            ArrayList<DataItem> filterResultsData = new ArrayList<DataItem>();
            if (constraint != null && constraint.toString().length() > 0) {

                // Example: "re" matches "Report" and "Shared". Lowercasing uses the default
                // locale, and the matches carry no section headers because allData has none.
                final String term = constraint.toString().toLowerCase();
                for (int itemIndex = 0; itemIndex < allData.size(); itemIndex++) {
                    DataItem si = allData.get(itemIndex);
                    if (si != null && si.getLabel().toLowerCase().contains(term))
                        filterResultsData.add(si);
                }
                results.values = filterResultsData;
                results.count = filterResultsData.size();
            } else {
                /* Need to lock to prevent the ArrayList from being modified */
                synchronized(allData){
                    // allData itself is returned, not a copy, so publishResults can recognise it
                    // by identity.
                    results.values = allData;
                    results.count = allData.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.values != null) {
                // Getting allData back means the filter was cleared. viewedData goes to null, and
                // the section pass below rebuilds it.
                if (allData == results.values)
                    viewedData = null;
                else
                    viewedData = (ArrayList<DataItem>)results.values;
                // Clearing the flag lets the next empty query return early again.
                if (constraint.length() == 0)
                    filterUsed = false;

                // the unfiltered list needs its section headers again
                if(viewedData == null)
                    addSectionsToView();
                notifyDataSetChanged();
            }
        }

    }

    public void setSections(Sections sections) {
        this.sections = sections;
    }

    public Sections getSections() {
        return sections;
    }

    public synchronized void startIconsLoaderThread() {
        // At most one loader thread is started from here; a new one starts only after the previous
        // one has terminated.
        if(loadThumbsThread == null || loadThumbsThread.getState() == Thread.State.TERMINATED) {
            loadThumbsThread = new LoadImageIconsThread();
            loadThumbsThread.start();
        }
    }

    /**
     * Repeatedly scans the tracked ImageViews. It loads the model of each one still tagged and
     * posts ready bitmaps to the UI thread.
     */
    class LoadImageIconsThread  extends Thread {
        private volatile boolean stop;

        public LoadImageIconsThread() {
        }

        public void setStopFlag(boolean stop) {
            this.stop = stop;
        }

        @Override
        public void run() {
            Log.d("DataItemAdapter", "ImageIconsLoader: Starting thread");
            super.run();

            // Each pass runs only while stop is false and Util.checkCredentials succeeds.
            while(!stop && Util.checkCredentials()) {
                int processedImagesCount = 0;
                for (ImageView view : visibleImageViews) {

                    MediaModel model = null;
                    if (view.getTag() != null)
                        model = (MediaModel) view.getTag();

                    if (model != null) {

                        processedImagesCount++;

                        // Starts a load only when a reload is wanted and the model is not both
                        // loaded and loading.
                        if (model.isDoLoadAgain() && (!model.isLoadedInMemory() || !model.isLoading())) {
                            model.loadModel();
                        } else {
                            Log.d("DataItemAdapter", "ImageIconsLoader: already being loaded model=" + model.getIdentifier());
                        }

                        Bitmap b = model.getBitmap();

                        // If the image decode was final failure then we remove the tag so the iteration is not continued for this image again
                        if (model.isImageDecodeError()) {
                            view.setTag(null);
                        }

                        // need this to be final for use in the closure defined below
                        final MediaModel fModel = model;

                        if (b != null) {

                            model.setDoLoadAgain(false);

                            // The bitmap must be set on the UI thread. doLoadAgain is cleared
                            // first so later passes do not load this model again.
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The view may have been recycled for another item since the
                                    // load began; only a view still tagged with this model gets
                                    // the image.
                                    if (fModel.equals(view.getTag())) {
                                        view.setTag(null);
                                        Log.d("DataItemAdapter", "ImageIconsLoader: setting image: model=" + fModel.getIdentifier());
                                        view.setImageDrawable(IconUtil.processLockIcon(fModel.getDataItem(), view, new BitmapDrawable(view.getResources(), b), true));
                                    }
                                }
                            });

                        } else {
                            stop = false;
                        }
                    }
                }

                // Ends the thread when a pass finds no tagged view. Views tagged later start a new
                // thread through startIconsLoaderThread.
                if(processedImagesCount == 0){
                    Log.d("DataItemAdapter", "ImageIconsLoader: All imageViews now have bitmap set");
                    stop = true;
                }
            }
            Log.i("DataItemAdapter", "ImageIconsLoader: Finishing thread");
        }

    }

    /**
     * Redraws rows without forced reloading: setIcon keeps cached thumbnails, and only menus not
     * limited to the cache are preloaded.
     */
    public synchronized void notifyDataSetChangedDoNotRefreshIcons() {
        // keep the already shown icons instead of loading them again
        forceLoadDependentItems = false;
        notifyDataSetChanged();
    }
}
