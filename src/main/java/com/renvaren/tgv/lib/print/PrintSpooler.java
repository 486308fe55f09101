package com.renvaren.tgv.lib.print;

import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVLog;

import java.io.File;
import java.util.EventListener;

/**
 * Spools printed pages to image files in a spool directory.
 */
public final class PrintSpooler
{
   private static final String debugTag = "Print Spooler";
   private static final int NUM_BANDS     = 4;
   private static final int JPEG_QUALITY = 100;
   // A sequentially numbered spool directory is created below the base directory,
   // trying at most MAX_PRINT_DIRS numbers. If none can be created an error is returned.
   private static final int MAX_PRINT_DIRS = 50;
   private final TGVPrint tgvprint;
   /**
    * The constructor sets this to null, so this value is never used; spoolPages must supply the
    * base before cleanupSpoolDir or getSpooledPath are called.
    */
   private String spoolDirBase="/sdcard/renvaren-print/";
   private String spoolDir;
   private int    currentPageIndex;
   private TGVPrintEventAdapter tgvPrintListener;
   private PrintSpoolerEventListener listener;
   
   /**
    * A listener for spooling events.
    */
   public interface PrintSpoolerEventListener extends EventListener
   {
      /**
       * Notification that spooling has finished. On failure the spool
       * directory has already been cleaned up.
       * 
       * @param result
       *           indicates success or failure.
       */
      void onPrintSpoolerComplete(boolean result);

      /**
       * Notification of spooling progress.
       * 
       * @param page
       *           the page being spooled
       * @param percentComplete
       *           how much of the whole job is complete.
       */
      void onPrintSpoolerProgress(int page, int percentComplete);
   }

   public PrintSpooler(final PrintSpoolerEventListener listener) {
	   this.listener=listener;
	   tgvPrintListener=null;
	   tgvprint = TGVPrint.getInstance();
	   printPageInitialised=false;
	   spoolDirBase=null;
	   spoolDir=null;
   }

   /**
    * Queues the spooling of a number of pages and returns immediately. Each
    * page is written to a file in a newly created spool directory below
    * <code>spoolDir</code>. The listener is notified of progress and of
    * completion.
    * 
    * @param pages
    *           An array of pages numbers to spool, starting from page one.
    * @param dpi
    *           The angular resolution.
    * @param width
    *           The image width in pixels.
    * @param height
    *           The image height in pixels.
    * @param spoolDir
    *           The base directory under which the spool directory is created.
    * @return whether spooling of the first page was queued
    */
   public boolean spoolPages(final int[] pages, final int dpi, final int width, final int height,
         String spoolDir)
   {
      TGVLog.d(debugTag, "spoolPages");
      spoolDirBase = spoolDir;

      // Start with a fresh spool directory
      cleanupSpoolDir();

      // Make it again
      File spoolDirFile = new File(spoolDirBase);
      spoolDirFile.mkdirs();

      // Try to create the sequentially numbered spool directories in turn
      int counter;
      // The loop stops at the first number whose directory is newly created. Because the base was
      // emptied first, that is normally "0/"; higher numbers are tried only when mkdirs fails.
      for (counter=0; counter<MAX_PRINT_DIRS; counter++)
      {
    	  this.spoolDir = spoolDirBase + counter + "/";
    	  File spoolDirFile2 = new File(this.spoolDir);
    	  if (spoolDirFile2.mkdirs())
    		  break;
      }

      // The counter reaches MAX_PRINT_DIRS only if all 50 attempts failed. In that case no
      // listener has been registered yet, so there is nothing to remove.
      if (counter == MAX_PRINT_DIRS)
      {
  	     // creation of the spool dir failed
    	  TGVLog.d(debugTag, "Failed to create a spool directory");
    	  return false;
      }
      
      // Spooling runs as a callback chain for each page: getPageSizes, then onPageSize, then
      // printPageInitialise, then onInitialised, then printBand(0), then onBandAvailable for each
      // band, then printPageFinalise, then onFinalised, then the next page.
      tgvprint.addPrintEventListener(tgvPrintListener = new TGVPrintEventAdapter()
	  {
          @Override
		public void onPageSize(TGVPrintPageSizeEvent event)
		  {
              final int pageNum = pages[currentPageIndex];
              // The buffer holds one band, at two bytes per pixel times a quarter of the height.
              // For example, 800x1000 gives 800*2*250 = 400000 bytes. Integer division drops any
              // remainder rows.
              final byte[] imageOut = new byte[width*2*(height/NUM_BANDS)];
              final String fileName = getSpooledPath(pageNum);
              com.renvaren.tgv.lib.TGVLog.d(debugTag, "onPageSize callback");
              if (listener != null)
              {
            	  final int progress = calculateProgress(currentPageIndex, pages.length, 0);
            	  listener.onPrintSpoolerProgress(pageNum, progress);
              }
              // printPageInitialise takes a zero-based page number, while pages holds numbers
              // starting at one, so 1 is subtracted.
              if (TGVCommandResult.COMMAND_QUEUED !=
                  tgvprint.printPageInitialise(fileName, JPEG_QUALITY, pageNum-1,
                                        dpi, imageOut, width, height, true, true))
              {
                  notifyAndCleanup(false);
              }
		  }

          @Override public void	onInitialised()
          {
              com.renvaren.tgv.lib.TGVLog.d(debugTag, "onInitialised callback");
              // This flag is set before printBand is called, so a failure from here on still
              // finalises the page in notifyAndCleanup.
              printPageInitialised = true;
              if (TGVCommandResult.COMMAND_QUEUED != tgvprint.printBand(0))
              {
                  notifyAndCleanup(false);
              }
          }
          
          @Override public void onFinalised()
          {
              com.renvaren.tgv.lib.TGVLog.d(debugTag, "onFinalised callback");
              printPageInitialised = false;
              // The index advances only after the page has been finalised, so callbacks for the
              // current page always read a valid pages entry.
              currentPageIndex++;
              if (currentPageIndex<pages.length)
              {
                  if (TGVCommandResult.COMMAND_QUEUED != tgvprint.getPageSizes())
                  {
                      notifyAndCleanup(false);
                  }
              }
              else
                  notifyAndCleanup(true);
          }

          @Override public void onBandAvailable(TGVPrintBandEvent event)
          {
              com.renvaren.tgv.lib.TGVLog.d(debugTag, "onBandAvailable callback");
              if (listener != null)
              {
            	  final int pageNum = pages[currentPageIndex];
            	  // Band numbers start at zero, so one is added to give the count of bands
            	  // finished on this page.
            	  final int progress = calculateProgress(currentPageIndex, pages.length, 
            			  								event.getBandNumber() + 1); 
                  listener.onPrintSpoolerProgress(pageNum, progress);
              }
              if (event.getMoreToGo())
              {
                  if (TGVCommandResult.COMMAND_QUEUED !=
                      tgvprint.printBand(event.getBandNumber() + 1))
                  {
                      notifyAndCleanup(false);
                  }
              }
              else
              {
                  // No explicit band request follows; onFinalised moves to the next page or
                  // completes the job.
                  tgvprint.printPageFinalise();
              }
              
          }
	  });

      // Begin spooling of page 1
      currentPageIndex = 0;
      // This value only tells whether the first step was queued. Later failures, and success,
      // arrive through onPrintSpoolerComplete.
      if (TGVCommandResult.COMMAND_QUEUED != tgvprint.getPageSizes())
      {
         tgvprint.removePrintEventListener(tgvPrintListener);
         return false;
      }
      return true;
   }

