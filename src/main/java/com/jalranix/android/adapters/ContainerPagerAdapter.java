/*
 * Serves a ViewPager one ContainerViewFragment per segment of a TabInfo node, and passes the
 * segment's id as both the container id and the tab id. The TabInfo constructor copies the node's
 * segment values into a list. The segment map's iteration order fixes that list's order, which is
 * the page order that getCount and getItem read. getItemPosition answers POSITION_NONE for every
 * object, so each notifyDataSetChanged makes the pager drop and rebuild all pages. A segment
 * without an id is reported to BugSense and shown as a blank Fragment.
 */
package com.jalranix.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.jalranix.android.client.json.TabInfo;
import com.jalranix.android.fragments.ContainerViewFragment;
import com.jalranix.android.model.InterfaceModel;

import java.util.ArrayList;
import java.util.List;

public class ContainerPagerAdapter extends FragmentStatePagerAdapter
{
  private static final String LOG_TAG = "ContainerPagerAdapter";

  private List<TabInfo> tabs;

  /**
   * Only validates its arguments: a null model, or one whose interface result has not been loaded
   * yet, raises IllegalArgumentException.
   */
  public ContainerPagerAdapter(FragmentManager fm, InterfaceModel interfaceModel)
  {
    // TODO Currently it does not load any fragments
    super(fm);

    if (interfaceModel == null)
    {
      throw new IllegalArgumentException("InterfaceModel cannot be null");
    }
    if (interfaceModel.getInterfaceResult() == null)
    {
      throw new IllegalArgumentException("InterfaceResult not initialized => "
        + "loadModel() first");
    }
  }

  public ContainerPagerAdapter(Fragment parentFragment, TabInfo tabInfoNode)
  {
    // The child fragment manager binds the page fragments to the parent fragment's lifecycle.
    super(parentFragment.getChildFragmentManager());
    tabs = new ArrayList<TabInfo>(tabInfoNode.getSegments().values());
  }

  @Override
  public Fragment getItem(int position)
  {
    Fragment fragment = null;
    TabInfo selected = tabs.get(position);
    String activeTabId = selected.getId();
    String activeContainerId = selected.getId();

    // A null id is reported rather than thrown, and getItem() then returns an empty fragment for
    // that page.
    if (selected.getId() == null)
    {
      BugSenseHandler.sendException(new IllegalStateException(
        "activeTabId is null - happens on logout sometimes"));
      fragment = new Fragment();
    }
    else
    {
      if (activeContainerId == null)
      {
        throw new IllegalStateException("activeContainerId is null");
      }

      Log.d(LOG_TAG, "Getting fragment for position: " + position + " tabId: "
        + activeTabId + " containerId: " + activeContainerId);

      fragment = ContainerViewFragment.newInstance(activeContainerId, activeTabId);
    }
    return fragment;
  }

  @Override
  public int getItemPosition(Object object)
  {
    // Always update
    return POSITION_NONE;
  }

  @Override
  public int getCount()
  {
    return tabs.size();
  }
}
