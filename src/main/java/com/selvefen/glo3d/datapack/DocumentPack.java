/*
 * Holds a document's id, content type, file name, text and size, read from a DataSnapshot; every
 * instance counts as valid.
 */
package com.selvefen.glo3d.datapack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class DocumentPack extends DataPack {

    public String id = "";
    public String contentType = "pdf";
    public String filename = "";
    public String textContent = "";
    public int size = 0;


    public DocumentPack(){}

    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot dataSnapshot){
        id = tryParsString(dataSnapshot.child("id").getValue());
        // A missing contentType falls back to "pdf", the same as the field default.
        contentType = tryParsString(dataSnapshot.child("contentType").getValue(),"pdf");
        filename = tryParsString(dataSnapshot.child("filename").getValue());
        textContent = tryParsString(dataSnapshot.child("textContent").getValue());
        // A missing or non-integer size loads as -1.
        size = tryParsInt(dataSnapshot.child("size").getValue());
    }

    @Exclude
    public String getSize() {
        // Example: size 250 gives "250kb"; a size loaded as -1 gives "-1kb".
        return size + "kb";
    }


    @Exclude
    @Override
    public boolean isValid() {
        return true;
    }


}
