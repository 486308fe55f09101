/*
 * Downloads the media file behind one URL, definition id and URL type into a disk cache and hands
 * it back as a decoded bitmap. getMediaModel shares one instance per identifier, held through soft
 * references in the inherited instances map. loadModel picks an inherited load path depending on
 * whether the cache file already exists. processNetworkResult then streams the body into a ".part"
 * file, notifies observers of progress, and renames the file into place unless cancel() was
 * called. getBitmap decodes the cached file on demand and keeps the result behind a soft
 * reference, so memory pressure can drop it and a later call decodes it again.
 */
package com.jalranix.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.client.cache.CacheManager;
import com.jalranix.android.client.cache.CacheResult;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.client.json.ViewerContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;

public class MediaModel extends Model {

	public final static String PROGRESS_CHANGE = "PROGRESS_CHANGE";
	
	private String url;
	private String definitionId;
	private ViewerContext.UrlType type;
	private long percentComplete;
	private boolean loaded;
	private String fileName;
	/**
	 * Atomic so that a cancel() from another thread is seen by the download loop, which checks it
	 * once per buffer; loadModel resets it to false before each load.
	 */
	private AtomicBoolean cancel = new AtomicBoolean();
	/**
	 * When the collector clears this reference, getBitmap decodes the bitmap again from the cache
	 * file.
	 */
	private SoftReference<Bitmap> srBitmap;
	private String mimetype;
	private boolean imageDecodeError;
	private boolean openForView=true;
	private boolean doLoadAgain = true;
	/**
	 * One-shot flag: set by makeDummyPdfCopy() and cleared after the next completed download has
	 * been copied.
	 */
	private boolean makeDummyPdfCopy;
	private CacheFileIdentificator fileIdentificator;
	private DataItem di;
	private String rcid;
	private String parentId;
	
	/**
	 * Model is singleton based on URL => only one model instance of URL
	 */
	public static MediaModel getMediaModel(String definitionId, String url, ViewerContext.UrlType type) {
		
		clearInvalidInstances();
		
		// Built in the same format as getIdentifier(), because getDefinitionType() returns
		// "images"; if the two formats differ, lookups miss and a second instance is created for
		// the same URL.
		String identificator = "images-"+definitionId+"-"+type.toString() + "-" + url;
		SoftReference<Model> mm_ = instances.get(identificator);
		MediaModel mediaModel = null;
		// The soft reference may already be cleared, which leaves mediaModel null so that a fresh
		// instance replaces the entry.
		if (mm_!=null)
			mediaModel = (MediaModel)mm_.get();
		
		if (mediaModel == null) {
			mediaModel = new MediaModel(definitionId, url, type); 
			instances.put(mediaModel.getIdentifier(), new SoftReference<Model>(mediaModel));
			Log.d(TAG, "Loading new mediamodel: " + mediaModel.getIdentifier());
		}
		
		return mediaModel;
	}	
	
	/**
	 * Use media models singletone generator: <code>getMediaModel(definitionId, url, type)</code>
	 * @param url Url to check in cache
	 * @param type url type
	 */
	private MediaModel(String definitionId, String url, ViewerContext.UrlType type) {
		this.definitionId = definitionId;
		this.fileIdentificator = new CacheFileIdentificator(getDefinitionType(), 
															definitionId, type);
		this.url=url;
		this.type=type;
	}

	@Override
	public String getAPIUrl() {
		// The URL is appended directly to serverUrl with no separator, so any slash between them
		// must already be in one of the two values.
		String result = String.format("%1$s%2$s", serverUrl, url);
		return result;
	}

	@Override
	public Map<String, String> getParameters() {
		//no parameters
		return null;
	}

	@Override
	public void invalidateModel(boolean refetchModel) {
	}

	@Override
	public String getDefinitionType() {
		return "images";
	}

	@Override
	public String getDefinitionId() {
		return definitionId;
	}

	@Override
	public String getIdentifier() {
		return this.getDefinitionType() + "-" + this.getDefinitionId() + "-" + this.type.toString() + "-" + this.url;
	}

	/**
	 * Indicates if model is succesfully fetched from network.
	 */
	@Override
	public boolean isLoadedInMemory() {
		return loaded;
	}

	@Override
	public boolean loadModel() {
		File cfile = fileIdentificator.getFile();
		// Clears an earlier cancel so that it does not stop the new download at its first buffer.
		cancel.set(false);
		
		// An existing cache file selects the flag variant of the inherited load; the log text
		// calls that path network-only.
		if (cfile != null && cfile.exists()) {
			Log.d(TAG, "Loading model only from network");
			return super.loadModel(true);
		} else {
			Log.d(TAG, "Loading model from cache & network");
			return super.loadModel();
		}
	}
	
