/*
 * Holds one YouTube video entry read from a Firebase Realtime Database node: its texts, an action
 * label and content, a usage tag and an active flag. It also offers static helpers that convert
 * between video URLs, ids and thumbnail links. fillFromDataSnapshot copies each child value into
 * the public fields through parsing helpers inherited from DataPack, and isValid then decides
 * whether the entry is usable. Equality rests on id alone, so packs for the same entry match in
 * sets and lists.
 */
package com.selvefen.glo3d.datapack;

import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VidYoutubePack extends DataPack {

    /**
     * Tags that may be stored in usage; this class stores usage as read and never checks it
     * against them.
     */
    public static final String USAGE_TUTORIAL = "TUTORIAL";
    public static final String USAGE_HOME = "HOME";
    public static final String USAGE_MOTORIZED_TURNTABLE = "MOTORIZED_TURNTABLE";
    public static final String USAGE_NON_MOTORIZED_TURNTABLE = "NON_MOTORIZED_TURNTABLE";
    public static final String USAGE_BUY_NON_MOTORIZED_TURNTABLE = "BUY_NON_MOTORIZED_TURNTABLE";
    /**
     * Child keys of the database node; each key matches the name of the public field it fills.
     */
    public static final String ACTION_CONTENT = "actionContent";
    public static final String ACTION_TEXT = "actionText";
    public static final String DATA_CLASS_VERSION = "dataClassVersion";
    public static final String DESCRIPTION = "description";
    public static final String ID = "id";
    public static final String IS_ACTIVE = "isActive";
    public static final String SUB_TITLE = "subTitle";
    public static final String TITLE = "title";
    public static final String USAGE = "usage";
    public static final String VIDEO_ID = "videoId";

    public String actionContent = "";
    public String actionText = "";
    public int dataClassVersion = 0;
    public String description = "";
    public String id = "";
    public boolean isActive = false;
    public String subTitle = "";
    public String title = "";
    public String usage = "";
    public String videoId = "";

    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot dataSnapshot) {
        // Every field is reassigned from its own child key, so a reused pack keeps no value from
        // an earlier snapshot.
        actionContent = tryParsString(dataSnapshot.child(ACTION_CONTENT).getValue());
        actionText = tryParsString(dataSnapshot.child(ACTION_TEXT).getValue());
        dataClassVersion = tryParsInt(dataSnapshot.child(DATA_CLASS_VERSION).getValue());
        description = tryParsString(dataSnapshot.child(DESCRIPTION).getValue());
        id = tryParsString(dataSnapshot.child(ID).getValue());
        isActive = tryParsBool(dataSnapshot.child(IS_ACTIVE).getValue(), false);
        subTitle = tryParsString(dataSnapshot.child(SUB_TITLE).getValue());
        title = tryParsString(dataSnapshot.child(TITLE).getValue());
        usage = tryParsString(dataSnapshot.child(USAGE).getValue());
        videoId = tryParsString(dataSnapshot.child(VIDEO_ID).getValue());
    }

    @Override
    @Exclude
    public boolean isValid() {
        // Usable only when videoId is non-null and non-empty and the entry is marked active.
        return !TextUtils.isEmpty(videoId) && isActive;
    }

    @Override
    @Exclude
    public boolean equals(Object obj) {
        if (!(obj instanceof VidYoutubePack)) {
            return false;
        }
        // Identity is the id alone; TextUtils.equals treats two null ids as equal, and hashCode
        // returns 0 for a null id to stay consistent with that.
        return TextUtils.equals(((VidYoutubePack) obj).id, id);
    }

    @Override
    @Exclude
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Exclude
    public static String getYouTubeId(String youTubeUrl) {
        // The lookbehind anchors on one of four URL markers, and the match then runs up to the
        // first #, & or ?. A short link ending in youtu.be/abc123?t=5 yields abc123, and a query
        // of watch?v=abc123&list=x also yields abc123.
        String pattern = "(?<=youtu.be/|watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";
        try {
            Pattern compiledPattern = Pattern.compile(pattern);
            Matcher matcher = compiledPattern.matcher(youTubeUrl);
            if (matcher.find()) {
                return matcher.group();
            }
        } catch (Exception e) {
            // A null URL makes matcher throw, which lands here; both that case and a URL without
            // any marker return null.
            return null;
        }
        return null;
    }

    @Exclude
    public static String getYouTubeUrl(String youTubeId) {
        if (TextUtils.isEmpty(youTubeId)) {
            return "";
        }
        // No scheme is prepended, so the result starts at the host; a null or empty id gives an
        // empty string instead.
        return "www.youtube.com/watch?v=" + youTubeId;
    }

    @Exclude
    public static String getYouTubeThumbUrl(String youTubeId) {
        if (TextUtils.isEmpty(youTubeId)) {
            return "";
        }
        return "http://img.youtube.com/vi/" + youTubeId + "/0.jpg";
    }
}
