package com.selvefen.glo3d.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.Utility;

/**
 * The user writes a message; send saves it to the feedback list and closes the screen.
 */
public class FeedbackActivity extends ScreenOnActivity {

    private EditText etFeedback;
    private UserPack mUserPack;

    public static void start(Activity activity, UserPack userPack) {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        intent.putExtra("user", JsonUtil.Companion.toJson(userPack));
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        mUserPack = JsonUtil.Companion.getPack(getIntent().getStringExtra("user"), UserPack.class);
        // Without a user the feedback could not be attributed, so the screen closes.
        if (mUserPack == null) {
            finish();
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
        setTitle(R.string.send_feedback);
        etFeedback = findViewById(R.id.et_comment);
        etFeedback.setHint(R.string.write_feedback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feedback_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_send) {
            sendFeedback();
        }
        return true;
    }

    private void sendFeedback() {
        String content = etFeedback.getEditableText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            etFeedback.setError(getString(R.string.msg_feedback_empty));
            return;
        }
        DbInteractor.getInstance().sendFeedback(mUserPack, content, new PrefManager(this).getDeviceName(), true);
        Utility.hideKeyboard(etFeedback);
        Toast.makeText(this, R.string.tanks_feedback, Toast.LENGTH_SHORT).show();
        finish();
    }
}
