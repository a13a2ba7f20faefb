/*
 * Identifies an album by a single id read from the "id" child of a Firebase snapshot. Equality and
 * hashing both use that id alone, so hash-based collections treat two packs with the same id as
 * one album.
 */
package com.selvefen.glo3d.datapack;

import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class ModelAlbumPack extends DataPack {

    public static final String ID = "id";

    public String id = "";

    @Override
    @Exclude public void fillFromDataSnapshot(DataSnapshot snapshot) {
        id = tryParsString(snapshot.child(ID).getValue());
    }

    @Override
    @Exclude public boolean isValid() {
        // TextUtils.isEmpty treats null and "" alike, so a pack whose id is missing or blank is
        // rejected.
        return !TextUtils.isEmpty(id);
    }

    @Override
    @Exclude public boolean equals(Object obj) {
        return ((ModelAlbumPack) obj).id.equals(id);
    }

    @Override
    @Exclude public int hashCode() {
        // This hashes the same single field that equals compares, which keeps the pair consistent
        // for HashSet and HashMap keys.
        return id == null ? 0 : id.hashCode();
    }
}
