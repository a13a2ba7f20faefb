/*
 * Edits a model's properties (name, description, web link, PIN fields, status, thumbnail and
 * custom fields) and writes them back into the model taken from the edit manager. onCreateView
 * keeps a JSON copy of that model as a baseline, binds and fills the views, then reads the owner's
 * default template once to build the custom field list from this model's attribute values.
 * Description text round-trips through a full-screen input activity and returns in
 * onActivityResult. fetchUiValue copies the UI back into the model, and it rebuilds custom fields
 * only after the template has arrived.
 */
package com.selvefen.glo3d.activity.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.SubscriptionWarningHlp;
import com.selvefen.glo3d.activity.FullScreenInputActivity;
import com.selvefen.glo3d.activity.ModelTemplateActivity;
import com.selvefen.glo3d.activity.edit.editutils.EditModelManager;
import com.selvefen.glo3d.adapter.ModelCustomFieldAdapter;
import com.selvefen.glo3d.datapack.ModelCustomFieldPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.ModelTemplatePack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.dialog.ListDialog;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.BitmapUtils;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.IconEditText;
import com.selvefen.glo3d.view.ModelCustomFieldView;
import com.selvefen.glo3d.view.imageview.ImageView360;
import com.selvefen.glo3d.view.recycle.SimpleItemTouchHelperCallback;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.mikepenz.itemanimators.SlideDownAlphaAnimator;
import com.yalantis.ucrop.view.popup.PopupBuilder;
import com.yalantis.ucrop.view.popup.PopupItem;

import java.util.ArrayList;
import java.util.List;

public class PropFragment extends BaseEditFragment {

    /**
     * Request code for the full-screen description editor; onActivityResult matches it to read the
     * "text" extra.
     */
    public static final int REQUEST_EDIT_DESCRIPTION = 1001;
    /**
     * Request code used when starting the template picker activity.
     */
    public static final int REQUEST_APPLY_TEMPLATE = 1002;

    private Button btnEditThumb, btnApplyTemplate, btnInfo;
    private TextView tvTagNewThumbnail, tvStatus, tvMileageUnit;
    private View vRoot;
    private IconEditText etName, etDes, etPin, etPinTitle, etWebPage;
    private AutoCompleteTextView atvYear, atvMake, atvModel, atvTrim, atvMileage, atvTransmission, atvDrivetrain;
    private AutoCompleteTextView atvExColor, atvInColor, atvDoors, atvSeating, atvEngine, atvStockNumber;
    private AutoCompleteTextView atvPrice, atvLocation;
    private TextInputLayout tilPinTitle, tilPin;
    private ImageView ivThumb;
    private ModelCustomFieldAdapter mModelCustomFieldAdapter;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * mModelPack is the model being edited and receives every change; mOldModelPack is a separate
     * snapshot taken at view creation and is only read for comparisons.
     */
    private ModelPack mModelPack, mOldModelPack;
    /**
     * Stays null until the template listener fires; fetchUiValue checks it before rewriting custom
     * fields.
     */
    private ModelTemplatePack mModelTemplate;
    private SaveManager mSaveMgr;
    private DbInteractor mDb;
    private Query mModelTemplateRef;

    /**
     * The manager is set straight on the field rather than passed through arguments, so it must be
     * non-null before onCreateView reads it.
     */
    public static PropFragment newInstance(EditModelManager editModelMgr) {
        PropFragment fragment = new PropFragment();
        fragment.mEditModelMgr = editModelMgr;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.fragment_model_properties, container, false);

        mModelPack = mEditModelMgr.getModel();

        // Serializing to JSON and parsing back yields an independent object, so later edits to
        // mModelPack do not alter this baseline.
        mOldModelPack = JsonUtil.Companion.getPack(JsonUtil.Companion.toJson(mEditModelMgr.getModel()), ModelPack.class);

        mSaveMgr = new SaveManager(getActivity());
        mDb = DbInteractor.getInstance();

        // bindViews must run first: initViews and the template listener use views and the adapter
        // that bindViews assigns.
        bindViews();
        initViews();

        // Registered only after bindViews, because the listener adds rows to
        // mModelCustomFieldAdapter, which must already exist.
        mModelTemplateRef = DbRef.getInstance().getDefaultModelTemplateRef(mModelPack.ownerId);

        // Load the owner's default template and fill the custom field list with this model's values
        mModelTemplateRef.addValueEventListener(mModelTemplateListener);

