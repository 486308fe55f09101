/*
 * Backs a list of viewer-context thumbnails, each fetched through a MediaModel for the MEDIUM url.
 * getView shows a bitmap the model already holds, an error message, or a progress bar. For the
 * progress case it registers the ImageView, tags it with the model and starts LoadImagesThread.
 * That thread repeatedly walks the registered views, loads each tagged model and posts results to
 * the UI thread. There an update is applied only if the view's tag is still that model. Clearing
 * the tag marks a view done, and a pass that finds no tagged view ends the thread.
 */
package com.jalranix.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalranix.android.R;
import com.jalranix.android.client.json.ViewerContext;
import com.jalranix.android.client.json.ViewerContext.UrlType;
import com.jalranix.android.client.json.ViewerContextInfo;
import com.jalranix.android.model.MediaModel;
import com.jalranix.android.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Adapter for displaying viewer context images
 * 
 */
public class ImageAdapter extends BaseAdapter
{
  private static final String TAG = "ImageAdapter";
  private static final UrlType type = UrlType.MEDIUM;
  private FragmentActivity ctx;
  private List<ViewerContext> data;
  private ViewerContextInfo contextInfo;

  /**
   * Every ImageView ever given a pending model; views are never removed, and only those whose tag
   * holds a MediaModel get work. The copy-on-write set lets the loader iterate while getView adds
   * views on the UI thread.
   */
  private CopyOnWriteArraySet<ImageView> visibleImageViews;
  private LoadImagesThread loadImagesThread;

  /**
   * The context must be a FragmentActivity, as the loader posts UI updates through it. If the info
   * has no data, the list stays null and getCount reports 0.
   */
  public ImageAdapter(Context context, ViewerContextInfo ctxInfo, UrlType type)
  {
    visibleImageViews = new CopyOnWriteArraySet<ImageView>();
    ctx = (FragmentActivity) context;
    this.contextInfo = ctxInfo;
    if (ctxInfo.getData() != null)
    {
      // defensive copy
      data = new ArrayList<ViewerContext>(ctxInfo.getData());
    }
  }

  @Override
  public int getCount()
  {
    return data != null ? data.size() : 0;
  }

  @Override
  public ViewerContext getItem(int position)
  {
    // Positions at or past the end give null instead of throwing.
    return data != null && position < data.size() ? data.get(position) : null;
  }

