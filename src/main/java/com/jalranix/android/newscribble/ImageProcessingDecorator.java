/*
 * Turns a camera photo into a new PDF page. addScanPage starts the camera and keeps the target
 * MediaStore URI in the shared UState. readImageNameFromMediaStore turns that stored URI back into
 * a file path, so it only works after addScanPage has set it. processImageScan reads the image
 * size and shrinks the image into a temporary JPEG if it is too large. It then builds a Letter or
 * A4 page turned to match the photo, centers the image on it, and either replaces the first page
 * or inserts the page after the one being viewed.
 */
package com.jalranix.android.newscribble;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.jalranix.android.newscribble.SettingsState.Decorators;
import com.jalranix.android.scribble.R;
import com.jalranix.android.scribble.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

import soldebex.Common.PDFNetException;
import soldebex.PDF.Element;
import soldebex.PDF.ElementBuilder;
import soldebex.PDF.ElementWriter;
import soldebex.PDF.Image;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Page;
import soldebex.PDF.PageIterator;
import soldebex.PDF.Rect;

public class ImageProcessingDecorator extends Decorator {

    /**
     * Request code passed to startActivityForResult; the camera result comes back tagged with this
     * value.
     */
    final static public int PICTURE_REQUEST_CODE = 987; //image capture request.
    public final static String LOG_TAG = ImageProcessingDecorator.class.getSimpleName();

    private RelativeLayout parent;

    /**
     * Made visible by processImageScan once an insertion leaves more than one page, because a lone
     * page has nothing to delete.
     */
    private ImageButton pageDeleteButton;

    public ImageProcessingDecorator(Component next) {
        super(next);

    }

    /**
     * The isCreated guard makes the view lookups run once. They need the fragment's view and the
     * page toolbar to exist already.
     */
    @Override
    public void onCreate (Decorators... allAddedDecorators) {
        if (!isCreated) {
            super.onCreate(allAddedDecorators);
            parent = (RelativeLayout) getFragment().getView().findViewById(R.id.scribble_content);
            RelativeLayout pageToolbar = (RelativeLayout) parent.findViewById(R.id.page_toolbar);
            pageDeleteButton = (ImageButton) pageToolbar.findViewById(R.id.page_delete);

        }
    }