        return vRoot;
    }

    private ValueEventListener mModelTemplateListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The listener removes itself on its first callback, so the template is read once and
            // later database changes never add duplicate rows.
            mModelTemplateRef.removeEventListener(this);

            mModelTemplate = new ModelTemplatePack();
            mModelTemplate.fillFromDataSnapshot(dataSnapshot);


            // Deleted template fields are skipped. For each remaining field, defaultValue is
            // overwritten with this model's attribute for that id, so the list shows the model's
            // values instead of the template defaults.
            for (ModelCustomFieldPack pack : mModelTemplate.fields) {
                if (pack.isDeleted) {
                    continue;
                }

                pack.defaultValue = mModelPack.getAttr(pack.id);

                mModelCustomFieldAdapter.addItem(pack);
            }

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            mModelTemplateRef.removeEventListener(this);
        }
    };

    @Override
    public void onDestroyView() {
        // Removing the listener here covers the case where no data arrived while the view existed,
        // so no callback reaches the adapter afterwards.
        mModelTemplateRef.removeEventListener(mModelTemplateListener);
        super.onDestroyView();
    }


    private void bindViews() {
        ivThumb = vRoot.findViewById(R.id.iv_thumbnail);
        tvTagNewThumbnail = vRoot.findViewById(R.id.tv_tag_new_thumbnail);
        tvStatus = vRoot.findViewById(R.id.tv_status);
        btnEditThumb = vRoot.findViewById(R.id.btn_edit_thumbnail);
        etName = vRoot.findViewById(R.id.et_name);
        etDes = vRoot.findViewById(R.id.et_description);
        etPinTitle = vRoot.findViewById(R.id.et_pin_title);
        etPin = vRoot.findViewById(R.id.et_pin);
        tilPinTitle = vRoot.findViewById(R.id.til_pin_title);
        tilPin = vRoot.findViewById(R.id.til_pin);
        etWebPage = vRoot.findViewById(R.id.et_webpage);
        etName.enableClearTextIcon();

        SubscriptionWarningHlp hlp = new SubscriptionWarningHlp(getActivity());
        // The link field stays editable only if this check passes with false. Otherwise it starts
        // unfocusable, and each tap re-runs the check with true and sets focusability from that
        // result.
        if (hlp.isValidLinkExternalUrl(false)) {
            etWebPage.enableClearTextIcon();
            etWebPage.setFocusable(true);
        } else {
            etWebPage.setFocusable(false);
            etWebPage.setOnClickListener(view1 -> {
                boolean isFocus = new SubscriptionWarningHlp(getActivity()).isValidLinkExternalUrl(true);
                etWebPage.setFocusable(isFocus);
            });
        }

        btnApplyTemplate = vRoot.findViewById(R.id.btn_apply_template);
        btnInfo = vRoot.findViewById(R.id.btn_info);

        // The model goes to the editor as JSON; the edited text returns through onActivityResult
        // under REQUEST_EDIT_DESCRIPTION.
        etDes.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), FullScreenInputActivity.class);
            intent.putExtra("model", JsonUtil.Companion.toJson(mModelPack));
            startActivityForResult(intent, REQUEST_EDIT_DESCRIPTION);
        });

        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        RecyclerView rv = vRoot.findViewById(R.id.recycler);
        mModelCustomFieldAdapter = new ModelCustomFieldAdapter(getActivity(), 0, 2);
        rv.setItemAnimator(new SlideDownAlphaAnimator());
        rv.setAdapter(mModelCustomFieldAdapter);
        rv.setLayoutManager(llm);

        mModelCustomFieldAdapter.setCustomFieldActionListener((view, customField) -> {
            showPopup(view, customField);
        });

        // mItemTouchHelper is assigned a few lines below; this is safe because the lambda only
        // runs later, when a drag starts.
        mModelCustomFieldAdapter.setOnStartDragListener(viewHolder -> {
            mItemTouchHelper.startDrag(viewHolder);
        });

        // The callback is given the adapter, so moves made by dragging are applied to the
        // adapter's item order, which fetchUiValue later saves.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mModelCustomFieldAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(rv);


        // Adding a field first requires the subscription check, then enforces a cap of 40 rows by
        // adapter count, so a 41st field is refused with an alert.
        vRoot.findViewById(R.id.ll_add_fields).setOnClickListener(view -> {
            if (!new SubscriptionWarningHlp(getActivity()).isValidCustomField(true)) {
                return;
            }

            if (mModelCustomFieldAdapter.getItemCount() >= 40) {
                DialogHelper.showAlertDialog(getActivity(), "Custom fields", "You can not set more than 40 custom fields.", "Ok");
                return;
            }

            DialogHelper.showNewCustomFieldDialog((AppCompatActivity) getActivity(), (text, defaultValue) -> {

                // The item count is read before the new item is added, so it equals the index the
                // new row will take at the end of the list.
                ModelCustomFieldPack pack = DbInteractor.getInstance().addCustomFieldToTemplate(null, text, "", true, "", mModelCustomFieldAdapter.getItemCount());
                pack.defaultValue = defaultValue;
                mModelCustomFieldAdapter.addItem(pack);
            });
        });

        btnApplyTemplate.setOnClickListener(view -> {
            DialogHelper.showAlertDialog(getActivity(),
                    "Apply template",
                    "Adding template will remove all other fields.", "continue", "cancel",
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent intent = new Intent(getActivity(), ModelTemplateActivity.class);
                            startActivityForResult(intent, REQUEST_APPLY_TEMPLATE);
                        }
                    });
        });

        btnInfo.setOnClickListener(view -> {
            DialogHelper.showModelInfoDialog(getActivity(), mModelPack);
        });

        tvStatus.setOnClickListener(view -> {
            // After a selection, the label is rebuilt from mModelPack.status, so it shows whatever
            // status the dialog wrote into the model.
            DialogHelper.showChangeModelStatusDialog(getActivity(), mModelPack, (dialog, t, position, text) -> {

                tvStatus.setText(Utility.getSoldStyle(mModelPack.status));
            });
        });

        tvStatus.setText(Utility.getSoldStyle(mModelPack.status));

        atvYear = vRoot.findViewById(R.id.atv_year);
        atvMake = vRoot.findViewById(R.id.atv_make);
        atvModel = vRoot.findViewById(R.id.atv_model);
        atvTrim = vRoot.findViewById(R.id.atv_trim);
        atvMileage = vRoot.findViewById(R.id.atv_mileage);
        atvTransmission = vRoot.findViewById(R.id.atv_transmission);
        atvDrivetrain = vRoot.findViewById(R.id.atv_drive_type);
        atvExColor = vRoot.findViewById(R.id.atv_ex_color);
        atvInColor = vRoot.findViewById(R.id.atv_in_color);
        atvDoors = vRoot.findViewById(R.id.atv_doors);
        atvSeating = vRoot.findViewById(R.id.atv_seating);
        atvEngine = vRoot.findViewById(R.id.atv_engine);
        atvStockNumber = vRoot.findViewById(R.id.atv_stock_number);
        atvPrice = vRoot.findViewById(R.id.atv_price);
        atvLocation = vRoot.findViewById(R.id.atv_location);
        tvMileageUnit = vRoot.findViewById(R.id.tv_mileage_unit);
        // Only the label changes between "km" (position 0) and "mile" (position 1); the unit is
        // not written into the model here, and it resets to "km" each time the view binds.
        tvMileageUnit.setOnClickListener(view -> {
            ListDialog listDialog = new ListDialog(getActivity(), "Kilometer", "Mile");
            listDialog.setListener((dialog, t, position, text) -> {
                if (position == 0) {
                    tvMileageUnit.setText("km");
                } else if (position == 1) {
                    tvMileageUnit.setText("mile");
                }
            });
            listDialog.show("Measurement Unit");
        });
        tvMileageUnit.setText("km");
    }

    private void initViews() {
        // vControl is the inherited controls container that showControl acts on.
        vControl = vRoot.findViewById(R.id.ll_controls);
        showControl();

        // The thumbnail file name is the edit file name, an underscore, the frame number and
        // ".jpg"; for name "car" and frame 12 that is "car_12.jpg". Corners are rounded by 14 dp
        // converted to pixels.
        Bitmap original = mSaveMgr.getBitmapFromInt(mEditModelMgr.getEditFilename() + "_" + mModelPack.thumbFrameNumber + ".jpg");

        Bitmap bitmap = BitmapUtils.getRoundedCornerBitmap(original, Utility.dpToPx(getActivity(), 14));
        ivThumb.setImageBitmap(bitmap);
        etName.setText(mModelPack.name);
        etWebPage.setText(mModelPack.actionContent);
        etDes.setText(mModelPack.description);

        // Automotive models relabel the PIN pair as VIN and lock the title field, while other
        // models keep the title editable.
        if (mModelPack.isAutomotive()) {
            tilPinTitle.setHint("VIN");
            tilPin.setHint("VIN Number");
            etPinTitle.setEnabled(false);
        } else {
            tilPinTitle.setHint("PIN Title");
            tilPin.setHint("PIN");
            etPinTitle.setEnabled(true);
        }

        etPinTitle.setText(mModelPack.pinTitle);
        etPin.setText(mModelPack.pin);

        // The button and the image both open the same 360 viewer dialog with this callback, which
        // applies the chosen frame as the thumbnail.
        MaterialDialog.SingleButtonCallback chosenThumbClick = mOnThumbnailChangeClick;

        btnEditThumb.setOnClickListener(view -> DialogHelper.showImage360ViewerDialog(getActivity(), mEditModelMgr.getEditFilename(), mModelPack, false, true, chosenThumbClick, null));
        ivThumb.setOnClickListener(view -> DialogHelper.showImage360ViewerDialog(getActivity(), mEditModelMgr.getEditFilename(), mModelPack, false, true, chosenThumbClick, null));
    }

    private void showPopup(View view, ModelCustomFieldPack customFieldPack) {
        // The anchor width in dp minus 124 is forced negative through its absolute value, so the
        // popup always shifts upward. A 300 dp row gives 176, so offsetY is -176.
        float density_from_160 = Utility.pxToDp(getActivity(), view.getWidth()) - 124;
        int offsetY = (int) (Math.abs(density_from_160) * -1f);

        List<PopupItem> popupItems = new ArrayList<>();
        popupItems.add(new PopupItem(0, -1, "Delete", true));
        popupItems.add(new PopupItem(1, -1, "Edit", true));

        PopupBuilder.withContext(getActivity())
                .withLayout(120, offsetY, -4)
                .withAnchor(view)
                .withItems(popupItems)
                .withListener((popupWindow, popupItem) -> {
                    popupWindow.dismiss();
                    // Disabled items are mapped to id -1, which matches neither case, so tapping
                    // them does nothing beyond dismissing the popup.
                    popupItem.id = popupItem.isEnable ? popupItem.id : -1;

                    switch (popupItem.id) {
                        case 0:
                            onCustomFieldDeleteRequest(customFieldPack);
                            break;
                        case 1:
                            // Editing is gated by the subscription check, while deletion is not.
                            if (!new SubscriptionWarningHlp(getActivity()).isValidCustomField(true)) {
                                return;
                            }

                            onCustomFieldEditRequest(customFieldPack);

                            break;
                    }
                }).build()
                .show();
    }

    /**
     * After confirmation the row leaves the adapter and the field is deleted from the stored
     * template; per the message, this affects every model in the account, not just this one.
     */
    public void onCustomFieldDeleteRequest(ModelCustomFieldPack customFieldPack) {
        String message = "This action will remove" + " \"" + customFieldPack.title + "\" " + "field from models in your account.";
        DialogHelper.showAlertDialog(getActivity(), getString(R.string.warning), message, getString(R.string.delete), getString(R.string.cancel), (dialog, which) -> {
            mModelCustomFieldAdapter.removeItem(customFieldPack);
            DbInteractor.getInstance().deleteCustomFieldFromTemplate(customFieldPack);

            dialog.dismiss();
        });
    }

    /**
     * Two dialogs run in sequence: a warning, then the edit form. On save, the same pack object is
     * changed in place, refreshed in the adapter and written back to the template.
     */
    public void onCustomFieldEditRequest(ModelCustomFieldPack customFieldPack) {
        String message = "This action will edit" + " \"" + customFieldPack.title + "\" " + "field in all photos in your account.";
        DialogHelper.showAlertDialog(getActivity(), getString(R.string.warning), message, getString(R.string.edit), getString(R.string.cancel), (dialog, which) -> {
            DialogHelper.showEditCustomFieldDialog((AppCompatActivity) getActivity(), customFieldPack, new ModelCustomFieldView.CustomFieldAddListener() {
                @Override
                public void onCustomFieldAdd(String title, String defaultValue) {
                    customFieldPack.title = title;
                    customFieldPack.defaultValue = defaultValue;

                    mModelCustomFieldAdapter.updateItem(customFieldPack);
                    DbInteractor.getInstance().updateCustomFieldFromTemplate(customFieldPack);
                }
            });
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK is ignored, so data is read only when the launched activity
        // reported success.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_EDIT_DESCRIPTION:
                // The returned text is stored in the model right away and also shown, so it holds
                // even if fetchUiValue is never called.
                String desc = data.getStringExtra("text");
                mModelPack.description = desc;
                etDes.setText(desc);
                break;
        }
    }

    /**
     * The following overrides are intentionally empty: this screen shows no model viewer and
     * ignores preview, reform, touch and orientation events.
     */
    @Override
    protected void initializeModelViewer() {

    }

    @Override
    protected void onBackgroundProcessStart() {

    }

    @Override
    protected void onBackgroundProcessFinish() {

    }

    @Override
    public void onPreviewChange(Bitmap bitmap) {

    }

    @Override
    public void onReformStart(Bitmap bitmap) {

    }

    @Override
    public void onReformFinish(Bitmap bitmap) {

    }

    @Override
    public void onFingerUp() {

    }

    @Override
    public void onFingerDown() {

    }

    @Override
    public void onOrientationChange(int position) {

    }

    /**
     * Runs when the 360 viewer dialog is confirmed. It reads the frame currently shown in the
     * dialog's ImageView360 and returns early when that frame is already the thumbnail.
     */
    private MaterialDialog.SingleButtonCallback mOnThumbnailChangeClick = new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
            ImageView360 iv360 = dialog.getCustomView().findViewById(R.id.img360_model_viewer);
            if (mModelPack.thumbFrameNumber == iv360.getCurrentFrameNo()) {
                return;
            }

            final MaterialDialog progressDialog = DialogHelper.showWaitingDialog(getActivity(), getString(R.string.please_wait_dots), getString(R.string.change_thumbnail));

            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The frame number is stored first, because the file name on the next line is
                    // built from it.
                    mModelPack.thumbFrameNumber = iv360.getCurrentFrameNo();

                    Bitmap bitmap = mSaveMgr.getBitmapFromInt(mEditModelMgr.getEditFilename() + "_" + mModelPack.thumbFrameNumber + ".jpg");
                    Bitmap roundedBitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, Utility.dpToPx(getActivity(), 14));
                    ivThumb.setImageBitmap(roundedBitmap);

                    Toast.makeText(getActivity(), R.string.thumb_changed, Toast.LENGTH_SHORT).show();
                    DialogHelper.dismissDialog(progressDialog);
                    // The "new thumbnail" tag shows only while the chosen frame differs from the
                    // baseline frame; choosing the original frame again hides it.
                    tvTagNewThumbnail.setVisibility((mOldModelPack.thumbFrameNumber == mModelPack.thumbFrameNumber) ? View.GONE : View.VISIBLE);
                }
            }, 700);
        }
    };

    /**
     * Returns false only when alertNotify is true and the link is non-empty but not a valid web
     * URL; in that case nothing is written and the field shows an error. Otherwise it writes all
     * values into the model and returns true.
     */
    public boolean fetchUiValue(boolean alertNotify) {
        String url = etWebPage.getEditableText().toString().replace("http://", "").replace("https://", "");
        if (alertNotify && !TextUtils.isEmpty(url) && !Patterns.WEB_URL.matcher(url).matches()) {
            etWebPage.setError(getString(R.string.error_invalid_url));
            etWebPage.requestFocus();

            return false;
        }

        // With alertNotify false, the link is stored without validation, even if it is invalid.
        mModelPack.actionContent = url;

        // Text fields are trimmed before storing; the link is not.
        mModelPack.name = etName.getEditableText().toString().trim();
        mModelPack.description = etDes.getEditableText().toString().trim();
        mModelPack.pinTitle = etPinTitle.getEditableText().toString().trim();
        mModelPack.pin = etPin.getEditableText().toString().trim();

        // The PIN title is also saved to preferences on every successful call.
        new PrefManager(getActivity()).setPINTitle(mModelPack.pinTitle);

        // update custom fields
        if (mModelTemplate != null) {
            // Custom fields are cleared and rebuilt in adapter order only after the template has
            // loaded; before that, the model's existing custom fields are left untouched rather
            // than wiped.
            mModelPack.customFields.clear();
            for (ModelCustomFieldPack customField : mModelCustomFieldAdapter.getItems()) {
                mModelPack.addCustomField(customField.id, customField.defaultValue);
            }
        }

        return true;
    }
}
