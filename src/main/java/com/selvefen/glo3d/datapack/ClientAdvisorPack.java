/*
 * Holds an advisor's email, name and phone, read from fixed child keys of a DataSnapshot.
 */
package com.selvefen.glo3d.datapack;

import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class ClientAdvisorPack extends DataPack {

    public String email = "";
    public String name = "";
    public String phone = "";

    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot dataSnapshot){
        email = tryParsString(dataSnapshot.child("email").getValue());
        // Name and phone are lower-cased on load; email keeps its case.
        name = tryParsString(dataSnapshot.child("name").getValue()).toLowerCase();
        phone = tryParsString(dataSnapshot.child("phone").getValue()).toLowerCase();
    }

    @Exclude
    @Override
    public boolean isValid() {
        // Valid when name is non-empty and at least one of phone or email is non-empty. For
        // example, a name with only an email passes.
        return (! ( TextUtils.isEmpty(name) ||  (TextUtils.isEmpty(phone) && TextUtils.isEmpty(email) )  ) );
    }

}
