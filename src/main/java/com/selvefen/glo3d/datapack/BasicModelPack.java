/*
 * Holds a typed reference, album or model, identified by id and ownerId and parsed from a
 * DataSnapshot. fillFromDataSnapshot upper-cases type. isValid accepts only the two type constants
 * with both ids present, and equals matches on id and ownerId together.
 */
package com.selvefen.glo3d.datapack;

import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class BasicModelPack extends DataPack{

    public static final String TYPE_ALBUM = "ALBUM";
    public static final String TYPE_MODEL = "MODEL";

    public static final String DATA_CLASS_VERSION = "dataClassVersion";
    public static final String ID = "id";
    public static final String OWNER_ID = "ownerId";
    public static final String TYPE = "type";
    public static final String TIMESTAMP = "timestamp";

    public int dataClassVersion = 0;
    public String id = "";
    public String ownerId = "";
    public String type = "";
    public long timestamp = 0;

    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot dataSnapshot){
        dataClassVersion = tryParsInt(dataSnapshot.child(DATA_CLASS_VERSION).getValue());
        id = tryParsString(dataSnapshot.child(ID).getValue());
        ownerId = tryParsString(dataSnapshot.child(OWNER_ID).getValue());
        // Upper-casing here lets a stored "album" equal TYPE_ALBUM. A missing type becomes "" and
        // fails isValid.
        type = tryParsString(dataSnapshot.child(TYPE).getValue()).toUpperCase();
        timestamp = tryParsLong(dataSnapshot.child(TIMESTAMP).getValue());
    }

    @Exclude
    @Override
    public boolean isValid() {
        return ((TYPE_ALBUM.equalsIgnoreCase(type) || TYPE_MODEL.equalsIgnoreCase(type))
                && (!(TextUtils.isEmpty(id) || TextUtils.isEmpty(ownerId))));
    }

    @Exclude
    @Override
    public boolean equals(Object modelPack) {
        BasicModelPack templateModelPack = ((BasicModelPack) modelPack);

        // Both id and ownerId must match, and the argument must be a BasicModelPack.
        return (templateModelPack.id.equals(this.id)
                && templateModelPack.ownerId.equals(this.ownerId));
    }

}
