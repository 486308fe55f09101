/*
 * Shows DataItem projects as rows of the item_item layout, each with the item's icon and label and
 * with its favourite checkbox hidden.
 */
package com.jalranix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalranix.android.R;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.util.IconUtil;

import java.util.List;

public class ProjectsAdapter extends ArrayAdapter<DataItem> {

  public ProjectsAdapter(Context context, List<DataItem> objects) {
    super(context, 0, objects);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    DataItem project = getItem(position);
    ProjectHolder sectionHolder;

    // A recycled row is taken as it is only when its tag is a DataItemAdapter.SectionHolder; any
    // other row is replaced by a freshly inflated one with a new ProjectHolder.
    if (convertView == null || !(convertView.getTag() instanceof DataItemAdapter.SectionHolder)) {
      // inflate layout
      LayoutInflater mInflater =
        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = mInflater.inflate(R.layout.item_item, null);
      sectionHolder = new ProjectHolder(convertView);
      convertView.setTag(sectionHolder);
    }
    else {
      sectionHolder = (ProjectHolder) convertView.getTag();
    }

    // A null item leaves the row's views as they were.
    if (project != null) {
      if (sectionHolder.itemIcon != null) {
        ImageView iView = sectionHolder.itemIcon;
        if (iView != null) {
          IconUtil.setIcon(iView, project, true);
        }
      }

      if (sectionHolder.nameView != null) {
        TextView lView = sectionHolder.nameView;
        if (lView != null) {
          lView.setText(project.getLabel());
        }
      }
      
      if(sectionHolder.favoriteView!=null){        
        CheckBox fView = sectionHolder.favoriteView;
        if(fView !=null) {
          // Projects never show the favourite star.
          fView.setVisibility(View.GONE);
        }
      }
    }
    return convertView;
  }
  
  /**
   * Looks the three views up once per inflated row. Any of them may be null if the layout lacks
   * that id, which getView checks before use.
   */
  public static class ProjectHolder {
    public ImageView itemIcon;
    public TextView  nameView;
    public CheckBox favoriteView;

    public ProjectHolder(View convertView) {
      itemIcon = (ImageView) convertView.findViewById(R.id.item_icon);
      nameView = (TextView) convertView.findViewById(R.id.item_label);
      favoriteView = (CheckBox) convertView.findViewById(R.id.favoriteStar);
    }
  }
}
