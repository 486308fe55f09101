package com.renvaren.tgv.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * The <code>TGVFile</code> is a class that carries out file operations using java code instead
 * of standard C code.
 *
 */
public final class TGVFile {

	/**
	 * The native initFile() call needs the context to be set first, because native callbacks use
	 * this object's context.
	 */
	public TGVFile(Context c)
	{
		context = c;
		initFile();
	}
	
	//
	// AssetStream
	// Simple class that tracks our stream and its size
	private class AssetStream {
		
		InputStream is;
		String fileType;
		public String filePath = null;
		public TGVFileSecure secureObject = null;
		public boolean isSecureFile = false;
		int fileSize = 0;
		int currentOffset = 0;
		
		AssetStream() throws Exception {
			
			     // Creating one fails when no secure object is registered, and fileOpen then
			     // returns null even for non-secure paths.
			     secureObject = new TGVFileSecure(TGVSecureFSRegister.
					                       getSecureObject());
		}
		
		void setStream(InputStream is) {
			this.is = is;
		}
		
		InputStream getStream() {
			return is;
		}
		
		void setSize(int fileSize) {
			this.fileSize = fileSize;
		}
		
		int getSize() {
			return fileSize;
		}
		
		void setType(String fileType) {
			this.fileType = fileType;
		}
		
		String getType() {
			return fileType;
		}
		
		void setCurrentOffset(int offset) {
			currentOffset = offset;
		}
		
		int getCurrentOffset() {
			return currentOffset;
		}
		
		void setMark() {
			// Marks with a read limit equal to the file size so that reset() can rewind from
			// anywhere in the file for backward seeks.
			is.mark(fileSize);
		}	
	}
	
	
	/**
	 * Seek position variables. These values should match the
	 * native TGVFileSeekPos enum values.
	 */
	public final static int		SEEK_SET = 0;		///< Seek from beginning of file
	public final static int		SEEK_CUR = 1;		///< Seek from current position
	public final static int		SEEK_END = 2;		///< Seek from end of file
	private final static String debugTag="TGVFile.java";     ///< Debug token		
	private final static String contentPrefix = "/content/";
	private final static String contentScheme =  "content://";
	private final static int BUFFERED_STREAM_SIZE = 4096;
	
	// Use a member context variable as the 'this' invocation we must use
	// when the callbacks are being used by qt's native layer is not the same
	// object that we want to work with
	private Context context;
	
