/*
 * Turns a list of transfer items into rows grouped by transfer state, with each group headed by a
 * section-label item. refreshData sorts the items, inserts the headers and reloads the adapter.
 * getItemViewType maps each item's ViewType to the two row layouts, and section rows are disabled
 * so they cannot be selected.
 */
package com.jalranix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalranix.android.R;
import com.jalranix.android.adapters.DataItemAdapter.SectionHolder;
import com.jalranix.android.client.TransferQueueItem;
import com.jalranix.android.client.TransferQueueItem.TransferState;
import com.jalranix.android.client.TransferQueueItem.ViewType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TransferQueueAdapter extends ArrayAdapter<TransferQueueItem> {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SECTION = 1;

	public TransferQueueAdapter(Context context,
			List<TransferQueueItem> objects) {
		// Starts with no items; refreshData fills it.
		super(context, 0);

		refreshData(objects);
	}

	/**
	 * A null list leaves the current contents untouched. Otherwise the given list is sorted in
	 * place, so the caller also sees the new order.
	 */
	public void refreshData(List<TransferQueueItem> objects) {
		if (objects != null) {
			clear();
			// Sort the list on State and Time
			Collections.sort(objects, new Comparator<TransferQueueItem>() {
				@Override
				public int compare(TransferQueueItem object1,
						TransferQueueItem object2) {
					// States order by their enum declaration, and within a state smaller times
					// come first. Example: items (S2, 5), (S1, 9), (S1, 3), with S1 declared
					// first, sort to (S1, 3), (S1, 9), (S2, 5). They then become header S1, (S1,
					// 3), (S1, 9), header S2, (S2, 5).
					int c = object1.getState().compareTo(object2.getState());
					if (c == 0)
						c = object1.getTime().compareTo(object2.getTime());
					return c;
				}
			});

			// There is at most one header per state value, so the item count plus the number of
			// states is an upper bound.
			List<TransferQueueItem> categorisedList = new ArrayList<TransferQueueItem>(
					objects.size() + TransferState.values().length);//just a rough guess for pre-allocation
			Iterator<TransferQueueItem> iterator = objects.iterator();

			TransferState state = null;
			while (iterator.hasNext()) {
				TransferQueueItem item = iterator.next();
				// Because the list is sorted, a change of state marks the start of a new group.
				if (state == null || item.getState() != state) {
					state = item.getState();
					String resname = String.format("transfers_%1$s", state
							.toString().toLowerCase());
					// Each state needs a string resource named transfers_ plus its lowercase name.
					// getIdentifier returns 0 when there is none, and getString then throws
					// Resources.NotFoundException.
					Integer id = getContext()
							.getResources()
							.getIdentifier(resname, "string",
									"com.jalranix.android");

					categorisedList.add(new TransferQueueItem(getContext()
							.getResources().getString(id)));
				}
				categorisedList.add(item);
			}
			iterator = categorisedList.iterator();
			while (iterator.hasNext()) {
				TransferQueueItem item = iterator.next();
				add(item);
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public int getViewTypeCount() {
		// The ViewType count must be at least two, since the list recycles views by the type
		// numbers 0 and 1.
		return ViewType.values().length;
	}

	@Override
	public boolean isEnabled(int position) {
		// Compares against the ordinal of SectionLabel, so it matches TYPE_SECTION only while
		// SectionLabel is declared second in ViewType.
		return getItemViewType(position) != ViewType.SectionLabel.ordinal();
	}

	@Override
	public int getItemViewType(int position) {
		TransferQueueItem item = getItem(position);
		switch (item.getViewType()) {
		case QueueItem:
			return TYPE_ITEM;
		case SectionLabel:
			return TYPE_SECTION;
		default:
			// -1 is Adapter.IGNORE_ITEM_VIEW_TYPE, so such rows are not recycled, and getView then
			// returns convertView untouched.
			return -1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TransferItemHolder itemHolder;
		SectionHolder sectionHolder;

		TransferQueueItem item = getItem(position);
		int viewType = getItemViewType(position);

		switch (viewType) {
		case TYPE_SECTION:
			// Section rows are reused only when they already carry a SectionHolder.
			if (convertView == null
					|| !(convertView.getTag() instanceof SectionHolder)) {
				// inflate layout
				LayoutInflater mInflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater
						.inflate(R.layout.item_section, null);
				sectionHolder = new SectionHolder(convertView);
				convertView.setTag(sectionHolder);
			} else {
				sectionHolder = (SectionHolder) convertView.getTag();
			}

			if (item != null) {
				if (sectionHolder.labelView != null) {
					TextView lView = sectionHolder.labelView.get();
					if (lView != null) {
						lView.setText(item.getLabel());
					}
				}
			}
			break;

		case TYPE_ITEM:
			if (convertView == null
					|| !(convertView.getTag() instanceof SectionHolder)) {
				// inflate layout
				LayoutInflater mInflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater
						.inflate(R.layout.item_transfers, null);
				itemHolder = new TransferItemHolder(convertView);
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (TransferItemHolder) convertView.getTag();
			}

			if (item != null) {
				if (itemHolder.labelView != null) {
					TextView lView = itemHolder.labelView.get();
					if (lView != null) {
						lView.setText(item.getLabel());
					}
				}

				if (itemHolder.timeView != null) {
					TextView lView = itemHolder.timeView.get();
					if (lView != null) {
						// The time is taken as epoch milliseconds and shown in the device's locale
						// and time zone.
						Date date = new Date(item.getTime());
						lView.setText(date.toLocaleString());
					}
				}
			}
			break;
		}

		return convertView;
	}

	public static class TransferItemHolder {
		public TransferQueueItem transferItem;
		public WeakReference<TextView> labelView;
		public WeakReference<TextView> timeView;

		public TransferItemHolder(View convertView) {
			labelView = new WeakReference<TextView>(
					(TextView) convertView.findViewById(R.id.transfers_label));
			timeView = new WeakReference<TextView>(
					(TextView) convertView.findViewById(R.id.transfers_time));

		}
	}
}
