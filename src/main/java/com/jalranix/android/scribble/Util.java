/*
 * Static helpers that convert between ColorPt values (components from 0 to 1, alpha at index 3)
 * and packed Android ARGB ints. They also check the platform version and hardware acceleration,
 * and build per-file and per-page paths under a thumbnail cache directory, creating folders along
 * the way. A last helper tests whether any activity can handle an Intent.
 */
package com.jalranix.android.scribble;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.List;

import soldebex.Common.PDFNetException;
import soldebex.PDF.ColorPt;

public class Util {

    /**
     * Scales each 0..1 component to 0..255 and rounds half up with floor(x*255+0.5). For example,
     * 0.5 gives floor(128.0)=128 and 0.4 gives floor(102.5)=102. Index 3 becomes the alpha
     * argument of Color.argb.
     */
    public static int convertToColor(ColorPt colorPt) throws PDFNetException
    {
        int[] component = new int[4];

        component[0] = (int) Math.floor(colorPt.get(0) * 255 + 0.5);
        component[1] = (int) Math.floor(colorPt.get(1) * 255 + 0.5);
        component[2] = (int) Math.floor(colorPt.get(2) * 255 + 0.5);
        component[3] = (int) Math.floor(colorPt.get(3) * 255 + 0.5);

        return  Color.argb(component[3], component[0], component[1], component[2]);
    }

    /**
     * Reverses convertToColor by dividing each channel by 255.0, so 128 becomes about 0.502, and
     * convertToColor turns that back into 128. The four values are also logged at debug level.
     */
    public static ColorPt convertToColorPt(int color) throws PDFNetException
    {
        double r = Color.red(color) / 255.0;
        double g = Color.green(color) / 255.0;
        double b = Color.blue(color) / 255.0;
        double a = Color.alpha(color) / 255.0;
        Log.d("ColorConversion", "r=" + r + " g=" + g + " b=" + b + " a=" + a);
        ColorPt result = new ColorPt(r, g, b, a);
        return result;
    }

    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean isHardwareSupportAvailable(View v) {
        // The version test short-circuits, so isHardwareAccelerated is only called on Honeycomb or
        // later.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && v.isHardwareAccelerated());
    }

    /**
     * Synchronized on the Util class, so callers check and create the directory one at a time.
     * Returns false only when the path is absent and mkdirs fails; an existing path gives true.
     */
    private static synchronized boolean verifyPdfThumbDir(String pdfThumbsDirS)
    {
        boolean processPdfThumbs;
        File pdfThumbsDir;

        processPdfThumbs = true;
        pdfThumbsDir = new File(pdfThumbsDirS);
        if (pdfThumbsDir != null)
        {
            if (!pdfThumbsDir.exists())
            {
                if(!pdfThumbsDir.mkdirs()) {
                    Log.w("ScribbleFragment", "Cannot create pdf_thumbs cache dir" +
                            " => disabling cache");
                    processPdfThumbs = false;
                }
            }
        }
        return processPdfThumbs;
    }

    /**
     * Returns pdfThumbsDir/folderId/fileId after calling mkdirs on it, using "new" as the last
     * part when fileId is null. Returns null when the cache root cannot be created.
     */
    public static File getPdfThumbFolderForFile(String pdfThumbsDir, String folderId, String fileId)
    {
        File outputFile;

        if (verifyPdfThumbDir(pdfThumbsDir))
        {
            File parentFile = new File(pdfThumbsDir, folderId);
            outputFile = new File(parentFile, fileId==null?"new":fileId);
            // Create the folder for page thumbs
            outputFile.mkdirs();
        }
        else
        {
            outputFile = null;
        }
        return  outputFile;
    }

    /**
     * Uses the same folder layout as getPdfThumbFolderForFile but returns the pageNo entry inside
     * it. Only the folders are created, not the page file.
     */
    public static File getPdfThumbFile(String pdfThumbsDir, String folderId, String fileId, String pageNo)
    {
        File result;
        if (verifyPdfThumbDir(pdfThumbsDir))
        {
            File parentFile = new File(pdfThumbsDir, folderId);
            File fileFolder = new File(parentFile, fileId==null?"new":fileId);
            fileFolder.mkdirs();
            result = new File(fileFolder, pageNo);
        }
        else
        {
            result = null;
        }
        return result;
    }

    /**
     * Returns true when at least one activity resolves the intent, which lets callers check before
     * starting it.
     */
    public static boolean verifyIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return activities != null && activities.size() > 0;
    }

}
