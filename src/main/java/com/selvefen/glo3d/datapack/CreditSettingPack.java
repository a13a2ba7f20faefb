/*
 * Holds the credit cost of each billable action, read from a Firebase DataSnapshot.
 * fillFromDataSnapshot overwrites all three public fields, and isValid always returns true, so a
 * pack with its initial values can be used even before any snapshot arrives.
 */
package com.selvefen.glo3d.datapack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class CreditSettingPack extends DataPack {

    public static final String CAPTURE_COST              = "captureCost";
    public static final String CONDITION_REPORT_COST     = "conditionReportCost";
    public static final String INTERIOR_PANORAMA_COST    = "interiorPanoramaCost";

    public int captureCost              = 2;
    public int conditionReportCost      = 1;
    public int interiorPanoramaCost     = 1;

    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot dataSnapshot) {
        // The second argument to each tryParsInt call matches that field's initializer (2 for
        // capture, 1 for the other two). Keep them in step when changing a cost.
        captureCost = tryParsInt(dataSnapshot.child(CAPTURE_COST).getValue(), 2);
        conditionReportCost = tryParsInt(dataSnapshot.child(CONDITION_REPORT_COST).getValue(), 1);
        interiorPanoramaCost = tryParsInt(dataSnapshot.child(INTERIOR_PANORAMA_COST).getValue(), 1);
    }

    @Exclude
    @Override
    public boolean isValid() {
        return true;
    }
}
