package com.jalranix.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalranix.android.client.json.ViewerContext;
import com.jalranix.android.client.json.ViewerContextInfo;
import com.jalranix.android.fragments.ZoomableImageFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the image viewer. Utilizes a fragment container with multiple
 * instances of ZoomableImageFragment for supporting swipe in the viewer.
 * 
 */
public class ImagePagerAdapter extends FragmentStatePagerAdapter
{

  private List<ViewerContext> data;
  private ViewerContextInfo contextInfo;

  public ImagePagerAdapter(FragmentManager fm, ViewerContextInfo contextInfo)
  {
    super(fm);
    this.contextInfo = contextInfo;
    if (contextInfo.getData() != null)
    {
      // defensive copy
      data = new ArrayList<ViewerContext>(contextInfo.getData());
    }
  }

  @Override
  public Fragment getItem(int position)
  {
    // data is null when the info had no data; getCount() is then 0, so the pager should not call
    // this.
    ViewerContext viewerContext = data.get(position);
    String imageId = viewerContext.getId();
    String url = viewerContext.getLargeImageUrl();
    ZoomableImageFragment fragment = ZoomableImageFragment.newInstance(imageId, url, position);
    return fragment;
  }

  /**
   * Fragments whose image id still appears at their index in the new context are kept; all others
   * are recreated.
   */
  @Override
  public int getItemPosition(Object object)
  {
    int pos = POSITION_NONE;
    if (object instanceof ZoomableImageFragment)
    {
      ZoomableImageFragment fragment = (ZoomableImageFragment) object;
      String imageId = fragment.getImageId();
      // Uses contextInfo rather than data, so setContextInfo() must update both before notifying.
      pos = contextInfo.findSelectedItemPosition(imageId);
      // A kept fragment stays at its index (the state adapter holds fragments by index, and the
      // page's view is tagged with the position it was made for), so it is kept only there.
      if (pos > -1 && pos == fragment.getArguments().getInt("position"))
      {
        // imageId found in new context: keep the fragment
        pos = POSITION_UNCHANGED;
      }
      else
      {
        pos = POSITION_NONE;

      }
    }
    else
    {
      pos = POSITION_NONE;
    }
    return pos;
  }

  @Override
  public int getCount()
  {
    return data != null ? data.size() : 0;
  }

  public void setContextInfo(ViewerContextInfo contextInfo)
  {
    this.contextInfo = contextInfo;
    if (contextInfo.getData() != null)
    {
      // defensive copy
      this.data = new ArrayList<ViewerContext>(contextInfo.getData());
    }
    else
    {
      // null not expected here: but still
      this.data = new ArrayList<ViewerContext>();
    }
    this.notifyDataSetChanged();
  }

  public ViewerContextInfo getContextInfo()
  {
    return this.contextInfo;
  }

}
