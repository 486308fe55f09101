/*
 * Shows each Team as an item_account_switcher row with its name and email; the holder keeps its
 * text views only through weak references.
 */
package com.jalranix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalranix.android.R;
import com.jalranix.android.client.json.Team;

import java.lang.ref.WeakReference;
import java.util.List;

public class TeamAdapter extends ArrayAdapter<Team> {

    public TeamAdapter(Context context, List<Team> objects) {
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Team team = getItem(position);
      AccountHolder sectionHolder;

      // A recycled row is kept only when its tag is a DataItemAdapter.SectionHolder; otherwise a
      // new row and AccountHolder are made.
      if (convertView == null || !(convertView.getTag() instanceof DataItemAdapter.SectionHolder)) {
        // inflate layout
        LayoutInflater mInflater =
          (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = mInflater.inflate(R.layout.item_account_switcher, null);
        sectionHolder = new AccountHolder(convertView);
        convertView.setTag(sectionHolder);
      }
      else {
        sectionHolder = (AccountHolder) convertView.getTag();
      }

      if (team != null) {
        if (sectionHolder.nameView != null) {
          // get() returns null once the view has been collected, so each reference is checked
          // before use.
          TextView lView = sectionHolder.nameView.get();
          if (lView != null) {
            lView.setText(team.getName());
          }
        }
        
        if (sectionHolder.emailView != null) {
          TextView lView = sectionHolder.emailView.get();
          if (lView != null) {
            lView.setText(team.getEmail());
          }
        }
      }
      return convertView;
    }
    
    /**
     * Filled once per inflated row and stored in the row's tag.
     */
    public static class AccountHolder {
      public Team team;
      /**
       * Weak references, so the holder alone does not keep the row's text views alive.
       */
      public WeakReference<TextView> nameView;
      public WeakReference<TextView> emailView;
      
      public AccountHolder(View convertView) {
        nameView = new WeakReference<TextView>((TextView) convertView.findViewById(R.id.account_name));
        emailView = new WeakReference<TextView>((TextView) convertView.findViewById(R.id.account_email));
      }
    }
  }