	/**
	 * 
	 * @param pathname  the pathname of the file being opened
	 * @param flags     open mode, passed on when opening a secure file
	 */	
	public AssetStream fileOpen(String pathname, int flags){
		
		InputStream is = null;
		AssetStream as = null;
		
		try {
			as = new AssetStream();
														
			// TODO: Add check for a valid filesystem path (/content etc)
			if (pathname.startsWith(contentPrefix)) { 
				String contentName = contentScheme + 
				           pathname.substring(contentScheme.length() - 1, 
						                      pathname.lastIndexOf('/'));
				Uri uri = Uri.parse(contentName);
				ContentResolver cr = context.getContentResolver();
				ParcelFileDescriptor pfd = 
						                   cr.openFileDescriptor(uri, "r");
				as.setType(cr.getType(uri));
				int contentSize = BUFFERED_STREAM_SIZE;
				// handle the situation where contentOpenFileDescriptor 
				// returns a null
				// because it doesn't exist and pfd is null value 
				if (pfd != null) {
					// The buffer is sized to the whole file so the mark set later can cover it;
					// when the descriptor is null or the size is zero or unknown, 4096 bytes is used instead.
					long statSize = pfd.getStatSize();
					if (statSize > 0) {
						contentSize = (int) statSize;
					}
					pfd.close();
				}
				TGVLog.d(debugTag, "opening as a content file:" +
					                           contentName);
				is = new BufferedInputStream(cr.openInputStream(uri), 
				                                             contentSize);
			} else if(as.secureObject.isSecurePath(pathname)) {
				
				  // A secure file keeps no stream, so later reads, seeks and size queries all go
				  // through secureObject.
				  if(as.secureObject.fileOpen(pathname,flags)){
				  	
			     	 as.filePath = pathname;
			     	 as.isSecureFile = true;
				     return  as;
				  }
				 return null;
				
			} else if (pathname.contains(".mcf") || pathname.contains(".jpg")
					|| pathname.contains(".bks") || pathname.contains(".vcf") ||
					pathname.contains(".png")) {
				// Only names containing one of these extensions are opened from assets; any other
				// non-content, non-secure path returns null.
				TGVLog.d(debugTag, "opening as an asset");
				// TODO: Get a list of what files are acceptable
				is = context.getAssets().open(pathname,
						  AssetManager.ACCESS_RANDOM);
			
				
			} else {
				return null;
			}
			
			
			as.setStream(is);
			// available() is taken as the full file length, which the mark limit, seek clamping
			// and loadToByteArrayInputStream all depend on.
			as.setSize(is.available());
			// Theoretically have enough marks to cache an entire file. Fairly
			// ambitious, but if we can't mark we think of another solution
			as.setMark();
			TGVLog.d(debugTag, "is.markSupported():"+is.markSupported());
			TGVLog.d(debugTag, "File length is "+as.getSize());
			return as;
		} catch (Exception e) {
			// Error
			TGVLog.d(debugTag, "Error in Resource open: "+e);
			return null;
		}
	}


	/**
	 * 
	 * Closes an open file by closing its InputStream 

	 */
	public int fileClose(AssetStream stream){
		
		   // A secure file's stream is null, so it must be closed through the secure object
		   // instead.
		   if(stream.isSecureFile) {
			   
			   if(!stream.secureObject.fileClose()){
				   return -1;
			   }
			   return 0;
		   }
		   final InputStream is = stream.getStream();
		   try {
			  is.close();
			} catch (final IOException e) {
			       TGVLog.d(debugTag, "Error in Resource Close");
			       return -1;
			}
		    return 0;
    }

	/**
	 * 
	 * @param file     The file object of the file to be read from
	 * @param buffer   The buffer into which the data is read
	 * @param count    The number of bytes of data to be read
	 * @return an <code>int</code> denoting the number of bytes read.
	 */
	public int fileRead(AssetStream stream, final byte [] buffer,int count){
		
		int bytesRead = 0;
		
		if(stream.isSecureFile) {
			
			bytesRead = stream.secureObject.fileRead(buffer,count);
		}else {
			
			final InputStream is = stream.getStream();
			try {
				bytesRead = is.read(buffer, 0, count);
				// End of stream (-1) is reported as 0 bytes read, and -1 is returned only for an
				// IOException.
				if (bytesRead > 0) {
					int offset = stream.getCurrentOffset();
					offset = offset + bytesRead;
					stream.setCurrentOffset(offset);
				} else {
					bytesRead  = 0;
				}
			} catch (IOException e) {
				TGVLog.d(debugTag, "Read Error in Resource: ");
				bytesRead = -1;
			}
		}
		return bytesRead;
	}
	
