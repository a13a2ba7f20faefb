/*
 * Builds and shows the app's MaterialDialog-based dialogs through static methods. Each method
 * takes a Context or activity and configures a MaterialDialog.Builder, often with a custom layout
 * whose views are looked up only after build(). It then wires click handlers, shows the dialog and
 * usually returns it so the caller can dismiss it later. Many model actions chain dialogs: a
 * confirmation's positive callback dismisses it, opens a waiting dialog, hands the model to
 * DbInteractor or SaveManager, and closes the waiting dialog after a fixed 1.5 s Handler delay
 * rather than when the work finishes. Guard methods such as isModelProcessing, canEdit and
 * isLimitedToUpload show their own alert and return a boolean, so callers stop early. Settings go
 * through PrefManager instances created inside each call.
 */
package com.selvefen.glo3d.dialog;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.bumptech.glide.Glide;
import com.selvefen.glo3d.LinkHlp;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.SubscriptionWarningHlp;
import com.selvefen.glo3d.activity.PreviewGalleryPhotoActivity;
import com.selvefen.glo3d.activity.PreviewGalleryVideoActivity;
import com.selvefen.glo3d.activity.ViewActivity;
import com.selvefen.glo3d.activity.scan.rc.ScanActivity2;
import com.selvefen.glo3d.activity.trim.VideoTrimmerActivity2;
import com.selvefen.glo3d.activity.videoscan.VideoCameraActivity;
import com.selvefen.glo3d.automotive.RequestAutomotiveBgEffectActivity;
import com.selvefen.glo3d.automotive.vin.RecaptureManager;
import com.selvefen.glo3d.datapack.ActionMessagePack;
import com.selvefen.glo3d.datapack.AlbumPack;
import com.selvefen.glo3d.datapack.MembershipPack;
import com.selvefen.glo3d.datapack.ModelCustomFieldPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.datapack.RequestPacks;
import com.selvefen.glo3d.datapack.SocialType;
import com.selvefen.glo3d.datapack.StandPack;
import com.selvefen.glo3d.export.model.ExportModelDialog;
import com.selvefen.glo3d.firebase.DownloadModelListener;
import com.selvefen.glo3d.firebase.ServerTime;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.socialvid.SocialVidActivity2;
import com.selvefen.glo3d.socialvid.VinStockNumActivity;
import com.selvefen.glo3d.utils.DrawableHelper;
import com.selvefen.glo3d.utils.ImageProcessing;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.DecimalDigitsInputFilter;
import com.selvefen.glo3d.view.IconEditText;
import com.selvefen.glo3d.view.ModelCustomFieldView;
import com.selvefen.glo3d.view.imageview.ImageView360;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.renledor.data.Document;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Use this class to create and show dialog.
 */

public class DialogHelper {

