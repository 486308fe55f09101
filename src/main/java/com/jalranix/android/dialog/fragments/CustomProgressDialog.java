/*
 * Shows a dialog whose body is a ViewSwitcher between a determinate bar with a percentage label
 * and an indeterminate spinner, driven by setProgress. Negative progress values select a waiting
 * or converting mode, which shows the spinner and a matching title. Returning to a non-negative
 * value switches back and restores the downloading title. max, title and which switcher child is
 * showing survive recreation through the saved-state bundle, and onResume reapplies the stored
 * title to the dialog. On attach the fragment registers itself with a host activity that
 * implements IOpenEditImpl.IOpenEditActivity.
 */
package com.jalranix.android.dialog.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.jalranix.android.R;
import com.jalranix.android.fragments.IOpenEditImpl;

/**
 * Custom implementation for progress dialog,
 * allows for switching between indeterminate progress
 * and real progress (as percentage) on the fly.
 */

@TargetApi(11)
public class CustomProgressDialog extends SherlockDialogFragment {

    /**
     * Views bound in onCreateView and null until then, which is why setMax and setProgress check
     * mProgressBar before using it.
     */
    ViewSwitcher mSwitcher;
    ProgressBar mProgressBar;
    TextView mPercentageText;

    /**
     * Flag that indicates that indeterminate spinner is showing
     */
    private boolean isSpinnerShowing = false;

    /**
     * Bundle key for isSpinnerShowing; onSaveInstanceState and the restore branch of onCreateView
     * must use the same key.
     */
    private static final String BUNDLE_SPINNER = "mySpinner";


    /**
     * Maximum progress value
     */
    int max;

    /**
     * Current progress value
     */
    int progress;

    /**
     * Dialog title
     */
    String title;


    /**
     * Cancel listener, called when the dialog is cancelled
     */
    DialogInterface.OnCancelListener cancelListener;

    /**
     * Titles for various progress states
     */
    private String convertingTitle;
    private String waitingTitle;
    private String downloadingTitle;

    /**
     * Progress bar modes
     */
    public static final int PROGRESS_CONVERTING = -1;
    /**
     * Sentinel progress values. Any negative value counts as a non-determinate state, so
     * setProgress leaves spinner mode only when a value of zero or more arrives.
     */
    public static final int PROGRESS_WAITING = -2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.progress_dialog, container);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mPercentageText = (TextView) view.findViewById(R.id.progress_percentage_text);

        mSwitcher = (ViewSwitcher) view.findViewById(R.id.switcher);
        // On first creation this applies values set before the view existed. On recreation it
        // reads max and title back and calls showNext once, so the switcher's child matches the
        // saved spinner flag; the restored title reaches the dialog in onResume.
        if (savedInstanceState == null) {
            mProgressBar.setMax(max);
            mProgressBar.setProgress(progress);

            getDialog().setTitle(title);
        } else {
            max = savedInstanceState.getInt("max");
            mProgressBar.setMax(max);
            title = savedInstanceState.getString("title");


            isSpinnerShowing = savedInstanceState.getBoolean(BUNDLE_SPINNER);
            if (isSpinnerShowing) {
                mSwitcher.showNext();
            }

        }

        // Touches outside the dialog do not cancel it.
        getDialog().setCanceledOnTouchOutside(false);

        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Hosts that don't implement this interface are not told about the dialog, but still get a
        // working dialog.
        if (activity instanceof IOpenEditImpl.IOpenEditActivity) {
            ((IOpenEditImpl.IOpenEditActivity) activity).getIOpenEditActivityImpl().registerProgressDialog(this);
        }

        // Titles are loaded here because getString needs an attached fragment; setProgress called
        // before attach would set a null title.
        convertingTitle = getString(R.string.dialog_download_converting);
        waitingTitle = getString(R.string.dialog_download_queued);
        downloadingTitle = getString(R.string.dialog_download_title);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-set dialog title
        Dialog dlg = getDialog();
        if (dlg != null) {
            dlg.setTitle(title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putInt("max", max);
        bundle.putString("title", title);

        bundle.putBoolean(BUNDLE_SPINNER, isSpinnerShowing);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The listener runs before the base class handles the cancel.
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }

        super.onCancel(dialog);
    }


    /**
     * Set max progress value
     */
    public void setMax(int max) {
        this.max = max;

        if (mProgressBar != null) {
            mProgressBar.setMax(max);
        }
    }

    @Override
    public void onDestroyView() {
        // DialogFragment registers itself as the dialog's dismiss listener. When this fragment or
        // its parent is retained, clearing that listener keeps the dialog's teardown during view
        // destruction from dismissing the retained fragment.
        if (this.getDialog() != null
                && (this.getRetainInstance()
                || (this.getParentFragment() != null && this.getParentFragment().getRetainInstance()))) {
            this.getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    public void setProgress(int progress) {
        // Each mode branch fires only on a change of value, so repeated -1 or -2 calls don't reset
        // the title. Mode changes call mSwitcher without a check and so expect onCreateView to
        // have run.
        if (progress == PROGRESS_CONVERTING && this.progress != progress) {
            setTitle(convertingTitle);

            if (!isSpinnerShowing) {
                // Show indeterminate progress bar
                isSpinnerShowing = true;
                mSwitcher.showNext();
            }
        } else if (progress == PROGRESS_WAITING && this.progress != progress) {
            setTitle(waitingTitle);

            if (!isSpinnerShowing) {
                // Show indeterminate progress bar
                isSpinnerShowing = true;
                mSwitcher.showNext();
            }
        } else if (this.progress < 0 && progress >= 0) {
            setTitle(downloadingTitle);

            if (isSpinnerShowing) {
                // Show determinate progress bar
                isSpinnerShowing = false;
                mSwitcher.showPrevious();
            }
        }

        this.progress = progress;

        // Zero and negative values change only the mode, not the bar or the label.
        if (mProgressBar != null && progress > 0) {

            // Check if we have switched from indeterminate
            // progress bar to determinate using partial progress values
            if (mProgressBar.isIndeterminate()) {
                // Switch back to determinate mode
                mProgressBar.setIndeterminate(false);
            }


            mProgressBar.setProgress(progress);

            // Update the percentage text
            mPercentageText.setText(String.format("%1$s %%", progress * 100 / max));
        }
    }

    /**
     * Stores the title so onResume and saved state can reapply it, and updates a live dialog at
     * once.
     */
    public void setTitle(String title) {
        this.title = title;

        Dialog dlg = getDialog();
        if (dlg != null) {
            dlg.setTitle(title);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

}