  @Override
  public long getItemId(int position)
  {
    // Ids come from the viewer index id's hash; a missing item gets -1.
    return getItem(position) == null ? -1 : getItem(position).getViewerIndexId().hashCode();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    Log.d(TAG, "getting view for position: " + position);

    if (convertView == null)
    {
      convertView =
        ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
          .inflate(R.layout.index_view_item, null, false);
    }

    ProgressBar mProgress = (ProgressBar) convertView.findViewById(R.id.medimage_progress);
    TextView mInfoMessage = (TextView) convertView.findViewById(R.id.medimage_message);
    ImageView imageView = ((ImageView) convertView.findViewById(R.id.image_view));

    ViewerContext ctx = getItem(position);
    if (ctx != null)
    {
      MediaModel model =
        MediaModel.getMediaModel(ctx.getViewerIndexId(), ctx.getUrlByUrlType(type), type);
      Bitmap bitmap = model.getBitmap();
      if (bitmap != null)
      {
        Log.d(TAG, "model has already decoded bitmap => using that one");
        imageView.setImageBitmap(model.getBitmap());
        mProgress.setVisibility(View.GONE);
        mInfoMessage.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        // A null tag tells the loader this view needs no work, and any update still queued for it
        // then fails its model check.
        imageView.setTag(null);
      }
      else if (model.isImageDecodeError())
      {
        mProgress.setVisibility(View.GONE);
        mInfoMessage.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        imageView.setTag(null);
      }
      else
      {
        mProgress.setVisibility(View.VISIBLE);
        mInfoMessage.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);

        // A set ignores repeats anyway; the check only limits the log line to new views.
        if (!visibleImageViews.contains(imageView))
        {
          visibleImageViews.add(imageView);
          Log.d(TAG, "visibleImageViews size=" + visibleImageViews.size());
        }
        // If the view is recycled for another item, the new tag replaces this one, so late results
        // for the old model are dropped.
        imageView.setTag(model); // reference model for later usage
        startIconsLoaderThread();
      }
      convertView.setTag(ctx); // convertView accessible as a ViewerContext
                               // object
    }
    return convertView;
  }

  /**
   * Null data becomes an empty list here, unlike in the constructor, so getCount then gives 0
   * through the list rather than through the null check.
   */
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

  /**
   * Synchronized so two callers cannot both see no thread and start two. A thread that was told to
   * stop but has not yet terminated is not replaced.
   */
  public synchronized void startIconsLoaderThread()
  {
    if (loadImagesThread == null || loadImagesThread.getState() == Thread.State.TERMINATED)
    {
      loadImagesThread = new LoadImagesThread();
      loadImagesThread.start();
    }
  }

  public void stopLoader()
  {
    if (loadImagesThread != null)
    {
      // The loop checks the flag only between passes, so the current pass finishes first.
      loadImagesThread.setStopFlag(true);
    }
  }

  class LoadImagesThread extends Thread
  {
    private volatile boolean stop;

    public void setStopFlag(boolean stop)
    {
      this.stop = stop;
    }

    @Override
    public void run()
    {
      Log.d(TAG, "ImagesLoader: Starting thread");

      super.run();

      // Runs until stopped or until Util.checkCredentials() fails; each pass walks all registered
      // views.
      while (!stop && Util.checkCredentials())
      {
        int processedImagesCount = 0;
        for (final ImageView view : visibleImageViews)
        {
          MediaModel model = null;
          if (view.getTag() != null)
          {
            model = (MediaModel) view.getTag();
          }

          if (model != null)
          {
            processedImagesCount++;

            // A model that is already loading is left alone; this thread yields and checks it
            // again on a later pass.
            if (!model.isLoading())
            {
              model.loadModel();
            }
            else
            {
              Log.d(TAG, "ImagesLoader: already being loaded model=" + model.getIdentifier());
              yield(); // try giving chance to load the model by
              // allowing this thread to go into waiting state
            }

            // Expects the image view's parent to be the RelativeLayout of index_view_item that
            // holds the progress bar and message views.
            final RelativeLayout switcher = ((RelativeLayout) view.getParent());
            final ProgressBar mProgress =
              (ProgressBar) switcher.findViewById(R.id.medimage_progress);
            final TextView mInfoMessage = (TextView) switcher.findViewById(R.id.medimage_message);
            Bitmap b = model.getBitmap();
            final MediaModel fModel = model;
            if (b != null)
            {
              // update UI: set actual picture
              ctx.runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                {
                  // The view may have been recycled or finished since this was posted; only a tag
                  // still equal to this model lets the update through.
                  if (fModel.equals(view.getTag()))
                  {
                    Log.d(TAG, "ImagesLoader: setting image: model=" + fModel.getIdentifier());
                    view.setImageBitmap(fModel.getBitmap());
                    mProgress.setVisibility(View.GONE);
                    mInfoMessage.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                    view.setTag(null);
                  }
                }
              });
            }
            else if (!model.isLoading())
            {
              // update image view to show error
              ctx.runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                {
                  if (!fModel.equals(view.getTag()))
                  {
                    return;
                  }
                  // A decode error and a plain missing bitmap get different messages.
                  if (fModel.isImageDecodeError())
                  {
                    mInfoMessage.setText(R.string.info_viewer_error_decode);
                  }
                  else
                  {
                    mInfoMessage.setText(R.string.info_viewer_error_na);
                  }
                  mProgress.setVisibility(View.GONE);
                  mInfoMessage.setVisibility(View.VISIBLE);
                  view.setVisibility(View.GONE);
                  view.setTag(null);
                }
              });
            }
          }
        }
        // Example: with three registered views whose tags the UI thread has all cleared, the pass
        // counts 0 and the thread ends. A later getView starts a new one.
        if (processedImagesCount == 0)
        {
          // no images to load
          Log.d(TAG, "ImagesLoader: All imageViews now have bitmap set");
          stop = true;
        }
      }

      Log.i(TAG, "ImagesLoader: Finishing thread");
    }
  }
}
