/*
 * Holds a stand entry parsed from a DataSnapshot: name, description, image url, action text and
 * content, and a duration. Validity depends only on isActive, and equality only on id. Unlike the
 * other equals overrides in this package, equals returns false for an argument of another type
 * instead of failing the cast.
 */
package com.selvefen.glo3d.datapack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class Glo3DStandPack extends DataPack{

    public static final String ACTION_CONTENT = "actionContent";
    public static final String ACTION_TEXT = "actionText";
    public static final String DATA_CLASS_VERSION = "dataClassVersion";
    public static final String DESCRIPTION = "description";
    public static final String DURATION_TIME = "durationTime";
    public static final String ID = "id";
    public static final String IMAGE_URL = "imageUrl";
    public static final String IS_ACTIVE = "isActive";
    public static final String NAME = "name";

    public String actionContent = "";
    public String actionText = "";
    public int dataClassVersion = 0;
    public String description = "";
    public String id = "";
    public String imageUrl = "";
    public boolean isActive = false;
    public String name = "";
    /**
     * A missing or unparsable durationTime loads as -1, not 0.
     */
    public float durationTime = 0;

    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot dataSnapshot){
        actionContent = tryParsString(dataSnapshot.child(ACTION_CONTENT).getValue());
        actionText = tryParsString(dataSnapshot.child(ACTION_TEXT).getValue());
        dataClassVersion = tryParsInt(dataSnapshot.child(DATA_CLASS_VERSION).getValue());
        description = tryParsString(dataSnapshot.child(DESCRIPTION).getValue());
        durationTime = tryParsFloat(dataSnapshot.child(DURATION_TIME).getValue());
        id = tryParsString(dataSnapshot.child(ID).getValue());
        imageUrl = tryParsString(dataSnapshot.child(IMAGE_URL).getValue());
        // Only the text "true" in any case sets isActive; a missing child leaves it false.
        isActive = tryParsBool(dataSnapshot.child(IS_ACTIVE).getValue(), false);
        name = tryParsString(dataSnapshot.child(NAME).getValue());
    }

    @Exclude
    @Override
    public boolean isValid() {
        // Inactive stands are invalid regardless of their other fields.
        return (isActive);
    }

    @Exclude
    @Override
    public boolean equals(Object modelPack) {
        if (!(modelPack instanceof Glo3DStandPack)) return false;
        return ((Glo3DStandPack) modelPack).id.equals(this.id);
    }

}
