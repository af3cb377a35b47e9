package com.velmevel.guitartabs.zip;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class allows to create a zip file including all .xtab songs stored in the Android App storage folder.
 */

public class ZipMaker {

    //== Constants ====================================================================================================

    static final int BUF_SIZE = 2048;


    //== Variables ====================================================================================================

    ZipOutputStream _zipStream = null;
    FileOutputStream _fileStream = null; // the zip file under _zipStream, closed even when finishing fails
    String _filePath = null; // This will be set during startZip()
    /**
     * Shared by every entry, so one instance must not zip from two threads. archiveTabs creates a
     * fresh instance per call.
     */
    byte[] _buffer = new byte[BUF_SIZE];


    //==================================================================================================================
    //== Public methods ===============================================================================================
    //==================================================================================================================

    /**
     * Main public entry point.
     * Returns the path of the built ZIP file containing ALL locally available .xtab songs. An asynchronous MTP scanner call is made using this path.
     * The built ZIP file is located inside the app external files folder + '/GuitarTabsX/exported_zip/'
     *
     * @param theAppCtx the Android application context.
     * @return the path to the built ZIP file containing ALL locally available .xtab songs, or NULL if an error occurred.
     * Uses conventional and blocking java i/o API. Ensure this call is not made from the Android UI thread.
     */
    public static String archiveTabs(Context theAppCtx) {
        // Any Throwable, including errors, ends in a null result.
        try {
            ZipMaker maker = new ZipMaker();
            if (maker.zipTabs(theAppCtx)) {
                // Zip successfully generated, returns path
                return maker._filePath;
            }
        } catch (Throwable t) {
        }

        return null;
    }


    //==================================================================================================================
    //== Private methods and tools ====================================================================================
    //==================================================================================================================

    /**
     * Utility function to zip ALL available .xtab files found in the current Android App storage folder.
     * ZIP file location : app external files folder + "/GuitarTabsX/exported_zip/all_tabx.zip"
     *
     * @param context the current Android App context
     * @return 'true' if created ZIP file containing all .xtab songs of the Android App storage folder
     * 'false' if no file is stored yet inside the Android App storage folder or an error occurred.
     */
    public boolean zipTabs(Context context) {
        try {

            // Get all .xtab files from app directory
            String folder = getFileFolder(context);
            File appInternalDir;

            if (folder != null) {
                appInternalDir = new File(folder);
            } else {
                // Failed? use the app internal files folder
                appInternalDir = context.getFilesDir();
            }

            if (appInternalDir == null) {
                return false;
            }

            // Check if GuitarTabsX folder exists
            if (!appInternalDir.exists()) {
                return false;
            }

            // Get the list of files under GuitarTabsX folder
            String[] files = appInternalDir.list();
            // list returns null when the path is not a directory or cannot be read.
            if (files == null) {
                return false;
            }

            // Check if at least 1 file exists
            int fileCount = files.length;
            // An empty folder gives false. A folder holding only non-.xtab files still passes this
            // check and yields an archive with no entries.
            if (fileCount <= 0) {
                return false;
            }

            // Create zip
            if (!startZip(context)) {
                return false;
            }

            String filename;

            for (int i = 0; i < fileCount; i++) {
                filename = files[i];
                if (filename != null) {

                    // Matches ".XTAB" or any mixed case as well.
                    if (filename.toLowerCase().endsWith(".xtab")) {
                        // Each matching file becomes one entry named after the file alone, so the
                        // archive is flat. A file that fails to read is logged inside compress and
                        // skipped, and the loop goes on with the rest.
                        compress(folder + "/" + filename);
                    }
                }
            }

            if (!closeZip()) {
                return false;
            }

            // The scan is requested only after closeZip, so the scanner sees a complete archive.
            // The call is asynchronous and does not wait for the scan to end.
            notifyMTP(_filePath, context);

            return true;

        } catch (Throwable ignored) {
            // Failed
        }

        return false;
    }

    /**
     * Starts the ZIP building process. Sets the local fs standard ZIP object and it's output file.
     *
     * @param context the current Android App context
     * @return 'true' if ZIP file and its output stream has been created.
     */
    private boolean startZip(Context context) {
        try {
            FileOutputStream dest = getFileStreamForSave(context);
            if (dest == null) {
                return false;
            }
            _fileStream = dest;
            BufferedOutputStream buff = new BufferedOutputStream(dest);
            _zipStream = new ZipOutputStream(buff);
            _zipStream.setMethod(ZipOutputStream.DEFLATED);
            // Mid-range deflate level on the 0 to 9 scale.
            _zipStream.setLevel(5);

            return true;
        } catch (Throwable t) {
            closeZip();
        }

        return false;
    }


