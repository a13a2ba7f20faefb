/*
 * Shows the membership plans in a horizontal list and handles the purchase-result and downgrade
 * flows. Loading is chained: the plan listener registered in onCreate reads the plans once, keeps
 * the valid ones sorted by order, and only then registers the feature listener. The feature
 * listener attaches each plan's feature strings and hands the finished list to the adapter, so
 * plans appear only after both reads succeed. Incoming intents are checked for a result=success
 * query parameter, which ends the screen after an alert. A downgrade confirmation posts to the web
 * API and closes the screen only when the call reports success.
 */
package com.selvefen.glo3d.activity.payments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.DataLogger;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.adapter.MembershipPlanAdapter;
import com.selvefen.glo3d.datapack.MembershipPack;
import com.selvefen.glo3d.datapack.MembershipPlanDisplayPack;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport;
import com.selvefen.glo3d.webapi.IWebApiCallback;
import com.selvefen.glo3d.webapi.WebApiInteractor;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PricingActivity extends AppCompatActivity {
    private MembershipPlanAdapter mAdapter;
    private RecyclerViewEmpSupport mRecycler;
    /**
     * Both queries are kept so onDestroy can detach their listeners; the feature query stays null
     * until the first plan snapshot arrives.
     */
    private Query mMembershipPlanDisplayRef;
    private Query mMembershipPlanDisplayFeatureRef;
    /**
     * Written only by the plan listener and read by the feature listener, which is registered
     * after this list is built, so it is non-null when read.
     */
    private List<MembershipPlanDisplayPack> membershipPlanDisplayPacks;

    /**
     * The intent carries no data URI, so getData returns immediately on a plain launch.
     */
    public static void start(final Context context) {
        final Intent intent = new Intent(context, PricingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_membership_plans);

        setupToolbar();
        setupUI();

        mMembershipPlanDisplayRef = DbRef.getInstance().getMembershipPlanDisplayRef();
        mMembershipPlanDisplayRef.addValueEventListener(mMembershipPlanDisplayListener);

        // The launching intent is checked here; intents delivered while the activity already
        // exists arrive through onNewIntent instead.
        getData(getIntent());

        new DataLogger().openPricing(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getData(intent);
    }

    private void getData(Intent intent) {
        if(intent == null) return;
        Uri uri = intent.getData();
        if(uri == null) return;

        String scheme   = uri.getScheme();
        String host     = uri.getHost();
        String result   = uri.getQueryParameter("result");

        // Only the result parameter is compared, case-insensitively, so "SUCCESS" also matches;
        // any other value or a missing parameter does nothing.
        if("success".equalsIgnoreCase(result)) {
            new DataLogger().completePurchase(this);

            MaterialDialog dialog = DialogHelper.showAlertDialog(this,
                    "Update",
                    "Please make sure your app is up to date.",
                    "OK"
            );
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
    }

    private void setupToolbar() {
        final ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                /* The up button closes the screen */
                finish();
                return true;
        }

        // Returning false leaves other menu items to be handled elsewhere.
        return false;
    }

    private void setupUI() {
        mRecycler = findViewById(R.id.recycler);
        mRecycler.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mRecycler.setEmptyView(findViewById(R.id.v_empty_list));

        // The adapter starts empty and is filled once, when the feature snapshot has been
        // processed.
        mAdapter = new MembershipPlanAdapter(this, new ArrayList<MembershipPlanDisplayPack>());
        mRecycler.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The feature query may still be null if the screen closes before the first plan snapshot
        // arrived.
        if(mMembershipPlanDisplayRef != null)
            mMembershipPlanDisplayRef.removeEventListener(mMembershipPlanDisplayListener);
        if(mMembershipPlanDisplayFeatureRef != null)
            mMembershipPlanDisplayFeatureRef.removeEventListener(mMembershipPlanDisplayFeatureListener);
    }

    private ValueEventListener mMembershipPlanDisplayListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Detaching on the first callback makes this a one-time read; later database changes
            // do not rebuild the list.
            mMembershipPlanDisplayRef.removeEventListener(this);

            membershipPlanDisplayPacks = new ArrayList<>();
            for(DataSnapshot item : dataSnapshot.getChildren()) {
                MembershipPlanDisplayPack pack = new MembershipPlanDisplayPack();
                pack.fillFromDataSnapshot(item);

                // Packs that fail isValid are dropped and never get features or reach the adapter.
                if(pack.isValid())
                    membershipPlanDisplayPacks.add(pack);
            }

            // Ascending by order: packs with order 3 and 1 compare as 3 - 1 = 2 > 0, so the
            // order-1 pack comes first.
            Collections.sort(membershipPlanDisplayPacks, (o1, o2) -> (o1.order - o2.order));

            // Registered here, not in onCreate, so the feature listener always finds
            // membershipPlanDisplayPacks already built.
            mMembershipPlanDisplayFeatureRef = DbRef.getInstance().getMembershipPlanFeatureRef();
            mMembershipPlanDisplayFeatureRef.addValueEventListener(mMembershipPlanDisplayFeatureListener);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            mMembershipPlanDisplayRef.removeEventListener(this);
            // If the plans cannot be read, the screen closes instead of showing an empty list.
            finish();
        }
    };

    private ValueEventListener mMembershipPlanDisplayFeatureListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            mMembershipPlanDisplayFeatureRef.removeEventListener(this);

            for(MembershipPlanDisplayPack pack : membershipPlanDisplayPacks) {
                // Features are looked up under the lowercased pack id, so a pack with id "Pro"
                // reads the children of "pro"; each child's value is appended as a string in
                // snapshot order.
                for(DataSnapshot item : dataSnapshot.child(pack.id.toLowerCase()).getChildren()) {
                    pack.features.add(item.getValue().toString());
                }
            }

            mAdapter.addAll(membershipPlanDisplayPacks);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // On cancellation the packs are never passed to the adapter, so the list stays empty.
            mMembershipPlanDisplayFeatureRef.removeEventListener(this);
        }
    };

    public void downgradePlan(MembershipPack _pack) {
        final MembershipPack pack = _pack;
        // Only the positive button runs doDowngrade; cancelling or dismissing leaves the
        // membership unchanged.
        MaterialDialog dialog = DialogHelper.showAlertDialog(this,
                "Downgrade",
                "All of your current features will be disabled as of "
                        + Utility.getDate(pack.nextPaymentTimestamp),
                "downgrade",
                "cancel",
                (dialog1, which) -> doDowngrade()
        );
    }

    private void doDowngrade() {
        // The stored membership's id and the stored user's id are the two values sent to the
        // downgrade call.
        MembershipPack freePack = new PrefManager(this).getMembership();
        final UserPack userPack = new PrefManager(this).getUser();
        final MaterialDialog waitingDlg = DialogHelper.showWaitingDialog(this, "Loading", getString(R.string.please_wait_dots));

        WebApiInteractor.getInstance().downgradePlan(userPack.id, freePack.membershipId,
                new IWebApiCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean succeed) {
                        // The waiting dialog is dismissed on both success and failure before the
                        // result message is shown.
                        DialogHelper.dismissDialog(waitingDlg);
                        String message = succeed ? "Downgrade successfully finished." : "Downgrade failed. please try again.";
                        final MaterialDialog msgDlg = DialogHelper.showAlertDialog(
                                PricingActivity.this,
                                "Downgrade", message, "Ok");
                        // The screen closes on dismiss only when the server reports success; on
                        // false the user stays here and can retry.
                        if(succeed) {
                            msgDlg.setOnDismissListener((dlgInterface) -> finish());
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        DialogHelper.dismissDialog(waitingDlg);
                        final MaterialDialog msgDlg = DialogHelper.showAlertDialog(
                                PricingActivity.this, "Downgrade",
                                "Downgrade failed. please try again.", "Ok");
                    }
                });
    }
}
