/*
 * Records the source image's dimensions, size, aspect ratio and a reversed flag, parsed from a
 * Firebase snapshot. isValid accepts the data only when those numbers are usable.
 */
package com.selvefen.glo3d.datapack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class ModelOriginalData extends DataPack {

    private static final String ASPECT_RATIO = "aspectRatio";
    private static final String HEIGHT = "height";
    private static final String SIZE = "size";
    private static final String WIDTH = "width";
    private static final String IS_REVERSED = "isReversed";

    public float aspectRatio = 0.0f;
    public int height = 0;
    public float size = 0.0f;
    public int width = 0;
    public boolean isReversed = false;

    @Override
    @Exclude public void fillFromDataSnapshot(DataSnapshot snapshot) {
        aspectRatio = tryParsFloat(snapshot.child(ASPECT_RATIO).getValue());
        height = tryParsInt(snapshot.child(HEIGHT).getValue());
        size = tryParsFloat(snapshot.child(SIZE).getValue());
        width = tryParsInt(snapshot.child(WIDTH).getValue());
        isReversed = tryParsBool(snapshot.child(IS_REVERSED).getValue(), false);
    }

    @Override
    @Exclude public boolean isValid() {
        // Width, height and size must be strictly positive, while an aspectRatio of exactly 0
        // still passes. A NaN aspectRatio fails, because NaN >= 0.0f is false.
        return (aspectRatio >= 0.0f && height > 0 && size > 0.0f && width > 0);
    }

}
