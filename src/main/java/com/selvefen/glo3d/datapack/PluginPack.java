/*
 * Describes one plugin entry read from a Firebase snapshot: its title, content, icon, optional
 * action URL, display order and active flag. Only active plugins count as valid.
 */
package com.selvefen.glo3d.datapack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class PluginPack extends DataPack{

    public static final String ANDROID = "ANDROID";
    public String actionUrl = "";
    public static final String ACTION_URL = "actionUrl";
    public String iconUrl = "";
    public static final String ICON_URL = "iconUrl";
    public String content = "";
    public static final String CONTENT = "content";
    public boolean hasAction = false;
    public static final String HAS_ACTION = "hasAction";
    public boolean isActive = false;
    public static final String IS_ACTIVE = "isActive";
    public int order = 0;
    public static final String ORDER = "order";
    public String title = "";
    public static final String TITLE = "title";
    public static final String TIMESTAMP = "timestamp";
    public static final String DATA_CLASS_VERSION = "dataClassVersion";

    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot v){
        actionUrl = tryParsString(v.child(ACTION_URL).getValue());
        iconUrl = tryParsString(v.child(ICON_URL).getValue()) ;
        content = tryParsString(v.child(CONTENT).getValue());
        // A missing or unparsable flag falls back to false, so a plugin without isActive stays
        // invalid.
        hasAction = tryParsBool(v.child(HAS_ACTION).getValue(), false);
        isActive = tryParsBool(v.child(IS_ACTIVE).getValue(),false);
        // order is only read here; nothing in this class sorts by it.
        order = tryParsInt(v.child(ORDER).getValue());
        title = tryParsString(v.child(TITLE).getValue());
    }

    @Exclude
    @Override
    public boolean isValid() {
        // Validity is just the active flag, so an active plugin with an empty title still passes.
        return isActive ;
    }
}
