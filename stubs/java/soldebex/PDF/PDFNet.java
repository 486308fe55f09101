// Stand-in for the PDF SDK's global set-up. There is no native library and no licensing here:
// the key passed in is not used.
package soldebex.PDF;

import android.content.Context;

import soldebex.Common.PDFNetException;

public class PDFNet {
    public static void initialize(Context context, String licenseKey) throws PDFNetException {
    }

    /**
     * Colour management and caching settings are ignored here, unlike in the SDK.
     */
    public static void setColorManagement(int mode) throws PDFNetException {
    }

    public static void setDefaultDiskCachingEnabled(boolean enabled) throws PDFNetException {
    }

    public static void setViewerCache(int bytes, boolean onDisk) throws PDFNetException {
    }

    public static void terminate() {
    }
}