	@Override
	public void processCacheResult() {

		File cache = getCacheFileIdentificator().getFile();
		// A cache hit is judged only by the file existing, so the empty file written for a
		// zero-byte download also counts as success.
		if (cache!=null && cache.exists()) {
			
			cacheResultType = CacheResultType.SC_OK;
			modelResultType = ModelResult.SUCCESS;
			setChanged();
			
		} else {
			cacheResultType = CacheResultType.SC_ERROR;
		}
		
	}

	@Override
	public void processNetworkResult(InputStream inputStream) {

		super.processNetworkResult(inputStream);
		// If tryAgain is already set, it is cleared and this call handles nothing; otherwise the
		// result is handled, and tryAgain ends false, or true after an exception.
		if (!tryAgain.compareAndSet(true, false)) {
			switch (networkResultType) {
			case SC_OK:
				networkErrorCounter = 0;
				long totalDownloaded = 0;
				OutputStream os = null;
				try {
					if (cacheEnabled) {
						File saveTo = fileIdentificator.getFile();
						// Writing to a ".part" sibling keeps a partial download from looking
						// complete, since processCacheResult and getBitmap only test whether the
						// final file exists.
						File saveToPart = new File(saveTo.getAbsolutePath() + ".part");
						if (saveToPart != null) {
							os = new FileOutputStream(saveToPart);
								
							int read = 1;
							byte buffer[] = new byte[8192];
							boolean eof = false;
							long lastPercentUpdate = -1;
							
							while (!eof && !isCancelling()) {
								read = inputStream.read(buffer);
								if (read == -1) {
									eof = true;
								} else {
									os.write(buffer, 0, read);
									totalDownloaded=totalDownloaded+(long)read;
									// Integer percentage of the content length, e.g. 3000 of 12000
									// bytes gives 25. Observers are notified only when this value
									// rises, not on every buffer.
									long percent = (100 * totalDownloaded) / cacheResult.getContentLength() ;
									if (percent > lastPercentUpdate) {
										lastPercentUpdate = percent;
										percentComplete = lastPercentUpdate;
										setChanged();
										notifyObservers(UpdateType.PROGRESS_CHANGED);
									}
								}	
							}
							
							os.flush();
							os.close();

							// Set even when the download was cancelled.
							loaded = true;
							if (!isCancelling()) {
								// An empty body has no data to rename, so an empty final file is
								// created so that the existence checks still succeed.
								if (totalDownloaded == 0) {
									fileIdentificator.getFile().createNewFile();
								} else {
									saveToPart.renameTo(saveTo);
								}

								cacheResult.setDefinitionType(this.getDefinitionType());
								cacheResult.setDefinitionId(this.getDefinitionId());
								cacheResult.setDefinitionSubtype(this.getType().toString());
								CacheManager.saveResultToCache(fileIdentificator, cacheResult);
								networkResultType = NetworkResultType.SC_OK;
								modelResultType = ModelResult.SUCCESS;
								// The downloaded file and a copy of its cache metadata are also
								// stored under the PDF URL type for the same definition id, so a
								// lookup by that type finds the file.
								if (makeDummyPdfCopy) {
									CacheResult cresult = new CacheResult(getDefinitionType(), 
											getDefinitionId(), 
											cacheResult.getLastModified(), 
											cacheResult.getETag(),
											cacheResult.getExpires(),
											cacheResult.getMimeType(),
											cacheResult.getEncoding(),
											cacheResult.getHttpStatusCode(),
											cacheResult.getContentLength());
									CacheFileIdentificator fi = new CacheFileIdentificator(getDefinitionType(),
																definitionId,
																ViewerContext.UrlType.PDF);
									File dummyCopy = fi.getFile();
									if (dummyCopy!=null) {
										IOUtils.copy(new FileInputStream(saveTo),
													 new FileOutputStream(dummyCopy));
										CacheManager.saveResultToCache(fi, cresult);
									}
									makeDummyPdfCopy = false;
								}
								setChanged();
							} else {
								// download cancelled
								Log.d(TAG,"download cancelled");
								networkResultType = NetworkResultType.SC_CANCELLED;
								cacheResult.setEtag(null);
							}
						}
					}					
				} catch (IOException ex) {
					// The early return skips the final tryAgain.set(false), so the flag stays true
					// for the caller.
					Log.e(TAG, "" + ex.getMessage());
					networkResultType = NetworkResultType.SC_ERROR;
					tryAgain.set(true);
					return;
				} catch (Exception ex) {
					Log.e(TAG, "" + ex.getMessage());
					networkResultType = NetworkResultType.SC_ERROR;
					tryAgain.set(true);
					return;
				}
				
				break;
			case SC_NOT_MODIFIED:
				// The server reports no change, but the local file is gone, so the cache entry for
				// this type and id is removed.
				File cfile = fileIdentificator.getFile();
				if (cfile==null || !cfile.exists()) {
					CacheManager.removeMediaCacheItem(String.valueOf(this.type), this.definitionId);
				}
				break;
			default:
			   break;
			}
			tryAgain.set(false);
		}
	}

