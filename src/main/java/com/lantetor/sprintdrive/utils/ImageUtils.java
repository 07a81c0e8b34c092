/*
 * Stores, rotates and deletes JPEG images in a folder named after the app on external storage, and
 * renders strings as QR code bitmaps. The save methods return the absolute path they wrote, or
 * null when writing fails. That path can later be passed to deleteFileFullPath, while
 * deleteImageFile takes only a file name within the same folder.
 */
package com.lantetor.sprintdrive.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lantetor.sprintdrive.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();

    public static final String saveBmpToFile(Context context, Bitmap bmp, String fileNameOverride){
        String retVal = null;
        Log.d(TAG, "saveBmpToFile=" + fileNameOverride);
        // The result of mkdirs is not checked, so a folder that cannot be created surfaces as an
        // IOException when the stream is opened.
        File imageDir = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name));
        if(!imageDir.exists()){
            imageDir.mkdirs();
        }
        // An existing file with this name is overwritten.
        File imageFile = new File(imageDir.getAbsolutePath(), fileNameOverride);
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(imageFile.getAbsolutePath());
            // Saves as JPEG at quality 80, so any alpha channel is lost.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
            output.flush();
            output.close();
            // The path is set only after the stream closes without error, so a null return means
            // the file may be missing or partial.
            retVal = imageFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            if (output != null) {
                try { output.close(); } catch (IOException ignored) { }
            }
        }
        return retVal;
    }

    public static final String saveBmpToFileWithRotation(Context context, Bitmap bmp, String fileNameOverride, int rotation){
        String retVal = null;
        Log.d(TAG, "saveBmpToFile=" + fileNameOverride);
        File imageDir = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name));
        if(!imageDir.exists()){
            imageDir.mkdirs();
        }
        File imageFile = new File(imageDir.getAbsolutePath(), fileNameOverride);
        FileOutputStream output = null;
        try {
            Matrix matrix = new Matrix();
            // Rotation is about the bitmap's centre. createBitmap then sizes the output to the
            // rotated bounds, so a 90-degree rotation swaps width and height.
            matrix.postRotate(rotation, bmp.getWidth() / 2.0f, bmp.getHeight() / 2.0f);

            output = new FileOutputStream(imageFile.getAbsolutePath());

            // The filter flag true smooths the rotated pixels, and the source bitmap is left
            // unchanged.
            Bitmap bmpRotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            bmpRotated.compress(Bitmap.CompressFormat.JPEG, 80, output);
            output.flush();
            output.close();
            retVal = imageFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            if (output != null) {
                try { output.close(); } catch (IOException ignored) { }
            }
        }
        return retVal;
    }

    public static final void deleteImageFile(Context context, String fileName){
        File imageDir = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name));
        // Creates the folder if it is missing even though this method only deletes, then logs
        // whether the file was found and removed.
        if(!imageDir.exists()){
            imageDir.mkdirs();
        }
        File imageFile = new File(imageDir.getAbsolutePath(), fileName);
        if(imageFile.exists()){
            if(imageFile.delete()){
                Log.d(TAG, "Deleted file=" + fileName);
            } else {
                Log.d(TAG, "Failed to delete file=" + fileName);
            }
        } else {
            Log.d(TAG, "Cannot find file=" + fileName);
        }
    }

    /**
     * Takes a full path, such as one returned by the save methods, and only logs the outcome.
     */
    public static final void deleteFileFullPath(String filePath){
        File imageFile = new File(filePath);
        if(imageFile.exists()){
            if(imageFile.delete()){
                Log.d(TAG, "Deleted file=" + filePath);
            } else {
                Log.d(TAG, "Failed to delete file=" + filePath);
            }
        } else {
            Log.d(TAG, "Cannot find file=" + filePath);
        }
    }

    public static final Bitmap generateQR(Context context, String str){
        Bitmap bitmap = null;
        BitMatrix result;
        // The QR side length comes from a dimension resource passed through
        // DimenUtils.convertDpToPixel, and the bitmap is square.
        int width = (int)DimenUtils.convertDpToPixel(context.getResources()
                .getDimension(R.dimen.phone_size_list_item_tracking_label_icon), context);
        int WIDTH=width, HEIGHT=width;
        try {
            Log.d(TAG, "encodeAsBitmap str=" + str + ", size=" + width);
            // An unsupported format or an encoding failure is printed and returns null.
            result = new MultiFormatWriter().encode(str,
                    BarcodeFormat.QR_CODE, WIDTH, HEIGHT, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            iae.printStackTrace();
            return null;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }

        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                // Set modules become black pixels and the rest white, stored row by row starting
                // at offset y * w.
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // Rows in the pixel array are w wide, which may exceed the requested size
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
