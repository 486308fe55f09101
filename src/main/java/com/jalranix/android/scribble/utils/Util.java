/*
 * Static helpers that convert colors between packed Android ARGB ints and ColorPt components in
 * the range 0 to 1. They also decode image files into bitmaps reduced to fit a target size, test
 * the API level and hardware acceleration, build thumbnail cache paths, and check whether an
 * intent resolves to an activity. Each cache path helper first confirms or creates the root folder
 * through one synchronized check and returns null when that folder is unavailable. The methods
 * share no state apart from the log tag.
 */
package com.jalranix.android.scribble.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.List;

import soldebex.Common.PDFNetException;
import soldebex.PDF.ColorPt;

public class Util {

	public final static String LOG_TAG = Util.class.getSimpleName();

	/**
	 * Components are read in the order red, green, blue, alpha at indexes 0 to 3, and each is
	 * scaled by 255 and rounded half up; 0.5 gives 127.5 + 0.5 = 128.
	 */
	public static int convertToColor(ColorPt pt) throws PDFNetException {
		int pt_ir = (int) Math.floor(pt.get(0)*255.0 + 0.5);
		int pt_ig = (int) Math.floor(pt.get(1)*255.0 + 0.5);
		int pt_ib = (int) Math.floor(pt.get(2)*255.0 + 0.5);
		int pt_ia = (int) Math.floor(pt.get(3)*255.0 + 0.5);
		return Color.argb(pt_ia, pt_ir, pt_ig, pt_ib);
	}
	
	/**
	 * Uses the same rounding but swallows a PDFNetException, so channels read before the failure
	 * keep their values and the rest stay 0; a failure on alpha yields a fully transparent color.
	 */
	public static int convertColorPtToInt(ColorPt cpt) {
        int pt_ir = 0;
        int pt_ig = 0;
        int pt_ib = 0;
        int pt_ia = 0;
        try {
            pt_ir = (int) Math.floor(cpt.get(0)*255.0 + 0.5);
            pt_ig = (int) Math.floor(cpt.get(1)*255.0 + 0.5);
            pt_ib = (int) Math.floor(cpt.get(2)*255.0 + 0.5);
            pt_ia = (int) Math.floor(cpt.get(3)*255.0 + 0.5);
        } catch (PDFNetException e) {
        }
        int color_int = Color.argb(pt_ia, pt_ir, pt_ig, pt_ib);
        return color_int;
    }
	
	/**
	 * Inverse of the conversions above: 255 maps to 1.0 and 128 maps to about 0.502, which rounds
	 * back to 128.
	 */
	public static ColorPt convertIntToColorPt(int color) throws PDFNetException {
		double r=Color.red(color)/255.0;
		double g=Color.green(color)/255.0;
		double b=Color.blue(color)/255.0;
		double a=Color.alpha(color)/255.0;
		return new ColorPt(r, g, b, a);
	}

	/**
	 * Decodes in two passes, first reading only the bounds and then decoding with a sample size
	 * equal to the larger ceiling ratio; a 4000x3000 image fitted into 1000x1000 gives ratios 4
	 * and 3, so it samples by 4.
	 */
	public static Bitmap ShrinkBitmap(String file, double x, double y) {
		
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;

		// Only reads the image dimensions
		BitmapFactory.decodeFile(file, bmpFactoryOptions);

		int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight / y);

