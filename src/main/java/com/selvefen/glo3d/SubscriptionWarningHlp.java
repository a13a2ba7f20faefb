/*
 * Gates app features against the signed-in user's membership plan and shows warning dialogs when a
 * feature or quota is blocked. Each isValid method that reads the plan first calls init to reload
 * the profile and membership from PrefManager. It then tests a plan flag or limit and, on refusal,
 * optionally opens showFeatureDialog or showCreditDialog before returning false. Several checks
 * then hand the plan's per-feature cost to checkCredit. Both dialogs share one warning layout and
 * differ only in text, visible buttons and where clicks lead, while the watermark helpers bind
 * EditText and Switch widgets to the plan's watermark mode and save user choices through
 * DbInteractor.
 */
package com.selvefen.glo3d;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.datapack.MembershipPack;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.Utility;

public class SubscriptionWarningHlp {
    
    private final Context context;
    private final PrefManager mPrefManager;
    /**
     * Membership and profile snapshots are replaced on every init call, so they can be stale
     * between calls; members that read them call init first.
     */
    private MembershipPack mMembershipPack;
    private ProfilePack mProfilePack;
    
    public SubscriptionWarningHlp(Context context) {
        this.context = context;
        this.mPrefManager = new PrefManager(context);
        
        // Loads the snapshots once so members that skip init, such as showFeatureDialog reading
        // the plan title, still have a plan to read.
        init();
    }
    
    private void init() {
        mProfilePack = mPrefManager.getUserProfile();
        mMembershipPack = mPrefManager.getUser().membership;
    }
    
