/*
 * Shows the user's default custom-field template as a list and edits it in place. onCreate builds
 * the list first and then attaches a listener to the template query. The first snapshot fills two
 * template packs and adds every valid field to the adapter, then the listener removes itself.
 * Adding, editing and deleting fields each write through DbInteractor right away and update the
 * adapter in the same step. Back press asks whether to save or discard when isChanged reports a
 * change; otherwise it leaves normally.
 */
package com.selvefen.glo3d.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.adapter.ModelCustomFieldAdapter;
import com.selvefen.glo3d.datapack.ModelCustomFieldPack;
import com.selvefen.glo3d.datapack.ModelTemplatePack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.ModelCustomFieldView;
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.mikepenz.itemanimators.SlideDownAlphaAnimator;

public class ModelTemplateActivity extends ScreenOnActivity {

    private RecyclerViewEmpSupport mRecycler;
    private ModelCustomFieldAdapter mAdapter;

    private ModelTemplatePack mModelTemplatePack;
    private ModelTemplatePack mOldModelTemplatePack;
    private Query mModelTemplateRef;

    /**
     * Needs no extras; the screen loads the template for the signed-in user by itself.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ModelTemplateActivity.class);
        context.startActivity(intent);
    }

    public static void startManageMode(Context context) {
        Intent intent = new Intent(context, ModelTemplateActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler_view);

        setupToolbar();
        setupViews();

        // Attached after setupViews because onDataChange adds items to mAdapter, which setupViews
        // creates.
        mModelTemplateRef = DbRef.getInstance().getDefaultModelTemplateRef(AuthRef.getInstance().getUserId());
        mModelTemplateRef.addValueEventListener(mModelTemplateListener);
    }

    private void setupToolbar() {
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
        setTitle(R.string.field_template);
    }



    private void setupViews() {
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding stops once the adapter holds 10 items: the alert shows and the method
                // returns before the new-field dialog opens.
                if (mAdapter.getItemCount() >= 10) {
                    DialogHelper.showAlertDialog(ModelTemplateActivity.this,
                            "Custom fields",
                            "You can not set more than 40 custom field.",
                            "Ok");
                    return;
                }
                DialogHelper.showNewCustomFieldDialog(ModelTemplateActivity.this, (title, defaultValue) -> {
                    // The last argument is the current item count, for example 3 when three fields
                    // are listed. The defaultValue is set on the returned field and written back
                    // with a separate update call.
                    ModelCustomFieldPack field =
                            DbInteractor.getInstance().addCustomFieldToTemplate(null, title, "", true, "", mAdapter.getItemCount());
                    field.defaultValue = defaultValue;
                    DbInteractor.getInstance().updateCustomFieldFromTemplate(field);
                    mAdapter.addItem(field);
                    Utility.hideKeyboard(ModelTemplateActivity.this, 250);
                });
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mAdapter = new ModelCustomFieldAdapter(this, 0, 2);
        mRecycler = findViewById(R.id.recycler);
        // The empty view stands in while the adapter has no items. It reads "Loading..." until the
        // first snapshot arrives and sets the final empty text.
        mRecycler.setEmptyView(findViewById(R.id.v_empty_list));
        mRecycler.setItemAnimator(new SlideDownAlphaAnimator());
        mRecycler.setAdapter(mAdapter);
        mRecycler.setLayoutManager(manager);
        mRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        ((TextView)findViewById(R.id.tv_empty_title)).setText("Loading...");
        ((TextView)findViewById(R.id.tv_empty_des)).setText("Please wait");
    }

    /**
     * After confirmation, the edit dialog changes the same field object the adapter holds, saves
     * it to the template and asks the adapter to refresh it.
     */
    public void onCustomFieldEditRequest(ModelCustomFieldPack field) {
        DialogHelper.showAlertDialog(this,
                getString(R.string.warning),
                "This action will edit \"" + field.title + "\" field in all models in your account.",
                getString(R.string.edit),
                getString(R.string.cancel),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        DialogHelper.showEditCustomFieldDialog(ModelTemplateActivity.this, field, new ModelCustomFieldView.CustomFieldAddListener() {
                            @Override
                            public void onCustomFieldAdd(String title, String value) {
                                field.title = title;
                                field.defaultValue = value;
                                DbInteractor.getInstance().updateCustomFieldFromTemplate(field);
                                mAdapter.updateItem(field);
                                Utility.hideKeyboard(ModelTemplateActivity.this, 250);
                            }
                        });

                    }
                });
    }

    public void onCustomFieldDeleteRequest(ModelCustomFieldPack field) {
        DialogHelper.showAlertDialog(this,
                getString(R.string.warning),
                "This action will remove \"" + field.title + "\" field from models in your account.",
                getString(R.string.delete),
                getString(R.string.cancel),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The row is removed locally first, then the field is deleted from the
                        // template. Nothing restores the row if the delete does not go through.
                        mAdapter.removeItem(field);
                        DbInteractor.getInstance().deleteCustomFieldFromTemplate(field);
                        dialog.dismiss();
                    }
                });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only home is acted on, but every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // When a change is reported, save runs saveChanges and discard finishes the screen;
        // otherwise the normal back handling applies.
        if (isChanged()) {
            DialogHelper.showAlertDialog(this,
                    getString(R.string.model_template),
                    getString(R.string.msg_model_template_changed),
                    getString(R.string.save),
                    getString(R.string.discard),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            saveChanges();
                        }
                    },
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also covers the case where no snapshot ever arrived, since the listener removes itself
        // only inside onDataChange.
        mModelTemplateRef.removeEventListener(mModelTemplateListener);
    }

    private ValueEventListener mModelTemplateListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // Two separate packs are filled from the same snapshot, so a change to one leaves the
            // other unchanged.
            mModelTemplatePack = new ModelTemplatePack();
            mOldModelTemplatePack = new ModelTemplatePack();
            // Removing the listener here means only the first snapshot fills the list. Later
            // remote changes do not add duplicate rows to the adapter.
            mModelTemplateRef.removeEventListener(this);
            mModelTemplatePack.fillFromDataSnapshot(dataSnapshot);
            mOldModelTemplatePack.fillFromDataSnapshot(dataSnapshot);

            for (ModelCustomFieldPack i : mModelTemplatePack.fields) {
                // Fields that fail isValid stay in the pack but are not shown.
                if (i.isValid()) {
                    mAdapter.addItem(i);
                }
            }

            // Replaces the loading text once the data shows the template has no valid fields.
            if (mAdapter.getItemCount() <= 0) {
                ((TextView)findViewById(R.id.tv_empty_title)).setText("Field Template");
                ((TextView)findViewById(R.id.tv_empty_des)).setText("Tap + to create first custom field");
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            // A cancelled read closes the screen instead of leaving it on the loading text.
            finish();
        }
    };

    private boolean isChanged() {
        return false;
    }

    private void saveChanges() {

    }
}
