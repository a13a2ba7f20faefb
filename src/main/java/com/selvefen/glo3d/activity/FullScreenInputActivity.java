/*
 * Full-screen editor for a model's description. The model arrives as a JSON string in the MODEL
 * intent extra and is parsed to a ModelPack. The screen shows the model's thumbnail and caps the
 * text at MAX_LENGTH characters, with a live count of what remains. Save returns the text with
 * RESULT_OK. Back or close compares the text with the original description and asks whether to
 * save if they differ; the result intent always carries the text under "text".
 */
package com.selvefen.glo3d.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;

public class FullScreenInputActivity extends ScreenOnActivity {
    /**
     * Intent extra key whose value must be ModelPack JSON; onCreate and later steps read the
     * parsed model.
     */
    public static final String MODEL = "model";
    /**
     * Character limit, enforced by the input filter and used for the remaining-count label.
     */
    public static final int MAX_LENGTH = 200;
    private ModelPack mModelPack;

    private EditText editText;
    private ImageView ivThumb;
    private TextView tvLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_input);
        String modelPackString = getIntent().getStringExtra(MODEL);
        // The parsed pack supplies the thumbnail and the original description used for the
        // unsaved-change check.
        mModelPack = JsonUtil.Companion.getPack(modelPackString, ModelPack.class);

        setupToolbar();
        initUi();
    }

    private void initUi() {
        setTitle("Description");
        ivThumb = (ImageView) findViewById(R.id.iv_thumbnail);
        editText = (EditText) findViewById(R.id.edit_text);
        tvLength = (TextView) findViewById(R.id.tv_max_length);

        SaveManager saveManager = new SaveManager(this);
        // The thumbnail is read through SaveManager, using the smallest file name for the model's
        // thumb frame.
        Bitmap thumb = saveManager.getBitmapFromInt(mModelPack.getSmallestFileName(mModelPack.thumbFrameNumber));
        ivThumb.setImageBitmap(thumb);

        InputFilter[] filterArray = new InputFilter[1];
        // LengthFilter refuses input beyond 200 characters, so the counter never goes below zero.
        filterArray[0] = new InputFilter.LengthFilter(MAX_LENGTH);
        editText.setFilters(filterArray);
        editText.setText(mModelPack.description);
        // Puts the cursor at the end of the existing description.
        editText.setSelection(editText.getEditableText().length());
        // Initial count. For example, a 150-character description shows 50.
        tvLength.setText(String.valueOf(MAX_LENGTH - editText.getEditableText().length()));
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                int val = s.length();
                // Updates the remaining count after each edit. Deleting down to 120 characters
                // shows 80.
                tvLength.setText(String.valueOf(MAX_LENGTH-val));
            }
        });
    }

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close goes through onBackPressed so the unsaved-change prompt applies; save returns the
        // text at once.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        else if (item.getItemId() == R.id.action_save)
            finish(RESULT_OK);
        return true;
    }

    /**
     * Hides the keyboard, then always puts the current text in the result under "text", even for
     * RESULT_CANCELED.
     */
    private void finish(int resultCode) {
        Utility.hideKeyboard(editText);
        final Intent intent = new Intent();
        intent.putExtra("text", editText.getEditableText().toString());
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Unchanged text leaves without a prompt. Otherwise Yes saves with RESULT_OK and No
        // returns RESULT_CANCELED.
        if(editText.getEditableText().toString().equals(mModelPack.description)) {
            finish(RESULT_CANCELED);
        }else{
            DialogHelper.showAlertDialog(this,
                    getString(R.string.saving_changes),
                    getString(R.string.save_changes_question),
                    getString(com.selvefen.glo3d.R.string.yes),
                    getString(com.selvefen.glo3d.R.string.no),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish(RESULT_OK);
                        }
                    }
                    ,new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish(RESULT_CANCELED);
                        }
                    });
        }
    }

}
