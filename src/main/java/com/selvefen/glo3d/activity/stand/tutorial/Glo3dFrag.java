/*
 * Lists turntables streamed from a Firebase Realtime Database query, lets the user pick one and
 * saves the choice to preferences. onCreateView inflates the layout, builds the RecyclerView
 * around an empty StandAdapter, and then registers the fragment as a ChildEventListener on the
 * query from DbRef. Each added, changed or removed child is parsed into a Glo3DStandPack and
 * copied into a StandPack of type MotorizeTurntable, which is pushed into the adapter. The
 * floating button reads the adapter's current selection, stores it through PrefManager and closes
 * the activity with RESULT_OK. onDestroy detaches the listener.
 */
package com.selvefen.glo3d.activity.stand.tutorial;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.adapter.StandAdapter;
import com.selvefen.glo3d.datapack.Glo3DStandPack;
import com.selvefen.glo3d.datapack.StandPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.PrefManager;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.HashMap;

public class Glo3dFrag extends Fragment implements ChildEventListener, StandAdapter.IStandSelectedChange {
    private View vRoot;
    private Query mGloStandRef;
    protected  StandAdapter mAdapter;
    /**
     * Stands keyed by their id; onChildChanged adds or replaces entries, and onChildChanged and
     * onChildRemoved drop them.
     */
    private HashMap<String, StandPack> mAllStands;

    /**
     * The "title" argument is read by TutorialStandActivity to set the toolbar title when this
     * page is shown and again whenever the back stack changes.
     */
    public static Glo3dFrag newInstance(Context context) {
        Glo3dFrag frag = new Glo3dFrag();
        Bundle args = new Bundle();
        args.putString("title", context.getString(R.string.glo3d_turntables));
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.frag_stands_glo3d, container, false);
        initUi();

        // The map and the adapter are both created before the listener is attached, because the
        // callbacks write to them.
        mAllStands = new HashMap<>();
        mGloStandRef = DbRef.getInstance().getGlo3DStandsRef();
        // Firebase calls onChildAdded once for each child already under the query and again for
        // each child added later; the fragment stays registered until onDestroy.
        mGloStandRef.addChildEventListener(this);
        return vRoot;
    }

    private void initUi() {
        RecyclerView recyclerView = vRoot.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(),
                LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));
        // The list starts empty, and rows arrive only through the listener callbacks.
        mAdapter = new StandAdapter(getActivity(), new ArrayList<StandPack>(), false, this);
        recyclerView.setAdapter(mAdapter);

        vRoot.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save selected stand
                StandPack selectedStand = mAdapter.getSelectedStand();
                // With nothing selected, an alert asks for a turntable and the activity stays
                // open.
                if (selectedStand == null) {
                    DialogHelper.showAlertDialog(getActivity(), getString(R.string.glo3d_turntable),
                            getString(R.string.select_turntable), getString(R.string.ok));
                } else {
                    // The chosen stand is persisted first, so the caller receiving RESULT_OK can
                    // read it from preferences.
                    new PrefManager(getActivity()).saveSelectedStand(selectedStand);
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
        // The snapshot's actionContent becomes the StandPack url; records that fail isValid are
        // never shown.
        Glo3DStandPack gloStand = new Glo3DStandPack();
        gloStand.fillFromDataSnapshot(snapshot);

        if (gloStand.isValid()) {
            StandPack stand = new StandPack();
            stand.name = gloStand.name;
            stand.id = gloStand.id;
            stand.url = gloStand.actionContent;
            stand.durationTime = gloStand.durationTime;
            stand.standType = StandPack.StandType.MotorizeTurntable;

            mAdapter.addStand(stand);
        }
    }

    @Override
    public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
        Glo3DStandPack gloStand = new Glo3DStandPack();
        gloStand.fillFromDataSnapshot(snapshot);

        // The StandPack is built before the validity check so that both branches carry the id
        // needed to match the existing entry.
        StandPack stand = new StandPack();
        stand.name = gloStand.name;
        stand.id = gloStand.id;
        stand.url = gloStand.actionContent;
        stand.durationTime = gloStand.durationTime;
        stand.standType = StandPack.StandType.MotorizeTurntable;

        // An edit that leaves a record invalid removes it from the list and the map rather than
        // updating it.
        if (gloStand.isValid()){
            mAdapter.updateStand(stand);
            mAllStands.put(gloStand.id, stand);
        }else {
            mAdapter.removeStand(stand);
            mAllStands.remove(gloStand.id);
        }
    }

    @Override
    public void onChildRemoved(DataSnapshot snapshot) {
        Glo3DStandPack gloStand = new Glo3DStandPack();
        gloStand.fillFromDataSnapshot(snapshot);

        // The removed snapshot is rebuilt into a StandPack so that the adapter and the map can
        // drop the entry with the same id.
        StandPack stand = new StandPack();
        stand.name = gloStand.name;
        stand.id = gloStand.id;
        stand.url = gloStand.actionContent;
        stand.durationTime = gloStand.durationTime;

        mAdapter.removeStand(stand);
        mAllStands.remove(stand.id);
    }

    @Override
    public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
    }

    @Override
    public void onCancelled(DatabaseError error) {

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGloStandRef != null) {
            // Detaches the listener added in onCreateView so that no later database events reach
            // this fragment's adapter.
            mGloStandRef.removeEventListener((ChildEventListener) this);
        }
    }

    @Override
    public void onSelectedStandChange(StandPack previous, StandPack current) {
    }
}
