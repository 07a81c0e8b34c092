/*
 * Deletes .jpg files from the app's folder on external storage that no stored record still points
 * to. doInBackground first builds a keep-list from the database's active images, the attachments
 * of scanned FedEx finish-sprint labels, pod attachments, warehouse pickup attachments and the
 * signature path. It then lists the folder and deletes each plain .jpg file whose absolute path is
 * not in that list. Names containing "driver.jpg" are never deleted.
 */
package com.lantetor.sprintdrive.utils.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.DsaAntechPickupData;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemAttachment;
import com.lantetor.sprintdrive.models.DsaFedExFinishSprintData;
import com.lantetor.sprintdrive.models.DsaWarehousePickupData;

import java.io.File;
import java.util.List;

public class ImageCacheCleaner extends AsyncTask<Void, Void, Void> {

    private static final String TAG = ImageCacheCleaner.class.getSimpleName();
    /**
     * Used to reach the database, the stored sprint and pickup data, and the app name string.
     */
    private Context context;

    public ImageCacheCleaner(Context context) {

        this.context = context;

        Log.d(TAG, "init");
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // remove unnecessary pictures from cache

        SprintDriveDb db = SprintDriveDb.getInstance(context);

        // get all images exists in database (active images)
        List<String> imagePaths = db.getActiveImages();

        // add all images attached to labels scanned for FedEx finish sprint
        List<String> barcodes = DsaFedExFinishSprintData.getScannedLabels(context);

        // A null barcode list means nothing to add; it is not an error.
        if (barcodes != null) {
            for (String barcode : barcodes) {
                List<String> attachments = DsaFedExFinishSprintData.getBarcodeAttachments(context, barcode);
                imagePaths.addAll(attachments);
            }
        }

        // add all images attached to pod
        List<DsaAntechPickupItemAttachment> podAttachments = DsaAntechPickupData.getPodAttachments(context);

        if (podAttachments != null) {
            for (DsaAntechPickupItemAttachment podAttachment : podAttachments) {
                imagePaths.add(podAttachment.path);
            }
        }

        // add all images scanned by warehouse pickup
        barcodes = DsaWarehousePickupData.getScannedBarcodes(context);

        if (barcodes != null) {
            for (String barcode : barcodes) {
                List<String> attachments = DsaWarehousePickupData.getBarcodeAttachments(context, barcode);
                imagePaths.addAll(attachments);
            }
        }

        // add dsa signature
        String dsaSignature = DsaFedExFinishSprintData.getSignaturePath(context);

        // A null or empty signature path is left out, so it can't match any file.
        if (dsaSignature != null && dsaSignature.length() > 0) {
            imagePaths.add(dsaSignature);
        }

        for (String imagePath : imagePaths) {
            Log.d(TAG, "imagePath=" + imagePath);
        }

        // The folder is the external storage root plus the app_name string; it is created if
        // missing, so a fresh install lists an empty folder and logs "Nothing to delete".
        File fileDirectory = new File(Environment.getExternalStorageDirectory() + "/"
                + context.getString(R.string.app_name));

        if (!fileDirectory.exists()) {
            fileDirectory.mkdirs();
        }

        String fileDirectoryPath = fileDirectory.getAbsolutePath();

        // get array of file names inside cache directory
        File directory = new File(fileDirectoryPath);
        if (directory.exists() && directory.isDirectory()) {
            String[] filenames = directory.list();

            // File.list returns null on an I/O error or when the path is not a directory; nothing
            // is deleted then.
            if (filenames != null) {

                if (filenames.length == 0) {
                    Log.d(TAG, "Nothing to delete");
                } else {
                    for (String filename : filenames) {

                        Log.d(TAG, "filename=" + filename);

                        // This is a substring match, so a name like "old_driver.jpg" is kept as
                        // well as "driver.jpg" itself.
                        if (filename.indexOf("driver.jpg") > -1) {
                            // exclude file driver.jpg from deleting
                            continue;
                        }

                        if (filename.endsWith(".jpg")) {
                            File content = new File(directory, filename);

                            if (content.isFile()) {

                                // Keep-list entries must be absolute paths in exactly this form;
                                // for example, "<dir>/42.jpg" is kept only if that same string is
                                // stored, and a relative path or a doubled slash would not match,
                                // so the file is deleted.
                                String contentPath = directory.getAbsolutePath() + "/" + filename;

                                if (!imagePaths.contains(contentPath)) {
                                    Log.d(TAG, "Deleting " + contentPath);
                                    content.delete();
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

}
