/*
 * Lets the user place one logo watermark and one text watermark over the model viewer, and records
 * where they sit in the shared edit-model manager. Two change listeners turn the pixel positions
 * and sizes reported by the watermark views into fractions of the parent size, writing them into
 * the image or text WatermarkPack that mEditModelMgr holds. Text and its color are entered in a
 * dialog. Logos are chosen from a dialog whose list is filled by a Firebase child listener on the
 * user's "logos" node; the listener is attached when that dialog shows and removed when it is
 * dismissed. A gallery pick copies the image to an internal file and pushes a record for it to
 * that node, which is how new logos reach the list.
 */
package com.selvefen.glo3d.activity.edit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.edit.editutils.EditModelManager;
import com.selvefen.glo3d.adapter.LogoAdapter;
import com.selvefen.glo3d.datapack.LogoPack;
import com.selvefen.glo3d.datapack.WatermarkPack;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.view.HScrollView;
import com.selvefen.glo3d.view.imageview.ImageView360;
import com.selvefen.glo3d.view.indicator.CirclePagerIndicatorDecoration;
import com.selvefen.glo3d.view.indicator.IndicatorController;
import com.selvefen.glo3d.view.watermark.ImageWatermarkView;
import com.selvefen.glo3d.view.watermark.TextWatermarkView;
import com.selvefen.glo3d.view.watermark.WatermarkChangeListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DrawFragment extends BaseEditFragment {

    /***** Static Variables Start ******/

    private static final int PICK_IMAGE = 1234;
    /**
     * Page count shared by the indicator and the HScrollView in the text dialog, so the scroll
     * view's reported page index always matches an indicator position.
     */
    private static final int COLOR_DIALOG_INDICATOR_COUNT = 3;

    /***** Static Variables End ******/

    public static DrawFragment newInstance(EditModelManager editModelManager) {
        // The manager is assigned straight to the field, and every listener and dialog below reads
        // and writes watermark state through it, so it has to be set before onCreateView runs.
        DrawFragment fragment = new DrawFragment();
        fragment.mEditModelMgr = editModelManager;
        return fragment;
    }

    /**
     * Root view inflated in onCreateView. initViews and both progress-bar methods look up children
     * from it, so none of them can run before onCreateView.
     */
    private View vRoot;

    private ImageWatermarkView imgWatermark;
    private TextWatermarkView txtWatermark;
    private TextView tvTxtWatermarkCaption, tvImgWatermarkCaption;
    private FrameLayout btnImageWatermark, btnTextWatermark;
    private RelativeLayout modelImageLayout;

    /**
     * mDialogLogos is rebuilt on every showLogoDialog call. The delete dialog dismisses it and
     * shows it again when the delete dialog itself is dismissed.
     */
    private MaterialDialog mDialogLogos, mDialogDeleteLogo;
    /**
     * Created with an empty list each time the logo dialog is built, then filled item by item from
     * onChildAdded.
     */
    private LogoAdapter mLogoAdapter;
    private RecyclerView mRecyclerLogo;
    /**
     * Maps logo filenames to internal files and bitmaps. It is used to store picked logos, to draw
     * the preview in the delete dialog, and to delete files whose records are removed.
     */
    private SaveManager mSaveManager;

    /**
     * Stores the logo geometry as ratios of the parent size. For example, a 150-pixel left margin
     * in a 600-pixel-wide parent becomes leftMarginScale 0.25. A zero width or height gives
     * Infinity or NaN, because these are float divisions.
     */
    private WatermarkChangeListener mImageWatermarkChangeListener = new WatermarkChangeListener() {
        @Override
        public void onWatermarkPositionChange(int width, int height, int leftMargin, int topMargin) {
            mEditModelMgr.getImageWatermarkParams().leftMarginScale = (float) leftMargin / width;
            mEditModelMgr.getImageWatermarkParams().topMarginScale = (float) topMargin / height;
        }

        @Override
        public void onWatermarkSizeChange(int widthPixel, int heightPixel, int width, int height) {
            // The first two arguments are the divisors. A 120-pixel-wide view over a widthPixel of
            // 600 gives widthScale 0.2.
            mEditModelMgr.getImageWatermarkParams().widthScale = (float) width / widthPixel;
            mEditModelMgr.getImageWatermarkParams().heightScale = (float) height / heightPixel;
        }

        @Override
        public void onWatermarkRotateChange(float rotation) {
            // Rotation is kept as reported, with no scaling against the parent.
            mEditModelMgr.getImageWatermarkParams().rotation = rotation;
        }

        @Override
        public void onWatermarkMetadataChange(String content, int color) {
            mEditModelMgr.getImageWatermarkParams().content = content;
            mEditModelMgr.getImageWatermarkParams().color = color;
        }

        @Override
        public void onRemoveClick() {
            imgWatermark.setVisibility(View.GONE);
            tvImgWatermarkCaption.setText(R.string.add_logo);
            // Replacing the pack with a new one, rather than clearing its fields, drops the
            // ratios, rotation and content left over from the removed logo.
            mEditModelMgr.setImageWatermarkParams(new WatermarkPack("image"));

        }
    };

    /**
     * Same conversions as the image listener, but written into the text pack. For example, a top
     * margin of 40 in a 400-pixel-high parent gives topMarginScale 0.1.
     */
    private WatermarkChangeListener mTextWatermarkChangeListener = new WatermarkChangeListener() {
        @Override
        public void onWatermarkPositionChange(int width, int height, int leftMargin, int topMargin) {
            mEditModelMgr.getTextWatermarkParams().leftMarginScale = (float) leftMargin / width;
            mEditModelMgr.getTextWatermarkParams().topMarginScale = (float) topMargin / height;
        }

        @Override
        public void onWatermarkSizeChange(int widthPixel, int heightPixel, int width, int height) {
            mEditModelMgr.getTextWatermarkParams().widthScale = (float) width / widthPixel;
            mEditModelMgr.getTextWatermarkParams().heightScale = (float) height / heightPixel;
        }

        @Override
        public void onWatermarkRotateChange(float rotation) {
            mEditModelMgr.getTextWatermarkParams().rotation = rotation;
        }

        @Override
        public void onWatermarkMetadataChange(String content, int color) {
            mEditModelMgr.getTextWatermarkParams().content = content;
            mEditModelMgr.getTextWatermarkParams().color = color;
        }

        @Override
        public void onRemoveClick() {
            txtWatermark.setVisibility(View.GONE);
            tvTxtWatermarkCaption.setText(R.string.add_text);
            // A fresh "text" pack discards the removed text and its color, so the next text dialog
            // opens with whatever that new pack holds.
            mEditModelMgr.setTextWatermarkParams(new WatermarkPack("text"));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before any dialog can open, since the logo dialogs and onActivityResult all use
        // it.
        mSaveManager = new SaveManager(getActivity().getApplicationContext());
        vRoot = inflater.inflate(R.layout.fragment_draw, container, false);

        initViews();
        initializeModelViewer();
        // Makes the progress bar visible; only onBackgroundProcessFinish hides it again.
        onBackgroundProcessStart();

        // Called once before the view is returned. It is the counterpart of the onFingerDown
        // override, which disables both watermark views.
        onFingerUp();

        return vRoot;
    }

    /**
     * Binds the views, routes each watermark view's changes into its own listener above, and opens
     * the matching dialog from each button. The listeners are attached before anything can show a
     * watermark.
     */
    private void initViews() {
        vControl = vRoot.findViewById(R.id.ll_controls);
        showControl();

        img360ModelViewer = (ImageView360) vRoot.findViewById(R.id.img360_model_viewer);
        imgWatermark = (ImageWatermarkView) vRoot.findViewById(R.id.img_watermark);
        txtWatermark = (TextWatermarkView) vRoot.findViewById(R.id.txt_watermark);
        modelImageLayout = (RelativeLayout) vRoot.findViewById(R.id.rl_nested_container);
        tvTxtWatermarkCaption = (TextView) vRoot.findViewById(R.id.tv_draw_text);
        tvImgWatermarkCaption = (TextView) vRoot.findViewById(R.id.tv_draw_logo);
        btnImageWatermark = (FrameLayout) vRoot.findViewById(R.id.frame_draw_logo);
        btnTextWatermark = (FrameLayout) vRoot.findViewById(R.id.frame_draw_text);

        imgWatermark.setListener(mImageWatermarkChangeListener);
        txtWatermark.setListener(mTextWatermarkChangeListener);

        // Set Click Listeners
        btnImageWatermark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoDialog();
            }
        });

        btnTextWatermark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextDialog();
            }
        });

        // Both watermarks start hidden, and onRemoveClick hides them again.
        imgWatermark.setVisibility(View.GONE);
        txtWatermark.setVisibility(View.GONE);

    }

    /**
     * Show Text dialog after clicking "Add Text" button
     * Allows user to enter text and choose text color
     */
    private void showTextDialog() {
        // A one-element array, so the anonymous radio and button callbacks can update the chosen
        // color from inside their bodies.
        final int[] selectedColorId = new int[1];
        // Pressing OK without touching the radio group keeps the current color of a valid
        // watermark, matching the field tint below, and stores drawColor0 otherwise.
        selectedColorId[0] = mEditModelMgr.getTextWatermarkParams().isValid()
                ? mEditModelMgr.getTextWatermarkParams().color
                : getResources().getColor(R.color.drawColor0);
        // With autoDismiss(false), the dialog closes only through the explicit dismiss calls in
        // these two callbacks.
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.dialog_text_watermark, true)
                .positiveText(android.R.string.ok)
                .title(R.string.add_text)
                .negativeText(android.R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        EditText etText = (EditText) dialog.getCustomView().findViewById(R.id.et_text);
                        // Content and color are written into the manager's pack before validation.
                        // So even when onTextWatermarkChange returns early for an invalid pack,
                        // the typed text and color are already stored.
                        mEditModelMgr.getTextWatermarkParams().content = etText.getEditableText().toString().trim();
                        mEditModelMgr.getTextWatermarkParams().color = selectedColorId[0];
                        onTextWatermarkChange(mEditModelMgr.getTextWatermarkParams());
                        dialog.dismiss();
                    }
                })
                .autoDismiss(false)
                .build();

        // Shown before the indicator and fields below are wired up; they are reached through
        // getCustomView on the built dialog.
        dialog.show();

        // The HScrollView reports which of the COLOR_DIALOG_INDICATOR_COUNT pages is in view, and
        // the indicator highlights that index.
        IndicatorController indicatorController = new IndicatorController();
        FrameLayout container = (FrameLayout) dialog.getCustomView().findViewById(R.id.indicator_container);
        container.addView(indicatorController.newInstance(getContext()));
        indicatorController.initialize(COLOR_DIALOG_INDICATOR_COUNT);
        HScrollView scrollView = (HScrollView) dialog.getCustomView().findViewById(R.id.hsv_color);
        scrollView.setOnIndicatorChangeListener(COLOR_DIALOG_INDICATOR_COUNT, new HScrollView.OnIndicatorChangeListener() {
            @Override
            public void onIndicatorPosChange(int index) {
                indicatorController.selectPosition(index);
            }
        });

        EditText etText = (EditText) dialog.getCustomView().findViewById(R.id.et_text);
        // The field is prefilled with the current text and tinted with its stored color, so
        // reopening the dialog edits the existing watermark.
        etText.setText(mEditModelMgr.getTextWatermarkParams().content);
        etText.setTextColor(mEditModelMgr.getTextWatermarkParams().color);

        RadioGroup rg = (RadioGroup) dialog.getCustomView().findViewById(R.id.radioGroup0);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // radioButton0 to radioButton11 map one-to-one onto drawColor0 to drawColor11. Any
                // other id falls back to drawColor0.
                switch (checkedId) {
                    case R.id.radioButton0:
                        selectedColorId[0] = getResources().getColor(R.color.drawColor0);
                        break;
                    case R.id.radioButton1:
                        selectedColorId[0] = getResources().getColor(R.color.drawColor1);
                        break;
                    case R.id.radioButton2:
                        selectedColorId[0] = getResources().getColor(R.color.drawColor2);
                        break;
                    case R.id.radioButton3:
                        selectedColorId[0] = getResources().getColor(R.color.drawColor3);
                        break;
                    case R.id.radioButton4:
                        selectedColorId[0] = getResources().getColor(R.color.drawColor4);
                        break;
                    case R.id.radioButton5:
                        selectedColorId[0] = getResources().getColor(R.color.drawColor5);
                        break;
                    case R.id.radioButton6:
                        selectedColorId[0] = getResources().getColor(R.color.drawColor6);
                        break;
                    case R.id.radioButton7:
                        selectedColorId[0] = getResources().getColor(R.color.drawColor7);
                        break;
                    case R.id.radioButton8:
                        selectedColorId[0] = getResources().getColor(R.color.drawColor8);
                        break;
                    case R.id.radioButton9:
                        selectedColorId[0] = getResources().getColor(R.color.drawColor9);
                        break;
                    case R.id.radioButton10:
                        selectedColorId[0] = getResources().getColor(R.color.drawColor10);
                        break;
                    case R.id.radioButton11:
                        selectedColorId[0] = getResources().getColor(R.color.drawColor11);
                        break;
                    default:
                        selectedColorId[0] = getResources().getColor(R.color.drawColor0);
                }
                // Recoloring the field gives a live preview of the choice before OK is pressed.
                etText.setTextColor(selectedColorId[0]);
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Focus goes to the field first because showSoftInput acts on the focused view.
                // The forced toggle then raises the keyboard if the first request has no effect.
                etText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etText, 0);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });
    }

    /**
     * Draws the text watermark only when the pack is valid, and changes the caption to the modify
     * wording at the same moment.
     */
    private void onTextWatermarkChange(WatermarkPack text) {
        if (!text.isValid()) {
            return;
        }

        // The parent size comes from the viewer's layout params, not its measured size, so those
        // params must hold pixel values. MATCH_PARENT would arrive here as -1 and WRAP_CONTENT as
        // -2.
        int parentWidth = img360ModelViewer.getLayoutParams().width;
        int parentHeight = img360ModelViewer.getLayoutParams().height;

        tvTxtWatermarkCaption.setText(R.string.modify_text);
        txtWatermark.setupWatermark(text, parentWidth, parentHeight);
    }

    @Override
    protected void onBackgroundProcessStart() {
        vRoot.findViewById(R.id.prg_bar).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onBackgroundProcessFinish() {
        vRoot.findViewById(R.id.prg_bar).setVisibility(View.GONE);
    }

    /**
     * After the inherited handling, both watermark views are disabled while a finger is down on
     * the fragment.
     */
    @Override
    public void onFingerDown() {
        super.onFingerDown();
        imgWatermark.setEnabled(false);
        txtWatermark.setEnabled(false);
    }

    /**
     * Firebase calls onChildAdded once for every existing child when the listener is attached,
     * then once for each new one. So each show of the logo dialog fills the list from the
     * database. Changes and moves are ignored.
     */
    private ChildEventListener mLogoChangeListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String prevKey) {
            LogoPack logoPack = dataSnapshot.getValue(LogoPack.class);
            mLogoAdapter.addItem(logoPack);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String prevKey) {
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // The snapshot is mapped onto LogoPack, whose filename is then used both to find the
            // adapter item and to locate the internal file.
            LogoPack logoPack = dataSnapshot.getValue(LogoPack.class);
            mLogoAdapter.removeItem(logoPack);
            // The local copy is deleted whenever its record leaves the database. The boolean
            // result of delete is ignored.
            mSaveManager.getFileFromInt(logoPack.getFilename()).delete();
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String prevKey) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Swaps the logo dialog for a confirmation dialog that previews the chosen logo. Every way of
     * dismissing the confirmation shows the logo dialog again.
     */
    private LogoAdapter.OnLogoDeleteListener mLogoDeleteListener = new LogoAdapter.OnLogoDeleteListener() {
        @Override
        public void onLogoDeleteClick(final LogoPack logoPack) {
            mDialogLogos.dismiss();
            mDialogDeleteLogo = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.dialog_logo_delete, false)
                    .autoDismiss(true)
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            mDialogDeleteLogo.dismiss();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Confirming only flags the pack and refreshes its adapter row.
                            // Nothing here writes to the database.
                            logoPack.setDeleted(true);
                            mLogoAdapter.updateItem(logoPack);
                            mDialogDeleteLogo.dismiss();
                        }
                    }).build();

            ImageView imgLogo = (ImageView) mDialogDeleteLogo.getCustomView().findViewById(R.id.img_logo);
            imgLogo.setImageBitmap(mSaveManager.getBitmapFromInt(logoPack.getFilename()));
            mDialogDeleteLogo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Showing the logo dialog again fires its show listener, which attaches the
                    // child listener anew.
                    mDialogLogos.show();
                }
            });
            mDialogDeleteLogo.show();
        }
    };

    /**
     * Builds a new logo dialog, list and adapter on every call. OK applies the selected logo's
     * filename to the image pack, and the add button opens the gallery.
     */
    private void showLogoDialog() {
        mDialogLogos = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.dialog_logos, false)
                .autoDismiss(true)
                .title(R.string.add_logo)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mDialogLogos.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mDialogLogos.dismiss();

                        // A null selection means no logo was chosen; the dialog just closes and
                        // the image pack stays as it was.
                        LogoPack logoPack = mLogoAdapter.getSelectedItem();

                        if (logoPack == null) {
                            return;
                        }

                        logoPack.getUsedCount();

                        // The image pack holds the logo's filename as its content.
                        // onImageWatermarkChange then draws it only if the pack counts as valid.
                        mEditModelMgr.getImageWatermarkParams().content = logoPack.getFilename();
                        onImageWatermarkChange(mEditModelMgr.getImageWatermarkParams());
                    }
                })
                .build();

        mRecyclerLogo = (RecyclerView) mDialogLogos.getCustomView().findViewById(R.id.recycler_logo);

        LinearLayoutManager lm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerLogo.setLayoutManager(lm);
        mRecyclerLogo.addItemDecoration(new CirclePagerIndicatorDecoration(60.0F));

        mLogoAdapter = new LogoAdapter(getActivity(), new ArrayList<LogoPack>());
        mLogoAdapter.setLogoDeleteListener(mLogoDeleteListener);
        mRecyclerLogo.setAdapter(mLogoAdapter);

        mDialogLogos.getCustomView().findViewById(R.id.btn_add_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery opens only while the list holds 11 items or fewer. At 11, a pick can
                // bring it to 12; at 12, the button does nothing.
                if (mLogoAdapter.getItemCount() <= 11) {
                    selectLogoFromGallery();
                }
            }
        });

        // The user's logos fill the list while the dialog shows.
        mDialogLogos.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Attached on show and detached on dismiss, so the list only follows the database
                // while the dialog is open. Removal matches the attach because both use the same
                // path and the same listener object.
                getLogosRef().addChildEventListener(mLogoChangeListener);
            }
        });

        mDialogLogos.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                getLogosRef().removeEventListener(mLogoChangeListener);
            }
        });

        mDialogLogos.show();
    }

    /**
     * Opens a chooser for any image type. Because it starts from the fragment, the result returns
     * to this fragment's onActivityResult under PICK_IMAGE.
     */
    private void selectLogoFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked logo is kept as an internal file and listed under the user's logos.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // The name comes from the current time in milliseconds, so two picks in the same
            // millisecond would share a file. push creates a new unique child key, and
            // onChildAdded then reports that child as a new logo.
            String filename = "logo_" + System.currentTimeMillis() + ".png";
            mSaveManager.copyFile(getActivity(), data.getData(), mSaveManager.getFileFromInt(filename).getAbsolutePath());
            Map<String, Object> logo = new HashMap<>();
            logo.put("filename", filename);
            logo.put("isEditable", true);
            getLogosRef().push().setValue(logo);
        }
    }

    /**
     * Builds the reference fresh on each call, under the "logos" child of the user's reference
     * from DbRef.
     */
    private DatabaseReference getLogosRef() {
        return DbRef.getInstance().getUserRef().child("logos");
    }

    /**
     * Mirrors onTextWatermarkChange for the logo. Invalid packs are skipped, and the caption
     * changes only once a logo is actually drawn, sized against the viewer's layout params.
     */
    private void onImageWatermarkChange(WatermarkPack bitmap) {
        if (!bitmap.isValid()) {
            return;
        }

        int parentWidth = img360ModelViewer.getLayoutParams().width;
        int parentHeight = img360ModelViewer.getLayoutParams().height;

        tvImgWatermarkCaption.setText(R.string.change_logo);
        imgWatermark.setupWatermark(bitmap, parentWidth, parentHeight);
    }
}
