/*
 * Edits three Bergen return counts (cases, coolers and totes) held in DsaFedExFinishSprintData.
 * onResume copies the stored counts into value text views; tapping a row opens a number dialog
 * whose result is written only to that text view. Done reads each text view, passes it with the
 * stored count to ParseUtils.parseIntStr, stores the result and leaves the screen, while Back
 * leaves without storing. While visible the screen hides the drawer indicator and flags a sprint
 * finish, and onStop reverses both.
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

/** Phone fragment for Bergen Returns. */
public class PhoneDsaBergenFragment extends BaseFragment {
    public static final String TAG = PhoneDsaBergenFragment.class.getSimpleName();

    /**
     * These views hold the pending counts between the dialogs and Done; nothing else keeps the
     * edited values.
     */
    private TextView tvCasesValue;
    private TextView tvCoolersValue;
    private TextView tvTotesValue;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the fragment manager attaches the returned view.
        View v = inflater.inflate(R.layout.fragment_phone_dsa_bergen_returns, null);

        // Each row opens a number dialog prefilled with that row's current text.
        View llCases = v.findViewById(R.id.llCases);
        llCases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCasesInput();
            }
        });
        TextView tvCases = (TextView) v.findViewById(R.id.tvCases);
        tvCasesValue = (TextView) v.findViewById(R.id.tvCasesValue);

        View llCoolers = v.findViewById(R.id.llCoolers);
        llCoolers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCoolersInput();
            }
        });
        TextView tvCoolers = (TextView) v.findViewById(R.id.tvCoolers);
        tvCoolersValue = (TextView) v.findViewById(R.id.tvCoolersValue);

        View llTotes = v.findViewById(R.id.llTotes);
        llTotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTotesInput();
            }
        });
        TextView tvTotes = (TextView) v.findViewById(R.id.tvTotes);
        tvTotesValue = (TextView) v.findViewById(R.id.tvTotesValue);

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

        FontUtils.setTypeFaceForViews(
                new TextView[] {
                    tvCases,
                    tvCoolers,
                    tvTotes},
                new TextView[] {
                    tvCasesValue,
                    tvCoolersValue,
                    tvTotesValue,
                    btnBack,
                    btnDone},
                new TextView[] {}
        );

        return v;
    }

    @Override
    public void onResume() {
        // Shows stored counts on every resume, so edits not yet saved with Done are replaced by
        // the stored values.
        super.onResume();

        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_bergen_returns)));

        AppData.getInstance().setFinishingSprint(true);

        renderValues();
    }

    @Override
    public void onStop() {
        // Drawer indicator and sprint-finish flag are reset here because onResume set them.
        setActionBarDrawerToggleIndicatorEnabled(true);

        AppData.getInstance().setFinishingSprint(false);

        super.onStop();
    }

    /**
     * Reads all three counts from DsaFedExFinishSprintData and shows them as decimal text.
     */
    private void renderValues() {
        Context context = getContext();
        tvCasesValue.setText(Integer.toString(DsaFedExFinishSprintData.getBergenReturnCases(context)));
        tvCoolersValue.setText(Integer.toString(DsaFedExFinishSprintData.getBergenReturnCoolers(context)));
        tvTotesValue.setText(Integer.toString(DsaFedExFinishSprintData.getBergenReturnTotes(context)));
    }

    /**
     * Leaves without writing anything, so dialog edits are discarded.
     */
    private void onPressBack() {
        if (!isAdded()) {
            return;
        }
        getActivity().onBackPressed();
    }

    /**
     * Each count is read from storage first and passed to ParseUtils.parseIntStr together with the
     * shown text; whatever that returns is stored before the screen is popped.
     */
    private void onPressDone() {
        if (!isAdded()) {
            return;
        }

        Context context = getContext();

        int cases = DsaFedExFinishSprintData.getBergenReturnCases(context);
        cases = ParseUtils.parseIntStr(tvCasesValue.getText().toString(), cases);
        DsaFedExFinishSprintData.setBergenReturnCases(context, cases);

        int coolers = DsaFedExFinishSprintData.getBergenReturnCoolers(context);
        coolers = ParseUtils.parseIntStr(tvCoolersValue.getText().toString(), coolers);
        DsaFedExFinishSprintData.setBergenReturnCoolers(context, coolers);

        int totes = DsaFedExFinishSprintData.getBergenReturnTotes(context);
        totes = ParseUtils.parseIntStr(tvTotesValue.getText().toString(), totes);
        DsaFedExFinishSprintData.setBergenReturnTotes(context, totes);

        getActivity().onBackPressed();
    }

    // ------
    // Inputs
    // ------

    private void showCasesInput() {
        // The dialog is prefilled with the shown text; an empty submission is shown as "0", any
        // other value is shown as entered, and Cancel leaves the text unchanged. Nothing is stored
        // until Done.
        if (!isAdded()) {
            return;
        }
        DialogUtils.showNumberInputDialog(
                getActivity(),
                getString(R.string.label_finish_sprint_cases_returned),
                tvCasesValue.getText().toString(),
                getString(R.string.button_all_caps_submit),
                getString(R.string.button_all_caps_cancel),
                new ITextInputDialogListener() {
                    @Override
                    public void onSubmit(String value) {
                        if (value.length() == 0) {
                            tvCasesValue.setText("0");
                        } else {
                            tvCasesValue.setText(value);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Same flow as the cases dialog, applied to the coolers value view.
     */
    private void showCoolersInput() {
        if (!isAdded()) {
            return;
        }
        DialogUtils.showNumberInputDialog(
                getActivity(),
                getString(R.string.label_finish_sprint_coolers_returned),
                tvCoolersValue.getText().toString(),
                getString(R.string.button_all_caps_submit),
                getString(R.string.button_all_caps_cancel),
                new ITextInputDialogListener() {
                    @Override
                    public void onSubmit(String value) {
                        if (value.length() == 0) {
                            tvCoolersValue.setText("0");
                        } else {
                            tvCoolersValue.setText(value);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Same flow as the cases dialog, applied to the totes value view.
     */
    private void showTotesInput() {
        if (!isAdded()) {
            return;
        }
        DialogUtils.showNumberInputDialog(
                getActivity(),
                getString(R.string.label_finish_sprint_totes_returned),
                tvTotesValue.getText().toString(),
                getString(R.string.button_all_caps_submit),
                getString(R.string.button_all_caps_cancel),
                new ITextInputDialogListener() {
                    @Override
                    public void onSubmit(String value) {
                        if (value.length() == 0) {
                            tvTotesValue.setText("0");
                        } else {
                            tvTotesValue.setText(value);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }
}
