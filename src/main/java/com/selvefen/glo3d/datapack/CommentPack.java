/*
 * Holds one comment read from a DataSnapshot, plus fields that are never read from it: the owner
 * profile, the model id and owner, and a selection flag. Those extra fields are marked @Exclude so
 * Firebase's object mapping skips them. isValid requires both ids and a non-deleted state. isMine
 * and isOnMyModel compare the signed-in user id from AuthRef with ownerId and modelOwnerId.
 */
package com.selvefen.glo3d.datapack;

import android.text.TextUtils;

import com.selvefen.glo3d.firebase.AuthRef;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class CommentPack extends DataPack {

    /***
     * children
     */
    public static final String DELETE_OWNER = "deleteOwner";
    public static final String OWNER_ID = "ownerId";
    public static final String COMMENT_TO = "commentTo";
    public static final String CONTENT = "content";
    public static final String TIMESTAMP = "timestamp";
    public static final String ID = "id";
    public static final String DATA_CLASS_VERSION = "dataClassVersion";
    public static final String IS_DELETED = "isDeleted";
    public static final String IS_REPLIED = "isReplied";

    public boolean isReplied = false;
    public String commentTo;

    /***
     * public variables
     */
    public int dataClassVersion = 0;
    public String content ;
    public String deleteOwner;
    public String id ;
    public boolean isDeleted = false;
    public String ownerId ;
    /**
     * -1 marks no timestamp. fillFromDataSnapshot also yields -1 when the child is missing or not
     * a whole number.
     */
    public long timestamp = -1L;

    /**
     * Not read by fillFromDataSnapshot, so these keep their defaults until assigned directly.
     */
    @Exclude
    public ProfilePack mOwnerProfile = null;
    @Exclude
    public String modelId = "";
    @Exclude
    public String modelOwnerId = "";

    @Exclude
    public boolean isSelected = false;

    /**
     * Gives the string fields "" rather than null, the same value fillFromDataSnapshot stores for
     * missing children.
     */
    public CommentPack() {
        commentTo = "";
        content = "";
        deleteOwner = "";
        id = "";
        ownerId = "";
    }

    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot dataSnapshot){

        dataClassVersion = tryParsInt(dataSnapshot.child(DATA_CLASS_VERSION).getValue());
        commentTo = tryParsString(dataSnapshot.child(COMMENT_TO).getValue());
        content = tryParsString(dataSnapshot.child(CONTENT).getValue());
        deleteOwner = tryParsString(dataSnapshot.child(DELETE_OWNER).getValue());
        id = tryParsString(dataSnapshot.child(ID).getValue());
        // Unlike the other flags, a missing isDeleted defaults to true, so a comment without that
        // child fails isValid.
        isDeleted = tryParsBool(dataSnapshot.child(IS_DELETED).getValue(), true);
        isReplied = tryParsBool(dataSnapshot.child(IS_REPLIED).getValue(), false);
        ownerId = tryParsString(dataSnapshot.child(OWNER_ID).getValue());
        timestamp = tryParsLong(dataSnapshot.child(TIMESTAMP).getValue());
    }

    @Exclude
    @Override
    public boolean isValid() {
        // A comment needs non-empty id and ownerId and must not be deleted.
        return (( ! TextUtils.isEmpty(id ) )
                && ( ! TextUtils.isEmpty(ownerId) )
                && ( ! TextUtils.isEmpty(id) )
                && ( ! isDeleted) ) ;
    }

    /**
     * Compares the AuthRef user id against ownerId.
     */
    @Exclude
    public boolean isMine() {
        return (AuthRef.getInstance().getUserId().equals(ownerId));
    }

    /**
     * modelOwnerId is not filled from the snapshot, so the result depends on it being assigned
     * beforehand.
     */
    @Exclude
    public boolean isOnMyModel() {
        return (AuthRef.getInstance().getUserId().equals(modelOwnerId));
    }
}