	public boolean cancel() {
		Log.w(TAG,"loading cancel");
		// Returns true only for the first cancel since the flag was last reset; later calls return
		// false.
		return this.cancel.compareAndSet(false, true);
	}

	public ViewerContext.UrlType getType() {
		return type;
	}

	public long getPercentComplete() {
		return percentComplete;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getFilename() {
		return fileName;
	}

	public void setFilename(String fileName) {
		this.fileName = fileName;
	}

	public String getMimeType() {
		// An explicitly set MIME type wins, then the one from the cached response; otherwise the
		// result is null.
		return mimetype!=null ? mimetype : 
			   cacheResult!=null ? cacheResult.getMimeType() : null;
	}

	public void setMimeType(String mimetype) {
		this.mimetype = mimetype;
	}
	
	public boolean getOpenForView() {
		return openForView;
	}
	
	/**
	 * Enables or disables opening element after download.
	 */
	public void setOpenForView(boolean openForView) {
		this.openForView=openForView;
	}
	
	/**
	 * Synchronized so that concurrent callers take turns: the second finds the bitmap the first
	 * stored instead of decoding the file again.
	 */
	public synchronized Bitmap getBitmap() {
		
		Bitmap d = null;
		
		if (srBitmap!=null && srBitmap.get()!=null) {
			d = srBitmap.get();
		}
		
		// The cache file is decoded only when no bitmap is held and
		// CacheManager.verifyExternalStorage() passes; otherwise null is returned.
		if (d==null && CacheManager.verifyExternalStorage() ) {
			File file = fileIdentificator.getFile();
			if (file!=null && file.exists()) {
				InputStream inputStream = null;
				try {
					inputStream = new FileInputStream(file);
					d = BitmapFactory.decodeStream(inputStream);
					
					if (d!=null) {
						setBitmap(d);
					} else {
						Log.w(TAG, "Image cannot be decoded: "+file.getAbsolutePath());
						// Once set, this flag is not cleared anywhere in this class.
						imageDecodeError=true;
					}
				} catch (FileNotFoundException ex) {
					Log.e(TAG, "File not found " + ex.getMessage());
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "OutOfMemoryError: bitmapDecode " + e.getMessage());
					// The error is swallowed: the method returns null and only requests a garbage
					// collection.
					System.gc();
				} catch (Exception ex) {
					Log.e(TAG, "Unknown error " + ex.getMessage());
				} finally {
					IOUtils.closeQuietly(inputStream);
				}
				
			}
		}
		return d;
	}
	
	public void setBitmap(Bitmap d) {
		
		srBitmap = new SoftReference<Bitmap>(d);

	}
	
	@Override
	public CacheFileIdentificator getCacheFileIdentificator() {
		// Created lazily from the same definition type, id and URL type as fileIdentificator.
		if (cacheFileIdentificator == null) {
			cacheFileIdentificator = new CacheFileIdentificator(getDefinitionType(), getDefinitionId(),
					this.type);
		}
		return cacheFileIdentificator;
	}

	public boolean isDoLoadAgain() {
		return doLoadAgain;
	}

	public void setDoLoadAgain(boolean doLoadAgain) {
		this.doLoadAgain = doLoadAgain;
	}
	
	/**
	 * Arms the PDF copy for the next download that completes without being cancelled.
	 */
	public void makeDummyPdfCopy() {
		makeDummyPdfCopy = true;
	}

	public boolean isImageDecodeError() {
		return imageDecodeError;
	}

	public boolean isCancelling() {
		return cancel.get();
	}

	public void setCancelling(boolean cancelling) {
		this.cancel.set(cancelling);
	}

	public DataItem getDataItem() {
		return di;
	}

	public void setDataItem(DataItem di) {
		this.di = di;
	}

	public String getRcid() {
		return rcid;
	}

	public void setRcid(String rcid) {
		this.rcid = rcid;
	}
}
