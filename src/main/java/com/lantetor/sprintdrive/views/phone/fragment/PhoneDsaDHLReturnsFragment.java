/*
 * Lets the driver view and change one returned-box count while finishing a sprint. onResume fills
 * the value label from the finish-sprint data helper. Tapping the row opens a number dialog that
 * changes only the label. Done parses the label, writes the result back and leaves; Back leaves
 * without writing. The AppData finishing-sprint flag is raised in onResume and lowered in onStop,
 * so it is set only while this screen is between those two callbacks.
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

public class PhoneDsaDHLReturnsFragment extends BaseFragment {

    //
    // Constants
    //

    public static final String TAG = PhoneDsaDHLReturnsFragment.class.getSimpleName();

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
        View v = inflater.inflate(R.layout.fragment_phone_dsa_dhl_returns, null);

        // Subviews
        TextView tvBoxes = (TextView) v.findViewById(R.id.tvBoxes);
        // Kept as a field because renderValues, onPressDone and the dialog callback all read or
        // write this label after the view is built; tvBoxes is used only for its typeface.
        tvBoxesValue = (TextView) v.findViewById(R.id.tvBoxesValue);

        // The whole row, not just the value label, opens the input dialog.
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

        // The drawer indicator is turned off here and turned back on in onStop, so the two calls
        // must stay paired.
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_dhl_returns)));

        AppData.getInstance().setFinishingSprint(true);

        // Re-reading on each resume means a count typed into the dialog but not confirmed with
        // Done is replaced by the stored value when the screen comes back.
        renderValues();
    }

    @Override
    public void onStop() {
        // Undoes the onResume changes before super.onStop(), so they do not carry over to the next
        // screen.
        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);
        super.onStop();
    }

    //
    // Private Methods
    //

    private void renderValues() {
        // Shows the stored count as a decimal string, e.g. 3 becomes "3".
        tvBoxesValue.setText(Integer.toString(DsaFedExFinishSprintData.getDHLReturnBoxes(getContext())));
    }

    private void onPressBack() {
        // isAdded() guards getActivity(), which returns null once the fragment is detached.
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
        // The stored count is read first and passed to parseIntStr together with the label text;
        // whatever parseIntStr returns is what gets saved.
        int boxes = DsaFedExFinishSprintData.getDHLReturnBoxes(context);
        boxes = ParseUtils.parseIntStr(tvBoxesValue.getText().toString(), boxes);
        DsaFedExFinishSprintData.setDHLReturnBoxes(context, boxes);

        // The screen is left only after the count has been written.
        getActivity().onBackPressed();
    }

    private void showBoxesInput() {
        if (!isAdded()) {
            return;
        }

        // The dialog starts from the label's current text, so repeated edits build on the last
        // submitted value rather than on the stored one.
        DialogUtils.showNumberInputDialog(getActivity(),
                getString(R.string.label_finish_sprint_boxes_returned),
                tvBoxesValue.getText().toString(),
                getString(R.string.button_all_caps_submit),
                getString(R.string.button_all_caps_cancel),
                new ITextInputDialogListener() {
                    @Override
                    public void onSubmit(String value) {
                        // An emptied field is shown as "0", so Done parses "0" instead of an empty
                        // string; any other text is copied as entered.
                        if (value.length() == 0) {
                            tvBoxesValue.setText("0");
                        } else {
                            tvBoxesValue.setText(value);
                        }
                    }

                    // Cancel leaves the label unchanged.
                    @Override
                    public void onCancel() {

                    }
                });
    }

}