    /***
     * Done with adding all entries. close stream.
     * @return 'false' if the archive could not be finished or closed.
     */
    private boolean closeZip() {
        try {
            if (_zipStream != null) {
                // finish writes the archive's central directory; close then releases the
                // underlying file stream.
                _zipStream.finish();
                _zipStream.close();
                // Cleared so that a second closeZip does nothing and compress refuses further
                // entries.
                _zipStream = null;
            }
            return true;
        } catch (Throwable ignored) {
            try {
                _fileStream.close();
            } catch (Throwable t) {
            }
        }
        return false;
    }



    /***
     * Get file stream to create the zip in the app external files folder.
     * @return FileOutputStream, or null if the external storage is not mounted
     * @throws IOException
     */
    private FileOutputStream getFileStreamForSave(Context context) throws IOException {
        FileOutputStream dest = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Build the root 'GuitarTabsX' dir
            String strDirPath = context.getExternalFilesDir(null).getAbsolutePath() + "/GuitarTabsX";
            File dir = new File(strDirPath);
            if (!dir.exists()) {
                // mkdir creates a single level, so the GuitarTabsX folder must be made before
                // exported_zip.
                dir.mkdir();
            }

            // Build the 'exported_zip' dir
            strDirPath = strDirPath + "/exported_zip";
            dir = new File(strDirPath);
            if (!dir.exists()) {
                dir.mkdir();
            }

            // Init the zip file output
            strDirPath = strDirPath + "/all_tabx.zip";
            File file = new File(strDirPath);
            // The path is recorded before the file exists, but archiveTabs hands it out only when
            // zipTabs returns true.
            _filePath = strDirPath;
            if (file.exists()) {
                // Any earlier export is deleted, so each run replaces all_tabx.zip rather than
                // appending to it.
                file.delete();
            }
            file.createNewFile();
            dest = new FileOutputStream(file);

        }
        return dest;
    }


    /***
     * Reads file in parameter and add it to the zip file
     * @param file the path of the file to add to archive
     * @return true if it was successfully added to the zip
     * @throws IOException
     */
    private boolean compress(String file) throws IOException {

        // With no open stream, for example when external storage was not mounted, nothing is
        // written and false is returned.
        if (_zipStream == null) {
            return false;
        }

        try {
            File fileOnStorage = new File(file);

            FileInputStream streamFile = new FileInputStream(fileOnStorage);
            BufferedInputStream origin = new BufferedInputStream(streamFile);

            ZipEntry entry = new ZipEntry(fileOnStorage.getName());

            try {
                _zipStream.putNextEntry(entry);
                writeStream(origin);
                _zipStream.closeEntry();
            } finally {
                // The source file is closed even when putNextEntry or the copy throws.
                origin.close();
            }

            return true;

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }



    /***
     * Read and write the file to the zip output stream
     * @param streamInput the file input source to inject to the output ZIP entry
     * @throws IOException
     */
    private void writeStream(BufferedInputStream streamInput) throws IOException {

        int length = streamInput.read(_buffer, 0, BUF_SIZE);

        // read returns -1 only at end of stream, and a zero-length read is written as nothing
        // before the loop reads again.
        while (length >= 0) {
            _zipStream.write(_buffer, 0, length);
            length = streamInput.read(_buffer, 0, BUF_SIZE);
        }

        _zipStream.flush();

    }

    /**
     * Get the root 'GuitarTabsX' folder inside the app external files dir, or null if the external storage is not mounted.
     */
    private String getFileFolder(Context context) {

        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // If getExternalFilesDir returns null, the exception is caught and null is
                // returned.
                return context.getExternalFilesDir(null).getAbsolutePath() + "/" + "GuitarTabsX/";
            }
        } catch (Throwable t) {
        }

        return null;
    }



    /**
     * MTP: notify android that a new file for inspection has been saved.
     */
    private void notifyMTP(String filePath, Context context) {
        // Check filePath
        if (filePath == null) {
            return;
        }
        try {
            MediaScannerConnection.scanFile(context, new String[] { filePath }, null, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


}
