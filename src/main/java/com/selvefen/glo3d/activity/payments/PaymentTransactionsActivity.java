/*
 * Lists payment transactions from the Realtime Database, newest first. onCreate hides the floating
 * button, sets up a vertical list with an empty-state view, then queries the transaction node
 * ordered by timestamp. The listener detaches itself on the first result, so the list loads once.
 * It parses each child into a PaymentTransactionPack, reverses the ascending order and fills a new
 * adapter. When nothing comes back it sets the empty-state texts. A cancelled read closes the
 * screen.
 */
package com.selvefen.glo3d.activity.payments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ScreenOnActivity;
import com.selvefen.glo3d.adapter.PaymentTransactionAdapter;
import com.selvefen.glo3d.datapack.PaymentTransactionPack;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaymentTransactionsActivity extends ScreenOnActivity {

    /**
     * Ordered query, kept so that both the listener and onDestroy can detach from it.
     */
    private Query mPaymentTransactionRef;
    private PaymentTransactionAdapter mAdapter;
    private RecyclerViewEmpSupport mRecycler;

    public static void start(Context context) {
        Intent i = new Intent(context, PaymentTransactionsActivity.class);
        context.startActivity(i);
    }


    //LIFE CYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler_view);

        setupToolbar();

        setupUI();

        mPaymentTransactionRef = DbRef.getInstance().getPaymentTransactionRef()
                .orderByChild("timestamp");
        mPaymentTransactionRef.addValueEventListener(mPaymentTransactionListener);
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
        // The layout's floating button has no role on this screen, so it is hidden.
        findViewById(R.id.fab).setVisibility(View.GONE);
        mRecycler = findViewById(R.id.recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Empty-state view; the listener fills in its title and description when no transactions
        // load.
        mRecycler.setEmptyView(findViewById(R.id.v_empty_list));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Covers an activity destroyed before the first result, while the listener is still
        // attached.
        if (mPaymentTransactionRef != null)
            mPaymentTransactionRef.removeEventListener(mPaymentTransactionListener);
    }





    //LISTENERS
    private final ValueEventListener mPaymentTransactionListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Detaching on the first delivery makes this a one-time load, so later database
            // changes do not refresh the list.
            mPaymentTransactionRef.removeEventListener(this);

            // A new, empty adapter is built on each delivery; with the listener detached above,
            // that happens once.
            mAdapter = new PaymentTransactionAdapter(PaymentTransactionsActivity.this, new ArrayList<PaymentTransactionPack>());

            List<PaymentTransactionPack> dataPacks = new ArrayList<>();
            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                PaymentTransactionPack ptp = new PaymentTransactionPack();
                ptp.fillFromDataSnapshot(ds);
                dataPacks.add(ptp);
            }
            // Children arrive in ascending timestamp order, so reversing puts the newest first:
            // timestamps 100, 200, 300 display as 300, 200, 100.
            Collections.reverse(dataPacks);
            mAdapter.addItems(dataPacks);

            // The adapter is attached only after it holds all the parsed items.
            mRecycler.setAdapter(mAdapter);

            // Only an empty result changes the placeholder texts; otherwise the layout's defaults
            // stay.
            if (mAdapter.getItemCount() <= 0) {
                TextView tvTitle = findViewById(R.id.tv_empty_title);
                tvTitle.setText("Empty");
                TextView tvDes = findViewById(R.id.tv_empty_des);
                tvDes.setText("Your payment history is empty");
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // Detached here too, so a cancelled query does not stay registered.
            mPaymentTransactionRef.removeEventListener(this);

            finish();
        }
    };
}