   /**
    * Gets the path to the spool file of a specific page.
    * 
    * @param pageNo
    *           the page to retrieve
    * @return a clean path (no file:// prefix) to the file containing the
    *         data for that page
    */
   public String getSpooledPath(final int pageNo)
   {
      // The result depends on the current spoolDir, so it gives a valid path only after spoolPages
      // has chosen a directory.
      return spoolDir + "page-" + pageNo + ".jpg";
   }

   // Private implementation of directory deletion
   private static void deleteContents(File file, boolean thisFile)
   {
      // Recursively iterate
      if (file.isDirectory())
      {
         // listFiles can return null on an I/O error, and then the loop would throw.
         File[] files = file.listFiles();
         for (int i = 0; i < files.length; i++)
         {
            deleteContents(files[i], true);
         }
      }
      // When thisFile is false, only the children are deleted, so the base directory itself stays
      // in place.
      if (thisFile && file.delete() == false)
         TGVLog.d(debugTag, "deleteContents(" + file.getPath() + ") failed");
   }

   /**
    * Deletes the contents of the spool base directory.
    */
   public void cleanupSpoolDir()
   {
      File spoolDirFile = new File(spoolDirBase);
      TGVLog.d(debugTag, "cleanupSpoolDir(" + spoolDirBase + ")");
      // A base that is missing or is not a directory is skipped. A null base makes new File throw.
      if (spoolDirFile.isDirectory()) deleteContents(spoolDirFile, false);
   }
   
   /**
    * Ends spooling: cleans up on failure, removes the TGVPrint event listener,
    * finalises any initialised page and notifies the listener.
    */
   private void notifyAndCleanup(boolean success)
   {
      if (!success)
         cleanupSpoolDir();
      
      // The listener is removed before finalising, so that finalise does not trigger onFinalised
      // and advance or complete the job a second time.
      tgvprint.removePrintEventListener(tgvPrintListener);
      
      if (printPageInitialised)
      {
          tgvprint.printPageFinalise();
      }
      
      // Notify the listener, if any
      if (listener != null)
          listener.onPrintSpoolerComplete(success);      
   }
   
   /**
    * Calculates progress within the spooling operation.
    * 
    * @param currentPage
    *           the (zero based) current page index
    * @param numberOfPages
    *           the total number of pages being operated on
    * @param spooledProgressPercent
    *           the number of bands completed on the current page
    * @return overall progress
    */
   private static int calculateProgress(int currentPage, int numberOfPages, int spooledProgressPercent)
   {
	   // Integer division happens before the float is stored. For example, with 3 pages each page
	   // counts as 33, so the final page tops out near 99 rather than 100.
	   final float onePagePercent = 100/numberOfPages; 
	   final float totalComplete = currentPage * (onePagePercent);
	   // spooledProgressPercent holds a band count, not a percentage. With 2 pages and 2 bands
	   // done, this gives 50 + (2*50/4)/100 = 50.25, so the band share is divided by 100 a second
	   // time.
	   final float totalCompleteIncSpooled = totalComplete + ((spooledProgressPercent * onePagePercent/NUM_BANDS)/100f);
	   return (int)totalCompleteIncSpooled;
   }
   
   private boolean printPageInitialised;
}
