/*
 * Runs a low-priority background thread that drains pending uploads from the cache database, one
 * item per loop pass, while a data connection is available. For each item it completes the file
 * name, opens the source URI, shows a progress notification, uploads the stream through
 * NetworkUtilities and parses the JSON reply. The result is stored back as Completed, Pending (to
 * be retried) or Failed, and may be followed by a broadcast, model reloads and a final
 * notification. Callers supply the context, handler and stop flag through setters, and the thread
 * clears app.transferQueueThread when the queue runs empty or the loop ends.
 */
package com.jalranix.android.tasks;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import ch.boye.httpclientandroidlib.entity.mime.content.InputStreamBody;

import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.activities.SendToActivity;
import com.jalranix.android.client.NetworkUtilities;
import com.jalranix.android.client.TransferQueueItem;
import com.jalranix.android.client.cache.CacheDatabase;
import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.fragments.IOpenEditImpl;
import com.jalranix.android.model.ContainerModel;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;
import com.jalranix.android.model.LoginModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.util.MenuBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class TransferQueue extends Thread {
	
	private static final String LOG_TAG = "TransferQueue";
	
	/**
	 * Pause in milliseconds after an unsuccessful pass, including a requeue, before the next
	 * pending item is fetched.
	 */
	private static final long SLEEP_TIME = 2000;
	
	private AndroidApplication app;
	
	public static AtomicBoolean uiThreadIsRunning = new AtomicBoolean(false);
	
	/**
	 * Read only at the top of each loop pass, so stopping takes effect after the current item
	 * finishes.
	 */
	private boolean isStopped = false;
	
	/**
	 * Held weakly so the thread does not keep an activity alive; it is read after a successful
	 * upload to reach a SendToActivity for the print dialog.
	 */
	private WeakReference<Context> wrContext;
	
	/**
	 * Optional; when set, it receives FILE_CORRECT_UPLOADED or FILE_FAIL_UPLOAD messages.
	 */
	private Handler handler;
	
	public TransferQueue(AndroidApplication app) {
		this.app = app;
		this.setPriority(Thread.MIN_PRIORITY);
		this.setName(LOG_TAG);
	}
	
	/**
	 * Returns at once, leaving app.transferQueueThread untouched, if there is no connection or the
	 * interface model is not loaded; otherwise it loops until stopped, offline, or no pending item
	 * remains.
	 */
	@Override
	public void run() {
		CacheDatabase db = CacheDatabase.getInstance(app);
		if (!Model.connectionState.isDataConnectionAvailable()) {
			Log.w(LOG_TAG, "We are disconnected => transfer queue won't be run");
			return;
		}
	
		final InterfaceModel ifModel = InterfaceModel.getInterfaceModel();
		if (!ifModel.isLoadedInMemory()) {
			return;
		}		
		
		// The connection is checked again on each pass, so going offline ends the loop after the
		// current item.
		while(!isStopped && Model.connectionState.isDataConnectionAvailable()) {
			final TransferQueueItem tfqItem = db.getPendingItem();
			// No pending item left: release the context and clear the application's thread
			// reference before returning.
			if (tfqItem == null) {
				wrContext.clear();
				app.transferQueueThread = null;
				return;
			}
			
			// The application context, not the weakly held one, serves the resolver, strings and
			// notifications, so work goes on if the activity goes away.
			Context context = (Context)app;
		   
		    try {
				Log.i(LOG_TAG, "thread started");
				ContentResolver resolver = context.getContentResolver();
				String mime = resolver.getType(tfqItem.getSourceUri());
				// Fall back to the stored MIME type when the resolver knows none
				if (mime == null) {
					mime = tfqItem.getMimeType();
				}
				
				//If a filename has no extension - add it automatically
				int indexOfDot = tfqItem.getLabel().lastIndexOf(".");
				// Example: label "report" has no dot, so with mime "application/pdf" the map gives
				// "pdf" and the label becomes "report.pdf"; the item is saved at once so the new
				// label persists even if the upload fails.
				if((indexOfDot == -1) || (indexOfDot + 1 > tfqItem.getLabel().length())) {
					//There is no extension in filename
					String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
					//add extension to the filename
					if(extension != null) {
						tfqItem.setLabel(tfqItem.getLabel() + "." + extension);
						db.addTransferItem(tfqItem);
					}
				}
				
				//Generate msg data
	            final String complete = context.getString(R.string.info_file_uploaded, tfqItem.getLabel());
	            final String uploading = context.getString(R.string.info_uploading_file, tfqItem.getLabel());
	            final String failed = context.getString(R.string.info_upload_fail);
				InputStream in = resolver.openInputStream(tfqItem.getSourceUri());
				// The stream's available() count is taken as the total size for progress, and
				// shown in KiB with integer division, so 5000 bytes shows as 4.
				final int maxSize = in.available();
				final String filedesc = context.getString(R.string.info_filesize, in.available() / 1024);
				
	            // A fresh id gives each upload its own progress notification, which is cancelled
	            // once the upload ends.
	            final int currId = AndroidApplication.getNextNotificationId();
	            final NotificationManager mManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
	            .setSmallIcon(R.drawable.notification_icon);
	            
	            Intent notificationIntent = new Intent(context, MainActivity.class);
	            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	            mBuilder.setTicker(uploading)
	            .setContentTitle(uploading)
	            .setContentText(uploading + " " + filedesc)
	            .setContentIntent(contentIntent);
	            mManager.notify(currId, mBuilder.build());
	            
	            final InputStreamBody body;
				// mime is still null when neither the resolver nor the stored item has one; the
				// body is then built without a content type.
				if(mime != null) {
					body = new InputStreamBody(in, mime, tfqItem.getLabel());
				} else {
					body = new InputStreamBody(in, tfqItem.getLabel());
				}
	            
				// Update the progress notification every second; give up after a minute without progress
				final Timer timer = new Timer(false);
				// Progress runs only for a nonzero size, which also keeps the percentage from
				// dividing by zero. Bytes sent are maxSize minus what is still available: with
				// maxSize 2000 and 500 left, 1500 * 100 / 2000 = 75 percent. The long cast keeps
				// progress * 100 from overflowing an int for large files. After 60 seconds without
				// a rise, the timer cancels the notification and itself.
				if (maxSize != 0) {
					timer.scheduleAtFixedRate(new TimerTask() {
						long lastProgressChange = System.currentTimeMillis();
						int lastKnownProgress = 0;
						@Override
						public void run() {
							// Starts at maxSize, so a failed available() call reports 100 percent.
							int progress = maxSize;
							try {
								progress = maxSize - body.getInputStream().available();
								if (progress > lastKnownProgress) {
									lastProgressChange = System.currentTimeMillis();
									lastKnownProgress = progress;
								}
							} catch (IOException e) {
								Log.e(LOG_TAG, e.toString());
							}
							Log.d(LOG_TAG, "progress is " + progress);
							mManager.notify(currId, mBuilder.setProgress(100, (int) ((long) progress * 100 / maxSize), false).build());
							if (lastProgressChange < System.currentTimeMillis() - 60 * 1000) {
								mManager.cancel(currId);
								timer.cancel();
							}
						}
					}, 1000, 1000);
				}
				
				// notify decides whether the final notification is shown; requeues set it false,
				// so only completion or a final failure reach the user.
				boolean success = false,
						notify = true;
				Long printFileId = null;
				try {
					// The Transfering state is saved before the blocking upload call.
					tfqItem.setState(TransferQueueItem.TransferState.Transfering);
					db.addTransferItem(tfqItem);
					InputStream uploadStream = NetworkUtilities.uploadFile(tfqItem.getRemoteClientId(), Long.toString(tfqItem.getFolderId()), tfqItem.getLabel(), tfqItem.isUnique(), body);
					// A null reply stream is treated as a retry: the item goes back to Pending
					// without raising its fail count.
					if (uploadStream != null) {
						try {
							String jsonString = IOUtils.toString(uploadStream);
			                JSONObject json = new JSONObject(jsonString);
			                // On an auth error the item goes back to Pending, to be retried after
			                // the login attempt. A failed login, like any reply without a result,
			                // counts as a failure in the handler below.
			                if (LoginModel.checkErrorCodeAndTryLogin(json)) {
			                	notify = false;
			                	tfqItem.setState(TransferQueueItem.TransferState.Pending);
			                	success = false;
			                } else {
				                // Only a reply with a result object counts as success; its fileID
				                // becomes printFileId.
				                if (json.has("result")) {
				                	success = true;
				                	tfqItem.setState(TransferQueueItem.TransferState.Completed);
				                	if (this.handler != null) {
				                		this.handler.sendEmptyMessage(IOpenEditImpl.FILE_CORRECT_UPLOADED);
				                	}
					                JSONObject result = json.getJSONObject("result");
					                printFileId = result.getLong("fileID");
					                
				                	String fileid = Long.toString(printFileId);
									// Load the item model of the uploaded file
					                ItemModel itemModel = ItemModel.getItemModel(ifModel, fileid);
					                itemModel.loadModel();
					                
									//Erase the uploaded file if it lies in the upload or PDF edit directories
									File downdir = CacheFileIdentificator.getUploadsDir();
									File pdfOrigEditDir = CacheFileIdentificator.getOrigPdfEditDir();
									File pdfScribbleEditDir = CacheFileIdentificator.getScribblePdfEditDir();
									File file = null;
									// Only file: URIs map to a local File; other schemes are never
									// deleted here.
									if ("file".equals(tfqItem.getSourceUri().getScheme())) {
										file = new java.io.File(new java.net.URI(tfqItem.getSourceUri().toString()));
									}
									if(file != null) {
										// The local copy is deleted only if its path lies under
										// the uploads, original PDF edit or scribble PDF edit
										// directory; files elsewhere are left in place.
										if(downdir != null && file.getAbsolutePath().startsWith(downdir.getAbsolutePath())) {
											file.delete();
										} else if(pdfOrigEditDir != null && file.getAbsolutePath().startsWith(pdfOrigEditDir.getAbsolutePath())) {
											file.delete();
										} else if(pdfScribbleEditDir != null && file.getAbsolutePath().startsWith(pdfScribbleEditDir.getAbsolutePath())) {
											file.delete();
										}
									}
									
									// Tell other components that file is finished and is ready to use
									Intent uploadFinishedIntent = new Intent("upload-finished-event");
									uploadFinishedIntent.putExtra("fileId", Long.toString(printFileId));
									uploadFinishedIntent.putExtra("rcid", tfqItem.getRemoteClientId());
									uploadFinishedIntent.putExtra("mimetype", tfqItem.getMimeType());
									uploadFinishedIntent.putExtra("parentid", Long.toString(tfqItem.getFolderId()));
									uploadFinishedIntent.putExtra("filename", tfqItem.getLabel());
									uploadFinishedIntent.putExtra("url", tfqItem.getLabel());
						            app.editedFilesName.add(Long.toString(printFileId));
									
									LocalBroadcastManager.getInstance(app).sendBroadcast(uploadFinishedIntent);
				                } else {
				                	throw new Exception(jsonString);
				                }
			                }
						} catch(java.lang.IllegalAccessException ex) {
							if (this.handler != null) {
								Message mess = Message.obtain();
								mess.what = IOpenEditImpl.FILE_FAIL_UPLOAD;
								this.handler.sendMessage(mess);
							}
							if( "fileIsLocked".equals(ex.getMessage())) {
								// Locked file: retry under a name with the user name appended
								String filename = tfqItem.getLabel();
								int dotpos = filename.lastIndexOf(".");
								// Example: "scan.pdf" for user u1 becomes "scan (u1).pdf". A name
								// with no dot or a leading dot only, like ".pdf", keeps its label
								// and is retried unchanged.
								if( dotpos > 0 ) {
									String basename = filename.substring(0, dotpos);
									String extension = filename.substring(dotpos);									
									tfqItem.setLabel( basename + " (" + Model.getUsername() + ")" + extension );
								}
								success = false;
								notify = false;
								tfqItem.setState(TransferQueueItem.TransferState.Pending);
							} else {
								throw new Exception(ex.getMessage());
							}
						} finally {
							// Closes the reply stream on every path out of the reply handling.
							uploadStream.close();
						}
					} else {
						// uploadStream is null => upload problem?
						success = false;
						notify = false;
						tfqItem.setState(TransferQueueItem.TransferState.Pending);
					}
					// Saves the state this pass ended in, Completed or Pending.
					db.addTransferItem(tfqItem);
				} catch (Exception e) {
					// Each exception during the upload raises the fail count; the third one marks
					// the item Failed and notifies, earlier ones requeue it as Pending silently.
					tfqItem.setFailCount(tfqItem.getFailCount() + 1);
					if (tfqItem.getFailCount() >= 3) {
						tfqItem.setState(TransferQueueItem.TransferState.Failed);
						notify = true;
					} else {
						tfqItem.setState(TransferQueueItem.TransferState.Pending);
						notify = false;
					}
					db.addTransferItem(tfqItem);
		            Log.i("FormReviewer", "Upload failed: ", e);
		            success = false;
				} finally {
					// The progress timer is stopped and the source stream closed whether the
					// upload succeeded or threw.
					timer.cancel();
					in.close();
				}
				mManager.cancel(currId);
				String header;
				if (!success) {
					header = failed;
					Thread.sleep(SLEEP_TIME);
				} else {
					header = complete;
					
					// After success, the interface model and the target folder's container model
					// are reloaded asynchronously.
					ContainerModel cModel = ContainerModel.getContainerModel(ifModel, tfqItem.getFolderId().toString());
					LoadModelTask itemTask = new LoadModelTask(ifModel);
				    itemTask.execute();
					
					LoadModelTask containerTask = new LoadModelTask(cModel);
					containerTask.execute();
					
					// If MainActivity is on top, it is started again with onlyRefresh so it
					// refreshes the target folder.
					if (isAppOnForeground(app)) {
						Intent intent = new Intent(app, MainActivity.class);
						intent.putExtra("parentId", Long.toString(tfqItem.getFolderId()));
						intent.putExtra("onlyRefresh", true);
			            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            	app.startActivity(intent);
		            }
					
					Context ctx = wrContext.get();
		            // For print items sent from a SendToActivity, a dialog for the print URL
		            // (server URL, print base path, file id) is shown on that activity's UI
		            // thread.
		            if (ctx != null && ctx instanceof SendToActivity) {
		            	final SendToActivity activity = (SendToActivity)ctx;
		            	final Long printFileIdF = printFileId;
		            	activity.runOnUiThread(new Runnable(){
		            		@Override
		            		public void run() {
		            			if (tfqItem.isPrint()) {
			            			try {
			    						String printUrl = ifModel.getInterfaceResult().getBaseUrls().getPrint();
			    						String url = String.format("%1$s%2$s%3$s", Model.serverUrl, printUrl, printFileIdF.toString());
			    						MenuBuilder.createWebActionsDialog(activity, url, null, null, null);
			            			} catch (Exception e) {
			            				Log.e(LOG_TAG, e.getMessage());
			            			}
		            			}
		            		}
		            	});
		            }
				}
	            
	            // On success the id is the file id's hashCode, so later uploads of the same file
	            // id reuse one notification; for 42 it is 42.
	            int currId2 = AndroidApplication.getNextNotificationId();
	            Intent notificationIntent1 = new Intent(context, MainActivity.class);
	            notificationIntent1.putExtra("parentId", Long.toString(tfqItem.getFolderId()));
	            if (printFileId != null) {
	            	notificationIntent1.putExtra("fileId", Long.toString(printFileId));
	            	currId2 = printFileId.hashCode();
	            }
	            // A unique data URI makes each intent distinct, so PendingIntent.getActivity with
	            // request code 0 does not hand back an earlier PendingIntent with old extras.
	            notificationIntent1.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
	            PendingIntent contentIntent1 = PendingIntent.getActivity(context, 0, notificationIntent1, 0);
	        	
	            NotificationCompat.Builder finalBuilder = new NotificationCompat.Builder(context)
	            .setSmallIcon(R.drawable.notification_icon);
	            finalBuilder.setTicker(header)
	            	.setContentTitle(header)
		            .setContentText(filedesc)
		            .setContentIntent(contentIntent1);
	            if(notify) {
	            	mManager.notify(currId2, finalBuilder.build());
	            }
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage()+"");
				e.printStackTrace();
				tfqItem.setState(TransferQueueItem.TransferState.Failed);
				db.addTransferItem(tfqItem);
			}
		}
		
		app.transferQueueThread = null;
	}
	
	 /**
	  * True only when the top activity of the most recent task is MainActivity.
	  */
	 private boolean isAppOnForeground(Context context) {
		    ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    List<ActivityManager.RunningTaskInfo> runningTaskInfoList =  activityManager.getRunningTasks(1);
		    ComponentName componentInfo = runningTaskInfoList.get(0).topActivity;
		    return (componentInfo != null && "com.jalranix.android.activities.MainActivity".equals(componentInfo.getClassName()));
	    }
	
	/**
	 * A null context clears the current reference instead of replacing it.
	 */
	public void setContext(Context context) {
		if (context == null) {
			if (wrContext != null) {
				wrContext.clear();
			}
		} else {
			wrContext = new WeakReference<Context>(context);
		}
	}
	
	public void setStopped(boolean isStopped) {
		this.isStopped = isStopped;
	}
	
	public boolean isStopped() {
		return this.isStopped;
	}

	public Handler getHandler() {
	
		return this.handler;
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}
}
