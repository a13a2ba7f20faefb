/*
 * Holds an album record and its member models as parsed from a DataSnapshot. fillFromDataSnapshot
 * reads the album's own children, then builds one AlbumModelPack per child under models, keyed by
 * that child's key. isValid, equals and hashCode work on id, ownerId and isDeleted. The helper
 * checks compare id with fixed names, ownerId with the signed-in user from AuthRef,
 * permissionState with "unlisted", and model ids with the models map.
 */
package com.selvefen.glo3d.datapack;

import android.text.TextUtils;

import com.selvefen.glo3d.firebase.AuthRef;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

import java.util.HashMap;

public class AlbumPack extends DataPack{

    public static final String NAME = "name";
    public static final String UPDATE_TIMESTAMP = "updateTimestamp";
    public static final String DATA_CLASS_VERSION = "dataClassVersion";
    public static final String ACTION_TEXT = "actionText";
    public static final String ACTION_CONTENT = "actionContent";
    public static final String IS_DELETED = "isDeleted";
    public static final String IS_CUSTOM_THUMB = "isCustomThumb";
    public static final String SIZE = "size";
    public static final String VIEW_NUMBER = "viewNumber";
    public static final String SHORT_ID = "shortId";
    public static final String CREATE_TIMESTAMP = "createTimestamp";
    public static final String NUMBER_OF_MODELS = "numberOfModels";
    public static final String TAGS = "tags";
    public static final String OWNER_ID = "ownerId";
    public static final String THEME_ID = "themeId";
    public static final String MODELS = "models";
    public static final String ID = "id";
    public static final String ORDER = "order";
    public static final String PERMISSION_STATE = "permissionState";
    /**
     * Values of permissionState. Only the unlisted one is ever tested, so any other string counts
     * as public.
     */
    public static final String PERMISSION_STATE_PUBLIC = "public";
    public static final String PERMISSION_STATE_UNLISTED = "unlisted";

    /**
     * Album ids that isReservedAlbum treats as reserved, matched exactly.
     */
    public static final String BOOKMARK_ALBUM_ID = "bookmarkAlbum";
    public static final String PUBLIC_ALBUM_ID = "publicAlbum";

    public String actionContent = "";
    public String actionText = "";
    public long createTimestamp = 0;
    public int dataClassVersion = 0;
    public String id = "";
    public boolean isDeleted = false;
    public boolean isCustomThumb = false;
    /**
     * Keyed by the snapshot key of each child under models, which need not equal the
     * AlbumModelPack's own id.
     */
    public HashMap<String,AlbumModelPack> models = new HashMap<>();
    public String name = "";
    public int numberOfModels = 0;
    public String ownerId = "";
    public String permissionState = PERMISSION_STATE_PUBLIC;
    public String shortId = "";
    public int size = 0;
    public String tags = "";
    public String themeId = "";
    public long updateTimestamp = 0;
    public int viewNumber = 0;
    /**
     * New objects start at 1000, but fillFromDataSnapshot overwrites this with -1 when the order
     * child is missing.
     */
    public int order = 1000;

    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot dataSnapshot){
        actionContent = tryParsString(dataSnapshot.child(ACTION_CONTENT).getValue());
        actionText = tryParsString(dataSnapshot.child(ACTION_TEXT).getValue());
        createTimestamp = tryParsLong(dataSnapshot.child(CREATE_TIMESTAMP).getValue());
        dataClassVersion = tryParsInt(dataSnapshot.child(DATA_CLASS_VERSION).getValue());
        id = tryParsString(dataSnapshot.child(ID).getValue());
        isDeleted = tryParsBool(dataSnapshot.child(IS_DELETED).getValue(), false);
        isCustomThumb = tryParsBool(dataSnapshot.child(IS_CUSTOM_THUMB).getValue(), false);
        name = tryParsString(dataSnapshot.child(NAME).getValue());
        numberOfModels = tryParsInt(dataSnapshot.child(NUMBER_OF_MODELS).getValue());
        ownerId = tryParsString(dataSnapshot.child(OWNER_ID).getValue());
        // A missing permissionState loads as "" and replaces the public default; isUnlisted still
        // returns false for it.
        permissionState = tryParsString(dataSnapshot.child(PERMISSION_STATE).getValue());
        shortId = tryParsString(dataSnapshot.child(SHORT_ID).getValue());
        size = tryParsInt(dataSnapshot.child(SIZE).getValue());
        tags = tryParsString(dataSnapshot.child(TAGS).getValue());
        themeId = tryParsString(dataSnapshot.child(THEME_ID).getValue());
        updateTimestamp = tryParsLong(dataSnapshot.child(UPDATE_TIMESTAMP).getValue());
        viewNumber = tryParsInt(dataSnapshot.child(VIEW_NUMBER).getValue());
        this.order = tryParsInt(dataSnapshot.child(ORDER).getValue());

        // The map is not cleared first, so entries are added or replaced by key on top of whatever
        // it already holds.
        for(DataSnapshot dataSnapshot_iter : dataSnapshot.child(MODELS).getChildren()){
            AlbumModelPack model = new AlbumModelPack();

            model.fillFromDataSnapshot(dataSnapshot_iter);
            models.put(dataSnapshot_iter.getKey(),model);
        }
    }

    @Exclude
    @Override
    public boolean isValid() {
        // A deleted album is invalid even with both ids present.
        return (!isDeleted)
                && (!(TextUtils.isEmpty(ownerId) || TextUtils.isEmpty(id)));
    }

    @Exclude
    @Override
    public boolean equals(Object albumPack) {
        // Compares ids only, matching hashCode, so hashed collections treat packs sharing an id as
        // one album. The argument must be an AlbumPack.
        return ((AlbumPack) albumPack).id.equals(this.id);
    }

    @Exclude
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * The two constants must match exactly, while "btok" matches ignoring case.
     */
    @Exclude
    public boolean isReservedAlbum() { return (id.equals(BOOKMARK_ALBUM_ID) || id.equals(PUBLIC_ALBUM_ID) || id.equalsIgnoreCase("btok")); }

    /**
     * True only when ownerId equals the user id returned by the AuthRef singleton.
     */
    @Exclude
    public boolean isMine() { return AuthRef.getInstance().getUserId().equals(ownerId); }

    /**
     * The comparison ignores case, so "Unlisted" also counts.
     */
    public boolean isUnlisted() {
        return PERMISSION_STATE_UNLISTED.equalsIgnoreCase(permissionState);
    }

    /**
     * Example: permissionState "private" is not "unlisted", so this returns true.
     */
    public boolean isPublic() { return (! isUnlisted()); }

    @Exclude
    public boolean isMember(ModelPack modelPack) {
        // Scans the map values in turn and compares each stored id with modelPack.id. An empty map
        // returns false.
        for(AlbumModelPack albumModel : models.values()) {
            if (albumModel.id.equals(modelPack.id)) return true;
        }

        return false;
    }

}
