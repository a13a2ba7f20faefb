/*
 * Builds a model template (id, name and custom fields) from a Firebase snapshot and keeps its
 * fields sorted by their order value. needToInit merges an incoming template into this one:
 * matched fields take the new title and rules but keep the user's order, input order and hidden
 * flag, and unmatched fields are appended. No method here ever shrinks the list. removeField only
 * blanks a title, and getFields filters blank titles out. Fields are matched through List.indexOf,
 * so matching follows ModelCustomFieldPack.equals.
 */
package com.selvefen.glo3d.datapack;

import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModelTemplatePack extends DataPack {
    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot snapshot) {
        id = tryParsString(snapshot.child(ID).getValue());
        name = tryParsString(snapshot.child(NAME).getValue());

        // fields is not cleared first, so each call appends the snapshot's fields to whatever the
        // list already holds.
        for (DataSnapshot item : snapshot.child(FIELDS).getChildren()) {
            ModelCustomFieldPack m = new ModelCustomFieldPack();
            m.fillFromDataSnapshot(item);
            fields.add(m);
        }

        // Sorts ascending by order, so orders 3, 1, 2 become 1, 2, 3; Collections.sort is stable,
        // so fields with equal order keep their snapshot sequence.
        Collections.sort(fields, (o1, o2) -> (o1.order - o2.order));
    }

    public static final String NAME = "name";
    public String name = "";

    public static final String ID = "id";
    public String id = "";

    public static final String FIELDS = "fields";
    public static final String DEFAULT_TEMPLATE = "defaultTemplate";
    public List<ModelCustomFieldPack> fields = new ArrayList<>();

    // The result is true when any incoming field was added or modified
    @Exclude
    public boolean needToInit(ModelTemplatePack newModel) {
        boolean isModified = false;

        for (ModelCustomFieldPack newItemF : newModel.fields) {
            // Looks up the incoming field among the current ones; a miss (-1) takes the append
            // branch below.
            int index = fields.indexOf(newItemF);
            boolean fieldModified = true;
            if (index >= 0) {
                ModelCustomFieldPack oldItemF = fields.get(index);

                // A matched field counts as unchanged only when title, validationRule and
                // chromeMappingKey all match; any one difference makes the result true.
                if (newItemF.title.equals(oldItemF.title)
                        && newItemF.validationRule.equals(oldItemF.validationRule)
                        && newItemF.chromeMappingKey.equals(oldItemF.chromeMappingKey))
                    fieldModified = false;

                // dont change user's arrangement of field order
                newItemF.order = oldItemF.order;
                newItemF.inputOrder = oldItemF.inputOrder;
                newItemF.isHidden = oldItemF.isHidden;

                // Reviving the stored field also restores a title that removeField set to null, so
                // the field shows again in getFields.
                oldItemF.isDeleted = false;
                oldItemF.title = newItemF.title;
                oldItemF.validationRule = newItemF.validationRule;
                oldItemF.chromeMappingKey = newItemF.chromeMappingKey;
            }
            else {
                // add new field
                newItemF.isHidden = false;
                // New fields go to the end of the list and are not re-sorted, whatever their order
                // value.
                newItemF.isDeleted = false;
                fields.add(newItemF);
            }
            // Example: two incoming fields, one identical to a stored field and one new, gives
            // false then true, so the result is true. Stored fields absent from newModel are left
            // untouched.
            isModified |= fieldModified;
        }

        return isModified;
    }

    @Exclude
    public List<ModelCustomFieldPack> getFields() {
        // Returns a new list, so adding to or removing from the result does not change fields;
        // entries with a null or empty title are skipped.
        List<ModelCustomFieldPack> r = new ArrayList<>();

        for (ModelCustomFieldPack field : fields) {
            if (!TextUtils.isEmpty(field.title)) {
                r.add(field);
            }
        }

        return r;
    }

    @Exclude
    public void addField(String title, String defaultValue) {
        ModelCustomFieldPack f = new ModelCustomFieldPack();
        f.id = "";
        // Every added field gets order 0 and an empty id.
        f.order = 0;
        f.title = title;
        f.defaultValue = defaultValue;
        fields.add(f);
    }

    @Exclude
    public void removeField(ModelCustomFieldPack field) {
        int index = fields.indexOf(field);
        if (index >= 0) {
            // Removal is soft: the entry stays in the list with a null title, which getFields then
            // hides.
            fields.get(index).title = null;
        }
    }

    @Exclude
    @Override
    public boolean equals(Object obj) {
        // Two templates are equal when their ids match; names and fields are ignored.
        ModelTemplatePack m = (ModelTemplatePack)obj;
        return m.id.equals(id);
    }

    @Exclude
    @Override
    public boolean isValid() {
        return true;
    }
}