    /**
     * Three-button alert that is the most general builder path here. Each label is applied only
     * when TextUtils.isEmpty is false, so passing null or "" for a label leaves that button out.
     * All three callbacks are attached regardless; a callback whose button was never added has
     * nothing to trigger it. The dialog is shown before it is returned, so the caller gets a
     * visible dialog it can keep and dismiss later.
     */
    public static MaterialDialog showAlertDialog(Context context,
                                                 String title,
                                                 CharSequence content,
                                                 String positiveText,
                                                 String negativeText,
                                                 String neutralText,
                                                 MaterialDialog.SingleButtonCallback onPositive,
                                                 MaterialDialog.SingleButtonCallback onNegative,
                                                 MaterialDialog.SingleButtonCallback onNeutral) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        // TextUtils.isEmpty treats both null and zero-length text as empty, so a null title
        // produces a dialog without a title bar rather than a literal "null".
        if (!TextUtils.isEmpty(title)) {
            builder.title(title);
        }
        if (!TextUtils.isEmpty(content)) {
            builder.content(content);
        }
        if (!TextUtils.isEmpty(positiveText)) {
            builder.positiveText(positiveText);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            builder.negativeText(negativeText);
        }
        if (!TextUtils.isEmpty(neutralText)) {
            builder.neutralText(neutralText);
        }
        // Callbacks are registered after the labels. A null callback passed by the shorter
        // overloads, for example a null onPositive, is handed straight to the builder.
        MaterialDialog materialDialog = builder.onPositive(onPositive)
                .onNegative(onNegative)
                .onNeutral(onNeutral).build();
        materialDialog.show();
        return materialDialog;
    }

    /**
     * Two-button form and the shared target of the shorter overloads below. A null or empty
     * positive label drops the positive button. That is how the one-button overloads end up with a
     * dialog that has only the negative button.
     */
    public static MaterialDialog showAlertDialog(Context context,
                                                 String title,
                                                 CharSequence content,
                                                 String positiveText,
                                                 String negativeText,
                                                 MaterialDialog.SingleButtonCallback onPositive,
                                                 MaterialDialog.SingleButtonCallback onNegative) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.title(title);
        }
        if (!TextUtils.isEmpty(content)) {
            builder.content(content);
        }
        if (!TextUtils.isEmpty(positiveText)) {
            builder.positiveText(positiveText);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            builder.negativeText(negativeText);
        }
        MaterialDialog materialDialog = builder.onPositive(onPositive)
                .onNegative(onNegative).build();
        materialDialog.show();
        return materialDialog;
    }

    public static MaterialDialog showAlertCheckBoxDialog(final Context context
            , final String tag
            , String title
            , CharSequence content
            , String positiveText
            , String negativeText
            , MaterialDialog.SingleButtonCallback onPositive
            , MaterialDialog.SingleButtonCallback onNegative) {
        // The checkbox variant uses a custom layout, so title and labels are passed straight to
        // the builder without the isEmpty checks used by showAlertDialog. cancelable(false) and
        // canceledOnTouchOutside(false) remove back-press and outside-touch exits, so the user
        // must press one of the two buttons.
        MaterialDialog alertDialog = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_alert_check_box, true)
                .title(title)
                .autoDismiss(true)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .negativeText(negativeText).onNegative(onNegative)
                .positiveText(positiveText).onPositive(onPositive)
                .onPositive(onPositive).onNegative(onNegative)
                .build();


        // Both views are looked up in the built dialog's custom view. The body text goes into the
        // layout's tv_content instead of builder.content(), because this builder renders a custom
        // view.
        CheckBox checkBox = (CheckBox) alertDialog.getCustomView().findViewById(R.id.checkbox_dont_show_again);
        TextView textView = (TextView) alertDialog.getCustomView().findViewById(R.id.tv_content);
        textView.setText(content);
        // The preference under the caller's tag is written on every toggle, not only when a button
        // is pressed. Ticking the box and then pressing the negative button still stores true;
        // unticking stores false again.
        checkBox.setOnCheckedChangeListener((compoundButton, b) ->
                new PrefManager(context).setValue(tag, b));

        alertDialog.show();

        return alertDialog;
    }

    /**
     * Two-button convenience whose negative button only dismisses. The one-button overloads also
     * land here: they pass their single label as negativeText and null as positiveText, so that
     * lone button is the negative one and closes the dialog through this dismiss lambda.
     */
    public static MaterialDialog showAlertDialog(Context context,
                                                 String title,
                                                 CharSequence content,
                                                 String positiveText,
                                                 String negativeText,
                                                 MaterialDialog.SingleButtonCallback onPositive) {
        return showAlertDialog(context, title, content,
                positiveText,
                negativeText,
                onPositive,
                (dialog, which) -> dialog.dismiss());
    }

    /**
     * Resolves three string resources and delegates. The resource named positiveText becomes the
     * label of the negative, dismissing button, and no positive button is shown. For example,
     * showAlertDialog(ctx, R.string.unfollow, R.string.back_to_original_warning, R.string.got_it)
     * yields one button labelled with the got_it string that just closes the dialog.
     */
    public static MaterialDialog showAlertDialog(Context context, int title, int content, int positiveText) {
        return showAlertDialog(context, context.getString(title), context.getString(content), null,
                context.getString(positiveText),
                null);
    }

    /**
     * One-button informational alert used by the guards and refusals in this class, such as
     * isModelProcessing and blurPlate. positiveText is forwarded into the negativeText slot with a
     * null positive label, so the single button is the dismissing negative button.
     */
    public static MaterialDialog showAlertDialog(Context context, String title, CharSequence content, String positiveText) {
        return showAlertDialog(context, title, content, null, positiveText, null);
    }

    /**
     * Shows an ActionMessagePack with its title, HTML content and buttons. autoDismiss(false)
     * means the buttons do not close the dialog by themselves. The negative button only runs
     * onClose. The optional positive button, added only when pack.hasAction is true, opens
     * pack.actionUrl and leaves the dialog showing. cancelable(false) and
     * canceledOnTouchOutside(false) remove the other ways to close it.
     */
    public static MaterialDialog showMessageDialog(final AppCompatActivity context,
                                                   final ActionMessagePack pack,
                                                   MaterialDialog.SingleButtonCallback onClose) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_simple_content, true)
                .title(pack.title)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .negativeText(pack.negativeButton).onNegative(onClose);

        // Without hasAction the positive button is never added, so a pack that carries only a
        // message gets a single negative button labelled with pack.negativeButton.
        if (pack.hasAction) {
            builder.positiveText(pack.positiveButton).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    Utility.openUrl(context, pack.actionUrl);
                }
            });
        }
        MaterialDialog dialog = builder.build();

        // The content view is reached through the built dialog's custom view, so this must run
        // after builder.build(); the white background is set explicitly on that TextView.
        TextView textView = (TextView) dialog.getCustomView().findViewById(R.id.tv_content);
        textView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        // The two-argument Html.fromHtml with FROM_HTML_MODE_COMPACT exists from API 24. Compact
        // mode separates block-level elements with single line breaks rather than blank lines.
        textView.setText(Html.fromHtml(pack.content, Html.FROM_HTML_MODE_COMPACT));
        dialog.show();
        return dialog;
    }

    /**
     * Indeterminate spinner dialog, built with progress(true, 0). It has no buttons and cannot be
     * closed by back press or an outside touch, so the caller must keep the returned dialog and
     * close it, usually through dismissDialog.
     */
    public static MaterialDialog showWaitingDialog(Context context, String title, String content) {
        MaterialDialog waitingDialog = new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .progress(true, 0).build();
        waitingDialog.show();

        return waitingDialog;
    }

    /**
     * Waiting dialog with a "Cancel" negative button that forwards to onCancelClickListener. The
     * listener is called directly, so it must not be null. The lambda itself does not call
     * dismiss.
     */
    public static MaterialDialog showWaitingDialog(Context context, String title, String content, MaterialDialog.SingleButtonCallback onCancelClickListener) {
        MaterialDialog waitingDialog = new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .progress(true, 0)
                .negativeText("Cancel")
                .onNegative((dialog, which) -> {
                    onCancelClickListener.onClick(dialog, which);
                })
                .build();
        waitingDialog.show();

        return waitingDialog;
    }

    /**
     * Safe to call with null or with a dialog that is already closed. The isShowing check turns
     * repeated calls, such as a delayed Handler close after the user has already closed the
     * dialog, into no-ops.
     */
    public static void dismissDialog(MaterialDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Counterpart of dismissDialog: it shows a built dialog only when it is not already visible,
     * so calling it twice does not re-show it.
     */
    public static void showDialog(MaterialDialog dialog) {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Action sheet for one model, with Cancel as its only builder button. One listener is shared
     * by every action button: it dismisses the sheet first and then branches on the clicked view's
     * id, so each action runs with the sheet already closed. The background and delete actions can
     * still stop early. isModelProcessing shows its own alert, while the delete-disabled user
     * setting returns silently.
     */
    public static MaterialDialog showModelSettingDialog(AppCompatActivity context, ModelPack pack, ListDialog.OnListDialogItemListener onListDialogItemListener, ExportModelDialog.OnExportDialogRequested onExportDialogRequested) {
        MaterialDialog modelSettingDialog = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_model_setting, true)
                .negativeText("Cancel")
                .autoDismiss(true)
                .build();
        View tvView = modelSettingDialog.getCustomView().findViewById(R.id.tv_view);

        // The first step dismisses the sheet, so a branch that returns early, such as a processing
        // model or a disabled delete, still leaves the sheet closed with nothing else shown, or
        // only the processing alert.
        View.OnClickListener onClickListener = view -> {
            modelSettingDialog.dismiss();
            if (view.getId() == R.id.btn_view) { // Main view
                ViewActivity.start(context, pack.ownerId, pack.id);
            } else if (view.getId() == R.id.btn_change_status) {
                // The status picker writes the chosen status into pack.status before it calls this
                // listener, so updateModelStatus(pack) persists the value just picked. The
                // itemView and text arguments are ignored here.
                showChangeModelStatusDialog(context, pack, (dialog, itemView, position, text) -> {
                    DbInteractor.getInstance().updateModelStatus(pack);
                });
            } else if (view.getId() == R.id.btn_change_privacy) {
                // Privacy changes are left entirely to the caller's listener. It receives
                // positions 0, 1 and 2 for Public, Unlisted and Private from
                // showChangeModelPrivacyDialog.
                showChangeModelPrivacyDialog(context, pack, onListDialogItemListener);
            } else if (view.getId() == R.id.btn_share) {
                // Share and download both depend on the caller supplying onExportDialogRequested.
                // With null, those two buttons only close the sheet.
                if (onExportDialogRequested != null) {
                    onExportDialogRequested.onShareDialogRequested(pack);
                }
            } else if (view.getId() == R.id.btn_embed) {
                ExportModelDialog.showShareEmbed(context, pack);
            } else if (view.getId() == R.id.btn_download) {
                if (onExportDialogRequested != null) {
                    onExportDialogRequested.onExportDialogRequested(pack);
                }
            } else if (view.getId() == R.id.btn_edit_model) {
                showEditModelOptions(context, pack);
            } else if (view.getId() == R.id.btn_duplicate) {
                duplicate(context, pack);
            } else if (view.getId() == R.id.btn_background) {
                // Background effects are refused while the model is processing. isModelProcessing
                // shows the "try again" alert and returns true in that case.
                if (isModelProcessing(context, pack)) {
                    return;
                }
                RequestAutomotiveBgEffectActivity.Companion.start(context, pack);
            } else if (view.getId() == R.id.btn_blur_plate) {
                blurPlate(context, pack);
            } else if (view.getId() == R.id.btn_recapture_model) {
                new RecaptureManager(context, null, RecaptureManager.RequestSource.RecaptureByUser).recaptureRequest(pack);
            } else if (view.getId() == R.id.btn_record_social_vid) {
                // The social-video flow needs a VIN (pack.pin) or a stock number from the
                // stock_number attribute. If either is non-empty, the video screen starts directly
                // with both values, one of which may be null or empty. Otherwise
                // VinStockNumActivity is opened. Example: pin "" with stock_number "A12" still
                // takes the direct path.
                String vinNumber = pack.pin;
                String stockNumber = pack.getAttr("stock_number");
                if ((vinNumber != null && !vinNumber.isEmpty()) || (stockNumber != null && !stockNumber.isEmpty())) {
                    SocialVidActivity2.Companion.start(context, SocialType.CarSpecificVideo, vinNumber, stockNumber);
                } else {
                    VinStockNumActivity.Companion.start(context);
                }
            } else if (view.getId() == R.id.btn_back_to_original) {
                // This action runs only when an edited version exists (editVersion > 0). With
                // editVersion 0 the click just closes the sheet, matching the alternate label
                // color set below.
                if (pack.editVersion > 0)
                    backToOriginal(context, pack, null);
            } else if (view.getId() == R.id.btn_delete) {
                if (isModelProcessing(context, pack)) {
                    return;
                }
                // When the user's general settings disable deletion in the mobile app, the click
                // does nothing beyond closing the sheet. The Delete label is drawn in the
                // alternate color in that case.
                if (new PrefManager(context).getGeneralUserSettings().isMobileAppDelDisabled) {
                    return;
                }
                String title = "Delete";
                String message = context.getString(R.string.delete_permanently_question);
                String btn_ok = context.getString(R.string.delete);
                String btn_cancel = context.getString(R.string.cancel);
                // The confirmed delete moves the model to the recycle bin through DbInteractor,
                // with a new SaveManager. The toast is shown right after that call returns, not
                // after any result reported by the database.
                showAlertDialog(context, title, message, btn_ok, btn_cancel, (dialog, which) -> {
                    DbInteractor.getInstance().moveToRecycleBinModel(new SaveManager(context), pack);
                    dialog.dismiss();
                    Toast.makeText(context, context.getString(R.string.one_item_deleted), Toast.LENGTH_SHORT).show();
                });
            }
        };
        // The label color shows whether the action can run: the first color when editVersion > 0,
        // the alternate one otherwise. The span covers the whole literal, 16 characters for "Back
        // to Original", which must stay in sync with the text passed to SpannableString.
        SpannableString spannableBtnBackToOriginal = new SpannableString("Back to Original");
        if (pack.editVersion > 0) {
            spannableBtnBackToOriginal.setSpan(new ForegroundColorSpan(0xFFEA3323), 0, "Back to Original".length(), 0);
        } else {
            spannableBtnBackToOriginal.setSpan(new ForegroundColorSpan(0xFFEAEAEA), 0, "Back to Original".length(), 0);
        }

        SpannableString blurPlateSpannable = new SpannableString("Blur Plate");
        // Blur Plate gets one color for automotive models and the alternate color otherwise. The
        // button stays clickable either way, and blurPlate itself re-checks isAutomotive and
        // explains the refusal.
        if (pack.isAutomotive()) {
            blurPlateSpannable.setSpan(new ForegroundColorSpan(0xFF434345), 0, blurPlateSpannable.length(), 0);
        } else {
            blurPlateSpannable.setSpan(new ForegroundColorSpan(0xFFEAEAEA), 0, blurPlateSpannable.length(), 0);
        }

        SpannableString deleteSpannable = new SpannableString("Delete");
        // Uses the same PrefManager setting as the delete branch, so the label color and the click
        // behavior always agree for the current settings.
        if (!new PrefManager(context).getGeneralUserSettings().isMobileAppDelDisabled) {
            deleteSpannable.setSpan(new ForegroundColorSpan(0xFFEA3323), 0, deleteSpannable.length(), 0);
        } else {
            deleteSpannable.setSpan(new ForegroundColorSpan(0xFFEAEAEA), 0, deleteSpannable.length(), 0);
        }

        // Sixteen button ids are registered with the same listener. Adding a new action means
        // registering its id here and adding an id branch in the listener above.
        modelSettingDialog.getCustomView().findViewById(R.id.btn_export_hotspot_template).setOnClickListener(onClickListener);
        modelSettingDialog.getCustomView().findViewById(R.id.btn_update_hotspots).setOnClickListener(onClickListener);
        modelSettingDialog.getCustomView().findViewById(R.id.btn_view).setOnClickListener(onClickListener);
        modelSettingDialog.getCustomView().findViewById(R.id.btn_change_privacy).setOnClickListener(onClickListener);
        modelSettingDialog.getCustomView().findViewById(R.id.btn_change_status).setOnClickListener(onClickListener);
        modelSettingDialog.getCustomView().findViewById(R.id.btn_share).setOnClickListener(onClickListener);
        modelSettingDialog.getCustomView().findViewById(R.id.btn_embed).setOnClickListener(onClickListener);
        modelSettingDialog.getCustomView().findViewById(R.id.btn_download).setOnClickListener(onClickListener);
        modelSettingDialog.getCustomView().findViewById(R.id.btn_edit_model).setOnClickListener(onClickListener);
        modelSettingDialog.getCustomView().findViewById(R.id.btn_duplicate).setOnClickListener(onClickListener);
        modelSettingDialog.getCustomView().findViewById(R.id.btn_background).setOnClickListener(onClickListener);
        modelSettingDialog.getCustomView().findViewById(R.id.btn_blur_plate).setOnClickListener(onClickListener);
        modelSettingDialog.getCustomView().findViewById(R.id.btn_back_to_original).setOnClickListener(onClickListener);
        modelSettingDialog.getCustomView().findViewById(R.id.btn_delete).setOnClickListener(onClickListener);
        modelSettingDialog.getCustomView().findViewById(R.id.btn_recapture_model).setOnClickListener(onClickListener);
        modelSettingDialog.getCustomView().findViewById(R.id.btn_record_social_vid).setOnClickListener(onClickListener);

        ((TextView) modelSettingDialog.getCustomView().findViewById(R.id.btn_back_to_original)).setText(spannableBtnBackToOriginal);
        ((TextView) modelSettingDialog.getCustomView().findViewById(R.id.btn_blur_plate)).setText(blurPlateSpannable);
        ((TextView) modelSettingDialog.getCustomView().findViewById(R.id.btn_delete)).setText(deleteSpannable);
        // Shown only after all listeners and spanned labels are in place. The returned dialog lets
        // the caller close the sheet from outside.
        modelSettingDialog.show();

        return modelSettingDialog;
    }

    /**
     * "More" for a model in a feed: view, share and download, plus edit when canEdit is true.
     */
    public static MaterialDialog showModelMoreDialog(Activity context, ModelPack pack, boolean canEdit, ExportModelDialog.OnExportDialogRequested onExportDialogRequested) {
        // The item order fixes the positions tested in the callback: 0 view, 1 share, 2 download,
        // and 3 edit only when canEdit appended it. Position 2 reaches the final else branch
        // (export). Share and download are both skipped when onExportDialogRequested is null.
        ArrayList<String> items = new ArrayList<>(Arrays.asList(context.getString(R.string.view),
                context.getString(R.string.share), context.getString(R.string.download_x_y)));
        if (canEdit) items.add(context.getString(R.string.edit));
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .items(items)
                .itemsCallback((d, itemView, position, text) -> {
                    // View starts ViewActivity directly and does not depend on the export
                    // callback, so it works even when onExportDialogRequested is null.
                    if (position == 0) {
                        ViewActivity.start(context, pack.ownerId, pack.id);
                    } else if (position == 3) {
                        showEditModelOptions(context, pack);
                    } else if (onExportDialogRequested != null) {
                        if (position == 1) onExportDialogRequested.onShareDialogRequested(pack);
                        else onExportDialogRequested.onExportDialogRequested(pack);
                    }
                })
                .negativeText(R.string.cancel)
                .build();
        dialog.show();
        return dialog;
    }

    /**
     * Asks before unfollowing; on confirm the unfollow is written, then onUnfollow runs.
     */
    public static void showUnfollowDialog(Context context, ProfilePack profilePack, MaterialDialog.SingleButtonCallback onUnfollow) {
        // The message is built by string concatenation with profilePack.displayName. The unfollow
        // write to DbInteractor is issued before onUnfollow runs, and onUnfollow must be non-null
        // because it is called directly.
        showAlertDialog(context, context.getString(R.string.unfollow), "Unfollow " + profilePack.displayName + "?",
                context.getString(R.string.unfollow), context.getString(R.string.cancel), (dialog, which) -> {
                    DbInteractor.getInstance().unfollow(profilePack.id);
                    onUnfollow.onClick(dialog, which);
                });
    }

    /**
     * Asks for confirmation, then deletes one frame at frameIndex: first from local storage
     * through SaveManager, then from the database through DbInteractor. The frame index is passed
     * unchanged to both calls, so both must use the same indexing.
     */
    public static void deleteFrame(Context context, ModelPack modelPack, int frameIndex) {
        String title = "Delete Current Frame";
        String message = "Are you sure you want to delete current frame?";
        String btn_ok = "Yes";
        String btn_cancel = "Cancel";
        showAlertDialog(context, title, message, btn_ok, btn_cancel, (dialog, which) -> {
            dismissDialog(dialog);

            // The waiting dialog reuses the confirmation's title and is shown before either delete
            // call starts.
            MaterialDialog waitingDialog = showWaitingDialog(context, title, context.getString(R.string.please_wait_dots));
            new SaveManager(context).deleteModelFrame(modelPack, frameIndex);
            DbInteractor.getInstance().deleteFrame(modelPack, frameIndex);
            // new Handler() binds to the looper of the thread running this button callback, the UI
            // thread. The waiting dialog closes after a fixed 1500 ms, whether or not the delete
            // calls have finished.
            new Handler().postDelayed(() -> DialogHelper.dismissDialog(waitingDialog), 1500);
        });
    }

    /**
     * Model editing is not offered in the app. This shows a one-button informational alert
     * pointing the user to the web application.
     */
    public static void showEditModelOptions(Context context, ModelPack modelPack) {
        String title = "Edit Model";
        String message = "Please use the web application to edit your captures.";
        String btn_ok = "Got it!";
        showAlertDialog(context, title, message, btn_ok);
    }

    /**
     * Reverts an edited model after confirmation. The processing guard runs before the
     * confirmation is shown. editVersion > 0 is checked again inside the callback, so an unedited
     * model still gets the waiting dialog but no file or database change. onDismissListener is
     * attached to the waiting dialog, so the caller hears when it closes after 1.5 s; the model
     * sheet passes null here.
     */
    public static void backToOriginal(Context context, ModelPack model, DialogInterface.OnDismissListener onDismissListener) {
        if (isModelProcessing(context, model)) {
            return;
        }
        MaterialDialog.SingleButtonCallback onPositive = (dialog, which) -> {
            dismissDialog(dialog);
            MaterialDialog waitingDialog = showWaitingDialog(context, "Back To Original", context.getString(R.string.please_wait_dots));
            waitingDialog.setOnDismissListener(onDismissListener);
            if (model.editVersion > 0) {
                // Local files tied to the model are deleted before the database record is
                // reverted, so the next load has no cached edited files to pick up.
                new SaveManager(context).deleteAllRelatedModelFile(model);
                DbInteractor.getInstance().backToOriginal(model);
            }
            new Handler().postDelayed(() -> DialogHelper.dismissDialog(waitingDialog), 1500);
        };

        showAlertDialog(context, context.getString(R.string.back_to_original), context.getString(R.string.back_to_original_warning), context.getString(R.string.yes), context.getString(R.string.cancel), onPositive);
    }

    /**
     * Runs a chain of checks, each showing its own explanation and returning: non-automotive
     * models, models still processing, models whose background state is not "done", and models
     * whose plate-removal state is already "done". Only then does it ask for confirmation.
     * Example: bgProcessingState "DONE" passes, because the comparison ignores case; null fails,
     * because "done".equalsIgnoreCase(null) is false.
     */
    public static void blurPlate(Context context, ModelPack modelPack) {
        if (!modelPack.isAutomotive()) {
            showAlertDialog(context, "Blur Plate Request", "This process can only be applied to automotive models!", "Got It");
            return;
        }

        if (isModelProcessing(context, modelPack)) {
            return;
        }

        // Plate blurring requires the background or alignment processing to be finished first. The
        // positive button opens RequestAutomotiveBgEffectActivity for the same model, and "Later"
        // is the negative button, which only dismisses.
        if (!"done".equalsIgnoreCase(modelPack.bgProcessingState)) {
            showAlertDialog(context, "Blur Plate Request", "You need to use \"Auto alignment\" option on your model first, and then apply \"Blur Plate\".", "Open Background Action", "Later"
                    , (dialog, which) -> RequestAutomotiveBgEffectActivity.Companion.start(context, modelPack));
            return;
        }

        // A completed plate removal is reported with a one-button alert that has no title, since
        // null is skipped by the isEmpty check.
        if ("done".equalsIgnoreCase(modelPack.removePlateProcessingState)) {
            showAlertDialog(context, null, "This process is already executed on your model!", "Got It");
            return;
        }

        // On confirm, the confirmation closes, a waiting dialog opens, the blur request goes to
        // DbInteractor, and the waiting dialog closes after the same fixed 1500 ms delay used by
        // the other model actions.
        MaterialDialog.SingleButtonCallback onPositive = (dialog, which) -> {
            dismissDialog(dialog);
            MaterialDialog waitingDialog = showWaitingDialog(context, "Blur Plate", context.getString(R.string.please_wait_dots));
            DbInteractor.getInstance().blurPlate(modelPack);
            new Handler().postDelayed(() -> DialogHelper.dismissDialog(waitingDialog), 1500);
        };

        showAlertDialog(context, "Blur Plate", "Are you sure you want to blur your models' plate?", context.getString(R.string.yes), context.getString(R.string.cancel), onPositive);
    }

    /**
     * Duplicating first asks SubscriptionWarningHlp.isValidToDuplicate; a false result ends the
     * method without any dialog from this method. Inbound-source models are refused with an alert.
     * Otherwise a confirmation leads to DbInteractor.duplicate behind a waiting dialog that closes
     * after 1.5 s.
     */
    public static void duplicate(Context context, ModelPack modelPack) {
        boolean isValidToDuplicate = new SubscriptionWarningHlp(context).isValidToDuplicate(true);
        if (!isValidToDuplicate) {
            return;
        }

        // Inbound models are checked after the subscription check, so a user who fails both sees
        // only whatever the subscription check produces.
        if (modelPack.isInboundSource()) {
            showAlertDialog(context, "Duplicate", "Duplicating is not allowed for inbound models!", "Got It");
            return;
        }

        MaterialDialog.SingleButtonCallback onPositive = (dialog, which) -> {
            dismissDialog(dialog);

            MaterialDialog waitingDialog = showWaitingDialog(context, "Duplicate", context.getString(R.string.please_wait_dots));
            DbInteractor.getInstance().duplicate(modelPack);
            new Handler().postDelayed(() -> DialogHelper.dismissDialog(waitingDialog), 1500);
        };

        showAlertDialog(context, "Duplicate", "Are you sure you want to create a copy from your model?", context.getString(R.string.yes), context.getString(R.string.cancel), onPositive);
    }

    /**
     * Rename dialog limited to 24 characters. The current name is preselected so typing replaces
     * it. On OK the text is trimmed, and blank or whitespace-only input leaves both the pack and
     * the database unchanged. A valid name is written to modelPack.name before the database
     * update, so the caller's object shows the new name at once.
     */
    public static MaterialDialog showModelRenameDialog(Context context, ModelPack modelPack) {
        String title = "Model name";
        MaterialDialog editModelDialog = new MaterialDialog.Builder(context)
                .title(title)
                .customView(R.layout.dialog_simple_edit_text, true)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        EditText editText = (EditText) dialog.getCustomView().findViewById(R.id.edit_text);
                        // trim() means "  Car  " is saved as "Car", and a name of only spaces
                        // counts as empty.
                        String text = editText.getEditableText().toString().trim();
                        if (TextUtils.isEmpty(text)) {
                            return;
                        }
                        modelPack.name = text;
                        DbInteractor.getInstance().updateModelName(modelPack, text);
                        dialog.dismiss();
                    }
                })
                .build();

        // The custom field is the app's IconEditText, which provides setMaxLength; the
        // 24-character limit applies while typing, so longer input cannot be entered.
        IconEditText editText = (IconEditText) editModelDialog.getCustomView().findViewById(R.id.edit_text);
        editText.setMaxLength(24);
        editText.setText(modelPack.name);
        editText.selectAll();

        // A ThemeSingleton widgetColor of 0 falls back to the app's accent color for the field
        // tint.
        int widgetColor = ThemeSingleton.get().widgetColor;
        MDTintHelper.setTint(editText, widgetColor == 0 ? ContextCompat.getColor(context, R.color.accent) : widgetColor);

        editModelDialog.show();
        editModelDialog.setOnShowListener((dialogInterface) -> Utility.showKeyboard(editText, 150));

        return editModelDialog;
    }

    /**
     * Read-only info sheet titled with the model name. It fills resolution, size and creation date
     * from the pack and, when present, the last update date.
     */
    public static MaterialDialog showModelInfoDialog(Context context, ModelPack modelPack) {
        MaterialDialog modelInfoDialog = new MaterialDialog.Builder(context)
                .title(modelPack.name)
                .customView(R.layout.dialog_model_info, true)
                .build();
        TextView tvView = (TextView) modelInfoDialog.getCustomView().findViewById(R.id.tv_view);
        TextView tvSize = (TextView) modelInfoDialog.getCustomView().findViewById(R.id.tv_size);
        TextView tvResolution = (TextView) modelInfoDialog.getCustomView().findViewById(R.id.tv_resolution);
        TextView tvCreate = (TextView) modelInfoDialog.getCustomView().findViewById(R.id.tv_create);
        TextView tvUpdate = (TextView) modelInfoDialog.getCustomView().findViewById(R.id.tv_update);
        View update = modelInfoDialog.getCustomView().findViewById(R.id.update);

        tvResolution.setText(modelPack.getResolution());
        tvSize.setText(modelPack.getSize());
        tvCreate.setText(Utility.getDate(modelPack.createTimestamp));
        // The platform icon is chosen by a case-insensitive substring match on operatingSystem:
        // "android" is checked first, then "ios". The inbound icon is used only when neither
        // matches and the model is inbound; otherwise no icon is set.
        if (modelPack.operatingSystem.toLowerCase().contains("android")) {
            tvCreate.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getDrawable(R.drawable.ic_android_logo_green_24dp), null);
        } else if (modelPack.operatingSystem.toLowerCase().contains("ios")) {
            tvCreate.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getDrawable(R.drawable.ic_apple_logo_gray_24dp), null);
        } else if (modelPack.isInboundSource()) {
            tvCreate.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getDrawable(R.drawable.ic_inbound_primary_24dp), null);
        }
        // The update row appears only for a positive updateTimestamp. An update time earlier than
        // the creation time is shown as the creation time: created 2000 and updated 1500 displays
        // 2000.
        if (modelPack.updateTimestamp > 0) {
            long updateTimestamp = modelPack.updateTimestamp < modelPack.createTimestamp ? modelPack.createTimestamp : modelPack.updateTimestamp;
            update.setVisibility(View.VISIBLE);
            tvUpdate.setText(Utility.getDate(updateTimestamp));
        } else {
            update.setVisibility(View.GONE);
        }

        modelInfoDialog.show();
        return modelInfoDialog;
    }

    /**
     * Shows a determinate 0–100 progress dialog while StorageRef downloads the smallest version of
     * the model, then starts the given intent. The dialog cannot be cancelled and does not
     * auto-dismiss, so only onFinish closes it.
     */
    public static void showDownloadAndSplitModelDialog(Context context, ModelPack modelPack, Intent intent) {
        SaveManager saveManager = new SaveManager(context);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.downloading)
                .content(R.string.please_wait_dots)
                .progress(false, 100, false)
                .autoDismiss(false)
                .cancelable(false);
        MaterialDialog prgDialog = builder.build();

        prgDialog.show();
        // onFinish closes the progress dialog and starts the intent whatever result code it
        // receives; the result value is not inspected.
        StorageRef.getInstance().downloadSmallestModel(saveManager, modelPack, new DownloadModelListener() {
            @Override
            public void onFinish(int result) {
                if (prgDialog != null && prgDialog.isShowing()) {
                    prgDialog.dismiss();
                }
                context.startActivity(intent);
            }

            @Override
            public void onProgress(int progress, int downloadType, double percentage, boolean show) {
                if (prgDialog != null && prgDialog.isShowing()) {
                    // Updates with show set to false are ignored. The double percentage is
                    // truncated to int, so 42.9 displays as 42.
                    if (!show) {
                        return;
                    }
                    prgDialog.setProgress((int) percentage);
                }
            }
        });
    }

    /**
     * Privacy picker for a model. Clicks are reported to the listener with positions and labels 0
     * "Public", 1 "Unlisted", 2 "Private", together with this dialog and a null item view.
     * Selections do not dismiss the dialog here; the listener receives it and may close it. Any
     * other clicked view, the cancel button, goes to the else branch and dismisses.
     */
    public static MaterialDialog showChangeModelPrivacyDialog(Context context, ModelPack modelPack, ListDialog.OnListDialogItemListener onListDialogItemListener) {
        MaterialDialog changePrivacyDialog = new MaterialDialog.Builder(context)
                .title("Change privacy")
                .customView(R.layout.dialog_model_list_privacy, true)
                .autoDismiss(true)
                .canceledOnTouchOutside(true)
                .build();

        View.OnClickListener onClickListener = view -> {
            if (view.getId() == R.id.ll_public) {
                onListDialogItemListener.onListDialogItemSelected(changePrivacyDialog, null, 0, "Public");
            } else if (view.getId() == R.id.ll_unlisted) {
                // Unlisted first needs SubscriptionWarningHlp.isValidToMakeUnlisted. A false
                // result leaves this dialog open and sends nothing to the listener.
                boolean isValidUnlisted = new SubscriptionWarningHlp(context).isValidToMakeUnlisted(true);
                if (!isValidUnlisted) {
                    return;
                }
                onListDialogItemListener.onListDialogItemSelected(changePrivacyDialog, null, 1, "Unlisted");
            } else if (view.getId() == R.id.ll_private) {
                onListDialogItemListener.onListDialogItemSelected(changePrivacyDialog, null, 2, "Private");
            } else {
                changePrivacyDialog.dismiss();
            }
        };

        LinearLayout llPublic = (LinearLayout) changePrivacyDialog.getCustomView().findViewById(R.id.ll_public);
        LinearLayout llUnlisted = (LinearLayout) changePrivacyDialog.getCustomView().findViewById(R.id.ll_unlisted);
        LinearLayout llPrivate = (LinearLayout) changePrivacyDialog.getCustomView().findViewById(R.id.ll_private);
        ImageView ivPublic = (ImageView) changePrivacyDialog.getCustomView().findViewById(R.id.iv_public);
        ImageView ivUnlisted = (ImageView) changePrivacyDialog.getCustomView().findViewById(R.id.iv_unlisted);
        ImageView ivPrivate = (ImageView) changePrivacyDialog.getCustomView().findViewById(R.id.iv_private);
        TextView tvPublic = (TextView) changePrivacyDialog.getCustomView().findViewById(R.id.tv_public);
        TextView tvUnlisted = (TextView) changePrivacyDialog.getCustomView().findViewById(R.id.tv_unlisted);
        TextView tvPrivate = (TextView) changePrivacyDialog.getCustomView().findViewById(R.id.tv_private);

        changePrivacyDialog.getCustomView().findViewById(R.id.btn_cancel).setOnClickListener(onClickListener);
        llPublic.setOnClickListener(onClickListener);
        llUnlisted.setOnClickListener(onClickListener);
        llPrivate.setOnClickListener(onClickListener);

        // One option is highlighted from the model's current privacy: public, else unlisted, else
        // private. Highlighting tints that row's icon with the primary color, recolors its text
        // and shows its check mark; the other rows keep their layout defaults.
        if (modelPack.isPublic()) {
            DrawableHelper.withContext(context)
                    .withDrawable(R.drawable.ic_unlock_gray_24dp)
                    .withColor(R.color.primary)
                    .tint()
                    .applyTo(ivPublic);
            tvPublic.setTextColor(0xFF796EFF);
            changePrivacyDialog.getCustomView().findViewById(R.id.iv_check1).setVisibility(View.VISIBLE);
        } else if (modelPack.isUnlisted()) {
            DrawableHelper.withContext(context)
                    .withDrawable(R.drawable.ic_unlisted_gray_24dp)
                    .withColor(R.color.primary)
                    .tint()
                    .applyTo(ivUnlisted);
            tvUnlisted.setTextColor(0xFF796EFF);
            changePrivacyDialog.getCustomView().findViewById(R.id.iv_check2).setVisibility(View.VISIBLE);
        } else {
            DrawableHelper.withContext(context)
                    .withDrawable(R.drawable.ic_lock_gray_24dp)
                    .withColor(R.color.primary)
                    .tint()
                    .applyTo(ivPrivate);
            tvPrivate.setTextColor(0xFF796EFF);
            changePrivacyDialog.getCustomView().findViewById(R.id.iv_check3).setVisibility(View.VISIBLE);
        }
        changePrivacyDialog.show();

        return changePrivacyDialog;
    }

    /**
     * Status picker. The model's status field is set to "recon", "active" or "sold" before the
     * listener is called with positions 0, 1 and 2; the dialog is then dismissed. This method does
     * not write to the database itself. The model sheet's listener calls updateModelStatus.
     */
    public static MaterialDialog showChangeModelStatusDialog(Context context, ModelPack modelPack, ListDialog.OnListDialogItemListener onListDialogItemListener) {
        MaterialDialog changeStatusDialog = new MaterialDialog.Builder(context)
                .title("Change status")
                .customView(R.layout.dialog_model_list_status, true)
                .autoDismiss(true)
                .canceledOnTouchOutside(true)
                .build();

        // Any clicked view other than recon, active or cancel counts as sold. That is the path the
        // tv_sold view takes, since it has no branch of its own.
        View.OnClickListener onClickListener = view -> {
            if (view.getId() == R.id.tv_recon) {
                modelPack.status = "recon";
                onListDialogItemListener.onListDialogItemSelected(changeStatusDialog, null, 0, "recon");
                changeStatusDialog.dismiss();
            } else if (view.getId() == R.id.tv_active) {
                modelPack.status = "active";
                onListDialogItemListener.onListDialogItemSelected(changeStatusDialog, null, 1, "active");
                changeStatusDialog.dismiss();
            } else if (view.getId() == R.id.btn_cancel) {
                changeStatusDialog.dismiss();
            } else {
                modelPack.status = "sold";
                onListDialogItemListener.onListDialogItemSelected(changeStatusDialog, null, 2, "sold");
                changeStatusDialog.dismiss();
            }
        };

        TextView tvRecon = (TextView) changeStatusDialog.getCustomView().findViewById(R.id.tv_recon);
        TextView tvActive = (TextView) changeStatusDialog.getCustomView().findViewById(R.id.tv_active);
        TextView tvSold = (TextView) changeStatusDialog.getCustomView().findViewById(R.id.tv_sold);

        changeStatusDialog.getCustomView().findViewById(R.id.btn_cancel).setOnClickListener(onClickListener);
        tvRecon.setOnClickListener(onClickListener);
        tvActive.setOnClickListener(onClickListener);
        tvSold.setOnClickListener(onClickListener);

        // The current status gets the check icon and the highlight color. A sold model also has
        // its label replaced by Utility.getSoldStyle("Edit Sold Info"); choosing it still sets the
        // status to "sold" again.
        if (modelPack.isRecon()) {
            tvRecon.setTextColor(0xFF796EFF);
            tvRecon.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_primary_24dp, 0);
        } else if (modelPack.isSold()) {
            tvSold.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_primary_24dp, 0);
            tvSold.setText(Utility.getSoldStyle("Edit Sold Info"));
            tvSold.setTextColor(0xFF796EFF);
        } else {
            tvActive.setTextColor(0xFF796EFF);
            tvActive.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_primary_24dp, 0);
        }

        changeStatusDialog.show();
        return changeStatusDialog;
    }

    /**
     * Quick-start prompt. askToWatch chooses between an invitation wording with a "cancel" button
     * and a setup-time wording with a "skip" button.
     */
    public static MaterialDialog showTourDialog(Context context, boolean askToWatch) {
        MaterialDialog tourDialog = new MaterialDialog.Builder(context)
                .title("Quick start guide")
                .customView(R.layout.dialog_quick_toturial_layout, true)
                .autoDismiss(true)
                .canceledOnTouchOutside(false)
                .build();

        String msg = askToWatch ? "Would you like to watch a quick start guide video on how to use the app?" : "While we are setting up your account, we recommended watching a quick tutorial.";
        TextView tvWarning = (TextView) tourDialog.getCustomView().findViewById(R.id.tv_warning_content);
        Button btnWatch1 = (Button) tourDialog.getCustomView().findViewById(R.id.btn_watch_360_product_photography_tutorial);
        Button btnWatch2 = (Button) tourDialog.getCustomView().findViewById(R.id.btn_watch_360_car_photography_tutorial);
        Button btnSkip = (Button) tourDialog.getCustomView().findViewById(R.id.btn_skip);
        btnSkip.setText(askToWatch ? "cancel" : "skip");

        tvWarning.setText(msg);

        // Each button records a value with PrefManager.addToShowTour before the dialog closes: 2
        // after opening either tutorial video, 1 for skip. Any clicked view dismisses the dialog
        // at the end.
        View.OnClickListener onClickListener = view -> {
            PrefManager manage = new PrefManager(context);
            if (view.getId() == R.id.btn_watch_360_product_photography_tutorial) {
                manage.addToShowTour(2);
                Utility.openUrl(context, "https://youtu.be/cL07IiPy0Ho");
            } else if (view.getId() == R.id.btn_watch_360_car_photography_tutorial) {
                manage.addToShowTour(2);
                Utility.openUrl(context, "https://youtu.be/yhtvwoHC6Nc");
            } else if (view.getId() == R.id.btn_skip) {
                manage.addToShowTour(1);
            }
            tourDialog.dismiss();
        };

        btnWatch1.setOnClickListener(onClickListener);
        btnWatch2.setOnClickListener(onClickListener);
        btnSkip.setOnClickListener(onClickListener);

        tourDialog.show();

        return tourDialog;
    }

    /**
     * Explains that a private model cannot be shared, with a lock icon next to an unlock icon. The
     * positive "make it public" button runs the caller's onClick; this method changes no privacy
     * itself. The negative button only dismisses.
     */
    public static MaterialDialog showChangeModelPrivacyForShareDialog(Context context, ModelPack modelPack, MaterialDialog.SingleButtonCallback onClick) {
        String message = context.getString(R.string.can_not_share_private_make_public);
        int from = R.drawable.ic_lock_gray_24dp;
        int to = R.drawable.ic_unlock_gray_24dp;

        MaterialDialog changeStatusDialog = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_model_change_privacy, true)
                .positiveText(R.string.make_it_public)
                .negativeText(R.string.cancel)
                .autoDismiss(true)
                .canceledOnTouchOutside(false)
                .onPositive(onClick)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();

        TextView tvMessage = changeStatusDialog.getCustomView().findViewById(R.id.tv_msg);
        ImageView ivFrom = changeStatusDialog.getCustomView().findViewById(R.id.iv_from);
        ImageView ivTo = changeStatusDialog.getCustomView().findViewById(R.id.iv_to);

        tvMessage.setText(message);
        ivFrom.setImageResource(from);
        ivTo.setImageResource(to);

        changeStatusDialog.show();

        return changeStatusDialog;
    }

    /**
     * Previews a 360 image in a dialog. The rotation button is visible only when canRotate, and
     * the thumbnail button only when isRotate. Both call their optional callback with this dialog
     * and a null DialogAction and then dismiss; callbacks must not rely on the action argument.
     */
    public static void showImage360ViewerDialog(Context context, String imagePath, ModelPack modelPack, boolean canRotate, boolean isRotate,
                                                MaterialDialog.SingleButtonCallback onChangeThumb,
                                                MaterialDialog.SingleButtonCallback onChangeRotation) {
        MaterialDialog image360Dialog = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_image_360, false)
                .autoDismiss(false)
                .build();

        // The transparent window background means only the custom layout's own drawing is visible,
        // not the default dialog frame.
        image360Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView360 img360 = image360Dialog.getCustomView().findViewById(R.id.img360_model_viewer);
        Button btnSet = image360Dialog.getCustomView().findViewById(R.id.btn_change_thumb);
        Button btnRotation = image360Dialog.getCustomView().findViewById(R.id.btn_change_rotation);
        btnRotation.setVisibility(canRotate ? View.VISIBLE : View.GONE);
        btnSet.setVisibility(isRotate ? View.VISIBLE : View.GONE);

        image360Dialog.setOnShowListener(dialog -> {
        });

        btnRotation.setOnClickListener(view -> {
            if (onChangeRotation != null)
                onChangeRotation.onClick(image360Dialog, null);
            image360Dialog.dismiss();
        });
        btnSet.setOnClickListener(view -> {
            if (onChangeThumb != null)
                onChangeThumb.onClick(image360Dialog, null);
            image360Dialog.dismiss();
        });
        image360Dialog.getCustomView().findViewById(R.id.btn_cancel).setOnClickListener(view -> image360Dialog.dismiss());

        // The viewer is initialized with the image path and model before show, and its aspect
        // ratio is fixed at 1 (square) regardless of the image.
        img360.initialize(imagePath, modelPack);
        img360.setAspectRatio(1);
        image360Dialog.show();
    }

    /**
     * Edits the duration of the currently selected stand and saves it to PrefManager, not the
     * database. The name field is hidden, so only the duration can change. autoDismiss(false)
     * keeps the dialog open while validation errors are shown; only a valid save or Cancel closes
     * it.
     */
    public static MaterialDialog showCustomTurnTableDurationDialog(Context context, StandPack standPack) {
        PrefManager prefManager = new PrefManager(context);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.duration)
                .customView(R.layout.dialog_edit_stand, true)
                .positiveText(R.string.save)
                .autoDismiss(false)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> {
                    EditText etDuration = (EditText) dialog.getCustomView().findViewById(R.id.et_duration);
                    String DurationString = etDuration.getEditableText().toString();

                    // An empty field sets an error and keeps the dialog open. The
                    // DecimalDigitsInputFilter applied below restricts what can be typed before
                    // parsing.
                    if (DurationString.isEmpty()) {
                        etDuration.setError(context.getString(R.string.error_field_required));
                        return;
                    }

                    float duration = Float.parseFloat(DurationString);
                    // For a manual turntable the value is the time between shots and must be
                    // within 1–120 s inclusive. Example: 0.5 shows the minimum error and 121 shows
                    // the maximum error.
                    if (standPack.standType == StandPack.StandType.ManualTurnTable) {
                        if (duration < 1) {
                            etDuration.setError("Minimum time between shots could not be less than 1 sec.");
                            return;
                        } else if (duration > 120) {
                            etDuration.setError("Maximum time between shots could not be greater than 120 secs.");
                            return;
                        }
                    } else {
                        // Other stand types must be at most 200 and at least half the saved frame
                        // rate. Frame rate 24 gives a minimum of 12, so 10 is rejected. With frame
                        // rate 25 the check uses 12.5 while the message shows Math.round(12.5f) =
                        // 13.
                        if (duration > 200) {
                            etDuration.setError(String.format(context.getString(R.string.error_duration_max), 200));
                            return;
                        } else if (duration < prefManager.getFrameRate() / 2f) {
                            etDuration.setError(String.format(context.getString(R.string.error_duration_min), Math.round(prefManager.getFrameRate() / 2f)));
                            return;
                        }
                    }

                    standPack.durationTime = duration;
                    // Only non-manual stands are renamed to "Custom" when their duration changes;
                    // a manual stand keeps its name. The result becomes the selected stand in
                    // preferences.
                    standPack.name = standPack.standType == StandPack.StandType.ManualTurnTable ? standPack.name : "Custom";
                    prefManager.saveSelectedStand(standPack);
                    dialog.dismiss();
                })
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                });
        MaterialDialog dialog = builder.build();
        IconEditText etName = (IconEditText) dialog.getCustomView().findViewById(R.id.et_name);
        EditText etDuration = (EditText) dialog.getCustomView().findViewById(R.id.et_duration);
        TextView tvHint = (TextView) dialog.getCustomView().findViewById(R.id.tv_hint);
        etName.setEnabled(false);
        etName.setText(standPack.name);

        // set decimal digit filter
        etDuration.setFilters(new InputFilter[]{new DecimalDigitsInputFilter()});
        // The name row is hidden and the hint row made visible. The hint shows the allowed range
        // computed the same way as the validation above, and for a manual turntable the duration
        // field is relabelled "Time between shots".
        dialog.getCustomView().findViewById(R.id.til_name).setVisibility(View.GONE);
        tvHint.setVisibility(View.VISIBLE);
        if (standPack.standType == StandPack.StandType.ManualTurnTable) {
            tvHint.setText("Time between shots should be between 1 and 120 secs.");
            ((TextInputLayout) dialog.getCustomView().findViewById(R.id.til_duration)).setHint("Time between shots");
        } else {
            tvHint.setText(String.format("Minimum rotate time for %d frames should be %d secs.", prefManager.getFrameRate(), Math.round(prefManager.getFrameRate() / 2f)));
        }

        // Float.toString shows the current value, for example 24.0. The text is focused and
        // selected so typing replaces it, and the keyboard is requested with a 250 ms delay.
        etDuration.setText(Float.toString(standPack.durationTime));
        etDuration.requestFocus();
        etDuration.selectAll();
        dialog.show();
        Utility.showKeyboard(etDuration, 250);
        return dialog;
    }

    /**
     * Frame-rate dialog without the extra hint row.
     */
    public static MaterialDialog showCustomFrameRateDialog(Context context) {
        return showCustomFrameRateDialog(context, false);
    }

    /**
     * Frame-rate editor whose bounds come from the stored membership's numberOfFramesMin and
     * numberOfFramesMax, read once when the dialog opens. A value within those bounds is saved to
     * PrefManager and closes the dialog.
     */
    public static MaterialDialog showCustomFrameRateDialog(Context context, boolean showHint) {
        PrefManager prefManager = new PrefManager(context);
        MembershipPack membershipPack = prefManager.getMembership();
        int frameRateMax = membershipPack.numberOfFramesMax;
        int frameRateMin = membershipPack.numberOfFramesMin;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.edit_frame_rate)
                .customView(R.layout.dialog_simple_edit_text, true)
                .positiveText(R.string.save)
                .autoDismiss(false)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> {
                    EditText editText = (EditText) dialog.getCustomView().findViewById(R.id.edit_text);
                    // Starting at 0 means non-numeric or empty input, whose parse exception is
                    // caught and ignored, is validated as 0. It therefore fails the range check
                    // unless the minimum is 0 or lower.
                    int frameRate = 0;
                    try {
                        frameRate = Integer.parseInt(editText.getEditableText().toString());
                    } catch (Exception e) {

                    }

                    // Both bounds are inclusive. With minimum 12 and maximum 72, the value 80 and
                    // the text "abc" are both rejected with "Please enter a number between 12 to
                    // 72", and the dialog stays open.
                    if (frameRate < frameRateMin || frameRate > frameRateMax) {
                        editText.setError("Please enter a number between " + frameRateMin + " to " + frameRateMax);
                        return;
                    }
                    prefManager.saveFrameRate(frameRate);
                    dialog.dismiss();
                })
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                });
        MaterialDialog dialog = builder.build();
        EditText editText = (EditText) dialog.getCustomView().findViewById(R.id.edit_text);
        // TYPE_CLASS_NUMBER limits the soft keyboard to digits. The saved frame rate is prefilled
        // and selected.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setText(String.valueOf(prefManager.getFrameRate()));
        editText.requestFocus();
        editText.selectAll();
        ((TextInputLayout) dialog.getCustomView().findViewById(R.id.text_input_layout)).setHint("Frame rate between " + frameRateMin + " to " + frameRateMax);
        dialog.getCustomView().findViewById(R.id.tv_hint).setVisibility(showHint ? View.VISIBLE : View.GONE);
        dialog.show();
        Utility.showKeyboard(editText, 250);
        return dialog;
    }

    /**
     * Edits a stand's name and duration and stores the result through
     * DbInteractor.addOrUpdateStand, unlike the duration dialog above, which saves only to
     * preferences. Both fields are required, and the duration must be within 12–200 inclusive:
     * 11.5 and 200.5 are rejected.
     */
    public static void showStandEditDialog(Context context, StandPack standPack) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.edit_stand)
                .customView(R.layout.dialog_edit_stand, true)
                .positiveText(R.string.save)
                .autoDismiss(false)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        IconEditText etName = (IconEditText) dialog.getCustomView().findViewById(R.id.et_name);
                        EditText etDuration = (EditText) dialog.getCustomView().findViewById(R.id.et_duration);
                        etName.enableClearTextIcon();

                        String name = etName.getEditableText().toString();
                        String DurationString = etDuration.getEditableText().toString();

                        // Name is checked before duration, so when both are empty only the name
                        // field shows an error.
                        if (name.isEmpty()) {
                            etName.setError(context.getString(R.string.error_field_required));
                            return;
                        } else if (DurationString.isEmpty()) {
                            etDuration.setError(context.getString(R.string.error_field_required));
                            return;
                        }

                        float duration = Float.parseFloat(DurationString);
                        if (duration < 12) {
                            etDuration.setError(String.format(context.getString(R.string.error_duration_min), 12));
                            return;
                        } else if (duration > 200) {
                            etDuration.setError(String.format(context.getString(R.string.error_duration_max), 200));
                            return;
                        }

                        // The stand object passed in is changed in place before it is written, so
                        // the caller's instance already holds the new values.
                        standPack.name = name;
                        standPack.durationTime = duration;
                        DbInteractor.getInstance().addOrUpdateStand(standPack);
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });
        MaterialDialog dialog = builder.build();
        IconEditText etName = (IconEditText) dialog.getCustomView().findViewById(R.id.et_name);
        // Manual-turntable stands keep a fixed name. Their name field gets no clear icon and is
        // disabled just below, while other stand types can be renamed.
        if (standPack.standType != StandPack.StandType.ManualTurnTable) {
            etName.enableClearTextIcon();
        }
        EditText etDuration = (EditText) dialog.getCustomView().findViewById(R.id.et_duration);
        etName.setText(standPack.name);
        etName.selectAll();

        etName.setEnabled(standPack.standType != StandPack.StandType.ManualTurnTable);
        // set decimal digit filter
        etDuration.setFilters(new InputFilter[]{new DecimalDigitsInputFilter()});
        etDuration.setText(Float.toString(standPack.durationTime));

        dialog.show();
    }

    /**
     * Adds a custom key/value field. The key is required after trimming and the value may be
     * empty. The dialog is dismissed before listener.onCustomFieldAdd runs, and the dismiss
     * listener hides the keyboard after 250 ms.
     */
    public static void showNewCustomFieldDialog(final AppCompatActivity context, final ModelCustomFieldView.CustomFieldAddListener listener) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.new_field)
                .customView(R.layout.dialog_new_custom_field, true)
                .positiveText(R.string.add)
                .autoDismiss(false)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> {
                    IconEditText etKey = (IconEditText) dialog.getCustomView().findViewById(R.id.et_key);
                    IconEditText etValue = (IconEditText) dialog.getCustomView().findViewById(R.id.et_value);
                    etKey.enableClearTextIcon();
                    etValue.enableClearTextIcon();

                    String key = etKey.getEditableText().toString().trim();
                    String value = etValue.getEditableText().toString().trim();

                    if (key.isEmpty()) {
                        etKey.setError(context.getString(R.string.error_field_required));
                        return;
                    }
                    dialog.dismiss();
                    listener.onCustomFieldAdd(key, value);
                })
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                });
        MaterialDialog dialog = builder.build();
        IconEditText etKey = (IconEditText) dialog.getCustomView().findViewById(R.id.et_key);
        IconEditText etValue = (IconEditText) dialog.getCustomView().findViewById(R.id.et_value);
        etKey.enableClearTextIcon();
        etValue.enableClearTextIcon();

        etKey.selectAll();
        // The keyboard is requested for the key field with a 250 ms delay, before the dialog is
        // shown.
        Utility.showKeyboard(etKey, 250);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Utility.hideKeyboard(context, 250);
            }
        });
        dialog.show();
    }

    /**
     * Edit form for an existing custom field, prefilled from item.title and item.defaultValue. It
     * validates the same way as the new-field dialog and reports through the same onCustomFieldAdd
     * callback. The listener receives the edited key and value, not the original title.
     */
    public static void showEditCustomFieldDialog(final AppCompatActivity context, ModelCustomFieldPack item, final ModelCustomFieldView.CustomFieldAddListener listener) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.edit_field)
                .customView(R.layout.dialog_new_custom_field, true)
                .positiveText(R.string.edit)
                .autoDismiss(false)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        IconEditText etKey = (IconEditText) dialog.getCustomView().findViewById(R.id.et_key);
                        IconEditText etValue = (IconEditText) dialog.getCustomView().findViewById(R.id.et_value);
                        etKey.enableClearTextIcon();
                        etValue.enableClearTextIcon();

                        String key = etKey.getEditableText().toString().trim();
                        String value = etValue.getEditableText().toString().trim();

                        if (key.isEmpty()) {
                            etKey.setError(context.getString(R.string.error_field_required));
                            return;
                        }
                        dialog.dismiss();
                        // The keyboard is hidden right away on a valid edit, in addition to the
                        // delayed hide in the dismiss listener.
                        Utility.hideKeyboard(context);
                        listener.onCustomFieldAdd(key, value);
                    }
                })

                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });
        MaterialDialog dialog = builder.build();
        IconEditText etKey = (IconEditText) dialog.getCustomView().findViewById(R.id.et_key);
        IconEditText etValue = (IconEditText) dialog.getCustomView().findViewById(R.id.et_value);
        etKey.enableClearTextIcon();
        etValue.enableClearTextIcon();

        etKey.setText(item.title);
        etValue.setText(item.defaultValue);

        etKey.selectAll();
        Utility.showKeyboard(etKey, 250);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Utility.hideKeyboard(context, 250);
            }
        });
        dialog.show();
    }

    /**
     * Avatar source list: take a photo, pick from the gallery, and import from the Google account
     * only when canImport is true. The callback gets the position and item text, so position 2
     * exists only when the import item was added.
     */
    public static MaterialDialog showChangeUserAvatarDialog(Context context, boolean canOpenSrc, boolean canImport, MaterialDialog.ListCallback handleActivityResult) {
        String title = context.getString(R.string.change_avatar);
        ArrayList<String> items = new ArrayList<>();
        String TAKE_PHOTO = context.getString(R.string.take_new_photo);
        String PICK_FROM_GALLERY = context.getString(R.string.pick_from_gallery);
        String IMPORT_FROM_GOOGLE = context.getString(R.string.import_from_google_account);
        items.add(TAKE_PHOTO);
        items.add(PICK_FROM_GALLERY);
        if (canImport) {
            items.add(IMPORT_FROM_GOOGLE);
        }

        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(title)
                .items(items)
                .itemsCallback(handleActivityResult)
                .build();
        dialog.show();
        return dialog;
    }

    /**
     * Determinate 0–100 progress dialog with no buttons that cannot be cancelled or closed by
     * touch. The third progress argument, false, hides the min/max label. Callers push values with
     * setProgress and must dismiss it themselves.
     */
    public static MaterialDialog showProgressDialog(Context context, String title, String content) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .progress(false, 100, false)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false);
        MaterialDialog dialog = builder.build();
        dialog.show();
        return dialog;
    }

    /**
     * Creates an album. The name is trimmed and must be non-empty, has at most 24 characters, and
     * may not be one of the reserved keys "bookmarkAlbum" or "publicAlbum". Valid names go to
     * DbInteractor.saveNewAlbum, and only then does the dialog close; autoDismiss(false) keeps it
     * open after a validation error.
     */
    public static MaterialDialog showNewAlbumDialog(final Context context) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title("New album")
                .customView(R.layout.dialog_simple_edit_text, true)
                .positiveText("Create")
                .negativeText(android.R.string.cancel)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        EditText editText = (EditText) dialog.getCustomView().findViewById(R.id.edit_text);
                        String name = editText.getEditableText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            editText.setError(context.getString(R.string.error_field_required));
                            return;
                        } else if ("bookmarkAlbum".equals(name) || "publicAlbum".equals(name)) {
                            editText.setError("You can't select this name. please select another name.");
                            return;
                        }
                        DbInteractor.getInstance().saveNewAlbum(name);
                        dialog.dismiss();
                    }
                })

                .onNegative((dialog, which) -> dialog.dismiss());
        MaterialDialog dialog = builder.build();

        IconEditText editText = (IconEditText) dialog.getCustomView().findViewById(R.id.edit_text);
        // The EditText's own hint is cleared so that the floating hint comes only from the
        // surrounding TextInputLayout.
        editText.setHint("");
        editText.setMaxLength(24);
        ((TextInputLayout) dialog.getCustomView().findViewById(R.id.text_input_layout)).setHint("Enter album name");

        dialog.show();
        dialog.setOnShowListener((dialogInterface) -> {
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        });
        // The dismiss listener casts context to Activity, so this dialog must be opened from an
        // Activity context.
        dialog.setOnDismissListener((dialogInterface) -> Utility.hideKeyboard((Activity) context, 250));
        return dialog;
    }

    /**
     * Renames an existing album. Empty input after trimming is rejected and the dialog stays open.
     * A valid name is written into albumPack before updateAlbum is called, so the caller's object
     * changes too.
     */
    public static MaterialDialog showAlbumEditDialog(final Context context, final AlbumPack albumPack) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title("Edit album")
                .customView(R.layout.dialog_simple_edit_text, true)
                .positiveText("save")
                .negativeText(android.R.string.cancel)
                .autoDismiss(false)
                .onPositive((dialog, which) -> {
                    EditText editText = (EditText) dialog.getCustomView().findViewById(R.id.edit_text);
                    String name = editText.getEditableText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        editText.setError(context.getString(R.string.error_field_required));
                        return;
                    }
                    albumPack.name = name;
                    DbInteractor.getInstance().updateAlbum(albumPack);
                    dialog.dismiss();
                })
                .onNegative((dialog, which) -> dialog.dismiss());
        MaterialDialog dialog = builder.build();

        IconEditText editText = (IconEditText) dialog.getCustomView().findViewById(R.id.edit_text);
        editText.setHint("");
        editText.setMaxLength(24);
        ((TextInputLayout) dialog.getCustomView().findViewById(R.id.text_input_layout)).setHint("Enter new album name");
        // The current name is prefilled with the cursor placed after its last character, via
        // setSelection(name.length()).
        editText.setText(albumPack.name);
        editText.setSelection(albumPack.name.length());
        dialog.show();

        dialog.setOnShowListener((dialogInterface) -> {
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        });
        return dialog;
    }

    /**
     * Confirmation for deleting the account, with custom Cancel and Delete buttons and
     * autoDismiss(false). Delete never closes the dialog here: the callback receives this dialog
     * with DialogAction.POSITIVE and decides what to do, and only Cancel dismisses directly.
     */
    public static void showConfirmDeleteAccountDialog(final AppCompatActivity activity, MaterialDialog.SingleButtonCallback callback) {

        MaterialDialog deleteAccountDialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_confirm_delete_account, true)
                .autoDismiss(false)
                .build();

        deleteAccountDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        CheckBox chkOne = deleteAccountDialog.getCustomView().findViewById(R.id.chk_one);
        CheckBox chkTow = deleteAccountDialog.getCustomView().findViewById(R.id.chk_tow);
        CheckBox chkThree = deleteAccountDialog.getCustomView().findViewById(R.id.chk_three);

        Button btnCancel = deleteAccountDialog.getCustomView().findViewById(R.id.btn_cancel);
        Button btnDelete = deleteAccountDialog.getCustomView().findViewById(R.id.btn_delete_account);

        // The shared listener recomputes from all three checkboxes on every change. Delete is
        // enabled, and given the first text color, only while all three are ticked; unticking any
        // one disables it again.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> {
            boolean isChecked1 = chkOne.isChecked() && chkTow.isChecked() && chkThree.isChecked();
            btnDelete.setTextColor(isChecked1 ? 0xFFEA3323 : 0xFFC8C9C8);
            btnDelete.setEnabled(isChecked1);
        };
        chkOne.setOnCheckedChangeListener(checkedChangeListener);
        chkTow.setOnCheckedChangeListener(checkedChangeListener);
        chkThree.setOnCheckedChangeListener(checkedChangeListener);


        btnCancel.setOnClickListener((v) -> {
            deleteAccountDialog.dismiss();
        });
        btnDelete.setOnClickListener((v) -> {
            callback.onClick(deleteAccountDialog, DialogAction.POSITIVE);
        });
        deleteAccountDialog.show();
    }

    /**
     * Warns that the custom background does not fit the new aspect ratio and shows the image at
     * logoPath, loaded with Glide. "Got it" is enabled only while the understand checkbox is
     * ticked. It passes this dialog to the callback with POSITIVE without dismissing; Cancel
     * dismisses.
     */
    public static void showConfirmChangeAspectRatioDialog(final AppCompatActivity activity, String logoPath, String newAspectRatio, MaterialDialog.SingleButtonCallback callback) {
        MaterialDialog deleteAccountDialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_confirm_change_aspect_ratio, true)
                .autoDismiss(false)
                .build();

        deleteAccountDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvContent = deleteAccountDialog.getCustomView().findViewById(R.id.tv_content);
        ImageView ivBg = deleteAccountDialog.getCustomView().findViewById(R.id.iv_bg);
        CheckBox chkUnderstand = deleteAccountDialog.getCustomView().findViewById(R.id.chk_understand);
        Button btnCancel = deleteAccountDialog.getCustomView().findViewById(R.id.btn_cancel);
        Button btnGotIt = deleteAccountDialog.getCustomView().findViewById(R.id.btn_got_it);

        // newAspectRatio is appended at the very end of the message text, so it should already be
        // formatted for display.
        tvContent.setText("Your current custom background does not match the new aspect ratio.\nWe will assign this temporary background.\nPlease update your custom background to match your new aspect ratio " + newAspectRatio);

        CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> {
            boolean isChecked1 = chkUnderstand.isChecked();
            btnGotIt.setTextColor(isChecked1 ? 0xFFEA3323 : 0xFFC8C9C8);
            btnGotIt.setEnabled(isChecked1);
        };
        Glide.with(activity).load(logoPath).into(ivBg);
        chkUnderstand.setOnCheckedChangeListener(checkedChangeListener);
        btnCancel.setOnClickListener((v) -> {
            deleteAccountDialog.dismiss();
        });
        btnGotIt.setOnClickListener((v) -> {
            callback.onClick(deleteAccountDialog, DialogAction.POSITIVE);
        });
        deleteAccountDialog.show();
    }

    /**
     * Information dialog about interior panoramic capture. The two info texts each open an
     * external product page through Utility.openUrl, and "Got it" closes the dialog through
     * dismissDialog.
     */
    public static void showInteriorPanoramicCapture(final AppCompatActivity activity) {
        MaterialDialog deleteAccountDialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_interior_panoramic_capture, true)
                .autoDismiss(false)
                .build();
        deleteAccountDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button btnGotIt = deleteAccountDialog.getCustomView().findViewById(R.id.btn_got_it);
        TextView tvThetaInfo = deleteAccountDialog.getCustomView().findViewById(R.id.tv_theta_info);
        TextView tvMonopodInfo = deleteAccountDialog.getCustomView().findViewById(R.id.tv_monopod_info);
        tvThetaInfo.setOnClickListener((v) -> {
            Utility.openUrl(activity, "https://store.insta360.com/product/x3?insrc=INR773E");
        });
        tvMonopodInfo.setOnClickListener((v) -> {
            Utility.openUrl(activity, "https://store.insta360.com/product/invisible_selfie_stick_tripod?insrc=INR773E");
        });
        btnGotIt.setOnClickListener((v) -> {
            dismissDialog(deleteAccountDialog);
        });
        deleteAccountDialog.show();
    }

    /**
     * Album overflow list titled with the album name. Positions are 0 share, 1 edit and 2 delete;
     * only Delete gets a colored label. Delete asks for confirmation before
     * DbInteractor.deleteAlbum, with an immediate toast.
     */
    public static void showAlbumMoreDialog(final Context context, final AlbumPack pack) {
        SpannableString spanShare = new SpannableString("Share");
        SpannableString spanEdit = new SpannableString("Edit");
        SpannableString spanDelete = new SpannableString("Delete");
        spanDelete.setSpan(new ForegroundColorSpan(0xFFEA3323), 0, spanDelete.length(), 0);

        ListDialog listDialog = new ListDialog(context, spanShare, spanEdit, spanDelete);
        listDialog.setListener((dialog, itemView, position, text) -> {
            if (position == 2) {
                String title = context.getString(R.string.delete);
                String message = context.getString(R.string.delete_permanently_question_album);
                String positiveText = context.getString(R.string.delete);
                String negativeText = context.getString(R.string.cancel);
                DialogHelper.showAlertDialog(context, title, message, positiveText, negativeText, (dialog1, which) -> {
                    DbInteractor.getInstance().deleteAlbum(pack);
                    dialog1.dismiss();
                    Toast.makeText(context, "Album deleted.", Toast.LENGTH_SHORT).show();
                });
            } else if (position == 1) {
                // Editing requires isValidCustomAlbum. Share goes through showAlbumShareDialog,
                // which performs the same check itself.
                boolean isValid = new SubscriptionWarningHlp(context).isValidCustomAlbum(true);
                if (!isValid) {
                    return;
                }
                DialogHelper.showAlbumEditDialog(context, pack);
            } else if (position == 0) {
                DialogHelper.showAlbumShareDialog(context, pack);
            }
        });
        listDialog.show(pack.name);
    }

    /**
     * Album privacy picker with only two options: 0 Public and 1 Unlisted. Any click, whether a
     * selection or cancel, dismisses after the listener, if any, has been called.
     */
    public static MaterialDialog showChangeAlbumPrivacyDialog(Context context, AlbumPack pack, ListDialog.OnListDialogItemListener onListDialogItemListener) {
        MaterialDialog changePrivacyDialog = new MaterialDialog.Builder(context)
                .title("Change privacy")
                .customView(R.layout.dialog_album_list_privacy, true)
                .autoDismiss(true)
                .canceledOnTouchOutside(true)
                .build();

        View.OnClickListener onClickListener = view -> {
            if (view.getId() == R.id.ll_public) {
                onListDialogItemListener.onListDialogItemSelected(changePrivacyDialog, null, 0, "Public");
            } else if (view.getId() == R.id.ll_unlisted) {
                onListDialogItemListener.onListDialogItemSelected(changePrivacyDialog, null, 1, "Unlisted");
            }
            changePrivacyDialog.dismiss();
        };

        LinearLayout llPublic = (LinearLayout) changePrivacyDialog.getCustomView().findViewById(R.id.ll_public);
        LinearLayout llUnlisted = (LinearLayout) changePrivacyDialog.getCustomView().findViewById(R.id.ll_unlisted);
        ImageView ivPublic = (ImageView) changePrivacyDialog.getCustomView().findViewById(R.id.iv_public);
        ImageView ivUnlisted = (ImageView) changePrivacyDialog.getCustomView().findViewById(R.id.iv_unlisted);
        TextView tvPublic = (TextView) changePrivacyDialog.getCustomView().findViewById(R.id.tv_public);
        TextView tvUnlisted = (TextView) changePrivacyDialog.getCustomView().findViewById(R.id.tv_unlisted);

        changePrivacyDialog.getCustomView().findViewById(R.id.btn_cancel).setOnClickListener(onClickListener);
        llPublic.setOnClickListener(onClickListener);
        llUnlisted.setOnClickListener(onClickListener);

        // If the album is neither public nor unlisted, no row is highlighted and no check mark is
        // shown.
        if (pack.isPublic()) {
            DrawableHelper.withContext(context)
                    .withDrawable(R.drawable.ic_unlock_gray_24dp)
                    .withColor(R.color.primary)
                    .tint()
                    .applyTo(ivPublic);
            tvPublic.setTextColor(0xFF796EFF);
            changePrivacyDialog.getCustomView().findViewById(R.id.iv_check1).setVisibility(View.VISIBLE);
        } else if (pack.isUnlisted()) {
            DrawableHelper.withContext(context)
                    .withDrawable(R.drawable.ic_unlisted_gray_24dp)
                    .withColor(R.color.primary)
                    .tint()
                    .applyTo(ivUnlisted);
            tvUnlisted.setTextColor(0xFF796EFF);
            changePrivacyDialog.getCustomView().findViewById(R.id.iv_check2).setVisibility(View.VISIBLE);
        }
        changePrivacyDialog.show();

        return changePrivacyDialog;
    }

    /**
     * Album share menu guarded as a whole by isValidCustomAlbum.
     */
    public static void showAlbumShareDialog(final Context context, final AlbumPack pack) {
        boolean isValid = new SubscriptionWarningHlp(context).isValidCustomAlbum(true);
        if (!isValid) {
            return;
        }

        ListDialog listDialog = new ListDialog(context, "Copy album URL", "Share album URL", "Embed album");
        listDialog.setListener((dialog, itemView, position, text) -> {
            if (position == 0) {
                // Copy puts the URL from LinkHlp.getUrl on the clipboard under the label
                // "album_url", confirms with a toast and closes the list.
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("album_url", LinkHlp.getUrl(pack));
                clipboard.setPrimaryClip(clip);

                Toast.makeText(context, R.string.page_url_copied, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            } else if (position == 1) {
                // Share sends the same URL as text/plain with ACTION_SEND. The list stays open
                // behind the launched app.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, LinkHlp.getUrl(pack));
                sendIntent.setType("text/plain");
                context.startActivity(sendIntent);
            } else if (position == 2) {
                // Embedding also needs isValidEmbedShare. It sends the text from LinkHlp.getEmbed
                // instead of the page URL.
                boolean isValid2 = new SubscriptionWarningHlp(context).isValidEmbedShare(true);
                if (!isValid2) {
                    return;
                }

                String embedUrl = LinkHlp.getEmbed(pack);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, embedUrl);
                sendIntent.setType("text/plain");
                context.startActivity(sendIntent);
            }
        });
        listDialog.show(pack.name);
    }

    /**
     * Confirms an automatic background or alignment request. The chosen actions are written into
     * pack (bgActions: white/remove, alignment, blur level); the positive button's tag tells the
     * caller whether the unsaved edits are saved with the request.
     */
    public static MaterialDialog showRequestBGRemoveOrAlignDialog2(Context context, boolean fileChanged,
                                                                   ImageProcessing.BackgroundRequest request, ModelPack pack,
                                                                   View.OnClickListener onPositiveClick,
                                                                   View.OnClickListener onNegativeClick) {
        // Image requests set the image-background flag and use the same "100" action string as
        // White, so only the flag tells them apart. Example: Alignment gives "010" with the flag
        // false. Any other request value leaves "000".
        pack.isImageBackgroundRequested = request == ImageProcessing.BackgroundRequest.Image;
        switch (request) {
            case Image:
            case White:
                pack.bgActions = "100";
                break;
            case Alignment:
                pack.bgActions = "010";
                break;
            case Blur:
                pack.bgActions = "001";
                break;
            default:
                pack.bgActions = "000";
        }
        // pack is changed before any button is pressed, so the new bgActions and flag stay on it
        // even if the user chooses the negative button.
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_request_bg_removal_align, false)
                .build();
        // The title shows the alignment string only for Alignment requests and the background
        // string otherwise. The message depends only on fileChanged.
        View view = dialog.getCustomView();
        ((TextView) view.findViewById(R.id.tv_title)).setText(request == ImageProcessing.BackgroundRequest.Alignment
                ? R.string.alignment : R.string.background);
        ((TextView) view.findViewById(R.id.tv_message)).setText(fileChanged
                ? "Your changes are saved first, then the request is sent."
                : "The request is sent for the model as it is stored.");
        Button btnPositive = view.findViewById(R.id.btn_positive);
        // The tag holds a Boolean, so a click handler reads it with (Boolean) v.getTag(). Both
        // buttons dismiss before forwarding the click, so the handlers run with the dialog already
        // closed.
        btnPositive.setTag(fileChanged);
        btnPositive.setOnClickListener(v -> {
            dialog.dismiss();
            onPositiveClick.onClick(v);
        });
        view.findViewById(R.id.btn_negative).setOnClickListener(v -> {
            dialog.dismiss();
            onNegativeClick.onClick(v);
        });
        dialog.show();
        return dialog;
    }

    /**
     * One-button low-storage alert whose "ok" label sits on the dismissing negative button.
     */
    public static MaterialDialog showLowSpaceDialog(Context context) {
        String message = "Please delete unnecessary data then try again.";
        String title = "Low space memory";
        return showAlertDialog(context, title, message, "ok");
    }

    /**
     * Upload queue limit: with 20 or more models in PrefManager's stored upload queue, it shows
     * the limit alert and returns true. A queue of 19 still passes.
     */
    public static boolean isLimitedToUpload(Context context) {
        PrefManager manager = new PrefManager(context);
        if (manager.getUploadModelQueue().size() >= 20) {
            showAlertDialog(context, "Limit to upload", "You reached the limit of 20 models to uploading.", "OK");
            return true;
        }
        return false;
    }

    /**
     * VIN entry step with a preview image. Next and Skip both dismiss and then call
     * onClickListener with a null view. Only Next overwrites modelPack.pin, with the raw,
     * untrimmed text, so the listener can tell the two apart only through the pack.
     */
    public static MaterialDialog showVINNumberDialog(final VideoTrimmerActivity2 context, ModelPack modelPack, String vinCode, String vinPreviewImage, String hint, View.OnClickListener onClickListener) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_vin_number, true)
                .positiveText("Next")
                .autoDismiss(false)
                .negativeText("Skip")
                .onPositive((dialog, which) -> {
                    EditText editText = (EditText) dialog.getCustomView().findViewById(R.id.et_vin_number);
                    modelPack.pin = editText.getEditableText().toString();
                    dialog.dismiss();
                    onClickListener.onClick(null);
                })
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                    onClickListener.onClick(null);
                });
        MaterialDialog dialog = builder.build();
        ImageView iv_vin = (ImageView) dialog.getCustomView().findViewById(R.id.iv_vin);
        EditText etVinCode = (EditText) dialog.getCustomView().findViewById(R.id.et_vin_number);
        TextView tvNotFounded = (TextView) dialog.getCustomView().findViewById(R.id.tv_hint);


        // An empty hint hides the hint row with INVISIBLE, which keeps its space in the layout. A
        // non-empty hint is shown and replaces the detected vinCode with "", so the field starts
        // empty.
        if (TextUtils.isEmpty(hint)) {
            tvNotFounded.setVisibility(View.INVISIBLE);
        } else {
            tvNotFounded.setVisibility(View.VISIBLE);
            tvNotFounded.setText(hint);
            vinCode = "";
        }

        // decodeFile returns null for a missing or unreadable file, in which case the layout's
        // default image stays.
        Bitmap imgBitmap = BitmapFactory.decodeFile(vinPreviewImage);
        if (imgBitmap != null) {
            iv_vin.setImageBitmap(imgBitmap);
        }

        etVinCode.setText(vinCode);
        etVinCode.requestFocus();

        // The two detector rows only dismiss the dialog. They do not call onClickListener and
        // leave modelPack.pin unchanged.
        dialog.getCustomView().findViewById(R.id.ll_vin_barcode_detector).setOnClickListener((view) -> dialog.dismiss());
        dialog.getCustomView().findViewById(R.id.ll_vin_text_detector).setOnClickListener((view) -> dialog.dismiss());

        dialog.show();
        return dialog;
    }

    /**
     * Two-factor flow backed by the user's "create2FA" request node in the realtime database. A
     * persistent value listener drives the panels: each change refills requestPack and chooses
     * what to show. A code is requested by writing requested=true, and the typed code is compared
     * locally with requestPack.getCode(). Every exit removes the listener and reports once:
     * POSITIVE after a correct code, NEGATIVE for cancel or any other dismissal.
     */
    public static MaterialDialog show2AF(final Context context, int operation, MaterialDialog.SingleButtonCallback callback) {
        // 1 Active
        // 2 Deactivate

        final PrefManager manager = new PrefManager(context);
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title("Two-Factor Authentication")
                .customView(R.layout.dialog_two_fa, false)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .build();

        // All writes below go to this node: its "requested" child, or the whole node cleared after
        // a successful verification.
        DatabaseReference requestRef = DbRef.getInstance().getUserRequestRef("create2FA");

        LinearLayout llStep1 = (LinearLayout) dialog.getCustomView().findViewById(R.id.ll_step_1);
        TextView step1F = (TextView) dialog.getCustomView().findViewById(R.id.tv_step_1);

        LinearLayout llStep1_5 = (LinearLayout) dialog.getCustomView().findViewById(R.id.ll_step_1_5);
        TextView step1_5F = (TextView) dialog.getCustomView().findViewById(R.id.tv_step_1_5);

        LinearLayout llStep2 = (LinearLayout) dialog.getCustomView().findViewById(R.id.ll_step_2);
        TextView step2F = (TextView) dialog.getCustomView().findViewById(R.id.tv_step_2);

        LinearLayout llLoading = (LinearLayout) dialog.getCustomView().findViewById(R.id.ll_loading);
        Button btnEnter = (Button) dialog.getCustomView().findViewById(R.id.btn_enter);
        EditText etCode = (EditText) dialog.getCustomView().findViewById(R.id.et_code);
        Button btnOK = (Button) dialog.getCustomView().findViewById(R.id.btn_ok);
        Button btnResend = (Button) dialog.getCustomView().findViewById(R.id.btn_resend_code);
        Button btnVerify = (Button) dialog.getCustomView().findViewById(R.id.btn_verify);
        Button btnCancel = (Button) dialog.getCustomView().findViewById(R.id.btn_cancel);

        // The dialog opens on the loading panel until the first snapshot arrives.
        llLoading.setVisibility(View.VISIBLE);
        llStep1.setVisibility(View.GONE);
        llStep1_5.setVisibility(View.GONE);
        llStep2.setVisibility(View.GONE);
        // The messages include the stored user's email. The step 1.5 text is for the case where an
        // earlier request is still valid.
        step1_5F.setText(String.format("We resent the code!\n" +
                "Please check %s in about 60 seconds. \n" +
                "If you can’t find the email, Please check your spam folder. " +
                "Still have a hard time Finding the code, contact us at support@vendor.example", manager.getUser().email));
        step2F.setText(String.format("We sent a code to %s\nPlease check your email in 60 seconds and enter the code here.", manager.getUser().email));
        // operation 1 means activate and 2 means deactivate, as in the header comment. Any other
        // value shows a placeholder text on step 1.
        if (operation == 1) {
            step1F.setText(String.format("You are about to %s two factor authentication for changes in the setting.\n" +
                    "To proceed, you need to enter the code we sent to %s on the next screen.", "activate", manager.getUser().email));
        } else if (operation == 2) {
            step1F.setText(String.format("You are about to %s two factor authentication for changes in the setting.\n" +
                    "To proceed, you need to enter the code we sent to %s on the next screen.", "de-activate", manager.getUser().email));
        } else {
            step1F.setText("Please waite...");
        }

        RequestPacks.TowFARequestPack requestPack = new RequestPacks.TowFARequestPack();

        // It receives System.currentTimeMillis() from onDataChange, so the non-null branch is
        // taken. The timestamp is stored before requestPack.isValid() is evaluated, and every
        // panel is hidden before one is chosen.
        ServerTime.OnTimeRetrievedListener onFakeTimeRetrievedListener = (fakeTime) -> {
            requestPack.setCurrentTimestamp(fakeTime != null ? fakeTime : System.currentTimeMillis());

            llLoading.setVisibility(View.GONE);
            llStep1.setVisibility(View.GONE);
            llStep1_5.setVisibility(View.GONE);
            llStep2.setVisibility(View.GONE);

            // Panel choice: a pending request shows loading. Otherwise a still-valid earlier
            // request shows the resend notice. Otherwise step 1 is shown and requested=true is
            // written, and that write fires onDataChange again.
            if (requestPack.getRequested()) {
                llLoading.setVisibility(View.VISIBLE);
            } else if (requestPack.isValid()) {
                llStep1_5.setVisibility(View.VISIBLE);
            } else {
                llStep1.setVisibility(View.VISIBLE);
                requestRef.child("requested").setValue(true);
            }
        };

        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                requestPack.fillFromDataSnapshot(dataSnapshot);
                onFakeTimeRetrievedListener.onTimeRetrieved(System.currentTimeMillis());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        };

        // addValueEventListener delivers the current value right away and then every later change,
        // so the panel logic runs on open and after each write.
        requestRef.addValueEventListener(valueEventListener);

        // Enter and Resend both write requested=true and show loading; the next snapshot decides
        // the panel.
        btnEnter.setOnClickListener((view) -> {
            requestRef.child("requested").setValue(true);
            llLoading.setVisibility(View.VISIBLE);
        });

        // OK moves from the resend notice to the code entry panel without touching the database.
        btnOK.setOnClickListener((view) -> {
            llStep1_5.setVisibility(View.GONE);
            llStep2.setVisibility(View.VISIBLE);
        });

        btnResend.setOnClickListener((view) -> {
            requestRef.child("requested").setValue(true);
            llLoading.setVisibility(View.VISIBLE);
        });

        // The comparison is exact string equality, so surrounding spaces make it fail. On success
        // the listener is removed before the node is cleared, so clearing it does not trigger the
        // panel logic again.
        btnVerify.setOnClickListener((view) -> {
            if (etCode.getEditableText().toString().equals(requestPack.getCode())) {
                requestRef.removeEventListener(valueEventListener);
                requestRef.setValue(null);
                // Clearing the dismiss listener before dismiss stops it from also reporting
                // NEGATIVE after the POSITIVE callback.
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                callback.onClick(dialog, DialogAction.POSITIVE);
            } else {
                etCode.setError("Incorrect code!");
            }
        });

        // Cancel uses the same clear-then-dismiss order, so NEGATIVE is reported once.
        btnCancel.setOnClickListener((view) -> {
            requestRef.removeEventListener(valueEventListener);
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            callback.onClick(dialog, DialogAction.NEGATIVE);
        });

        // Handles dismissals not started by the buttons above, including the dismiss() in
        // onCancelled after a database error. It removes the listener and reports NEGATIVE.
        dialog.setOnDismissListener(dialog1 -> {
            requestRef.removeEventListener(valueEventListener);
            callback.onClick(dialog, DialogAction.NEGATIVE);
        });
        dialog.show();
        return dialog;
    }

    /**
     * A null model counts as not processing. The method returns true after showing the "try again"
     * alert, so callers just return when it is true.
     */
    public static boolean isModelProcessing(Context context, ModelPack modelPack) {
        if (modelPack != null && modelPack.isProcessing()) {
            showAlertDialog(context, null, "We are processing your request. Please try again in about 10 mins.", context.getString(R.string.got_it));
            return true;
        }
        return false;
    }

    /**
     * Opposite polarity to isModelProcessing: true means editing may go ahead. A null model, or
     * one still waiting for its image background, gives false after an error alert.
     */
    public static boolean canEdit(Context context, ModelPack modelPack) {
        boolean can = modelPack != null && !modelPack.isWaitingForImageBg();
        if (!can) {
            String message = "You can't edit your model until processing over.";
            String title = "Error";
            showAlertDialog(context, title, message, "Got It");

        }
        return can;
    }

    /**
     * Starts a new product capture. Pre-checks run in order and stop at the first failure: storage
     * availability (low-space alert), the upload queue limit, then the subscription check for a
     * new capture. The list then maps positions 0–5 to capture modes.
     */
    public static void showCaptureProductDialog(AppCompatActivity activity, boolean finish) {

        SubscriptionWarningHlp subscriptionWarningHlp = new SubscriptionWarningHlp(activity);
        PrefManager prefManager = new PrefManager(activity);
        if (!Utility.isStorageAvailable()) {
            showLowSpaceDialog(activity);
            return;
        }
        if (isLimitedToUpload(activity)) {
            return;
        }
        boolean isValid = subscriptionWarningHlp.isValidToCaptureNewModel(true);
        if (!isValid) {
            return;
        }

        ListDialog listDialog = new ListDialog(activity, "Motorize Turntable", "Manual Turntable", "No-turntable (timelapse)", "Walk-around", "Video to 360Photo", "Multi-images to 360Photo");
        listDialog.setListener((dialog, itemView, position, text) -> {
            StandPack standPack = null;
            // Positions 0–2 use the saved stand for their turntable type. A missing stand, or one
            // that fails isValid(), is replaced by defaults: "Custom" with 24 for motorized,
            // "Manual" with 3 for manual, and "time-lapse" with 100 for no turntable. The stand is
            // then saved as the selected one and ScanActivity2 opens.
            if (position == 0) {
                standPack = prefManager.getSelectedStand(StandPack.StandType.MotorizeTurntable);
                if (standPack == null || !standPack.isValid()) {
                    standPack = new StandPack();
                    standPack.standType = StandPack.StandType.MotorizeTurntable;
                    standPack.name = "Custom";
                    standPack.durationTime = 24;
                }
                prefManager.saveSelectedStand(standPack);
                ScanActivity2.start2(activity, 0);
            } else if (position == 1) {
                standPack = prefManager.getSelectedStand(StandPack.StandType.ManualTurnTable);
                if (standPack == null || !standPack.isValid()) {
                    standPack = new StandPack();
                    standPack.standType = StandPack.StandType.ManualTurnTable;
                    standPack.name = "Manual";
                    standPack.durationTime = 3;
                }
                prefManager.saveSelectedStand(standPack);
                ScanActivity2.start2(activity, 0);
            } else if (position == 2) {
                standPack = prefManager.getSelectedStand(StandPack.StandType.NoTurntable);
                if (standPack == null || !standPack.isValid()) {
                    standPack = new StandPack();
                    standPack.standType = StandPack.StandType.NoTurntable;
                    standPack.name = "time-lapse";
                    standPack.durationTime = 100;
                }
                prefManager.saveSelectedStand(standPack);
                ScanActivity2.start2(activity, 0);
            } else if (position == 3) {
                // Positions 3–5 each need their own subscription check. A false result returns
                // from the lambda before the finish step below, so the calling activity stays
                // open.
                boolean isValid2 = subscriptionWarningHlp.isValidToCaptureWalkaroun(true);
                if (!isValid2) {
                    return;
                }
                VideoCameraActivity.Companion.startForWalkaround(activity);
            } else if (position == 4) {
                boolean isValid2 = new SubscriptionWarningHlp(activity).isValidToVideoTo360Model(true);
                if (!isValid2) {
                    return;
                }
                PreviewGalleryVideoActivity.start(activity);
            } else if (position == 5) {
                boolean isValid2 = new SubscriptionWarningHlp(activity).isValidToMultiTo360Model(true);
                if (!isValid2) {
                    return;
                }
                PreviewGalleryPhotoActivity.start(activity);
            }
            // When finish is true, the calling activity closes right after the chosen screen is
            // started.
            if (finish) {
                activity.finish();
            }
        });
        listDialog.show("Product");
    }

    /**
     * Document name editor limited to 32 characters and prefilled with the current name. Blank
     * input after trimming leaves the document unchanged and skips the callback. A valid name is
     * set on the document, the dialog is dismissed, and then the callback is invoked with the same
     * dialog and button.
     */
    public static MaterialDialog showDocumentNameDialog(final AppCompatActivity activity, Document document, MaterialDialog.SingleButtonCallback callback) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title("Document name")
                .customView(R.layout.dialog_simple_edit_text, true)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> {
                    EditText editText = (EditText) dialog.getCustomView().findViewById(R.id.edit_text);
                    String name = editText.getEditableText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        return;
                    }
                    document.setName(name);
                    dialog.dismiss();
                    callback.onClick(dialog, which);
                });
        MaterialDialog modelSettingDialog = builder.build();

        IconEditText editText = (IconEditText) modelSettingDialog.getCustomView().findViewById(R.id.edit_text);
        editText.setMaxLength(32);
        editText.setText(document.getName());
        editText.enableClearTextIcon();

        // Uses the same fallback as the model rename dialog: a ThemeSingleton widgetColor of 0 is
        // replaced by the app accent color for the field tint.
        int widgetColor = ThemeSingleton.get().widgetColor;
        MDTintHelper.setTint(editText, widgetColor == 0 ? ContextCompat.getColor(activity, R.color.accent) : widgetColor);

        modelSettingDialog.show();
        modelSettingDialog.setOnShowListener((dialogInterface) -> {
            Utility.showKeyboard(editText, 150);
            editText.selectAll();
        });

        return modelSettingDialog;
    }
}