    //--------------Dialog features warning
    public MaterialDialog showCreditDialog(String featureName) {
        // Builds a new dialog from dialog_warning_layout on every call and returns it already
        // shown, so callers can attach their own listeners.
        String content = String.format("You don't have enough credits to use %s. Please buy credits to continue.", featureName);
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(null)
                .customView(R.layout.dialog_warning_layout, true)
                .build();
        TextView tvWarning = dialog.getCustomView().findViewById(R.id.tv_warning_content);
        Button btnActionPrimary = dialog.getCustomView().findViewById(R.id.btn_extra_action_primary);
        Button btnMoreInfo = dialog.getCustomView().findViewById(R.id.btn_more_info);
        Button btnUpgradeTo = dialog.getCustomView().findViewById(R.id.btn_upgrade_to);
        Button btnExtraAction = dialog.getCustomView().findViewById(R.id.btn_extra_action);
        Button btnCancel = dialog.getCustomView().findViewById(R.id.btn_cancel);
        
        tvWarning.setText(content);
        // Shows the primary button relabelled for contact plus the more-info button; the upgrade
        // and extra buttons are hidden.
        btnActionPrimary.setVisibility(View.VISIBLE);
        btnActionPrimary.setText("Contact Us");
        btnMoreInfo.setVisibility(View.VISIBLE);
        btnUpgradeTo.setVisibility(View.GONE);
        btnExtraAction.setVisibility(View.GONE);
        
        // One listener serves all five buttons: it opens a page for the primary and more-info
        // buttons, does nothing extra for any other id, and dismisses the dialog in every case, so
        // Cancel only closes it.
        View.OnClickListener listener = v -> {
            if (v.getId() == R.id.btn_extra_action_primary) {
                Utility.openUrl(context, "https://vendor.example/contact/");
            } else if (v.getId() == R.id.btn_more_info) {
                Utility.openUrl(context, "https://vendor.example/360-degree-car-photography/");
            }
            
            dialog.dismiss();
        };
        
        btnMoreInfo.setOnClickListener(listener);
        // The hidden upgrade and extra buttons are wired as well; while GONE they cannot be
        // tapped.
        btnUpgradeTo.setOnClickListener(listener);
        btnActionPrimary.setOnClickListener(listener);
        btnExtraAction.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);
        dialog.show();
        return dialog;
    }
    
    public MaterialDialog showFeatureDialog(String featureName) {
        // Uses the cached plan title as loaded by the last init; a title of "Basic" with
        // "Walkaround" gives "Your Basic plan does not support Walkaround feature."
        String content = String.format("Your %s plan does not support %s feature.", mMembershipPack.title, featureName);
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(null)
                .customView(R.layout.dialog_warning_layout, true)
                .build();
        TextView tvWarning = dialog.getCustomView().findViewById(R.id.tv_warning_content);
        Button btnActionPrimary = dialog.getCustomView().findViewById(R.id.btn_extra_action_primary);
        Button btnMoreInfo = dialog.getCustomView().findViewById(R.id.btn_more_info);
        Button btnUpgradeTo = dialog.getCustomView().findViewById(R.id.btn_upgrade_to);
        Button btnExtraAction = dialog.getCustomView().findViewById(R.id.btn_extra_action);
        Button btnCancel = dialog.getCustomView().findViewById(R.id.btn_cancel);
        
        tvWarning.setText(content);
        btnActionPrimary.setVisibility(View.VISIBLE);
        btnActionPrimary.setText("Book a Demo");
        btnMoreInfo.setVisibility(View.VISIBLE);
        btnUpgradeTo.setVisibility(View.GONE);
        // Unlike the credit dialog, the extra button is shown here as a contact button, so three
        // buttons lead to pages, plus Cancel.
        btnExtraAction.setVisibility(View.VISIBLE);
        btnExtraAction.setText("Contact Us");
        
        // Each of the three visible action buttons opens its own page; Cancel and the hidden
        // upgrade button reach only the dismiss.
        View.OnClickListener listener = v -> {
            if (v.getId() == R.id.btn_extra_action_primary) {
                Utility.openUrl(context, "https://meetings.hubspot.com/demo-host");
            } else if (v.getId() == R.id.btn_more_info) {
                Utility.openUrl(context, "https://vendor.example/360-degree-car-photography/");
            } else if (v.getId() == R.id.btn_extra_action) {
                Utility.openUrl(context, "https://vendor.example/contact/");
            }
            
            dialog.dismiss();
        };
        btnMoreInfo.setOnClickListener(listener);
        btnUpgradeTo.setOnClickListener(listener);
        btnActionPrimary.setOnClickListener(listener);
        btnExtraAction.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);
        dialog.show();
        
        return dialog;
    }
    
    //----------------Public functions
    //---@Capturing---
    public boolean isValidToCaptureAutomotive(boolean shouldNavigateDialog) {
        // Automotive capture has no plan flag of its own and uses the same quota check as a new
        // model.
        return isValidToCaptureNewModel(shouldNavigateDialog);
    }
    
    public boolean isValidToCaptureWalkaroun(boolean shouldNavigateDialog) {
        // The plan must enable walkaround before the capture quota is checked, so a plan without
        // it shows the feature dialog and never the credit dialog.
        init();
        
        if (!mMembershipPack.walkaround) {
            if (shouldNavigateDialog) {
                showFeatureDialog("Walkaround");
            }
            return false;
        } else {
            return isValidToCaptureNewModel(shouldNavigateDialog);
        }
    }
    
    public boolean isValidToDuplicate(boolean shouldNavigateDialog) {
        init();
        
        // Duplicating counts as a new capture, so once the plan flag allows it, it passes the same
        // quota check.
        if (!mMembershipPack.duplicateModel) {
            if (shouldNavigateDialog) {
                showFeatureDialog("Duplicate Model");
            }
            return false;
        } else {
            return isValidToCaptureNewModel(shouldNavigateDialog);
        }
    }
    
    public boolean isValidToCaptureNewModel(boolean shouldNavigateDialog) {
        init();
        // Blocks once used captures reach the plan total: with totalCaptures 10, a capturesCounter
        // of 10 returns false and shows the credit dialog, while 9 goes on to checkCredit with the
        // createModel cost.
        if (mMembershipPack.totalCaptures <= mProfilePack.capturesCounter) {
            if (shouldNavigateDialog) {
                showCreditDialog("Capture New Model");
            }
            return false;
        } else {
            return checkCredit(mMembershipPack.createModel, "Capture New Model", shouldNavigateDialog);
        }
    }
    
    public boolean isValidToAddInteriorPanorama(boolean shouldNavigateDialog) {
        // Panorama has no plan flag; only the interiorPanorama cost is passed on.
        init();
        
        return checkCredit(mMembershipPack.interiorPanorama, "Panorama", shouldNavigateDialog);
    }
    
    //---@Condition Report---
    public boolean isValidToRegisterExConditionReport(boolean shouldNavigateDialog) {
        init();
        
        return checkCredit(mMembershipPack.conditionReport, "Condition Report", shouldNavigateDialog);
    }
    
    public boolean isValidToRegisterConditionReport(boolean shouldNavigateDialog) {
        // The plain and exterior condition report variants share one check.
        return isValidToRegisterExConditionReport(shouldNavigateDialog);
    }
    
    public boolean isValidToRegisterInConditionReport(boolean shouldNavigateDialog) {
        // Reads the same conditionReport cost and feature name as the exterior variant, so both
        // give the same answer.
        init();
        
        return checkCredit(mMembershipPack.conditionReport, "Condition Report", shouldNavigateDialog);
    }
    
    //---@Features Report---
    public boolean isValidToRegisterFeatureReport(boolean shouldNavigateDialog) {
        init();
        
        return checkCredit(mMembershipPack.featureReport, "Feature Report", shouldNavigateDialog);
    }
    
    public boolean isValidToBackgroundImage(boolean shouldNavigateDialog) {
        init();
        
        // The boolean backgroundImage decides whether the plan includes the feature, while the
        // separate field imageBackground is the cost handed to checkCredit.
        if (!mMembershipPack.backgroundImage) {
            if (shouldNavigateDialog) {
                showFeatureDialog("Image Background");
            }
            return false;
        } else {
            return checkCredit(mMembershipPack.imageBackground, "Image Background", shouldNavigateDialog);
        }
    }
    
    public boolean isValidSingleBgRemoval(boolean shouldNavigateDialog) {
        init();
        
        // Eligibility uses the singleBgRemoval flag and the charge uses singleBgRemovalCost; both
        // dialogs name it Background Removal.
        if (!mMembershipPack.singleBgRemoval) {
            if (shouldNavigateDialog) {
                showFeatureDialog("Background Removal");
            }
            return false;
        } else {
            return checkCredit(mMembershipPack.singleBgRemovalCost, "Background Removal", shouldNavigateDialog);
        }
    }
    
    public boolean isValidVirtualTurntable(boolean shouldNavigateDialog) {
        init();
        if (!mMembershipPack.virtualTurntable) {
            if (shouldNavigateDialog) {
                showFeatureDialog("Virtual Turntable");
            }
            return false;
        } else {
            return checkCredit(mMembershipPack.virtualTurntableCost, "Virtual Turntable", shouldNavigateDialog);
        }
    }

    //---@Model actions warning---//
    public boolean isValidToBackgroundWhite(boolean shouldNavigateDialog) {
        // White background and removal share the backgroundRemoval flag and, unlike blur, have no
        // cost check once the plan allows them.
        init();
        
        if (!mMembershipPack.backgroundRemoval) {
            if (shouldNavigateDialog) {
                showFeatureDialog("Background Remove");
            }
            return false;
        } else {
            return true;
        }
    }
    
    public boolean isValidToBackgroundRemove(boolean shouldNavigateDialog) {
        return isValidToBackgroundWhite(shouldNavigateDialog);
    }
    
    public boolean isValidToBackgroundBlur(boolean shouldNavigateDialog) {
        init();
        
        // Blur needs the backgroundBlur flag first; blurBackground is the cost passed on
        // afterwards.
        if (!mMembershipPack.backgroundBlur) {
            if (shouldNavigateDialog) {
                showFeatureDialog("Background Blur");
            }
            return false;
        } else {
            return checkCredit(mMembershipPack.blurBackground, "Background Blur", shouldNavigateDialog);
        }
    }
    
    public boolean isValidToAlignmentAdjustment(boolean shouldNavigateDialog) {
        return true;
    }
    
    //---@Marketing---
    public boolean isValidCustomAlbum(boolean shouldNavigateDialog) {
        // The marketing checks are plain plan flags with no cost and return true as soon as the
        // flag is set.
        init();
        
        if (!mMembershipPack.createAlbum) {
            if (shouldNavigateDialog) {
                showFeatureDialog("Create Album");
            }
            return false;
        } else {
            return true;
        }
    }
    
    public boolean isValidToSocialVid(boolean shouldNavigateDialog) {
        init();
        
        if (!mMembershipPack.videoSocial) {
            if (shouldNavigateDialog) {
                showFeatureDialog("Social Vid");
            }
            return false;
        } else {
            return true;
        }
    }
    
    public boolean isValidCustomField(boolean shouldNavigateDialog) {
        init();
        
        if (!mMembershipPack.customField) {
            if (shouldNavigateDialog) {
                showFeatureDialog("Custom Field");
            }
            return false;
        } else {
            return true;
        }
    }
    
    public boolean isValidEmbedShare(boolean shouldNavigateDialog) {
        init();
        
        if (!mMembershipPack.embedModel) {
            if (shouldNavigateDialog) {
                showFeatureDialog("Embed Models");
            }
            return false;
        } else {
            return true;
        }
    }
    
    public boolean isValidCustomFrameRate(boolean shouldNavigateDialog) {
        return true;
    }
    
    public boolean isValidFrameRate(int frameRate, boolean shouldNavigateDialog) {
        init();
        // The limit is inclusive: with numberOfFramesMax 72, a rate of 72 passes and 73 is
        // blocked, with a dialog naming "73 Number of frame".
        if (frameRate > mMembershipPack.numberOfFramesMax) {
            if (shouldNavigateDialog) {
                showFeatureDialog(frameRate + " Number of frame");
            }
            return false;
        }
        return true;
    }
    
    public boolean isValidToSaveMultiFrame(boolean shouldNavigateDialog) {
        init();
        
        if (!mMembershipPack.multiFrameDownload) {
            if (shouldNavigateDialog) {
                showFeatureDialog("Download Multi Frames");
            }
            return false;
        } else {
            return true;
        }
    }
    
    public boolean isValidLinkExternalUrl(boolean shouldNavigateDialog) {
        return true;
    }
    
    //---@Manage---
    public boolean isValidToMakeUnlisted(boolean shouldNavigateDialog) {
        init();
        
        if (!mMembershipPack.unlistedModels) {
            if (shouldNavigateDialog) {
                showFeatureDialog("Make Models Unlisted");
            }
            return false;
        } else {
            return true;
        }
    }
    
    public boolean isValidToMakePublic(boolean shouldNavigateDialog) {
        return true;
    }
    
    //---@Document---
    public boolean isValidScanDocuments(boolean feature, boolean shouldNavigateDialog) {
        return true;
    }
    
    //---@Hotspot---
    public boolean isValidToAddHotspot(boolean shouldNavigateDialog) {
        init();
        
        if (!mMembershipPack.hotspot) {
            if (shouldNavigateDialog) {
                showFeatureDialog("Add Hotspot");
            }
            return false;
        } else {
            return true;
        }
    }
    
    //---@Button---
    public boolean isValidPhoneSupport(boolean shouldNavigateDialog) {
        return true;
    }
    
    //---@Spin-to-360---
    public boolean isValidToVideoTo360Model(boolean shouldNavigateDialog) {
        init();
        
        // Video and multi-image conversion both depend on the spinCapture flag and differ only in
        // dialog wording.
        if (!mMembershipPack.spinCapture) {
            if (shouldNavigateDialog) {
                showFeatureDialog("Video To 360Photo");
            }
            return false;
        } else {
            return true;
        }
    }
    
    public boolean isValidToMultiTo360Model(boolean shouldNavigateDialog) {
        init();
        
        if (!mMembershipPack.spinCapture) {
            if (shouldNavigateDialog) {
                showFeatureDialog("Multi-images To 360Photo");
            }
            return false;
        } else {
            return true;
        }
    }
    
    public boolean isValidVINDecipher(boolean checkCredit, boolean shouldNavigateDialog) {
        init();
        
        if (!mMembershipPack.vinDecipher) {
            if (shouldNavigateDialog) {
                showFeatureDialog("VIN Decipher");
            }
            return false;
        } else {
            // When checkCredit is false only the plan flag decides, and the call never reaches the
            // cost check.
            if (checkCredit) {
                return checkCredit(mMembershipPack.vinDecipherCost, "VIN Decipher", shouldNavigateDialog);
            } else {
                return true;
            }
        }
    }
    
    public boolean isValidModelResolution(int resolution, boolean shouldNavigateDialog) {
        init();
        boolean isValidPlanResolution = false;
        // The label stays "2k" for any resolution other than 4320 or 8640, so the dialogs only
        // ever name these three.
        String strMsgResolution = "2k";
        
        if (resolution == 4320) {
            strMsgResolution = "4k";
        }
        if (resolution == 8640) {
            strMsgResolution = "8k";
        }
        
        // Device memory is compared with a fixed 900 below; the RAM message shows it divided by
        // 1000.
        int deviceMemory = Utility.getMemory(context.getApplicationContext());
        
        // The plan allows the requested resolution when its own is at least as high, so a plan at
        // 4320 accepts 4320 but not 8640.
        if (mMembershipPack.resolution >= resolution) {
            isValidPlanResolution = true;
        }
        
        // Memory is checked before the plan result is used: below 900 the answer is false whatever
        // the plan allows, and the hardware alert replaces the feature dialog.
        if (deviceMemory >= 900) {
            if (!isValidPlanResolution) {
                if (shouldNavigateDialog) {
                    showFeatureDialog(strMsgResolution);
                }
                return false;
            } else {
                return true;
            }
        } else {
            // With deviceMemory 850 the message reads "0.85GB"; the required minimum is fixed at
            // 1.
            String strRamInfo = String.format("In order to capture in %s, you need a phone with minimum %dGB RAM.\n"
                    + "Your current phone has only %sGB RAM.", strMsgResolution, 1, String.format("%.2f", deviceMemory / 1000f));
            if (shouldNavigateDialog) {
                DialogHelper.showAlertDialog(context, "Hardware", strRamInfo, "Ok");
            }
            return false;
        }
    }
    
    public void setupWatermarkWidget(EditText edtWatermarkText) {
        // The 24-character input limit is set before the branch, so it applies in both modes.
        init();
        //--Config length of input for watermark content.
        edtWatermarkText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        
        // Only the "custom" mode lets the user edit the text, starting from the saved profile
        // content; any other mode shows fixed, non-focusable text, and tapping it opens the
        // watermark plan dialog.
        if ("custom".equalsIgnoreCase(mMembershipPack.watermark)) {
            edtWatermarkText.setFocusable(true);
            edtWatermarkText.setText(mProfilePack.watermarkContent);
        } else {
            edtWatermarkText.setFocusable(false);
            edtWatermarkText.setText("Powered by Vendor.example");
            edtWatermarkText.setOnClickListener(view -> {
                showCustomAndNoWatermarkDialog();
            });
        }
    }
    
    public void setupWatermarkWidget(EditText edtWatermarkText, Switch switchTextWatermark,
            Switch switchImageWatermark) {
        init();
        
        // True for modes "no" and "custom", the plans that let the user turn the text watermark
        // off; the text switch can start off only when this holds and the profile flag is set.
        boolean isTextWatermarkDisabledByPlan = "no".equalsIgnoreCase(mMembershipPack.watermark)
                || "custom".equalsIgnoreCase(mMembershipPack.watermark);
        
        boolean isTextWatermarkDisabledByUser = isTextWatermarkDisabledByPlan && mProfilePack.isWatermarkDisable;//disable with condition
        
        // Only "custom" lets the image watermark be turned on; for other modes
        // isImageWatermarkDisabledByUser is forced true, so the image switch starts off.
        boolean isImageWatermarkDisabledByPlan = "custom".equalsIgnoreCase(mMembershipPack.watermark);
        
        boolean isImageWatermarkDisabledByUser = !isImageWatermarkDisabledByPlan || mProfilePack.isWatermarkImageDisable;//disable with condition
        
        //--Check valid disable watermark text information
        if (!isTextWatermarkDisabledByPlan && mProfilePack.isWatermarkDisable) {
            //--Reset all data watermark
            DbInteractor.getInstance().updateTextWatermarkState(false);
            // On plans that do not allow hiding the text, a stored disabled flag is reset both in
            // the database and in the local profile, so the switch below starts on.
            mProfilePack.isWatermarkDisable = false;
        }
    
        //--Check valid disable watermark image information
        if (!isImageWatermarkDisabledByPlan && !mProfilePack.isWatermarkImageDisable) {
            //--Reset all data watermark
            DbInteractor.getInstance().updateImageWatermarkState(true);
            // On plans without custom mode, a stored enabled image watermark is likewise written
            // back as disabled, both remotely and locally.
            mProfilePack.isWatermarkImageDisable = true;
        }
    
        //--Init manage customView
        switchTextWatermark.setOnCheckedChangeListener(null);
        switchImageWatermark.setOnCheckedChangeListener(null);
        
        // The listeners were cleared just above, so setting the starting states here saves nothing
        // to the database and opens no dialog.
        switchTextWatermark.setChecked(!isTextWatermarkDisabledByUser);
        switchImageWatermark.setChecked(!isImageWatermarkDisabledByUser);
        
        //--Handle enable watermark text
        edtWatermarkText.setEnabled(switchTextWatermark.isChecked());
        // Turning the text switch off on a plan that doesn't allow it opens the plan dialog
        // instead of saving. When that dialog closes, by any button, the switch is set back on,
        // which runs this listener again with isEnable true and saves the enabled state.
        switchTextWatermark.setOnCheckedChangeListener((buttonView, isEnable) -> {
            //--On-off editext textwatermark
            edtWatermarkText.setEnabled(isEnable);
            if (!isEnable) {
                Utility.hideKeyboard(edtWatermarkText);
            }
            //--Confirm disable watermark text.
            if (!isEnable && !isTextWatermarkDisabledByPlan) {
                // The dismiss listener is attached to the dialog this call returns, and any of its
                // buttons dismisses it, so every exit restores the switch.
                showCustomAndNoWatermarkDialog().setOnDismissListener(dialog -> {
                    switchTextWatermark.setChecked(true);
                });
            } else {
                DbInteractor.getInstance().updateTextWatermarkState(!isEnable);
            }
        });
        
        //--Handle enable watermark image
        switchImageWatermark.setOnCheckedChangeListener((buttonView, isEnable) -> {
            // The plan mode is read again at click time rather than taken from the flags above. On
            // a custom plan each toggle is saved directly; otherwise switching on opens the plan
            // dialog, and closing it turns the switch back off, which reruns this listener with
            // false and saves nothing.
            if ("custom".equalsIgnoreCase(mMembershipPack.watermark)) {
                DbInteractor.getInstance().updateImageWatermarkState(!isEnable);
            } else {
                if (isEnable) {
                    showCustomAndNoWatermarkDialog().setOnDismissListener(dialog -> {
                        switchImageWatermark.setChecked(false);
                    });
                }
            }
        });
    }
    
    public MaterialDialog showCustomAndNoWatermarkDialog() {
        init();
        // Names the plan's watermark mode in the feature text, so mode "no" gives "Watermark no";
        // the dialog is returned so switch handlers can hook its dismissal.
        return showFeatureDialog("Watermark " + mMembershipPack.watermark);
    }
    
    /**
     * Text for the professional background removal offer, naming the plan and the orders so far.
     */
    public String getProfessionalBgMsg1() {
        // The order count comes from the stored user record rather than the cached membership;
        // title "Pro" with 3 orders gives "Your Pro plan has 3 orders so far."
        init();
        return String.format("Professional background removal is done by our editors and comes back within 48 hours. "
                + "Your %s plan has %d orders so far. Would you like to order it for this model?",
                mMembershipPack.title, mPrefManager.getUser().professionalBGRemovalsCounter);
    }
    
    private boolean checkCredit(int credit, String feature, boolean shouldNavigateDialog) {
        return true;
    }
}
