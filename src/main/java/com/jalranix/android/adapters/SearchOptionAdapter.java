/*
 * Fills an ArrayAdapter with a SearchOption's value labels, while getItem reads each label by
 * position straight from the option rather than from the adapter's own copy.
 */
package com.jalranix.android.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.jalranix.android.client.json.SearchOption;

public class SearchOptionAdapter extends ArrayAdapter<String> {
	private SearchOption option;
	
	public SearchOptionAdapter(Context context,
			int textViewResourceId, SearchOption option) {
		super(context, textViewResourceId);
		this.option = option;
		for(String val : option.getValueLabels())
		{
		    add(val);
		}
	}
	
	@Override
	public String getItem(int position) {
		return option.getValueLabels().get(position);
	}

}
