package com.renvaren.tgv.lib;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lazily created singleton holding the drive list found at construction; the list is not refreshed
 * until resetTGVExternalStorageObject() clears the instance and a getter builds a new one.
 */
public class TGVExternalStorage {

    private static final String debugTag = "TGVExternalStorage";
    private List<String> allExternalDrives = null;
    private static TGVExternalStorage ref = null;
    private static String packageName ;
    /**
     * 
     * @return: reference to TGVExternalStorage object
     * 
     */
    public static TGVExternalStorage getTGVExternalStorageObject(){
        // Not synchronized, so two threads calling this at once can each construct an instance and
        // scan the mounts twice.
        if(ref == null ){
            ref = new TGVExternalStorage();

        }
        return ref;
    }

    /**
     * @return reference to TGVExternalStorage object
     * 
     */
    public static TGVExternalStorage getTGVExternalStorageObject(String pn){

        // The package name must be set before the first construction, because getExternalDrives()
        // builds the mounts copy path from it; once an instance exists, a later name has no effect
        // until reset.
        packageName = pn ; 
        return getTGVExternalStorageObject();
    }

    /**
     * Reset the reference to null
     */
    public static void resetTGVExternalStorageObject(){
        // The next getter call rebuilds the instance and rescans the mounted drives.
        ref = null ;
    }
    /**
     * A Private constructor that calls getExternalDrives() internally to fetch the external
     * drive locations and stores them in allExternalDrives 
     * 
     */
    private TGVExternalStorage(){

        allExternalDrives = getExternalDrives();
    }

    /**
     * @param srcfile
     * @param dstfile
     */
    private static void fileCopy(String srcfile, String dstfile) {

        // Copies one byte per read/write call with no buffering; failures are only logged, so the
        // caller has to check the destination afterwards.
        File src = new File(srcfile);
        File dst = new File(dstfile); 

        FileInputStream in = null;
        FileOutputStream out = null;
        try {

            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // File copied performed 1 byte at a time
            int onebyte;
            while ((onebyte = in.read()) != -1) {
                out.write(onebyte);
            }

        } catch (IOException e) {

            TGVLog.d(debugTag, "fileCopy: Error copying '" + srcfile+ "' to '"+dstfile+"':" + e.getMessage());
        } finally {

            // Each stream is closed separately so that a failure closing the input still lets the
            // output be closed.
            if(in != null )
                try {

                    in.close();
                } catch (IOException e) {
                    TGVLog.d(debugTag, "fileCopy: Error closing '" + srcfile + "':" + e.getMessage());
                }
            if (out != null )
                try {
                    out.close();
                } catch (IOException e) {
                    TGVLog.d(debugTag, "fileCopy: Error closing '" + dstfile + "':" + e.getMessage());
                }
        }

    } 

    /**
     * 
     * @return a list of all external writable drive
     */
    private List<String> getExternalDrives() {
        // Get list of all external drives on android
        List<String> ls = new ArrayList<String>();
        File sdcard = null;
        // The primary storage, when mounted, is always entry 0, which getPrimaryExternalDrive()
        // relies on.
        if(Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)){
            sdcard = Environment.getExternalStorageDirectory();
            ls.add(sdcard.getAbsolutePath());
        }
        BufferedReader buf = null;
        // With packageName still null this path becomes "/data/data/null/mounts.txt", the copy
        // fails, and only the primary storage is returned.
        String mfile  = "/data/data/"+packageName+"/mounts.txt";
        // The mount table is copied into the app's data directory and parsed from that copy.
        fileCopy("/proc/mounts",mfile);
        File f = new File(mfile);
        try {
            // If the copy could not be made, the mount scan is skipped and the list holds at most
            // the primary storage.
            if(f.canRead()){

                buf = new BufferedReader(new FileReader(f));

                String line;
                Pattern p = Pattern.compile("\\s+");

                // We are going to parse '/proc/mounts' and extract out all 
                // vfat filesystems (as this is the only filesystems used for
                // SD cards on Anroid at the moment.

                while ((line = buf.readLine()) != null ) {
                    // each line has 6 parameters split  by a space
                    // Name, Mount Point, Filesystem, Comma Seperated Properties, none, none. 
                    String [] params = p.split(line,4);
                    // As some files might not have spaces only split by 4
                    if(params.length ==4){
                        // Example fields: "/dev/block/vold/179:1 /mnt/sdcard vfat rw,..." gives
                        // mount point params[1] and type params[2]; the limit of 4 leaves the
                        // options and trailing fields together in params[3].
                        if (params[2].contains("vfat")){
                            // We only want to get 'vfat' so we can write to it.
                            String name = params[1];
                            // Mount points that are not writable are logged and left out of the
                            // list.
                            File tmpFile = new File(name);
                            // Some of the mountataion points are not writable
                            // so we perform a test of it.
                            if(tmpFile.canWrite()){
                                //Skip path already in list for Gallery card checks.
                                if(!((sdcard != null) && sdcard.getAbsolutePath().equals(name))){
                                    // The primary storage path is skipped here because it was
                                    // already added first, which keeps duplicates out of the list.
                                    ls.add(name);
                                }
                                TGVLog.d(debugTag, "getExternalDrives: Mounted: " + name);
                            }else{
                                TGVLog.d(debugTag, "getExternalDrives: Not Writeable: " + name);
                            }
                        } else {
                            TGVLog.d(debugTag,"getExternalDrives: Ignoring. not vfat: '" + line +"'");
                        }
                    } else {
                        TGVLog.d(debugTag,"getExternalDrives: Line is incorrect format: '" + line +"'");
                    }
                }
            }

        } catch (IOException ee) {
            TGVLog.d(debugTag,"getExternalDrives: Error reading '/proc/mounts':" + ee.getMessage());
        } catch (NullPointerException npe) {
            // A NullPointerException during parsing is logged, and whatever was collected before
            // it is still returned.
            TGVLog.d(debugTag,"getExternalDrives: NullPointerError");
        } finally {
            if(buf!=null){
                try {
                    buf.close(); 
                } catch (IOException ioe) {
                    TGVLog.d(debugTag,"getExternalDrives: Error closing BufferedReader: +" +ioe.getMessage());
                }
            }
        }

        // Never null, but it may be empty when nothing is mounted and the mounts copy is
        // unreadable.
        return ls;

    }

    /**
     * 
     * @return : A list of the external drives path.
     */
    public List<String> getAllExternalDrives(){
        return allExternalDrives;
    }

    /**
     * 
     * @return : The path of the primary external drive.
     */
    public String getPrimaryExternalDrive(){
        // Returns null when no drive was found.
        if(allExternalDrives != null && !allExternalDrives.isEmpty()){
            return allExternalDrives.get(0) ;
        }
        return null;
    }
}
