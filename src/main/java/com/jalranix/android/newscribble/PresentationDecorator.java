/*
 * Runs presentation mode over the PDF viewer. Creation inflates a toolbar at the bottom of the
 * screen and turns the viewer into a black, single-page, fixed-zoom, fullscreen view with the
 * action bar hidden and the system bar dimmed. The toolbar buttons remove this decoration, open
 * thumbnails after applying the active tool's pending changes, or add the scribble decorators.
 * onClose undoes these view and window changes only once UState no longer lists the Presentation
 * decorator.
 */
package com.jalranix.android.newscribble;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.jalranix.android.newscribble.SettingsState.Decorators;
import com.jalranix.android.scribble.R;

import soldebex.Common.PDFNetException;
import soldebex.PDF.MyTools.MyTool;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Tools.Tool;

public class PresentationDecorator extends Decorator {

    private static final String TAG = PresentationDecorator.class.getSimpleName();

    private RelativeLayout parent;
    private ImageButton exitPresentationButton;
    private ImageButton showThumbsButton;
    private RelativeLayout presentationToolbar;

    /**
     * setNavVisibility removes any pending run of mNavHider from this handler when the navigation
     * becomes visible.
     */
    Handler mHandler = new Handler();
    Runnable mNavHider = new Runnable() {
        @Override
        public void run() {
        }
    };

    public PresentationDecorator(Component next) {
        super(next);
    }

    /**
     * parent must be assigned before onCreateView and setNavVisibility, because setNavVisibility
     * skips the system-UI call while parent is null.
     */
    @Override
    public void onCreate(Decorators... allAddedDecorators) {
        if (!isCreated) {
            super.onCreate();

            parent = (RelativeLayout) getFragment().getView().findViewById(R.id.scribble_content);
            onCreateView(parent);

            setNavVisibility(false);
            getFragment().getProvider().setPresentationModeFullscreen(true);
        }
    }


    @Override
    public void onClose() {
        super.onClose();

        // The restore is skipped while UState still lists this decorator type, so window and
        // viewer settings change only when presentation mode has really been removed.
        if (!getUState().hasDecorator(this.getDecoratorType())) {
            setNavVisibility(true);
            getFragment().getProvider().setPresentationModeFullscreen(false);

            parent.removeView(presentationToolbar);

            SherlockFragmentActivity activity = getFragment().getSherlockActivity();
            // These flags are the reverse of the ones onCreateView sets, which brings back the
            // status bar.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // These values restore the normal grey background, the uniform page spacing and the
            // page mode's zoom limits that presentation mode changed.
            getPDFViewCtrl().setClientBackgroundColor(190, 190, 190, false);
            getPDFViewCtrl().setPageSpacing(15, 15, 15, 15);
            // The minimum zoom depends on page mode: 0.9 in single mode, otherwise 0.5, with a
            // maximum of 10.
            getPDFViewCtrl().setZoomLimits(2, getUState().getPageMode() == SettingsState.PageMode.single ? .9 : .5, 10);

            activity.getSupportActionBar().show();
            activity.getWindow().getDecorView().setBackgroundDrawable(getFragment().getBackground());
        }
    }


    private void onCreateView(RelativeLayout parent) {

        // Inflate the current toolbar layout
        LayoutInflater inflater = (LayoutInflater)getFragment().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing parent without attaching gives the toolbar RelativeLayout.LayoutParams, which
        // the cast below relies on.
        presentationToolbar = (RelativeLayout)inflater.inflate(R.layout.presentation_mode_toolbar, parent, false);

        exitPresentationButton = (ImageButton) presentationToolbar.findViewById(R.id.exit_presentation);
        exitPresentationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragment().getComponent().removeDecorations(Decorators.Presentation);
            }
        });

        showThumbsButton = (ImageButton) presentationToolbar.findViewById(R.id.show_thumbs);
        showThumbsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            // Pending changes of an ApplyChanges tool are applied before the thumbnail view is
            // added.
            Tool currentTool = (Tool)getPDFViewCtrl().getTool();
            if( currentTool instanceof MyTool.ApplyChanges){
                ((MyTool.ApplyChanges)currentTool).applyNotSavedChanges();
            }
            addDecorations(false,Decorators.Thumb);
            }
        });
        final ImageButton showScribbleButton = (ImageButton) presentationToolbar.findViewById(R.id.show_scribble);
        // The scribble button appears only when scribbling is allowed and not already active.
        // Clicking it adds the Scribble, Undo and ImageProcessing decorators and then hides the
        // button.
        if(getUState().isScribbleAllowed() && !getUState().hasDecorator(Decorators.Scribble)) {
            showScribbleButton.setVisibility(View.VISIBLE);
            showScribbleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    addDecorations(false,Decorators.Scribble, Decorators.Undo, Decorators.ImageProcessing);
                    showScribbleButton.setVisibility(View.GONE);

                }
            });
        } else {
            showScribbleButton.setVisibility(View.GONE);
        }

		/* Get layout parameters so that we can align the toolbar to the bottom of the screen*/
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)presentationToolbar.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        presentationToolbar.setLayoutParams(params);

        // Tell the toolbar to overlay the viewer
        parent.addView(presentationToolbar);


        PDFViewCtrl mPDFView = getPDFViewCtrl();
        SherlockFragmentActivity activity = getFragment().getSherlockActivity();

        mPDFView.setClientBackgroundColor(0, 0, 0, false);
        getPDFViewCtrl().setPageViewMode(0);
        getFragment().setSinglePageMode();
        mPDFView.setPageSpacing(15, 15, 0, 0);
        // Equal minimum and maximum zoom of 1.0 fix the zoom level while presenting.
        mPDFView.setZoomLimits(2, 1.0, 1.0);

        try {
            // Thumbnails are offered only when the document has more than one page.
            if( mPDFView.getDoc().getPageCount() > 1)
                showThumbsButton.setVisibility(View.VISIBLE);
            else
                showThumbsButton.setVisibility(View.GONE);
        } catch (PDFNetException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        activity.getSupportActionBar().hide();
        activity.getWindow().getDecorView().setBackgroundColor(Color.BLACK);

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setNavVisibility(boolean visible) {
        // System UI flags need API 14. Hiding sets low-profile mode, and showing clears every flag
        // by passing 0.
        if (Build.VERSION.SDK_INT >= 14) {
            int newVis = 0;
            if (!visible) {
                newVis |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }
            // When we become visible, cancel any pending hide.
            if (visible && mHandler != null) {
                mHandler.removeCallbacks(mNavHider);
            }
            if (parent != null) {
                parent.setSystemUiVisibility(newVis);
            }
        }
    }

    @Override
    public void onPrepareOption(Menu menu) {

        try {
            // Checked again whenever the menu is prepared, since the page count can change while
            // presenting.
            if( getPDFViewCtrl().getDoc().getPageCount() > 1)
                showThumbsButton.setVisibility(View.VISIBLE);
            else
                showThumbsButton.setVisibility(View.GONE);
        } catch (PDFNetException e) {
            e.printStackTrace();
        }


        super.onPrepareOption(menu);
    }

    @Override
    Decorators getDecoratorType() {
        return Decorators.Presentation;
    }


}
