/*
 * Lists the Glo3D turntables held in a Firebase Realtime Database query and keeps the list
 * current. onCreateView builds the RecyclerView with an empty adapter and then subscribes to the
 * query. Each child event then adds, updates or removes an item in the adapter. The subscription
 * ends in onDestroy, and the skip button hands control back to TutorialStandActivity.
 */
package com.selvefen.glo3d.activity.stand.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.adapter.Glo3dStandAdapter;
import com.selvefen.glo3d.datapack.Glo3DStandPack;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;

import java.util.ArrayList;

public class BuyGlo3dFrag extends Fragment implements  ChildEventListener {

    protected Glo3dStandAdapter mAdapter;

    private View vRoot;
    private Query mGloStandRef;
    private boolean isSkipVisible = true;

    public BuyGlo3dFrag() {
    }

    /**
     * isSkipVisible is kept in a field rather than in the arguments bundle, and initUi uses it to
     * decide whether the skip button shows.
     */
    public static BuyGlo3dFrag newInstance(Context ctx, boolean isSkipVisible){
        BuyGlo3dFrag fragment = new BuyGlo3dFrag();
        Bundle args = new Bundle();
        args.putString("title", ctx.getString(R.string.buy_glo3d_turntable));
        fragment.setArguments(args);
        fragment.isSkipVisible = isSkipVisible;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.frag_stands_buy_glo3d, container, false);
        initUi();

        mGloStandRef = DbRef.getInstance().getGlo3DStandsRef();
        // The listener is attached after initUi so that mAdapter already exists when the first
        // onChildAdded arrives.
        mGloStandRef.addChildEventListener(this);

        return vRoot;
    }

    private void initUi() {

        // The host must be a TutorialStandActivity, since the click casts getActivity() to it.
        vRoot.findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TutorialStandActivity)getActivity()).skip();
            }
        });

        vRoot.findViewById(R.id.btn_skip).setVisibility(isSkipVisible ? View.VISIBLE : View.GONE);

        RecyclerView recyclerView = (RecyclerView) vRoot.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        mAdapter = new Glo3dStandAdapter(getActivity(), new ArrayList<Glo3DStandPack>()); recyclerView.setAdapter(mAdapter);

    }

    /**
     * Only snapshots that pass isValid are added to the list.
     */
    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        Glo3DStandPack standPack = new Glo3DStandPack();
        standPack.fillFromDataSnapshot(dataSnapshot);
        if (standPack.isValid()){
            mAdapter.addItem(standPack);
        }
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        Glo3DStandPack standPack = new Glo3DStandPack();
        standPack.fillFromDataSnapshot(dataSnapshot);
        // A child that becomes invalid is removed from the list instead of being updated.
        if (standPack.isValid()){
            mAdapter.updateItem(standPack);
        }else{
            mAdapter.removeItem(standPack);
        }
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        // Validity is not checked here, so every removed child is passed to removeItem.
        Glo3DStandPack standPack = new Glo3DStandPack();
        standPack.fillFromDataSnapshot(dataSnapshot);
        mAdapter.removeItem(standPack);
    }

    /**
     * Moved children are ignored; the list keeps the order in which items were added.
     */
    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

    }

    /**
     * A cancelled query is ignored, and the list keeps whatever it already holds.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mGloStandRef stays null if no view was ever created, hence the check.
        if (mGloStandRef != null) mGloStandRef.removeEventListener(this);
    }
}
