/*
 * Lets the user pick a sort field (name, size or file date) and an ascending flag, both kept in
 * the default shared preferences under "sortValue" and "sortOrder". newInstance puts a container
 * id into the fragment arguments, onCreate reads it back, and onCreateView sets the controls from
 * the stored values. Each later change is written at once with commit, and the host activity is
 * then asked to refresh. The host must implement ISortbyDialog, which onAttach enforces.
 */
package com.jalranix.android.dialog.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.jalranix.android.R;

public class SortByDialog extends DialogFragment {

	public static final String CONTAINER_ID = "containerId";
	/**
	 * May be null if the caller passed null; the value "projects" hides the size option.
	 */
	private String containerId;

	/**
	 * The id goes into the arguments bundle rather than a field because the framework restores
	 * arguments when it recreates the fragment through the no-argument constructor.
	 */
	public static SortByDialog newInstance(String cotainerId) {
		SortByDialog dialog = new SortByDialog();
		Bundle args = new Bundle();
		args.putString(CONTAINER_ID, cotainerId);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs creation through newInstance, since otherwise getArguments() has no bundle to read
		// from.
		this.containerId = getArguments().getString(CONTAINER_ID);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Failing at attach time lets the listeners below cast getActivity() to ISortbyDialog
		// without checking.
		if (!(activity instanceof ISortbyDialog)) {
			throw new IllegalArgumentException("activity must implement ISortbyDialog interface");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sortby_dialog, null);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// With nothing stored yet, "name" is selected and the order box is checked, meaning
		// ascending.
		String sortBy = preferences.getString("sortValue", "name");
		boolean ascending = preferences.getBoolean("sortOrder", true);
		RadioButton rname = (RadioButton) view.findViewById(R.id.radio_sortby_name);
		// The stored choice is applied before the listener is attached, so restoring it neither
		// writes preferences nor triggers a refresh.
		if ("name".equals(sortBy)) {
			rname.setChecked(true);
		}
		rname.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking is ignored, so only the newly chosen option writes its value and
				// refreshes.
				if (isChecked) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("sortValue", "name");
					// commit writes synchronously, so the new value is stored before
					// doRefreshAfterSortingChange runs.
					editor.commit();
					((ISortbyDialog) getActivity()).doRefreshAfterSortingChange();
				}
			}
		});
		RadioButton rsize = (RadioButton) view.findViewById(R.id.radio_sortby_size);
		// The null check comes first so a missing id cannot throw; GONE removes the option from
		// the layout entirely.
		if ((containerId != null) && containerId.equals("projects")) {
			rsize.setVisibility(View.GONE);
		}
		if ("size".equals(sortBy)) {
			rsize.setChecked(true);
		}
		rsize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("sortValue", "size");
					editor.commit();
					((ISortbyDialog) getActivity()).doRefreshAfterSortingChange();
				}
			}
		});
		RadioButton rdate = (RadioButton) view.findViewById(R.id.radio_sortby_filedate);
		if ("filedate".equals(sortBy)) {
			rdate.setChecked(true);
		}
		rdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("sortValue", "filedate");
					editor.commit();
					((ISortbyDialog) getActivity()).doRefreshAfterSortingChange();
				}
			}
		});
		CheckBox corder = (CheckBox) view.findViewById(R.id.check_sort_order);
		if (ascending) {
			corder.setChecked(true);
		} else {
			corder.setChecked(false);
		}
		corder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Both states matter here: true stores ascending and false descending, so every
				// toggle writes and refreshes.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("sortOrder", isChecked);
				editor.commit();
				((ISortbyDialog) getActivity()).doRefreshAfterSortingChange();
			}
		});
		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The view from onCreateView becomes this dialog's content; only the title is added here.
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		dlg.setTitle(R.string.more_activity_sort_value);
		return dlg;
	}

	/**
	 * Contract for the host activity, called after any stored sort setting changes.
	 */
	public static interface ISortbyDialog {
		void doRefreshAfterSortingChange();
	}

}
