/*
 * Holds one album-to-model link parsed from a DataSnapshot: the model id, its owner, an order and
 * a timestamp. It is valid once both id and ownerId are non-empty, and equality compares ids only.
 */
package com.selvefen.glo3d.datapack;

import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class AlbumModelPack extends DataPack {

    public static final String TIMESTAMP = "timestamp";
    public static final String ORDER = "order";
    public static final String OWNER_ID = "ownerId";
    public static final String ID = "id";

    public String id = "";
    public int order = 0;
    public String ownerId = "";
    public long timestamp = 0;

    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot dataSnapshot){
        id = tryParsString(dataSnapshot.child(ID).getValue());
        // A missing order or timestamp loads as -1, not the 0 field default.
        order = tryParsInt(dataSnapshot.child(ORDER).getValue());
        ownerId = tryParsString(dataSnapshot.child(OWNER_ID).getValue());
        timestamp = tryParsLong(dataSnapshot.child(TIMESTAMP).getValue());
    }

    @Exclude
    @Override
    public boolean isValid() {
        return (!(TextUtils.isEmpty(id) || TextUtils.isEmpty(ownerId)));
    }

    @Exclude
    @Override
    public boolean equals(Object modelPack) {
        // The argument must be an AlbumModelPack. ownerId, order and timestamp play no part in the
        // comparison.
        return ((AlbumModelPack) modelPack).id.equals(this.id);
    }
}
