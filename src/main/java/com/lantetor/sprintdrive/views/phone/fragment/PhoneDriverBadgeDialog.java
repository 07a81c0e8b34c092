/*
 * Shows the driver's badge as a frameless full-screen dialog filled from AppData: text fonts,
 * driver name and address, the driver photo and the tail of the base URL. onCreate sets the style
 * and builds the gesture detector, and onCreateView hands every touch on the root view to that
 * detector. Only onFling acts on a gesture, dismissing the dialog on a long enough downward swipe.
 * However the dialog closes, onDismiss reports it to the activity and the interaction timer.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DriverProfileModel;
import com.lantetor.sprintdrive.models.LocationInfoModel;
import com.lantetor.sprintdrive.services.useractivity.UserInteractionTimer;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.UserDataUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

public class PhoneDriverBadgeDialog extends DialogFragment implements GestureDetector.OnGestureListener {

    public static final String TAG = PhoneDriverBadgeDialog.class.getSimpleName();
    private GestureDetectorCompat gestureDetector;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set here, before the dialog is created, so that the frameless no-title
        // theme takes effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar);
        // The detector is built here because the touch listener created in onCreateView already
        // uses it; this fragment receives its callbacks.
        gestureDetector = new GestureDetectorCompat(getActivity(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_phone_driver_badge, null);

        // Returning true consumes every event, starting with the down event, so the view keeps
        // getting the move and up events the detector needs to see a fling; onDown returning false
        // does not change that.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // A ColorDrawable of 0 is fully transparent, so only the inflated layout is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().getWindow().getAttributes().windowAnimations = R.style.badgeDialogAnimation;

        // arrow blink
        ImageView ivArrowDown = (ImageView)v.findViewById(R.id.ivArrowDown);
        Animation blink = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
        ivArrowDown.startAnimation(blink);

        AppData appData = AppData.getInstance();

        // company name
        TextView tvCompanyName = (TextView)v.findViewById(R.id.tvCompanyName);
        // Company name, address and phone only get fonts in this method; only the website field is
        // given text, further down.
        tvCompanyName.setTypeface(appData.getFontData().bold);

        // company address
        TextView tvCompanyAddress = (TextView)v.findViewById(R.id.tvCompanyAddress);
        tvCompanyAddress.setTypeface(appData.getFontData().regular);

        // company website
        TextView tvCompanyWebsite = (TextView)v.findViewById(R.id.tvCompanyWebsite);
        tvCompanyWebsite.setTypeface(appData.getFontData().regular);

        // company phone
        TextView tvCompanyPhone = (TextView)v.findViewById(R.id.tvCompanyPhone);
        tvCompanyPhone.setTypeface(appData.getFontData().regular);

        // driver photo
        ImageView tvDriverPhoto = (ImageView)v.findViewById(R.id.tvDriverPhoto);

        // driver full name
        TextView tvFullName = (TextView)v.findViewById(R.id.tvFullName);
        tvFullName.setTypeface(appData.getFontData().regular);

        // driver address
        TextView tvDriverAddress = (TextView)v.findViewById(R.id.tvDriverAddress);
        tvDriverAddress.setTypeface(appData.getFontData().regular);

        // driver name and address
        DriverProfileModel driverProfile = appData.getDriver_profile();
        if (driverProfile != null) {
            // First and last name go on separate lines. The address is set only when location_info
            // exists, with the default string passed to the formatter.
            tvFullName.setText(driverProfile.driver_info.first_name + "\n" + driverProfile.driver_info.last_name);
            LocationInfoModel locationInfo = driverProfile.location_info;
            if (locationInfo != null) {
                tvDriverAddress.setText(
                    AddressDataUtil.getFormattedAddressForBadge(
                        locationInfo,
                        getString(R.string.default_string)
                    )
                );
            }
        }

        // driver photo
        String driver_photo = appData.getDriverPhotoPath();
        // With no photo path, the image view keeps whatever the layout gives it.
        if (driver_photo != null) {
            Log.d(TAG, "driver_photo="+driver_photo);
            int ivSize = (int)getResources().getDimension(R.dimen.phone_badge_driver_photo_size);
            // Both caches are skipped, so the file is read again each time the badge is shown and
            // a replaced photo at the same path appears. The image is resized to a square of the
            // badge dimension, center-cropped, and swapped for the error drawable if loading
            // fails.
            Picasso.with(getActivity())
                .load(Uri.fromFile(new File(driver_photo)))
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .resize(ivSize, ivSize)
                .centerCrop()
                .error(R.drawable.user_c2c2c2_100)
                .into(tvDriverPhoto);     
        }

        // show only the part of the base URL after the last "/"
        String baseUrl = UserDataUtils.getBaseUrl(getContext());
        // For "a/b/site", lastIndexOf returns 3 and "site" is shown. A URL with no slash gives -1
        // + 1 = 0, so it is shown whole.
        tvCompanyWebsite.setText(baseUrl.substring(baseUrl.lastIndexOf("/")+1));

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // register user interaction
        getActivity().onUserInteraction();
        UserInteractionTimer.getInstance(getActivity()).tick();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The unused gesture callbacks return false or do nothing; only onFling makes a decision.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only vertical travel between the first down event and the final event counts; velocity
        // and horizontal movement are ignored. Down at y=100 and up at y=350 gives 250, which
        // dismisses; any upward swipe gives a negative difference and returns false.
        float y1 = e1.getY();
        float y2 = e2.getY();

        float finalDiff = y2-y1;
        // dismiss only on a downward fling longer than 200 px
        if (finalDiff > 200) {
            dismiss();
            return true;
        }

        return false;
    }
}