	/**
	 * 
	 * @param stream The open file whose type has to be determined
	 * @return
	 */
	public String fileType(AssetStream stream){
		
	   return stream.getType();
		
	}
	/**
	 * 
	 * @param file      The file object of the file being operated on
	 * @param offset    Position of the file pointer from the start
	 *                  of file
	 * @param whence    Determines the origin of the seek (the page 
	 *                  of the file to seek from)
	 * @return an <code>int</code> denoting the new position, or -1 on failure.
	 */
	public int fileSeek(AssetStream stream, final int offset, final int whence){
		
		int seekSize;
		
		if(stream.isSecureFile) {
			
			seekSize = stream.secureObject.fileSeek(offset,whence);
		}else {
			
			final InputStream is = stream.getStream();
			seekSize = seek(stream, offset, whence);
			
			// A failed seek rewinds to the mark and skips forward to the last recorded offset, so
			// the stream position still matches currentOffset.
			if(seekSize<0){
			  // Restore the stream to the last known position
			  try {
				is.reset();
				is.skip(stream.getCurrentOffset());
				seekSize = -1;
			    } catch (IOException e) {
				  
				  TGVLog.d(debugTag,"Cannot seek in Resource "+e);
				  seekSize =-1;
			    }
			 }else{
				 // The recorded offset is updated only after a seek that succeeded.
				 stream.setCurrentOffset(seekSize);
			 }
		}
		return seekSize;
	}
	/**
	 * @param file The file object of the file
	 * @return size of the file
	 */
	public int fileSize(AssetStream stream){
		
		      if(stream.isSecureFile) {
		    	  
		    	  return  stream.secureObject.fileSize();
		      }
			   return stream.getSize();
	}
	
	/** Copies the source file to a destination file
	 * @param srcFilePath      String that holds the source file's path
	 * @param dstFilePath      String that holds the destination file's path
	 * 
	 * @return  <code>int</code>  representing if the copy was successful
	 * @return (0)  if the copy was successful
	 * @return (-1) if the copy was unsuccessful
	 */
    
	public int fileCopy(String srcFilePath,String dstFilePath){
		
		TGVFileSecure secureObject;		
		try {
			
			secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
			
		} catch (final Exception e) {
			
			
			return -1;
		}
		boolean bResult;
		
		// A copy is done only when both paths are secure; anything else returns -1.
		if((secureObject.isSecurePath(srcFilePath)) && 
		   (secureObject.isSecurePath(dstFilePath))){
			
			bResult = secureObject.fileCopy(srcFilePath,dstFilePath);
			return (bResult) ? 0 : -1;
		 }
	     return -1;
	
	}
	
	/** Deletes the file specified by <code>filePath</code>
	 * @param filePath the file's full path of the file to be deleted.
	 * 
	 * @return an <code>int</code> with one of the following values:
	 * <ul> <li> 0 is returned if the file was deleted successfully. </li>
	 *      <li> -1 is returned if the file was not successfully deleted. </li>
	 * </ul>
	 */
	
	public int fileDelete(String filePath){
		
		TGVFileSecure secureObject;		
		try {
			
			secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
			
		} catch (final Exception e) {
			
			
		return -1;
		}
		
		if((secureObject.isSecurePath(filePath))){
			
			boolean bResult;
			bResult = secureObject.fileDelete(filePath);
			return (bResult) ? 0 : -1;
		 }
	     return -1;
		
	}
	
	/** Checks if the file exists or not
	 * 
	 * @param filePath  the file's full path of the file to be checked.
	 * @return  <code>int</code> that tells if the file exists or not
	 * @return (1)  if the file exists
	 * @return (0)  if the file does not exist
	 * @return (-1) if the path is not a secure path
	 */
   
	public int fileExists(String filePath){
		
		
		TGVFileSecure secureObject;
		try {
			
			secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
			
		} catch (final Exception e) {
			
			return -1;
		}
		
		if((secureObject.isSecurePath(filePath))){
			
				return (secureObject.fileExists(filePath))?1:0;
		 }
	     return -1;
	}

	/** This class encapsulates the path, the list of all filDetails and the current
     *  index of the findClass
     *  
     */
	public class findClass { 
		
		String path; 		//File path
		String results []; 	//Folder/File Details.
		int resIndex;       //Current result pointer
	};
    
	/** Tells the first file in the specified directory
     * @param DirPath  holds the directory path whose first file details is required.
     * @return an  object of type <code>findClass</code> that contains the path,
     *  the list of all filDetails and the current index of the findClass
     * 
     *  
     */
		
