package com.norvirel.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.norvirel.mobilesdk.AppContext;
import com.norvirel.mobilesdk.CardCroppingListener;
import com.norvirel.mobilesdk.TaskState;
import com.norvirel.mobilesdk.VelmeNoController;

/**
 * Cuts the card out of a captured image off the UI thread, scales it to width x height, reports
 * it to the controller's CardCroppingListener and closes the camera screen.
 */
abstract class CroppingTaskBase extends AsyncTask<Void, Void, Bitmap> {

    protected final Activity activity;
    private final int width;
    private final int height;

    CroppingTaskBase(Activity activity, int width, int height) {
        this.activity = activity;
        this.width = width;
        this.height = height;
    }

    /**
     * The card alone, at the size the detector cut it, or null when no card was found.
     */
    protected abstract Bitmap cropCard();

    @Override
    protected void onPreExecute() {
        AppContext.getInstance().setCropping(true);
        AppContext.getInstance().setCroppingState(TaskState.RUNNING);
        CardCroppingListener listener = VelmeNoController.getInstance().getCardCroppingListener();
        if (listener != null) {
            listener.onCardCroppingStart(activity);
        }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap card = cropCard();
        return card == null ? null : Bitmap.createScaledBitmap(card, width, height, true);
    }

    /**
     * Nothing is reported when the user left the screen meanwhile (CANCELED). The screen is closed
     * after the report, because closing the tablet popover marks the cropping as canceled.
     */
    @Override
    protected void onPostExecute(Bitmap image) {
        AppContext.getInstance().setCropping(false);
        if (AppContext.getInstance().getCroppingState() == TaskState.CANCELED) {
            return;
        }
        AppContext.getInstance().setCroppingState(image == null ? TaskState.FAILED : TaskState.COMPLETED);
        CardCroppingListener listener = VelmeNoController.getInstance().getCardCroppingListener();
        if (image != null && listener != null) {
            listener.onCardCroppingFinish(image);
        }
        close();
    }

    protected void close() {
        activity.finish();
    }
}
