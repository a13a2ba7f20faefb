/*
 * Parses an explore entry from a DataSnapshot. The entry is valid only with a positive ts and is
 * identified by id and ownerId.
 */
package com.selvefen.glo3d.datapack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

/***
 * Holds an explore model's id and ownerId.
 * */
public class ExploreModelPack extends DataPack{

    public String id = "";
    public String ownerId = "";
    public long ts = 0;

    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot dataSnapshot){
        id = tryParsString(dataSnapshot.child("id").getValue());
        ownerId = tryParsString(dataSnapshot.child("ownerId").getValue());
        ts = tryParsLong(dataSnapshot.child("ts").getValue());
    }

    @Exclude
    @Override
    public boolean isValid() {
        // A missing or unparsable ts loads as -1, and 0 also fails, so only positive timestamps
        // pass.
        return ts > 0;
    }

    @Exclude
    @Override
    public boolean equals(Object exploreModelPack) {
        // The argument must be an ExploreModelPack; ts plays no part in the comparison.
        return  ((((ExploreModelPack) exploreModelPack).id.equals(this.id))
                && (((ExploreModelPack) exploreModelPack).ownerId.equals(this.ownerId)));
    }

    @Exclude
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal packs hash alike: 31 times the
        // id hash plus the ownerId hash.
        return 31 * (id == null ? 0 : id.hashCode()) + (ownerId == null ? 0 : ownerId.hashCode());
    }

}
