/*
 * Reads an inventory name, an enable flag and a location from a DataSnapshot. The location is the
 * value of a condition whose field is "branchcode".
 */
package com.selvefen.glo3d.datapack;

import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class IntegrationInboundPack extends DataPack {

    public String location = "";
    public String inventory = "";
    public boolean isEnabled = false;

    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot dataSnapshot) {
        inventory = tryParsString(dataSnapshot.child("inventory").getValue());
        isEnabled = tryParsBool(dataSnapshot.child("isEnabled").getValue(), false);

        // Scans every condition. When several name branchcode the last one wins, and when none
        // does, location keeps its current value.
        for (DataSnapshot conditionChild : dataSnapshot.child("conditions").getChildren()) {
            if ("branchcode".equals(tryParsString(conditionChild.child("field").getValue()))) {
                location = tryParsString(conditionChild.child("value").getValue());
            }
        }
    }

    @Exclude
    @Override
    public boolean isValid() {
        // Both a non-empty inventory and isEnabled are required.
        return (!TextUtils.isEmpty(inventory ))
                && isEnabled;
    }

    @Exclude
    public boolean isArrow() {
        // Requires isEnabled and an inventory equal to "arrow" ignoring case; the non-empty test
        // in isValid adds nothing once that match holds.
        return (isValid() && "arrow".equalsIgnoreCase(inventory));
    }

}