		int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth / x);

		// When both ratios are at most 1 the sample size keeps its default and the image decodes
		// at full size.
		if (heightRatio > 1 || widthRatio > 1)
		{
			if (heightRatio > widthRatio)
			{
				bmpFactoryOptions.inSampleSize = heightRatio;

			}
			else
			{
				bmpFactoryOptions.inSampleSize = widthRatio;

			}
		}

		Log.w(LOG_TAG, "inSampleSize" + bmpFactoryOptions.inSampleSize);
		// Without this reset the second decode would again read only the bounds and return no
		// bitmap.
		bmpFactoryOptions.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);
		Log.w(LOG_TAG, "Size of image after scaling:\n" + "x: " + bmpFactoryOptions.outWidth + "\n" + "y: " + bmpFactoryOptions.outHeight);
		return bitmap;
	}
	
	/**
	 * Decodes at full size, then scales both axes by the smaller ratio so the result fits inside
	 * the box with its aspect ratio kept; 2000x1000 into 500x500 gives factors 0.25 and 0.5, so
	 * the result is 500x250. A box larger than the image enlarges it, and false turns off
	 * filtering.
	 */
	public static Bitmap scaleBitmap(String file, double desiredWidth, double desiredHeight) {
		Matrix matrix = new Matrix();
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		Bitmap b = BitmapFactory.decodeFile(file, bmpFactoryOptions);
		int width = b.getWidth();
		int height = b.getHeight();
		float scaleWidth = (float) desiredWidth / width;
		float scaleHeight = (float) desiredHeight / height;
		float scaleFactor = Math.min(scaleWidth, scaleHeight);
		matrix.postScale(scaleFactor, scaleFactor);
        Bitmap rb = Bitmap.createBitmap(b, 0, 0, width, height, matrix, false);
        Log.w(LOG_TAG, "Size of image after scaling:\n" + "x: " + rb.getWidth() + "\n" + "y: " + rb.getHeight());
        return rb;
	}

	/**
	 * Same conversion as convertIntToColorPt, plus a debug log of the four components.
	 */
	public static ColorPt convertToColorPt(int color_int) throws PDFNetException {
		double r = Color.red(color_int)/255.0;
		double g = Color.green(color_int)/255.0;
		double b = Color.blue(color_int)/255.0;
		double a = Color.alpha(color_int)/255.0;
		Log.d("ColorConversion", "r="+r+" g="+g+" b="+b+" a="+a);
		ColorPt pt = new ColorPt(r, g, b, a);
		return pt;
	}
	
	public static boolean isHoneycomb() {
		// Can use static final constants like HONEYCOMB, declared in later versions
		// of the OS since they are inlined at compile time. This is guaranteed behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
    public static boolean isHardwareSupportAvailable(View view) {
		// Short-circuit order means the level test runs before isHardwareAccelerated; the
		// annotation only silences the lint check.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && view.isHardwareAccelerated();
	}
	
	/**
	 * Synchronized on the class so concurrent callers do not race while creating the folder;
	 * exists is tested first because mkdirs returns false for a folder that already exists.
	 */
	private synchronized static boolean verifyPdfThumbDir(String pdfThumbsDirS){
		boolean ret = false;

		File pdfThumbsDir = new File(pdfThumbsDirS);
		if(pdfThumbsDir != null) {
			if (pdfThumbsDir.exists() || pdfThumbsDir.mkdirs()) {
				ret=true;
			}
			else {
				Log.w("ScribbleFragment", "Cannot create pdf_thumbs cache dir => disabling cache");
			}
		}
		return ret;
	}
	
    /**
     * Path is root/parentDir/identifier, with "new" used for a null identifier; the mkdirs result
     * is not checked, so the folder may still be missing.
     */
    public static File getPdfThumbFolderForFile(String pdfThumbsDir, String parentDir, String fileIdentificator) {
		File dir = null;
		if (verifyPdfThumbDir(pdfThumbsDir)) {
			File temp = new File(pdfThumbsDir, parentDir);
			dir = new File(temp, fileIdentificator == null ? "new" : fileIdentificator);
			dir.mkdirs();
		}
        return dir;
    }
    
    /**
     * Returns root/folderIdentificator, or null when the root cannot be created.
     */
    public static File getPdfThumbFolderForFile(String pdfThumbsDir, String folderIdentificator) {
		File dir = null;
		if (verifyPdfThumbDir(pdfThumbsDir)) {
			dir = new File(pdfThumbsDir, folderIdentificator);
			dir.mkdirs();
		}
        return dir;
    }
    
    /**
     * Builds the same folder as the three-argument overload and returns a File for fileName inside
     * it without creating the file.
     */
    public static File getPdfThumbFile(String pdfThumbsDir, String parentDir, String fileIdentificator, String fileName) {
		File file = null;

        if (verifyPdfThumbDir(pdfThumbsDir)) {
			File temp = new File(pdfThumbsDir, parentDir);
			File folder = new File(temp, fileIdentificator == null ? "new" : fileIdentificator);
			folder.mkdirs();
			file= new File(folder, fileName);
		}
        return file;
    }

    public static File getPdfThumbFile(File folder, String fileName) {
		File file = null;

        // Here the given folder itself is treated as the root, so it is created when missing.
        if (verifyPdfThumbDir(folder.getAbsolutePath())) {
			file= new File(folder, fileName);
		}
        return file;
    }
    
	/**
	 * Returns true when at least one activity matches, letting callers test before starting the
	 * intent.
	 */
	public static boolean verifyIntent(Context context, Intent intent) {
	    final PackageManager packageManager = context.getPackageManager();
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
	    return list != null && list.size() > 0;
	}

}