   public findClass findFirst(String dirPath){
	   
		TGVFileSecure secureObject ;     //Holds the file system path of the device.
		try {
			
			secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
			findClass fObj = null;   // Holds the file details for the given path.
			String[] temp = null;   //Holds the list of dir details.
			if(secureObject != null){

				fObj =  new findClass();
				fObj.path = dirPath;
				temp = secureObject.getDirectoryListing(dirPath);
				if(temp == null){
					return null;
				}; 
				fObj.results = temp;
				// Starts at -1 so that the first findNext() moves to index 0; findAgain() before
				// any findNext() returns null.
				fObj.resIndex = -1;
				
			}
			else{
				return null;
			}
			return fObj;
			
		} catch (Exception e) {
		}
		return null;
	}
   /** 
    *  Returns the next file or folder in the directory
    *  
    *  @param findObject  an object of type findClass 
    */
   
   public String findNext(findClass object){
	   object.resIndex++;
	   // Once past the end, resIndex keeps growing with every call, but the range check stays
	   // false.
	   if((object.resIndex >= 0) && (object.results.length > object.resIndex)){
	       return object.results[object.resIndex];
	   }
	   return null;

   }
   
   /** Remains on the same index in the list as that of 
    *  last index that has been passed into <code>findClass</code> object
    *  
    *  @param findObject  an object of type <code>findClass</code> 
    */
   public String findAgain(findClass object){
	   
	   if((object.resIndex >= 0) && (object.results.length > object.resIndex)){
	       return object.results[object.resIndex];
	    }
	   return null;
   }
   
   /** Returns the properties of the file in the form of a TGVSecureFS.fileProperties
    *  object
    */
   
   public TGVSecureFS.fileProperties getFilePropertiesByPath(String param){
	   
	   TGVFileSecure secureObject;
		
		 TGVSecureFS.fileProperties temp_result = null;
		 
	   	 try {
	   			secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
	   			if(secureObject == null){
	   				
	   				return temp_result;
	   			}
	   		    
	   	 } catch (final Exception e) {
	   			
	   			return temp_result;
	   	 }
   
	   	temp_result = secureObject.getFileProperties(param);
   		return temp_result;
   }
   
   public TGVSecureFS.fileProperties getFilePropertiesByFD(AssetStream as){
	   
	   TGVFileSecure secureObject;
		
	     TGVSecureFS.fileProperties temp_result = null;
	 
	     try {
	   			secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
	   			if(secureObject == null){
	   				
	   				return temp_result;
	   			}
	   		    
	   	 } catch (final Exception e) {
	   			
	   			return temp_result;
	   	 }
  
	     temp_result = secureObject.getFileProperties(as.filePath);
        return temp_result;

   }
   
   public TGVSecureFS.fileProperties getFilePropertiesByEnum(findClass object){
	   
	   TGVFileSecure secureObject;
		
	 TGVSecureFS.fileProperties temp_result = null;
	 
   	 try {
   			secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
   			if(secureObject == null){
   				
   				return temp_result;
   			}
   		    
   	 } catch (final Exception e) {
   			
   			return temp_result;
   	 }
   
   	// Requires a current entry; when resIndex is -1 or past the end, the array index throws,
   	// because this line is outside the try.
   	temp_result = secureObject.getFileProperties(object.path + "/" + object.results[object.resIndex]);
    return temp_result;
	   
   }
   
   public boolean fileIsSecure(String filepath){
	   TGVFileSecure secureObject;
			
     try {
   			secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
   			if(secureObject == null){
   				
   				return false;
   			}
   		    
   	 } catch (final Exception e) {
   			
   			return false;
   	 }
     
     return secureObject.isSecurePath(filepath);
	   
   }
   
   public boolean fileFlush(AssetStream as){
	  
	       // Flush, truncate and write only go through the secure object, so they work only on
	       // handles opened as secure files.
	       if(as.secureObject.fileFlush()){
	    	   
	    	   return true;
	       }
           return false;
   }
   
