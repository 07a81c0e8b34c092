// Stand-in for the PDF417 scanning SDK's BaseBarcodeActivity (the SDK can't be had here): shows
// the subclass's viewfinder full screen. It has no recognizer, so it never reports a scan.
package net.photopay.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.photopay.hardware.orientation.Orientation;
import net.photopay.view.viewfinder.AbstractViewFinder;

public abstract class BaseBarcodeActivity extends Activity {
    private boolean scanningPaused;

    protected abstract AbstractViewFinder onCreateViewFinder();

    protected boolean isOrientationAllowed(Orientation orientation) {
        return true;
    }

    protected void onSetupViewFinder(AbstractViewFinder viewfinder) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        AbstractViewFinder viewfinder = onCreateViewFinder();
        for (View v : new View[]{viewfinder.getFixedView(), viewfinder.getRotatableView()}) {
            if (v != null) {
                root.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        setContentView(root);
        onSetupViewFinder(viewfinder);
    }

    public void pauseScanning() {
        scanningPaused = true;
    }

    public void resumeScanning() {
        scanningPaused = false;
    }
}
