/*
 * Holds one custom field definition parsed from a Firebase snapshot: texts, mapping keys, ordering
 * values and flags. Packs are compared by id when both sides have one and by title otherwise. A
 * pack counts as valid unless it is marked deleted.
 */
package com.selvefen.glo3d.datapack;

import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class ModelCustomFieldPack extends DataPack {

    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String DEFAULT = "defaultValue";
    @Exclude public UnitPack unit = new UnitPack();
    public static final String VALIDATION_RULE = "validationRule";
    public static final String ORDER = "order";
    public static final String IS_DELETED = "isDeleted";
    public static final String IS_EDITABLE = "isEditable";
    public static final String MAPPING_KEY = "mappingKey";
    public static final String CHROME_MAPPING_KEY = "chromeMappingKey";
    public static final String INPUT_ORDER = "inputOrder";
    public static final String IS_HIDDEN = "isHidden";

    public String id = "";
    public String title = "";
    public String defaultValue = "";
    public String validationRule = "";
    /**
     * fillFromDataSnapshot always overwrites the 1000 with whatever tryParsInt returns for the
     * "order" child, even when that child is absent.
     */
    public int order = 1000;
    public boolean isDeleted = false;
    public boolean isEditable = false;
    public String mappingKey = "";
    public String chromeMappingKey = "";
    public int inputOrder = 0;
    public boolean isHidden = false;

    @Override
    @Exclude public void fillFromDataSnapshot(DataSnapshot snapshot) {
        id = tryParsString(snapshot.child(ID).getValue());
        title = tryParsString(snapshot.child(TITLE).getValue());
        defaultValue = tryParsString(snapshot.child(DEFAULT).getValue());
        order = tryParsInt(snapshot.child(ORDER).getValue());
        // false is passed as the second argument for every boolean flag read here.
        isDeleted = tryParsBool(snapshot.child(IS_DELETED).getValue(), false);
        mappingKey = tryParsString(snapshot.child(MAPPING_KEY).getValue());
        chromeMappingKey = tryParsString(snapshot.child(CHROME_MAPPING_KEY).getValue());
        inputOrder = tryParsInt(snapshot.child(INPUT_ORDER).getValue());
        isHidden = tryParsBool(snapshot.child(IS_HIDDEN).getValue(), false);
        isEditable = tryParsBool(snapshot.child(IS_EDITABLE).getValue(), false);
        validationRule = tryParsString(snapshot.child(VALIDATION_RULE).getValue());
    }

    @Override
    @Exclude public boolean isValid() {
        return !isDeleted;
    }

    @Override
    @Exclude public boolean equals(Object obj) {
        ModelCustomFieldPack other = (ModelCustomFieldPack)obj;
        // Ids win only when both are non-empty. For example, ids "f1" and "" fall through to
        // comparing titles.
        if (!TextUtils.isEmpty(other.id) && !TextUtils.isEmpty(id)) {
            return other.id.equals(id);
        }
        else {
            return other.title.equals(title);
        }
    }

    @Exclude public boolean hasUnit() {
        // Since unit starts as a new UnitPack and no code here reassigns it, this stays true
        // unless something sets unit to null.
        return unit != null;
    }

}
