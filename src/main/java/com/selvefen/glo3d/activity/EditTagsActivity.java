/*
 * Shows the tags of one model, passed in as JSON, as deletable chips and lets the user filter
 * them, add new ones and save the result. The model's comma-separated tag string is split into
 * chips when the screen is built. Typing in the edit field filters the chips and shows the add
 * button only for text that matches no existing tag. Deleting a chip moves its text back into the
 * field for editing. Saving joins the chips through the TagGroupView, writes them via DbInteractor
 * and returns them to the caller under the "tags" extra.
 */
package com.selvefen.glo3d.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.view.taggroupview.Tag;
import com.selvefen.glo3d.view.taggroupview.TagGroupView;

import java.util.ArrayList;

public class EditTagsActivity extends ConnectionActivity {

    private ModelPack mModelPack;
    private View btnAddTag;
    private EditText etTag;
    private TagGroupView tagGroupView;

    public EditTagsActivity() {

    }

    @Override
    protected void onCreateConnectionActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_tags);
        // The "model" key must match the one written in start(), which stores the pack's JSON
        // there.
        String json = getIntent().getStringExtra("model");
        this.mModelPack = ModelPack.getPack(json, ModelPack.class);

        // bindUi reads mModelPack.tags, so the pack must be parsed before it runs.
        setupToolbar();
        bindUi();
    }


    private void setupToolbar() {
        ActionBar actionBar= getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
    }

    /**
     * Builds the chip list from the model's existing tags, then attaches the delete and text
     * listeners. The add button starts hidden, and only the text watcher makes it visible.
     */
    private void bindUi(){
        btnAddTag = findViewById(R.id.btn_add_tag);
        btnAddTag.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String tagName = etTag.getEditableText().toString();

                // New tags go to position 0 so they appear first. Clearing the field afterwards
                // fires the watcher, which clears the filter and hides the button again.
                tagGroupView.addTag(0, newTag(tagName));

                etTag.getEditableText().clear();
            }
        });
        btnAddTag.setVisibility(View.INVISIBLE);

        tagGroupView = this.findViewById(R.id.tag_group);

        ArrayList<Tag> tagList = new ArrayList<>();
        tagGroupView.addTags(tagList);

        etTag = this.findViewById(R.id.et_tags);

        if (!TextUtils.isEmpty(mModelPack.tags)) {
            // For example, "car,red" becomes two chips, "car" and "red".
            for (String tagName : mModelPack.tags.split(",")) {
                tagGroupView.addTag(newTag(tagName));
            }
        }
        tagGroupView.setOnTagDeleteListener(mTagDeleteListener);
        etTag.addTextChangedListener(mNewTagListener);
    }


    /**
     * Commas are stripped because tags are saved as one comma-separated string, so " red,car "
     * becomes the single tag "redcar".
     */
    private Tag newTag(String tagName) {
        tagName = tagName.replace(",", "");
        Tag tag = new Tag(tagName.trim());
        tag.background = getDrawable(R.drawable.bg_tag_normal);
        tag.isDeletable = true;
        return tag;
    }

    private TagGroupView.OnTagDeleteListener mTagDeleteListener =new TagGroupView.OnTagDeleteListener() {

        @Override
        public void onTagDeleted(final TagGroupView tagGroup, final Tag tag,final int position) {
            // The removed tag's text is put back into the field and selected so it can be edited.
            // Setting the text runs the watcher, which shows the add button if no remaining chip
            // matches it.
            tagGroup.remove(position);
            etTag.setText(tag.text);
            etTag.selectAll();
        }
    };


    private TextWatcher mNewTagListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            String newText = s.toString().trim();
            if(TextUtils.isEmpty(newText)) {
                tagGroupView.clearFilter();
            }else {
                tagGroupView.filterTags(newText);
            }
            // The add button appears only for non-empty trimmed text that the tag group does not
            // already contain.
            boolean shouldDisplayAddNew = !tagGroupView.find(newText) && newText.length() > 0;
            btnAddTag.setVisibility(shouldDisplayAddNew? View.VISIBLE : View.INVISIBLE);
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id =item.getItemId();
        // The home button, shown as a close icon, leaves without setting a result.
        if(id == android.R.id.home){
            finish();
            return false;
        }else if(id == R.id.action_save) {
            String tagString = tagGroupView.getStringTags();
            DbInteractor.getInstance().updateModelTags(mModelPack.id, tagString);
            Intent retIntent = new Intent();
            retIntent.putExtra("tags", tagString);
            setResult(Activity.RESULT_OK, retIntent);
            finish();
            return false;
        }
        return true;
    }

    /**
     * Serializes the pack to JSON for the "model" extra. REQUEST_CODE comes back to the caller's
     * onActivityResult along with the saved tags.
     */
    public static void start(AppCompatActivity activity, ModelPack modelPack, int REQUEST_CODE) {
        Intent intent = new Intent(activity, EditTagsActivity.class);
        intent.putExtra("model", modelPack.toJson());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
