/*
 * Holds a titled text entry read from a Firebase snapshot, with a timestamp and an active flag;
 * only active entries count as valid.
 */
package com.selvefen.glo3d.datapack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class TextPack extends DataPack {
    @Override
    @Exclude
    public void fillFromDataSnapshot(DataSnapshot v){
        content = tryParsString(v.child(CONTENT).getValue());
        dataClassVersion = tryParsInt(v.child(DATA_CLASS_VERSION).getValue());
        // A missing active flag reads as false, which makes the entry invalid.
        isActive = tryParsBool(v.child(IS_ACTIVE).getValue(),false);
        timestamp = tryParsLong(v.child(TIMESTAMP).getValue());
        title = tryParsString(v.child(TITLE).getValue());
    }

    /**
     * These key constants name the child nodes that fillFromDataSnapshot reads.
     */
    public static final String DATA_CLASS_VERSION = "dataClassVersion";
    public static final String TITLE = "title";
    public static final String TIMESTAMP = "timestamp";
    public static final String IS_ACTIVE = "isActive";

    public static final String CONTENT = "content";
    public String content = "";

    public String title = "";
    public boolean isActive = false;
    public long timestamp = 0;
    public int dataClassVersion = 0;

    @Override
    @Exclude
    public boolean isValid() {
        // Validity ignores content and title; only the active flag matters.
        return  isActive ;
    }
}
