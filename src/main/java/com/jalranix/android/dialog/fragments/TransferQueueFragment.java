/*
 * Shows the transfer queue held in the cache database as a list, either in a dialog or embedded.
 * onCreateView loads the queue once into a TransferQueueAdapter. The clear button deletes
 * completed transfers, reloads the queue and hands the new list to the same adapter. The button is
 * visible only while the loaded list has entries, and an empty-state text takes the list's place
 * when there are none.
 */
package com.jalranix.android.dialog.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalranix.android.R;
import com.jalranix.android.adapters.TransferQueueAdapter;
import com.jalranix.android.client.TransferQueueItem;
import com.jalranix.android.client.cache.CacheDatabase;

import java.util.List;

public class TransferQueueFragment extends DialogFragment {

	/**
	 * Held as a field so the click listener can change its visibility after clearing.
	 */
	private Button clearCompleted;

	public TransferQueueFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.transfer_queue_fragment, null);
		ListView transfersList = (ListView) view.findViewById(R.id.transfers_list);
		clearCompleted = (Button) view.findViewById(R.id.transfer_clear_completed);
		final CacheDatabase db = CacheDatabase.getInstance(getActivity());
		List<TransferQueueItem> transferItems = db.getTransferQueue();
		final TransferQueueAdapter adapter = new TransferQueueAdapter(getActivity(), transferItems);
		// For example, three queued items leave the button visible; zero hides it, since there is
		// nothing to clear.
		if(transferItems.size()>0){
			clearCompleted.setVisibility(View.VISIBLE);
		} else {
			clearCompleted.setVisibility(View.GONE);
		}
		transfersList.setAdapter(adapter);
		TextView emptyTransfers = (TextView) view.findViewById(R.id.emptyTransfers);
		// The ListView shows this text by itself whenever the adapter is empty.
		transfersList.setEmptyView(emptyTransfers);
		clearCompleted.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				db.clearCompletedTransfers();
				// The queue is queried again rather than filtered in memory, so the list matches
				// the database after the deletion.
				List<TransferQueueItem> transferItems = db.getTransferQueue();
				adapter.refreshData(transferItems);
				if(transferItems.size()>0){
					clearCompleted.setVisibility(View.VISIBLE);
				} else {
					clearCompleted.setVisibility(View.GONE);
				}
			}
		});
		// getDialog() is null when the fragment is embedded rather than shown as a dialog, so the
		// title and outside-touch cancel apply only in dialog mode.
		Dialog dlg = getDialog();
		if (dlg != null) {
			dlg.setTitle(R.string.transfers_transfers);
			dlg.setCanceledOnTouchOutside(true);
		}
		return view;
	}

}
