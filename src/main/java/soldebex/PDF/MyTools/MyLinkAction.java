/*
 * Handles a confirmed single tap on a link. It always sets the next tool mode to pan, then reads
 * the link's action while holding a read lock on the document. A URI action becomes an email or
 * web intent that opens only after the user confirms in a dialog, and a go-to action is executed
 * by the view directly.
 */
package soldebex.PDF.MyTools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;

import com.jalranix.android.scribble.R;

import soldebex.PDF.Action;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Tools.LinkAction;
import soldebex.SDF.Obj;

/**
 * Tool for handling link actions.
 * <p>
 * URI links are offered in a confirmation dialog before they are opened;
 * go-to actions are executed directly.
 */
public class MyLinkAction extends LinkAction {

	/**
	 * Class constructor
	 */
	public MyLinkAction(PDFViewCtrl ctrl) {
		super(ctrl);
	}


	@Override
	public void onPostSingleTapConfirmed() 
	{
		mNextToolMode = MyToolManager.e_pan;
		
		if (mLink != null) {
			try {
				// The read lock covers reading the action and its dictionary; the finally block
				// releases it on every path, including when an exception ends the block early.
				mPDFView.docLockRead();
				Action action = mLink.getAction();
				if (action != null) {
					int type = action.getType();

					if (type == Action.e_URI)
					{
						final Obj sdfAction = action.getSDFObj();
						Obj uri_obj = sdfAction.findObj("URI");
						if (uri_obj != null) {
							String uri_contents = uri_obj.getAsPDFText();
							// The whole URI text must match the email pattern; a plain address is
							// wrapped as a mailto URI and sent with ACTION_SENDTO.
							final boolean isMailLink = android.util.Patterns.EMAIL_ADDRESS.matcher(uri_contents).matches();
							final Intent intent;
							final String chooserTitle;
							if (isMailLink){
								Uri email = Uri.fromParts("mailto", uri_contents, null);
								intent = new Intent(Intent.ACTION_SENDTO, email);
								chooserTitle = "Send email...";
							}
							else{
								if (!uri_contents.startsWith("https://") && !uri_contents.startsWith("http://") && uri_contents.startsWith("www"))
									uri_contents = "http://" + uri_contents;
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri_contents));
								chooserTitle = "Open with...";
							}

							showDialog(intent, uri_contents, chooserTitle);
						}

					} else if (type == Action.e_GoTo) {
						mPDFView.executeAction(action);
					}
					// The view is redrawn for any non-null action, including types other than URI
					// and go-to.
					mPDFView.invalidate();
				}

			} catch (Exception e) {

			} finally {
				mPDFView.docUnlockRead();
			}
		}

	}

	/**
	 * Builds a Yes/No dialog that shows the link text; only Yes starts an app chooser for the
	 * intent under the given title, and No just dismisses it.
	 */
	private void showDialog(final Intent intent, String uri_contents, final String chooserTitle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mPDFView.getContext());
		builder.setTitle(R.string.open_link)
				.setMessage(uri_contents)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mPDFView.getContext().startActivity(Intent.createChooser(intent, chooserTitle));

					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				})
				.show();
	}
}
