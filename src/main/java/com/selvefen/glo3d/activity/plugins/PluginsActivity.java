/*
 * Shows plugins loaded once from the Realtime Database, sorted by their order field, and opens a
 * plugin's action URL when its row is tapped. onCreate builds an empty PluginAdapter, attaches a
 * listener to the plugin node and logs the visit through DataLogger. The listener detaches itself
 * on the first delivery, keeps only packs that pass isValid, sorts them and appends them to the
 * adapter. PluginAdapter rows call openAction back on a tap.
 */
package com.selvefen.glo3d.activity.plugins;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selvefen.glo3d.DataLogger;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ScreenOnActivity;
import com.selvefen.glo3d.datapack.PluginPack;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PluginsActivity extends ScreenOnActivity {


    private Query mPluginRef;

    private PluginAdapter mAdapter;
    private RecyclerViewEmpSupport mRecycler;


    /**
     * Filled by the listener with the valid plugins, in sorted order.
     */
    private List<PluginPack> pluginPacks;


    public static void start(Context context) {
        Intent i = new Intent(context, PluginsActivity.class);
        context.startActivity(i);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugins);

        setupToolbar();

        setupUI();

        mPluginRef = DbRef.getInstance().getPluginRef();
        mPluginRef.addValueEventListener(mPluginListener);

        new DataLogger().openPlugin(this);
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
        mRecycler = findViewById(R.id.recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecycler.setEmptyView(findViewById(R.id.v_empty_list));

        // The adapter starts empty, so the list and its empty view exist before data arrives; the
        // listener appends to it later.
        mAdapter = new PluginAdapter(this, new ArrayList<PluginPack>());
        mRecycler.setAdapter(mAdapter);

    }


    /**
     * Called from PluginAdapter rows; hands the plugin's actionUrl to Utility.openUrl.
     */
    public void openAction(PluginPack plugin) {
        Utility.openUrl(this, plugin.actionUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Needed when the activity closes before the first result, while the listener is still
        // attached.
        if (mPluginRef != null)
            mPluginRef.removeEventListener(mPluginListener);
    }


    //LISTENER
    private final ValueEventListener mPluginListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Detaching first makes this a one-time load, so later changes to the plugin node are
            // not shown.
            mPluginRef.removeEventListener(this);

            pluginPacks = new ArrayList<>();

            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                PluginPack pluginPack = new PluginPack();
                pluginPack.fillFromDataSnapshot(ds);

                // Invalid entries are dropped rather than shown.
                if (pluginPack.isValid())
                    pluginPacks.add(pluginPack);
            }

            // Sorts in ascending order: plugins with order 3, 1, 2 display as 1, 2, 3.
            Collections.sort(pluginPacks, new Comparator<PluginPack>() {
                @Override
                public int compare(PluginPack p1, PluginPack p2) {
                    return (p1.order - p2.order);
                }
            });

            // addAll appends this batch to the adapter's list; with a single delivery, each plugin
            // is added once.
            mAdapter.addAll(pluginPacks);


        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            mPluginRef.removeEventListener(this);

            // A cancelled read closes the screen.
            finish();
        }
    };

}
