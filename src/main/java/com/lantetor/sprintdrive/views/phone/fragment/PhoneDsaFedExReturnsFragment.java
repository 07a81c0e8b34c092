/*
 * Shows one returned-box count on the finish-sprint flow and lets the driver change it. The count
 * is loaded from the finish-sprint data helper on every resume. A number dialog edits only the
 * on-screen label, Done saves the parsed label and goes back, and Back goes back without saving.
 * The drawer indicator and the AppData finishing-sprint flag are switched in onResume and switched
 * back in onStop.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DsaFedExFinishSprintData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ParseUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.ITextInputDialogListener;

public class PhoneDsaFedExReturnsFragment extends BaseFragment {

    //
    // Constants
    //

    public static final String TAG = PhoneDsaFedExReturnsFragment.class.getSimpleName();

    //
    // Members
    //

    // Views
    private TextView tvBoxesValue;

    //
    // Overridden Methods
    //

    // Lifecycle methods

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_fedex_returns, null);

        // Subviews
        TextView tvBoxes = (TextView) v.findViewById(R.id.tvBoxes);
        // Stored as a field because renderValues, onPressDone and the dialog listener all use this
        // label after the view is built; tvBoxes only gets a typeface.
        tvBoxesValue = (TextView) v.findViewById(R.id.tvBoxesValue);

        // Tapping anywhere on the row, not just the value label, opens the input dialog.
        View llBoxes = v.findViewById(R.id.llBoxes);
        llBoxes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBoxesInput();
            }
        });

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPressBack();
            }
        });

        Button btnDone = (Button) v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPressDone();
            }
        });

        // Typefaces
        FontUtils.setTypeFaceForViews(new TextView[] {tvBoxes},
                new TextView[] {tvBoxesValue, btnBack, btnDone},
                new TextView[] {});

        // Return
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the re-enable in onStop; leaving either out would leave the drawer indicator
        // in the wrong state.
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_fedex_returns)));

        AppData.getInstance().setFinishingSprint(true);

        // Because this runs on each resume, an edit not confirmed with Done is lost when the
        // screen returns and shows the stored value again.
        renderValues();
    }

    @Override
    public void onStop() {
        // Reverses the onResume changes before super.onStop().
        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);
        super.onStop();
    }

    //
    // Private Methods
    //

    private void renderValues() {
        // Shows the stored integer as text, e.g. 0 becomes "0".
        tvBoxesValue.setText(Integer.toString(DsaFedExFinishSprintData.getFedExReturnBoxes(getContext())));
    }

    private void onPressBack() {
        // Without this check getActivity() could return null after the fragment is detached.
        if (!isAdded()) {
            return;
        }
        getActivity().onBackPressed();
    }

    private void onPressDone() {
        if (!isAdded()) {
            return;
        }

        Context context = getContext();
        // The saved count is read first and passed to parseIntStr along with the label text; the
        // parsed value is then written back.
        int boxes = DsaFedExFinishSprintData.getFedExReturnBoxes(context);
        boxes = ParseUtils.parseIntStr(tvBoxesValue.getText().toString(), boxes);
        DsaFedExFinishSprintData.setFedExReturnBoxes(context, boxes);

        // Navigation happens only after the write.
        getActivity().onBackPressed();
    }

    private void showBoxesInput() {
        if (!isAdded()) {
            return;
        }

        // The dialog is seeded with the label text, so it opens on the last submitted value, not
        // necessarily the stored one.
        DialogUtils.showNumberInputDialog(getActivity(),
                getString(R.string.label_finish_sprint_boxes_returned),
                tvBoxesValue.getText().toString(),
                getString(R.string.button_all_caps_submit),
                getString(R.string.button_all_caps_cancel),
                new ITextInputDialogListener() {
                    @Override
                    public void onSubmit(String value) {
                        // An empty submission becomes "0" on the label, so Done never parses an
                        // empty string; other input is shown as typed.
                        if (value.length() == 0) {
                            tvBoxesValue.setText("0");
                        } else {
                            tvBoxesValue.setText(value);
                        }
                    }

                    // Cancelling changes nothing.
                    @Override
                    public void onCancel() {

                    }
                });
    }

}