    /**
     * Inserting an empty MediaStore row first gives the camera a URI to write the full-size
     * picture to. The URI is stored in UState so the path can be looked up after the camera
     * returns.
     */
    public void addScanPage() {
        final Activity currentActivity = getFragment().getActivity();
        PackageManager pm = currentActivity.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String fileName = "" + System.currentTimeMillis() + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, fileName);
            getUState().setmCapturedImageURI(currentActivity.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUState().getmCapturedImageURI());
            currentActivity.startActivityForResult(takePictureIntent, PICTURE_REQUEST_CODE);
        } else {
            // Without a camera feature, only a toast is shown and the stored URI is left
            // unchanged.
            CharSequence text = getFragment().getActivity().getString(R.string.camera_unavailable);
            Toast toast = Toast.makeText(currentActivity, text, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Queries the URI saved by addScanPage for its DATA column and returns the value from the
     * first row, which is the picture's file path.
     */
    public String readImageNameFromMediaStore() {
        // look up the file path of the captured picture
        String[] projection = {MediaStore.Images.Media.DATA};
        ContentResolver cr = getFragment().getSherlockActivity().getContentResolver();
        Cursor cursor = cr.query(getUState().getmCapturedImageURI(), projection, null, null, null);
        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return  cursor.getString(column_index_data);
    }

    public void processImageScan(String imagePath, boolean isFirstPage) {

        // A null path returns before the document lock is taken, so there is nothing to release.
        if (imagePath == null) {
            return;
        }

        final SherlockFragmentActivity currentActivity = getFragment().getSherlockActivity();
        PDFViewCtrl mPDFView = getPDFViewCtrl();
        PDFDoc mPDFDoc = mPDFView.getDoc();

        final Locale locale = Locale.getDefault();
        // Multiplying a page size in points by this factor gives the largest pixel size kept for
        // the image. For example, Letter 612x792 becomes 1700x2200.
        double pdfScaleFactor = 2.7777777777777777;
        Bitmap bitmap;
        File tmp_pdf;
        tmp_pdf = null;
        try {
            int currentPage = 0;
            // Write lock on the document, held for all page removal, creation and insertion, and
            // released in the finally block.
            mPDFView.docLock(true);
            // For the first scan, the existing page 1 is removed and the new page is pushed to the
            // back later. Otherwise the current page number is remembered so the new page can
            // follow it.
            if (isFirstPage) {
                PageIterator page = mPDFDoc.getPageIterator(1);
                mPDFDoc.pageRemove(page);
                CharSequence text = getFragment().getActivity().getString(R.string.scan_more_pages);
                Toast toast = Toast.makeText(currentActivity, text, Toast.LENGTH_LONG);
                toast.show();
            } else {
                currentPage = mPDFView.getCurrentPage();
            }

            File tmpImage = new File(imagePath);
            // The temporary file sits in the external cache directory and takes its prefix from
            // the image file name.
            tmp_pdf = File.createTempFile(tmpImage.getName(), null, currentActivity.getExternalCacheDir());

            Rect pgrect;
            // use this rectangle to maintain point units.
            String country = locale.getCountry();
            // US and Canada get Letter size in points; every other country gets A4.
            if (Locale.US.getCountry().equals(country) || Locale.CANADA.getCountry().equals(country)) {
                pgrect = new Rect(0.0, 0.0, 612.0, 792.0); // 8.5"x11"
            } else {
                pgrect = new Rect(0.0, 0.0, 595, 842); //A4 Paper size
            }

            // set orientation of pdf pages based on width and height of the picture
            Page page;
            Rect imageDimReq;

            // query a picture itself to see its width and height.
            BitmapFactory.Options dbo = new BitmapFactory.Options();
            // Decodes only the width and height, so the full photo is not loaded into memory here.
            dbo.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(tmpImage.getAbsolutePath()), null, dbo);
            int orgImageW = dbo.outWidth;
            int orgImageH = dbo.outHeight;

            // if orgImageH > orgImageW then portrait
            // else landscape
            if (orgImageH > orgImageW) {
                page = mPDFDoc.pageCreate(pgrect);
                imageDimReq = new Rect(0, 0, pgrect.getWidth() * pdfScaleFactor, pgrect.getHeight() * pdfScaleFactor);
            } else {
                // for landscape, page width and height are swapped
                page = mPDFDoc.pageCreate(new Rect(0, 0, pgrect.getHeight(), pgrect.getWidth()));
                // and the ideal image dimension is swapped as well
                imageDimReq = new Rect(0, 0, pgrect.getHeight() * pdfScaleFactor, pgrect.getWidth() * pdfScaleFactor);
            }

            // Get page height and width
            // We use these to calculate where the bottom-left coordinate of the
            // image we put on the page needs to be.
            double pgHeight = page.getPageHeight();
            double pgWidth = page.getPageWidth();

            // a picture larger than the ideal image dimension is shrunk to fit it.
            ElementBuilder builder = new ElementBuilder();
            ElementWriter writer = new ElementWriter();
            writer.begin(page);
            Element element;

            int newImageW;
            int newImageH;
            double fitWidth;
            double fitHeight;
            double zoomFactor;
            newImageH = orgImageH;
            newImageW = orgImageW;
            // Shrinks when either side is over the limit. Example: a 3264x2448 photo on a Letter
            // landscape page has a limit of 2200x1700, so 3264 > 2200 triggers scaling.
            if ((orgImageW > imageDimReq.getWidth()) || (orgImageH > imageDimReq.getHeight())) {
                try {
                    bitmap = Util.scaleBitmap(imagePath, imageDimReq.getWidth(), imageDimReq.getHeight());
                } catch (OutOfMemoryError e) {
                    bitmap = Util.ShrinkBitmap(imagePath, imageDimReq.getWidth(), imageDimReq.getHeight());
                }

                newImageH = bitmap.getHeight();
                newImageW = bitmap.getWidth();
                ByteArrayOutputStream bosmLayout = new ByteArrayOutputStream();
                // The shrunk bitmap is written as a quality-80 JPEG into the temporary file, which
                // Image.create reads below.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bosmLayout);
                byte[] bitmapmLayout = bosmLayout.toByteArray();
                FileOutputStream fos = new FileOutputStream(tmp_pdf);
                fos.write(bitmapmLayout);
                fos.close();
            } else { //only shrink when too large, otherwise reuse the same
                // A small enough image is used as is. Pointing tmp_pdf at the original path also
                // keeps the finally block from deleting it.
                tmp_pdf.delete();
                tmp_pdf = new File(imagePath);
            }

            // Each ratio compares the image with the limit box, and the larger ratio decides which
            // side fills the page. Because getWidth returns a double, the division is not integer
            // division.
            fitWidth = newImageW / imageDimReq.getWidth();
            fitHeight = newImageH / imageDimReq.getHeight();

            // Example: a 2200x1650 image on a 792x612 page gives fitWidth 1.0 and fitHeight about
            // 0.97. So zoomFactor = 2200/792 ≈ 2.78, the image is placed 792 wide and about 594
            // high, and startOffsetY = (612-594)/2 = 9.
            if (fitWidth > fitHeight) {
                // Fit to width situation
                zoomFactor = newImageW / pgWidth; // This scales the image to fit page width
            } else {
                // Fit to page situation
                zoomFactor = newImageH / pgHeight; // This scales the image to fit page height
            }

            // Placement uses the size of the embedded image itself, which is the scaled size when
            // a temporary JPEG was written.
            Image mLayoutImg = Image.create(mPDFDoc.getSDFDoc(), tmp_pdf.getAbsolutePath());
            //Where to place the image onto the pdf paper
            int startOffsetX = (int) ((pgWidth - (mLayoutImg.getImageWidth() / zoomFactor)) / 2);
            int startOffsetY = (int) ((pgHeight - (mLayoutImg.getImageHeight() / zoomFactor)) / 2);

            // Position image at the center of the new page
            element = builder.createImage(mLayoutImg, startOffsetX, startOffsetY, mLayoutImg.getImageWidth() / zoomFactor, mLayoutImg.getImageHeight() / zoomFactor);
            writer.writePlacedElement(element);
            // end() must come after the element is written, so the page content is complete before
            // the page is added to the document.
            writer.end(); // save changes to the current page

            if (isFirstPage) {
                mPDFDoc.pagePushBack(page);
                mPDFView.updatePageLayout();
            } else {
                // The page is inserted at the iterator for currentPage+1, so it lands right after
                // the viewed page. Viewing page 3 puts it at position 4, which then becomes the
                // current page in both UState and the viewer.
                currentPage += 1;
                PageIterator pageIterator = mPDFDoc.getPageIterator(currentPage);
                mPDFDoc.pageInsert(pageIterator, page);
                mPDFView.updatePageLayout();
                getUState().setCurrentPage(currentPage);
                mPDFView.setCurrentPage(currentPage);
                int totalPages = mPDFDoc.getPageCount();

                /// Otherwise only one page exists,
                // we have nothing to delete.
                if (totalPages > 1) {
                    pageDeleteButton.setVisibility(View.VISIBLE);
                }
            }

            // Only reached when no exception occurred, so a failed scan leaves the document marked
            // as it was.
            getUState().setDocumentChanged(true);

        } catch (PDFNetException e) {
            Log.e(LOG_TAG, e.getMessage() + "");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage() + "");
            e.printStackTrace();
        } finally {
            // Always unlocks. The temporary JPEG is deleted, but the original photo is kept
            // because its path equals imagePath.
            mPDFView.docUnlock();
            if (tmp_pdf != null && !tmp_pdf.getPath().equals(imagePath))
                FileUtils.deleteQuietly(tmp_pdf);
        }
    }

    @Override
    public void onPrepareOption(Menu menu) {
        super.onPrepareOption(menu);
    }

    /**
     * Answers for the ImageProcessing type and passes any other type down the decorator chain.
     */
    @Override
    public Decorator returnDecorator(Decorators type) {
        if (!Decorators.ImageProcessing.equals(type)) {
            return super.returnDecorator(type);
        } else {
            return this;
        }
    }

    @Override
    Decorators getDecoratorType() {
        return Decorators.ImageProcessing;
    }
}
