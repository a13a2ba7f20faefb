package com.selvefen.glo3d;

import android.text.TextUtils;

import com.selvefen.glo3d.datapack.AlbumPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.firebase.StorageRef;

/**
 * Public web links and embed codes for models, albums and profile pages. Models and albums are
 * addressed by their shortId, profiles by their username.
 */
public class LinkHlp {

    private static final String HOST = "glo3d.net";
    /**
     * Models as ModelFinder prints them: https://glo3d.net/<shortId>.
     */
    private static final String BASE = "https://" + HOST + "/";
    /**
     * Profile pages carry "www."; the share dialogs strip it for the copied and sent text.
     */
    private static final String PROFILE_BASE = "https://www." + HOST + "/";
    private static final String ALBUM_PATH = "album/";

    private static final String EMBED_PATTERN =
            "<iframe src=\"%s\" width=\"100%%\" height=\"500\" frameborder=\"0\" allowfullscreen></iframe>";

    public static String getUrl(ModelPack modelPack) {
        return BASE + modelPack.shortId;
    }

    public static String getUrl(AlbumPack albumPack) {
        return BASE + ALBUM_PATH + albumPack.shortId;
    }

    public static String getUrl(ProfilePack profilePack) {
        return PROFILE_BASE + profilePack.username;
    }

    /**
     * The viewer alone, filling the browser window.
     */
    public static String getFullscreenUrl(ModelPack modelPack) {
        return getUrl(modelPack) + "?fullscreen=1";
    }

    /**
     * The viewer without the site's own branding.
     */
    public static String getWhiteLabelUrl(ModelPack modelPack) {
        return getUrl(modelPack) + "?whitelabel=1";
    }

    public static String getEmbed(ModelPack modelPack) {
        return String.format(EMBED_PATTERN, getUrl(modelPack));
    }

    public static String getEmbed(AlbumPack albumPack) {
        return String.format(EMBED_PATTERN, getUrl(albumPack));
    }

    public static String getEmbed(ProfilePack profilePack) {
        return String.format(EMBED_PATTERN, getUrl(profilePack));
    }

    /**
     * eBay listings take no iframes, so the model goes in as its thumbnail linking to the viewer.
     */
    public static String geteBayEmbed(ModelPack modelPack) {
        String name = TextUtils.isEmpty(modelPack.name) ? "360 view" : TextUtils.htmlEncode(modelPack.name);
        return "<a href=\"" + getUrl(modelPack) + "\" target=\"_blank\">"
                + "<img src=\"" + StorageRef.getInstance().getModelThumbUrl(modelPack) + "\" alt=\"" + name
                + "\" style=\"max-width:100%;\"/></a>";
    }
}
