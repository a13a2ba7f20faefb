/*
 * Loads a user's public profile from a Firebase snapshot: identity, counters, contact details,
 * watermark settings, theme colour and banner files. Several text fields are lowercased as they
 * load. The two @Exclude flags are reset or set only on the client. isMe compares the profile id
 * with the signed-in user id from AuthRef, and isValid needs both id and username.
 */
package com.selvefen.glo3d.datapack;

import android.text.TextUtils;

import com.selvefen.glo3d.firebase.AuthRef;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class ProfilePack extends DataPack {
    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot snapshot) {
        dataClassVersion = tryParsInt(snapshot.child(DATA_CLASS_VERSION).getValue());
        description = tryParsString(snapshot.child(DESCRIPTION).getValue());
        displayName = tryParsString(snapshot.child(DISPLAY_NAME).getValue());
        id = tryParsString(snapshot.child(ID).getValue());
        avatarVersion = tryParsInt(snapshot.child(AVATAR_VERSION).getValue());
        username = tryParsString(snapshot.child(USERNAME).getValue());
        // webpage, profession, location, public email and phone, watermark texts and image names
        // are all lowercased, so their stored casing is lost on load.
        webpage = tryParsString(snapshot.child(WEB_PAGE).getValue()).toLowerCase();
        profession = tryParsString(snapshot.child(PROFESSION).getValue()).toLowerCase();
        location = tryParsString(snapshot.child(LOCATION).getValue()).toLowerCase();
        // Counters pass an explicit default of 0 for a missing or unparsable value.
        followingsCount = tryParsInt(snapshot.child(FOLLOWING_COUNT).getValue(), 0);
        followersCount = tryParsInt(snapshot.child(FOLLOWERS_COUNT).getValue(), 0);
        publicModelCount = tryParsInt(snapshot.child(PUBLIC_MODEL_COUNT).getValue(), 0);
        modelsCounter = tryParsInt(snapshot.child(MODEL_COUNT).getValue(), 0);
        capturesCounter = tryParsInt(snapshot.child(CAPTURES_COUNT).getValue(), 0);
        publicEmail = tryParsString(snapshot.child(PUBLIC_EMAIL).getValue()).toLowerCase();
        publicPhone = tryParsString(snapshot.child(PUBLIC_PHONE).getValue()).toLowerCase();
        // Filling replaces the initializer's default watermark text with whatever is parsed for
        // this key.
        watermarkContent = tryParsString(snapshot.child(WATERMARK_CONTENT).getValue()).toLowerCase();
        fixedWatermarkContent = tryParsString(snapshot.child(FIXED_WATERMARK_CONTENT).getValue()).toLowerCase();
        // The text watermark defaults to enabled (disable flag false), while the image watermark
        // defaults to disabled (true) when its key is missing.
        isWatermarkDisable = tryParsBool(snapshot.child(IS_WATERMARK_DISABLE).getValue(), false);
        isWatermarkImageDisable = tryParsBool(snapshot.child(IS_WATERMARK_IMAGE_DISABLE).getValue(), true);
        watermarkImage = tryParsString(snapshot.child(WATERMARK_IMAGE).getValue()).toLowerCase();
        urlWatermark = tryParsString(snapshot.child(URL_WATERMARK).getValue()).toLowerCase();

        // isFollowed is excluded from the database, so each load resets it to false; it is set
        // only on the client.
        isFollowed = false;
        creditsCounter = tryParsInt(snapshot.child(CREDITS_COUNTER).getValue(), 0);

        // A missing colour becomes "255,255,255" here; the field initializer "192,192,192" only
        // applies to a profile that was never filled.
        themeBgColor = tryParsString(snapshot.child(THEME_BG_COLOR).getValue(), "255,255,255");


        isThemeTextWhite = tryParsBool(snapshot.child(IS_THEME_TEXT_WHITE).getValue(), false);
        topBannerFilename = tryParsString(snapshot.child(TOP_BANNER_FILENAME).getValue(), "");
        bottomBannerFilename = tryParsString(snapshot.child(BOTTOM_BANNER_FILENAME).getValue(), "");
    }

    public static final String DATA_CLASS_VERSION = "dataClassVersion";
    public int dataClassVersion = 0;

    public static final String DESCRIPTION = "description";
    public String description = "";

    public static final String DISPLAY_NAME = "displayName";
    public String displayName = "";

    public static final String ID = "id";
    public String id = "";

    public static final String AVATAR_VERSION = "avatarVersion";
    public int avatarVersion = 0;

    public static final String USERNAME = "username";
    public String username = "";

    public static final String WEB_PAGE = "webpage";
    public String webpage = "";

    public static final String PROFESSION = "profession";
    public String profession = "";

    public static final String LOCATION = "location";
    public String location = "";

    /**
     * Database keys come from these constants and can differ from the field names, as in
     * "followingsCounter" for followingsCount.
     */
    public static final String FOLLOWING_COUNT = "followingsCounter";
    public int followingsCount = 0;

    public static final String FOLLOWERS_COUNT = "followersCounter";
    public int followersCount = 0;

    public static final String PUBLIC_MODEL_COUNT = "publicModelsCounter";
    public int publicModelCount = 0;

    public static final String MODEL_COUNT = "modelsCounter";
    public int modelsCounter = 0;

    public static final String CAPTURES_COUNT = "capturesCounter";
    public int capturesCounter = 0;

    public static final String CREDITS_COUNTER = "creditsCounter";
    public int creditsCounter = 0;

    public static final String PUBLIC_EMAIL = "publicEmail";
    public String publicEmail = "";

    public static final String PUBLIC_PHONE = "publicPhone";
    public String publicPhone = "";

    /**
     * Client-only follow state, skipped by Firebase when the object is written.
     */
    @Exclude
    public boolean isFollowed = false;

    public static final String IS_WATERMARK_DISABLE = "isWatermarkDisable";
    public boolean isWatermarkDisable = false;

    public static final String WATERMARK_CONTENT = "watermarkContent";
    /**
     * Default watermark text, kept only until fillFromDataSnapshot replaces it.
     */
    public String watermarkContent = "Powered by studio.example";

    public static final String FIXED_WATERMARK_CONTENT = "fixedWatermarkContent";
    public String fixedWatermarkContent = "";

    public static final String WATERMARK_IMAGE = "watermarkImage";
    public String watermarkImage = "";

    public static final String IS_WATERMARK_IMAGE_DISABLE = "isWatermarkImageDisable";
    /**
     * Defaults to true, so a new profile starts with the image watermark off.
     */
    public boolean isWatermarkImageDisable = true;

    public static final String URL_WATERMARK = "urlWatermark";
    public String urlWatermark = "";

    public static final String THEME_BG_COLOR = "themeBgColor";
    /**
     * Theme colour held as three comma-separated numbers.
     */
    public String themeBgColor = "192,192,192";

    public static final String IS_THEME_TEXT_WHITE = "isThemeTextWhite";
    public boolean isThemeTextWhite = false;

    public static final String TOP_BANNER_FILENAME = "topBannerFilename";
    public String topBannerFilename = "";
    public static final String BOTTOM_BANNER_FILENAME = "bottomBannerFilename";
    public String bottomBannerFilename = "";


    //NOTE: dont add to database directly by this string
    @Exclude
    public boolean initFollowStatus = false;

    @Exclude
    @Override
    public boolean isValid() {
        // TextUtils.isEmpty treats null and "" alike, so either value fails validation.
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(username);
    }

    @Exclude
    public boolean hasTopBanner()
    {
        // A banner exists when its file name is non-empty; the same rule applies to the bottom
        // banner.
        return !TextUtils.isEmpty(topBannerFilename);
    }

    @Exclude
    public boolean hasBottomBanner()
    {
        return !TextUtils.isEmpty(bottomBannerFilename);
    }

    @Exclude
    public boolean isMe() {
        // True when the signed-in user's id from AuthRef equals this profile's id.
        return AuthRef.getInstance().getUserId().equals(id) ;
    }
}