   public boolean fileTruncate(AssetStream as, int newSize){
	   
	   if(as.secureObject.fileTruncate(newSize)){
	    	   
	    	   return true;
	       }
           return false;
   }
   
   public int fileWrite(AssetStream as,byte[] buffer, int count){
       
       return as.secureObject.fileWrite(buffer,count);
   }
   
   // TODO: - Make this entire operation native
	public ByteArrayInputStream loadToByteArrayInputStream(String resource){
		
	     ByteArrayInputStream byteArrayStream = null;
	     AssetStream stream = fileOpen(resource,0);
	     
	     if(stream != null){ // Check that we successfully opened the file
	    
	       // The buffer size comes from fileSize(), which asks the secure object for a secure
	       // file and uses available() at open time otherwise.
	       int size = fileSize(stream);
	       byte[] buffer = new byte[size];
	       byte[] chunk = new byte[size];
	       int total = 0;
	       int result = 0;
	       while (total < size) {
	           result = fileRead(stream,chunk,size - total);
	           if (result <= 0) {
	               break;
	           }
	           System.arraycopy(chunk, 0, buffer, total, result);
	           total += result;
	       }
	       
	       if(result != -1) {// Check we actually read in the file
	    	   
	           byteArrayStream = new ByteArrayInputStream(buffer);
	       }
	       fileClose(stream);
	   }
	    return byteArrayStream;
	}

	private int moveOffset(AssetStream stream, int offset) {
	
		int currentOffset = stream.getCurrentOffset();
		final InputStream is = stream.getStream();
		try {
			if (offset < currentOffset) {
				// Moving backwards rewinds to the mark at offset 0 and skips forward; if that skip
				// moves nothing, it skips back to the old offset.
				is.reset();
				int bytesRead = (int) is.skip(offset);
				if (offset != 0 && bytesRead == 0) {
					is.skip(currentOffset);
				} else {
					// This takes the real number of bytes skipped, which may be less than what was
					// asked for.
					currentOffset = bytesRead;
				}
			} else {
				int bytesRead = (int) is.skip(offset - currentOffset);
				if (bytesRead > 0) {
					currentOffset += bytesRead;
				}
			}
			// Example: size 100, offset 150 clamps the offset to 100, so the recorded offset never
			// passes the end.
			if (currentOffset > stream.getSize()) {
				currentOffset = stream.getSize();
			}
			return currentOffset;
		} catch (IOException e) {
			TGVLog.d(debugTag, "Seek Error in Resource: "+e);
			return -1;
		}
	}

	// User has selected a lseek option that isn't supported...instead return
	// inputstream to correct seek
	private int seek(AssetStream stream, int offset, int whence) {

		int seekValid = -1;
		if (whence == SEEK_SET) {
			// Using an assetfiledescriptor would have been more efficient
			// we can't seek to a position less than 0
			if (offset >= 0) {
				// Negative offsets are rejected and return -1.
				seekValid = moveOffset(stream, offset);
			}
		} else if (whence == SEEK_CUR) {
			// we should never seek somewhere less than 0
			int totalOffset = stream.getCurrentOffset() + offset;
			// A negative total is passed on unchecked; moveOffset then takes the backward branch,
			// and skip with a negative count moves nothing.
			seekValid = moveOffset(stream, totalOffset);

		} else if (whence == SEEK_END) {
			// Offset must not be positive
			if (offset <= 0) {
				// Example: size 100, offset -10 seeks to 90; a positive offset returns -1.
				int totalOffset = stream.getSize() + offset;
				seekValid = moveOffset(stream, totalOffset);
			}
		} else {
			// Unknown origin
			seekValid = 1;

		}
		return seekValid;

	}
	
	// called from QT when the session ends, so that resources are freed.
	private void closeResources()
	{
		TGVLog.d(debugTag, "closeResources called");
		freeResources();
	}
	
    private native void initFile();
    private native void freeResources();
    
}
