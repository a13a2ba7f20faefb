/*
 * Shows the membership plan and credit counts of the user record that DbRef returns from the
 * Realtime Database. onCreate binds the views and shows a loading indicator, then attaches a
 * listener that stays on the user query. Each data change builds a UserPack, saves it through
 * PrefManager and redraws the texts through initUI. An invalid record or a cancelled read closes
 * the screen, and onDestroy detaches the listener.
 */
package com.selvefen.glo3d.activity.payments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ScreenOnActivity;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.Utility;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class MyAccountActivity extends ScreenOnActivity {

    /**
     * Kept so onDestroy can detach the same listener that onCreate attached.
     */
    private Query mUserRef;
    private PrefManager mPrefMgr;
    /**
     * Latest parsed user record; initUI reads it, so it must be set before initUI runs.
     */
    private UserPack mUserPack;

    //UI
    private TextView tvCurrentPlanName, tvTotalCredits, tvRemainCredits;
    /**
     * Loading indicator, visible from setupUI until the first valid snapshot arrives.
     */
    private View vLoading;


    public static void start(Context context) {
        Intent i = new Intent(context, MyAccountActivity.class);
        context.startActivity(i);
    }


    //LIFE CYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);

        setupToolbar();

        // Created before the listener is attached, because onDataChange writes the user through
        // it.
        mPrefMgr = new PrefManager(this);

        // Views must be looked up before the listener is attached, since its callback calls
        // initUI, which sets their text.
        setupUI();

        mUserRef = DbRef.getInstance().getUserRef();
        // The listener stays attached until onDestroy, so each later change to the user record
        // redraws the screen.
        mUserRef.addValueEventListener(mUserListener);
    }

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    private void setupUI() {
        vLoading = findViewById(R.id.prg_loading);
        tvCurrentPlanName = findViewById(R.id.tv_current_plan_name);
        tvTotalCredits = findViewById(R.id.tv_total_credits);
        tvRemainCredits = findViewById(R.id.tv_remain_credits);

        vLoading.setVisibility(View.VISIBLE);
    }


    private void initUI() {
        vLoading.setVisibility(View.GONE);
        tvCurrentPlanName.setText(mUserPack.membership.title);


        // Totals above 60000 display as UNLIMITED: 60001 gives UNLIMITED, while 60000 gives 60000.
        String strTotal = (mUserPack.membership.totalCredits > 60000) ?
                "UNLIMITED" : String.valueOf(mUserPack.membership.totalCredits);

        // The second credits view shows the used count, labelled Used Credits below.
        String strRemain = String.valueOf(mUserPack.membership.usedCredits);

        SpannableString totalCredits = Utility.getTabCaption(strTotal, "Total Credits");
        SpannableString remainCredits = Utility.getTabCaption(strRemain, "Used Credits");
        tvTotalCredits.setText(totalCredits);
        tvRemainCredits.setText(remainCredits);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null if onCreate never reached the query; detaching stops further callbacks into this
        // destroyed activity.
        if (mUserRef != null)
            mUserRef.removeEventListener(mUserListener);
    }


    //LISTENERS
    private final ValueEventListener mUserListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // A fresh pack for each snapshot, so no fields from an earlier read carry over.
            mUserPack = new UserPack();
            mUserPack.fillFromDataSnapshot(dataSnapshot);

            // A record that fails validation closes the screen instead of showing partial data.
            if (!mUserPack.isValid()) {
                finish();
                return;
            }

            mPrefMgr.updateUser(mUserPack);

            initUI();
        }

        @Override
        public void onCancelled(DatabaseError error) {
            Log.e("load_user", error.getMessage());

            // A failed read also closes the screen, after logging the reason.
            finish();
        }
    };
}
