/*
 * Lists the labels of the interface model's spinner tabs for a navigation list, with a fixed icon
 * for each of the first four rows. Labels start empty and are filled only by reloadData, which
 * reads the InterfaceModel singleton. getItem ignores the position and builds a
 * ContainerViewFragment for the active tab's current container.
 */
package com.jalranix.android.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.jalranix.android.R;
import com.jalranix.android.client.json.TabInfo;
import com.jalranix.android.fragments.ContainerViewFragment;
import com.jalranix.android.model.InterfaceModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class NavigationAdapter extends BaseAdapter {

	private List<String> labels;
	Context ctx;
	LayoutInflater inflater;

	public NavigationAdapter(Context context) {
		this.ctx = context;
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		labels = new ArrayList<String>();
	}

	/**
	 * Rebuilds the labels in the spinner-tab map's iteration order; it does not call
	 * notifyDataSetChanged itself.
	 */
	public void reloadData() {
		InterfaceModel ifModel = InterfaceModel.getInterfaceModel();
		labels = new ArrayList<String>(ifModel.getSpinnerTabs().values()
				.size());
		for (TabInfo tabInfo : ifModel.getSpinnerTabs().values()) {
			labels.add(tabInfo.getLabel());
		}
	}

	@Override
	public int getCount() {
		return labels.size();
	}

	@Override
	public Object getItem(int position) {
		InterfaceModel ifModel = InterfaceModel.getInterfaceModel();
		// Expects the view-stack map to hold, under the active tab id, a non-empty Stack whose top
		// is a Pair with the container id first. An empty stack makes peek throw
		// EmptyStackException.
		String containerId = (String) ((Pair) ((Stack) ifModel.getViewStacks().get(ifModel.getActiveTabId())).peek()).first;
		return ContainerViewFragment.newInstance(containerId, ifModel.getActiveTabId());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A new row caches its title and icon views in a Holder tag; a reused row reads them back.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.navigation_list_item, null);
			holder = new Holder();
			holder.title = (CheckedTextView) convertView
					.findViewById(android.R.id.text1);
			holder.imageView = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Row positions map to icons in spinner order. From position 4 on no icon is set, so the
		// row keeps whatever image it already had.
		switch (position) {
		case 0:
			holder.imageView.setImageDrawable(ctx.getResources().getDrawable(
					R.drawable.ic_dashboard));
			break;
		case 1:
			holder.imageView.setImageDrawable(ctx.getResources().getDrawable(
					R.drawable.ic_projects));
			break;
		case 2:
			holder.imageView.setImageDrawable(ctx.getResources().getDrawable(
					R.drawable.ic_devices));
			break;
		case 3:
			holder.imageView.setImageDrawable(ctx.getResources().getDrawable(
					R.drawable.ic_search));
			break;
		default:
			break;
		}

		holder.title.setText(labels.get(position));

		return convertView;
	}

	static class Holder {
		public CheckedTextView title;
		public ImageView imageView;
	}
}
