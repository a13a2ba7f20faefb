/*
 * Keeps the app's settings, counters, session data and work queues in one private
 * SharedPreferences file named by PREF_NAME. Plain values sit under fixed string keys. Objects
 * such as the active user, profile, settings packs, stand choices, login users and the upload
 * queue are stored as JSON through JsonUtil, and most of their getters return a fresh default
 * object when parsing yields null. Lists are read in full, changed in memory and written back
 * whole on every change, and each write is committed synchronously. logout() wipes the file but
 * carries the saved login users over, so every other getter falls back to its default afterwards.
 */
package com.selvefen.glo3d.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.selvefen.glo3d.automotive.pack.AutomotivePack;
import com.selvefen.glo3d.automotive.undercarriage.glover.GloverSettings;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.datapack.MembershipPack;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.datapack.SocialVidSettingsPack;
import com.selvefen.glo3d.datapack.StandPack;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.datapack.UserSettingPack;
import com.selvefen.glo3d.dto.LoginUser;
import com.selvefen.glo3d.dto.UploadModelDTO;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Instances hold no cached values; every getter reads the preferences file again, so several
 * PrefManager objects built from the same app see each other's committed writes.
 */
public class PrefManager {
    /**
     * Every method reads from or writes to this one file; writes go through commit(), which writes
     * synchronously on the calling thread, so each setter blocks until the value is stored.
     */
    private final SharedPreferences pref;
    private final Context context;

    public static final String PIN_TITLE = "pin_title";
    public static final String DEVICE_NAME = "device_name";
    public static final String MODEL_CACHE_QUEUE = "model_cache_queue";
    public static final String UPLOAD_MODEL_QUEUE = "upload_model_queue";
    public static final String ACCOUNT_TOKEN = "account_token";
    public static final String ACTIVE_MEMBERSHIP = "active_membership";
    public static final String ACTIVE_USER = "active_user";// UserPack
    public static final String ACTIVE_USER_PROFILE = "active_user_profile";
    public static final String FRAME_RATE = "frame_rate";
    // gust upload models
    public final static String GUST_USER_COLUMN_COUNT = "gust_user_column_count";
    public final static String MODEL_UPLOAD_SIZE = "model_upload_size";
    public final static String MODEL_UPLOAD_QUALITY = "model_upload_quality";
    public final static String EDIT_PREVIEW_RESOLUTION = "edit_preview_resolution";
    public final static String IS_NEEDED_OPEN_HOME = "is_needed_open_home";
    public final static String IS_CARD_BOARD_BEEP_MUTE = "is_card_board_beep_mute";
    public final static String UPLOAD_VIA_WIFI = "upload_via_wifi";
    public final static String IS_SAVE_EXPORT = "is_save_export";
    public final static String FIRST_APP_RUN = "first_app_run";
    public final static String LAST_VERSION_CODE = "last_version_code";
    public static final String IMPORT_VIDEO_COUNT_HINT = "import_video_count_hint";
    public static final String SELECTED_STAND_TYPE = "stand_type";
    /**
     * Only a prefix: the full key appends a stand type key, so one selected stand is kept per
     * stand type.
     */
    public static final String SELECTED_STAND = "selected_stand_";
    public static final String USER_AVATAR_URL = "user_avatar_url";
    public static final String COUNT_OF_DRAG = "count_of_drag_to_rotate";
    public static final String COUNT_OF_LONG_TAP_SELECT = "count_of_long_tap_to_select";

    public static final String PREF_NAME = "glo.pref";
    public static final String MAIN_VIEW_COLUMN_COUNT = "main_view_column_count";

    public PrefManager(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file readable only by this app; the same name returns the same
        // preferences object throughout the process.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // keeps the saved login users across logout
    public void logout() {
        // The login user list must be read before the clear below, because clear() also removes
        // this key.
        String temp = pref.getString(LOGIN_USERS, "");
        // Wipes every key, including tokens, settings, queues, counters, saved network passwords
        // and FIRST_APP_RUN, so isFirstAppRun() reports true again afterwards.
        pref.edit().clear().commit();
        // Writes the saved login user JSON back under its old key; when none was stored, an empty
        // string is written, which getLoginUsers() still turns into an empty list.
        pref.edit().putString(LOGIN_USERS, temp).commit();
    }

    public int getLastVersionCode () {
        // -1 means no version code has been stored yet, as on a fresh install or after logout().
        return pref.getInt(LAST_VERSION_CODE, -1);
    }

    public void putLastVersionCode (int code) {
        pref.edit().putInt(LAST_VERSION_CODE, code).commit();
    }

    public boolean isFirstAppRun() {
        // Defaults to true until putFirstAppRun(false) stores a value.
        return pref.getBoolean(FIRST_APP_RUN, true);
    }

    public void putFirstAppRun(boolean isFirstTime) {
        pref.edit().putBoolean(FIRST_APP_RUN, isFirstTime).commit();
    }

    public boolean showTour() {
        // The tour stays visible while the accumulated points are below 3; for example, three
        // calls of addToShowTour(1) raise the count to 3 and the tour stops showing.
        return pref.getInt("show_tour", 0) < 3;
    }

    public void addToShowTour(int point) {
        int data = pref.getInt("show_tour", 0);
        // Points accumulate and are never reset here, so a single call with 3 or more ends the
        // tour at once.
        data += point;
        pref.edit().putInt("show_tour", data).commit();
    }

    public boolean leftForFeedback() {
        return pref.getBoolean("left_for_feedback", false);
    }

    public void setLeftForFeedback(boolean leftForFeedback) {
        pref.edit().putBoolean("left_for_feedback", leftForFeedback).commit();
    }

    public int getAskedFeedbackCount() {
        return pref.getInt("asked_feedback_count", 0);
    }

    public void resetAskedFeedbackCount() {
        pref.edit().putInt("asked_feedback_count", 0).commit();
    }

    public long getAskedFeedbackDate() {
        // -1 means feedback has never been asked for; otherwise this is a
        // System.currentTimeMillis() timestamp.
        return pref.getLong("asked_feedback_date", -1);
    }

    public void updateAskedFeedback() {
        // The count and the date are committed in two separate writes, each incrementing from the
        // stored value, not from a cached one.
        int askedCount = pref.getInt("asked_feedback_count", 0) + 1;
        pref.edit().putInt("asked_feedback_count", askedCount).commit();
        pref.edit().putLong("asked_feedback_date", System.currentTimeMillis()).commit();
    }

    // preview resolution used when editing a model
    public int getEditPreviewResolution() {
        return pref.getInt(PrefManager.EDIT_PREVIEW_RESOLUTION, 720);// default 720p
    }

    public void setEditPreviewResolution(int previewResolution) {
        pref.edit().putInt(PrefManager.EDIT_PREVIEW_RESOLUTION, previewResolution).commit();
    }

    public boolean isNeededToOpenHome() {
        return pref.getBoolean(PrefManager.IS_NEEDED_OPEN_HOME, false);
    }

    public void setIsNeededToOpenHome(boolean value) {
        pref.edit().putBoolean(PrefManager.IS_NEEDED_OPEN_HOME, value).commit();
    }

    public int getGustUserRecycleViewColumnCount() {
        // Defaults to a two-column grid until a count is saved.
        return pref.getInt(GUST_USER_COLUMN_COUNT, 2);
    }

    public void setGustUserRecycleViewColumnCount(int columnCount) {
        pref.edit().putInt(GUST_USER_COLUMN_COUNT, columnCount).commit();
    }

    // return value that should be delete from cache
    public String getModelAddressShouldBeDeleted(String modelAddress) {
        // The queue is a ";"-separated list of model addresses, oldest first, ending in the marker
        // "&"; an empty queue is just "&".
        String queue = pref.getString(MODEL_CACHE_QUEUE, "&");
        // Takes the given address out wherever it already sits and collapses the doubled separator
        // left behind, so a repeated address moves to the newest position instead of being listed
        // twice.
        queue = queue.replace(modelAddress, "").replace(";;", ";");
        // When the removed address was first in the queue, a leading ";" remains and is dropped
        // here.
        if (queue.startsWith(";")) queue = queue.substring(1);
        // Puts the address where the marker was, at the end. Trace: "a;b;&" with "a" becomes
        // ";b;&", then "b;&", then "b;a".
        queue = queue.replace("&", modelAddress);

        String[] arrayModels = queue.split(";");

        String shouldBeDeleted = null;
        // Only when more than 20 addresses remain is the oldest one, at index 0, evicted from the
        // queue and returned for deletion; otherwise null is returned.
        if (arrayModels.length > 20) {
            shouldBeDeleted = arrayModels[0];
            queue = queue.replace(shouldBeDeleted + ";", "");
        }

        // Appends the marker again so the next call knows where the newest address goes, e.g.
        // "b;a" is stored as "b;a;&".
        queue = queue + ";&";
        pref.edit().putString(MODEL_CACHE_QUEUE, queue).commit();

        return shouldBeDeleted;
    }

    public int getModelUploadSize() {
        // -1 means no upload size has been chosen yet.
        return pref.getInt(MODEL_UPLOAD_SIZE, -1);
    }

    public void setModelUploadSize(int size) {
        pref.edit().putInt(MODEL_UPLOAD_SIZE, size).commit();
    }

    public int getModelUploadQuality() {
        return pref.getInt(MODEL_UPLOAD_QUALITY, 78);
    }

    public boolean isCardBoardBeepMute() {
        return pref.getBoolean(IS_CARD_BOARD_BEEP_MUTE, false);
    }

    public void setCardBoardBeepMute(boolean isMute) {
        pref.edit().putBoolean(IS_CARD_BOARD_BEEP_MUTE, isMute).commit();
    }

    public boolean isUploadViaWifi() {
        return pref.getBoolean(UPLOAD_VIA_WIFI, false);
    }

    public void setUploadViaWifi(boolean viaWifi) {
        pref.edit().putBoolean(UPLOAD_VIA_WIFI, viaWifi).commit();
    }

    public boolean isSaveExport() {
        return pref.getBoolean(IS_SAVE_EXPORT, true);
    }

    public void setSaveExport(boolean saveExport) {
        pref.edit().putBoolean(IS_SAVE_EXPORT, saveExport).commit();
    }


    public void insert(UploadModelDTO dto) {
        // Reads the stored queue, changes it in memory, then overwrites the whole JSON list, so
        // changes made between the read and the write by another caller are lost.
        List<UploadModelDTO> adapterDTOS = getUploadModelQueue();

        // Matching uses UploadModelDTO.equals; a match is replaced in place and keeps its
        // position, otherwise the item is appended to the end of the queue.
        int index = adapterDTOS.indexOf(dto);
        if (index > -1) {
            adapterDTOS.set(index, dto);
        } else {
            adapterDTOS.add(dto);
        }

        // The whole list is serialized again and stored under UPLOAD_MODEL_QUEUE, replacing the
        // previous JSON.
        String json = JsonUtil.Companion.toJson(adapterDTOS);
        pref.edit().putString(UPLOAD_MODEL_QUEUE, json).commit();
    }

    /**
     * This is the only key that logout() carries over.
     */
    private static final String LOGIN_USERS = "login_users";

    public void insertNewLoginUser(LoginUser user) {
        List<LoginUser> users = getLoginUsers();
        // Matching uses LoginUser.equals; a known user is replaced at its position, otherwise
        // appended at the end.
        if (users.indexOf(user) > -1) {
            users.set(users.indexOf(user), user);
        } else {
            users.add(user);
        }

        String json = JsonUtil.Companion.toJson(users);
        pref.edit().putString(LOGIN_USERS, json).commit();
    }

    public void deleteLoginUser(int position) {
        List<LoginUser> users = getLoginUsers();
        // position must be a valid index into the stored list; otherwise List.remove throws
        // IndexOutOfBoundsException and nothing is written.
        users.remove(position);
        String json = JsonUtil.Companion.toJson(users);
        pref.edit().putString(LOGIN_USERS, json).commit();
    }

    public List<LoginUser> getLoginUsers() {
        String json = pref.getString(LOGIN_USERS, "");
        Type type = new TypeToken<ArrayList<LoginUser>>() {
        }.getType();

        // The TypeToken keeps the element type at runtime, so the JSON parser builds LoginUser
        // objects rather than generic maps.
        List<LoginUser> users = JsonUtil.Companion.getPacks(json, type);

        // A null parse result becomes an empty, mutable list, so callers such as
        // insertNewLoginUser can add to it directly.
        if (users == null) return new ArrayList<>();

        return users;
    }

    public void deleteUploadQueue() {
        // Removing the key makes getUploadModelQueue() return an empty list.
        pref.edit().remove(UPLOAD_MODEL_QUEUE).commit();
    }

    public void delete(UploadModelDTO dto) {
        List<UploadModelDTO> adapterDTOS = getUploadModelQueue();

        // Removes the first element equal to dto; when none matches, the unchanged list is still
        // written back.
        adapterDTOS.remove(dto);

        String json = JsonUtil.Companion.toJson(adapterDTOS);
        pref.edit().putString(UPLOAD_MODEL_QUEUE, json).commit();
    }

    public List<UploadModelDTO> getUploadModelQueue() {
        String json = pref.getString(UPLOAD_MODEL_QUEUE, "");
        java.lang.reflect.Type token = new TypeToken<ArrayList<UploadModelDTO>>() {
        }.getType();

        List<UploadModelDTO> dtoList = JsonUtil.Companion.getPacks(json, token);

        if (dtoList == null) return new ArrayList<>();

        return dtoList;
    }

    public UploadModelDTO update(UploadModelDTO dto, String serverId, int step, int frameStep) {
        List<UploadModelDTO> adapterDTOS = getUploadModelQueue();

        // Changes the stored element, not the passed dto, so fields of the stored copy other than
        // step, frameStep and id are kept.
        int index = adapterDTOS.indexOf(dto);
        if (index > -1) {
            adapterDTOS.get(index).step = step;
            adapterDTOS.get(index).frameStep = frameStep;
            adapterDTOS.get(index).id = serverId;

            String json = JsonUtil.Companion.toJson(adapterDTOS);
            pref.edit().putString(UPLOAD_MODEL_QUEUE, json).commit();
            // Returns the updated stored element, which the caller should use in place of its own
            // copy.
            return adapterDTOS.get(index);
        }

        // When dto is not in the queue, nothing is written and UploadModelDTO.getDummy() is
        // returned, not null.
        return UploadModelDTO.getDummy();
    }

    public UploadModelDTO update(UploadModelDTO dto) {
        List<UploadModelDTO> adapterDTOS = getUploadModelQueue();

        int index = adapterDTOS.indexOf(dto);
        if (index > -1) {
            // Unlike the other update, the stored element is replaced whole by dto.
            adapterDTOS.set(index, dto);
            String json = JsonUtil.Companion.toJson(adapterDTOS);
            pref.edit().putString(UPLOAD_MODEL_QUEUE, json).commit();
            return adapterDTOS.get(index);
        }

        return UploadModelDTO.getDummy();
    }

    public StandPack getSelectedStand() {
        // Reads the type key saved by the last saveSelectedStand call, then loads that type's
        // stand; with no type saved the lookup key is the bare prefix.
        String key = pref.getString(SELECTED_STAND_TYPE, "");
        // No default object is created here, so the result is whatever JsonUtil.getPack yields for
        // the stored JSON or an empty string.
        String json = pref.getString(SELECTED_STAND + key, "");
        return JsonUtil.Companion.getPack(json, StandPack.class);
    }

    public StandPack getSelectedStand(StandPack.StandType type) {
        String key = type.getKey();
        String json = pref.getString(SELECTED_STAND + key, "");
        return JsonUtil.Companion.getPack(json, StandPack.class);
    }

    public void saveSelectedStand(StandPack pack) {
        // The type key is stored first so the no-argument getSelectedStand() can find this pack;
        // both writes are needed for that lookup to work.
        pref.edit().putString(SELECTED_STAND_TYPE, pack.standType.getKey()).commit();
        // Keyed per stand type, so saving a stand of another type leaves this one readable through
        // getSelectedStand(type).
        pref.edit().putString(SELECTED_STAND + pack.standType.getKey(), JsonUtil.Companion.toJson(pack)).commit();
    }

    public void saveAccountToken(String token) {
        pref.edit().putString(ACCOUNT_TOKEN, token).commit();
    }

    public String getAccountToken() {
        // An empty string means no token is stored, for example after logout().
        return pref.getString(ACCOUNT_TOKEN, "");
    }

    public void setDashSortBy(String sort) {
        pref.edit().putString("dashboard_sort_by", sort).commit();
    }

    public String getDashSortBy() {
        return pref.getString("dashboard_sort_by", "capture");
    }

    public void setDashFilterBy(String filter) {
        pref.edit().putString("dashboard_filter_by", filter).commit();
    }

    public String getDashFilterBy() {
        return pref.getString("dashboard_filter_by", "all");
    }

    public void setTutorialLanguage(String lang) {
        pref.edit().putString("tutorial_language", lang).commit();
    }

    public String getTutorialLanguage() {
        return pref.getString("tutorial_language", "English");
    }

    public void setMyPageViewType(int viewType) {
        pref.edit().putInt("my_page_view_type", viewType).commit();
    }

    public int getMyPageViewType() {
        return pref.getInt("my_page_view_type", 2);
    }

    public void setDeviceName(String deviceName) {
        pref.edit().putString(DEVICE_NAME, deviceName).commit();
    }

    public String getDeviceName() {
        // Without a saved name the default is built from the device, as manufacturer, a hyphen,
        // then model.
        return pref.getString(DEVICE_NAME, Build.MANUFACTURER + "-" + Build.MODEL);
    }

    public void saveUserAvatarUrl(String url) {
        pref.edit().putString(USER_AVATAR_URL, url).commit();
    }

    public String getUserAvatarUrl() {
        return pref.getString(USER_AVATAR_URL, "");
    }

    public int getCountOfDrag2RotateViews() {
        return pref.getInt(COUNT_OF_DRAG, 0);
    }

    public void addCountOfDrag2Rotate() {
        int count = getCountOfDrag2RotateViews();
        pref.edit().putInt(COUNT_OF_DRAG, count + 1).commit();
    }

    public int getCountOfLongTap2Select() {
        return pref.getInt(COUNT_OF_LONG_TAP_SELECT, 0);
    }

    public MembershipPack getMembership() {
        // getUser() falls back to a new UserPack rather than null, so only a missing membership
        // needs the check below.
        MembershipPack result = getUser().membership;
        if (result == null)
            result = new MembershipPack();

        return result;
    }

    public void updateUser(UserPack userPack) {
        pref.edit().putString(ACTIVE_USER, JsonUtil.Companion.toJson(userPack)).commit();
    }

    public UserPack getUser() {
        String json = pref.getString(ACTIVE_USER, "");
        // Missing or unparsable JSON yields a new UserPack, so callers do not need a null check.
        UserPack result = JsonUtil.Companion.getPack(json, UserPack.class);

        if (result == null)
            result = new UserPack();

        return result;
    }

    private static final String GLOVER_SETTINGS = "glover_settings";

    public void setGloverSettings(GloverSettings settings) {
        pref.edit().putString(GLOVER_SETTINGS, JsonUtil.Companion.toJson(settings)).commit();
    }

    public GloverSettings getGloverSettings() {
        String json = pref.getString(GLOVER_SETTINGS, "");
        GloverSettings result = JsonUtil.Companion.getPack(json, GloverSettings.class);

        if (result == null)
            result = new GloverSettings();

        return result;
    }

    public void setUserProfile(ProfilePack pack) {
        pref.edit().putString(ACTIVE_USER_PROFILE, JsonUtil.Companion.toJson(pack)).commit();
    }

    public ProfilePack getUserProfile() {
        String json = pref.getString(ACTIVE_USER_PROFILE, "");
        ProfilePack pack = JsonUtil.Companion.getPack(json, ProfilePack.class);
        if (pack == null)
            pack = new ProfilePack();

        return pack;
    }

    public void saveFrameRate(int frameRate) {
        pref.edit().putInt(FRAME_RATE, frameRate).commit();
    }

    public int getFrameRate() {
        // Defaults to 36 when no frame rate has been saved; getAutomotiveFrameRate() returns this
        // same value.
        return pref.getInt(FRAME_RATE, 36);
    }

    private static final String FCM_TOKEN = "fcm_token";
    private static final String FCM_TOKEN_KEY = "fcm_token_key";

    public void setFcmToken(String token) {
        pref.edit().putString(FCM_TOKEN, token).commit();
    }

    public String getFcmToken() {
        return pref.getString(FCM_TOKEN, "");
    }

    public void setFcmTokenKey(String token) {
        pref.edit().putString(FCM_TOKEN_KEY, token).commit();
    }

    public String getFcmTokenKey() {
        return pref.getString(FCM_TOKEN_KEY, "");
    }

    // The token last sent to the server is the stored FCM token.
    public String getFcmTokenRegistered() {
        return getFcmToken();
    }

    public void setFcmTokenRegistered(String token) {
        // Writes the same key as setFcmToken, so the registered and plain FCM token pairs always
        // read one value.
        setFcmToken(token);
    }

    public String getPINTitle() {
        return pref.getString(PIN_TITLE, "PIN");
    }

    public void setPINTitle(String title) {
        pref.edit().putString(PIN_TITLE, title).commit();
    }

    private static final String AUTOMOTIVE_TURNTABLE_RTL = "automotive_turntable_rtl";
    private static final String AUTOMOTIVE_TURNTABLE_MANUAL = "automotive_turntable_manual";
    private static final String AUTOMOTIVE_TURNTABLE_DURATION = "automotive_turntable_duration";
    private static final String AUTOMOTIVE_TURNTABLE_START_POSITION = "automotive_turntable_start_position_index";

    public void setAutomotiveTurntableRtl(boolean isRtl) {
        pref.edit().putBoolean(AUTOMOTIVE_TURNTABLE_RTL, isRtl).commit();
    }

    public boolean getAutomotiveTurntableRtl() {
        // Defaults to true until a direction is saved.
        return pref.getBoolean(AUTOMOTIVE_TURNTABLE_RTL, true);
    }

    public void setAutomotiveTurntableDurationSecs(long durationSecs) {
        pref.edit().putLong(AUTOMOTIVE_TURNTABLE_DURATION, durationSecs).commit();
    }

    public long getAutomotiveTurntableDurationSecs() {
        return pref.getLong(AUTOMOTIVE_TURNTABLE_DURATION, 60L);
    }

    public void setAutomotiveTurntableManualActive(boolean isManual) {
        pref.edit().putBoolean(AUTOMOTIVE_TURNTABLE_MANUAL, isManual).commit();
    }

    public boolean getAutomotiveTurntableManualActive() {
        return pref.getBoolean(AUTOMOTIVE_TURNTABLE_MANUAL, false);
    }

    public void setAutomotiveTurntableStartPositionId(int positionId) {
        pref.edit().putInt(AUTOMOTIVE_TURNTABLE_START_POSITION, positionId).commit();
    }

    public int getAutomotiveTurntableStartPositionId() {
        // Defaults to 1 when no start position has been saved.
        return pref.getInt(AUTOMOTIVE_TURNTABLE_START_POSITION, 1);
    }

    private static final String FIRST_AUTOMOTIVE_RUN = "first_automotive_run";

    public boolean isFirstAutomotiveRun() {
        return pref.getBoolean(FIRST_AUTOMOTIVE_RUN, true);
    }

    public void setFirstAutomotiveRun(boolean isFirst) {
        pref.edit().putBoolean(FIRST_AUTOMOTIVE_RUN, isFirst).commit();
    }

    public void addAutomotivePropSuggestions(String key, String value) {
        ArrayList<String> suggestions = getAutomotivePropSuggestions(key);
        // Duplicates are skipped, so each value appears at most once per key.
        if (!suggestions.contains(value))
            suggestions.add(value);

        String newValue = "";
        for (String exist : suggestions) {
            // Every entry is followed by ";", e.g. ["red","blue"] is stored as "red;blue;".
            newValue += exist + ";";
        }

        // The stored key is "automotive_" plus the given key.
        pref.edit().putString("automotive_" + key, newValue).commit();
    }

    public void removeAutomotivePropSuggestions(String key, String value) {
        ArrayList<String> suggestions = getAutomotivePropSuggestions(key);
        suggestions.remove(value);

        String newValue = "";
        for (String exist : suggestions) {
            newValue += exist + ";";
        }

        pref.edit().putString("automotive_" + key, newValue).commit();
    }

    public ArrayList<String> getAutomotivePropSuggestions(String key) {
        ArrayList<String> result = new ArrayList<>();
        String string = pref.getString("automotive_" + key, "");
        if (!TextUtils.isEmpty(string)) {
            // String.split drops the trailing empty piece, so "red;blue;" reads back as two
            // entries; an empty string gives an empty list.
            Collections.addAll(result, string.split(";"));
        }

        return result;
    }

    private static final String SELECTED_EFFECT_RB = "selected_effect_rb";

    public String getSelectedEffectRB() {
        return pref.getString(SELECTED_EFFECT_RB, "effect_vt_auto_align");
    }

    public void setSelectedEffectRB(String effectType) {
        pref.edit().putString(SELECTED_EFFECT_RB, effectType).commit();
    }

    private static final String SELECTED_PROMOTIONAL_CATEGORY = "selected_promotional_tab";

    public void setSelectedPromotionalCategory(String category) {
        pref.edit().putString(SELECTED_PROMOTIONAL_CATEGORY, category).commit();
    }

    public String getSelectedPromotionalCategory() {
        return pref.getString(SELECTED_PROMOTIONAL_CATEGORY, "");
    }

    private static final String BARCODE_ZOOM_LEVEL = "barcode_zoom_lever";

    public int getBarcodeZoomLevel() {
        return pref.getInt(BARCODE_ZOOM_LEVEL, 50);
    }

    public void setBarcodeZoomLevel(int progress) {
        pref.edit().putInt(BARCODE_ZOOM_LEVEL, progress).commit();
    }

    private static final String DEVICE_ID = "glo_device_id";

    public String getDeviceId() {
        return pref.getString(DEVICE_ID, "");
    }

    public void setDeviceId(String deviceId) {
        pref.edit().putString(DEVICE_ID, deviceId).commit();
    }

    private final static String GENERAL_USER_SETTINGS = "general_settings";

    public void setGeneralUserSettings(UserSettingPack pack) {
        pref.edit().putString(GENERAL_USER_SETTINGS, JsonUtil.Companion.toJson(pack)).commit();
    }

    public UserSettingPack getGeneralUserSettings() {
        String data = pref.getString(GENERAL_USER_SETTINGS, "");
        UserSettingPack result = JsonUtil.Companion.getPack(data, UserSettingPack.class);
        if (result == null)
            result = new UserSettingPack();
        return result;
    }

    private final static String CURRENT_VERTICAL_USER_SETTINGS = "current_vertical_settings";

    public void setCurrentVerticalSettings(UserSettingPack pack) {
        pref.edit().putString(CURRENT_VERTICAL_USER_SETTINGS, JsonUtil.Companion.toJson(pack)).commit();
    }

    public UserSettingPack getCurrentVerticalSettings() {
        String data = pref.getString(CURRENT_VERTICAL_USER_SETTINGS, "");
        UserSettingPack result = JsonUtil.Companion.getPack(data, UserSettingPack.class);
        if (result == null)
            result = new UserSettingPack();
        return result;
    }

    // The settings of the vertical in use; for cars they are the account's user settings.
    public void setUserSettings(UserSettingPack pack) {
        setCurrentVerticalSettings(pack);
    }

    public UserSettingPack getUserSettings() {
        return getCurrentVerticalSettings();
    }

    // The values below are read from the vertical settings, which hold them.
    public String getCarTypeOrigin() {
        // Right-hand drive maps to "uk", every other setting to "usa".
        return getUserSettings().isRightHandDrive ? "uk" : "usa";
    }

    public String getHotspotDefaultColor() {
        return getUserSettings().getDefaultHotspotColor();
    }

    public String getHotspotDefaultIcon() {
        return getUserSettings().getDefaultHotspotIcon();
    }

    public int getAutomotiveDefaultGloVal() {
        return getUserSettings().getHotspotGloFilterValue();
    }

    public int getAutomotiveFrameRate() {
        return getFrameRate();
    }

    public boolean getExteriorPhotosEnable() {
        return !getUserSettings().isExPhotosDisable;
    }

    public boolean getPanoramaPhotosEnable() {
        return !getUserSettings().isPanoramaPhotosDisable;
    }

    public boolean getInteriorPhotosEnable() {
        return !getUserSettings().isInPhotosDisable;
    }

    public boolean getExDamageReportEnable() {
        return !getUserSettings().isExConditionDisable;
    }

    public boolean getInDamageReportEnable() {
        return !getUserSettings().isInConditionDisable;
    }

    public boolean getFeatureReportEnable() {
        return !getUserSettings().isFeatureDisable;
    }

    private static final String HOTSPOT_REFERENCE_HIDDEN = "hotspot_reference_hidden_";
    private static final String HOTSPOT_REFERENCE_ACTIVE = "hotspot_reference_active_";

    /**
     * Stored per hotspot id as 1 or 0; without a stored value the pack's own flag is kept.
     */
    public boolean isHotspotReferenceHidden(HotspotPack pack) {
        // Only a stored value of exactly 1 counts as hidden.
        return pref.getInt(HOTSPOT_REFERENCE_HIDDEN + pack.getId(), pack.isHidden() ? 1 : 0) == 1;
    }

    /**
     * Any int other than 1 passed here reads back as not hidden.
     */
    public void setHotspotReferenceHidden(HotspotPack pack, int isHidden) {
        pref.edit().putInt(HOTSPOT_REFERENCE_HIDDEN + pack.getId(), isHidden).commit();
    }

    public boolean isHotspotReferenceActive(HotspotPack pack) {
        return pref.getInt(HOTSPOT_REFERENCE_ACTIVE + pack.getId(), pack.isActive() ? 1 : 0) == 1;
    }

    public void setHotspotReferenceActive(HotspotPack pack, int isActive) {
        pref.edit().putInt(HOTSPOT_REFERENCE_ACTIVE + pack.getId(), isActive).commit();
    }

    private final static String SOCIAL_VID_SETTINGS = "social_vid_settings";

    public void setSocialVidSetting(SocialVidSettingsPack pack) {
        pref.edit().putString(SOCIAL_VID_SETTINGS, JsonUtil.Companion.toJson(pack)).commit();
    }

    public SocialVidSettingsPack getSocialVidSetting() {
        String data = pref.getString(SOCIAL_VID_SETTINGS, "");
        SocialVidSettingsPack result = JsonUtil.Companion.getPack(data, SocialVidSettingsPack.class);
        if (result == null)
            result = new SocialVidSettingsPack();
        return result;
    }

    private final static String AUTOMOTIVE_STEP = "automotive_step";

    public void setAutoStep(AutomotivePack pack) {
        pref.edit().putString(AUTOMOTIVE_STEP, JsonUtil.Companion.toJson(pack)).commit();
    }

    public AutomotivePack getAutoStep() {
        String data = pref.getString(AUTOMOTIVE_STEP, "");
        try {
            // Unlike most pack getters, no default object is created, so callers must handle a
            // null result.
            return JsonUtil.Companion.getPack(data, AutomotivePack.class);
        } catch (Exception ignored){
            // A parse failure is swallowed and reported as null, the same as having no saved step.
            return null;
        }
    }

    private final static String PROMOTIONAL_VIEW_STEP = "promotional_view_step";

    public void setPromotionalViewStep(int step) {
        pref.edit().putInt(PROMOTIONAL_VIEW_STEP, step).commit();
    }

    public int getPromotionalViewStep() {
        // Defaults to 3 when no step has been saved.
        return pref.getInt(PROMOTIONAL_VIEW_STEP, 3);
    }

    private final static String VALUE_EA_TIME = "value_ea_time";

    public long getValueAETime() {
        // -1 means no value has been saved.
        return pref.getLong(VALUE_EA_TIME, -1);
    }

    public void setValueAETime(long eaTime) {
        pref.edit().putLong(VALUE_EA_TIME, eaTime).commit();
    }

    private final static String VALUE_ISO = "value_iso";

    public int getValueISO() {
        return pref.getInt(VALUE_ISO, 100);
    }

    public void setValueISO(int iso) {
        pref.edit().putInt(VALUE_ISO, iso).commit();
    }

    private final static String VALUE_EXPOSURE_COMPENSATION = "value_exposure_compensation";

    public int getValueExposureCompensation() {
        return pref.getInt(VALUE_EXPOSURE_COMPENSATION, 0);
    }

    public void setValueExposureCompensation(int ec) {
        pref.edit().putInt(VALUE_EXPOSURE_COMPENSATION, ec).commit();
    }

    private final static String IS_SEMI_AUTO_MODE = "is_semi_auto";

    public boolean getIsSemiAutoMode() {
        return pref.getBoolean(IS_SEMI_AUTO_MODE, false);
    }

    public void setIsSemiAutoMode(boolean isSemiAuto) {
        pref.edit().putBoolean(IS_SEMI_AUTO_MODE, isSemiAuto).commit();
    }

    public String getNetworkPassword(String networkName) {
        // The network name itself is the key, in the same file as every other setting, so logout()
        // also removes saved passwords.
        return pref.getString(networkName, "");
    }

    public void setNetworkPassword(String networkName, String passwd) {
        pref.edit().putString(networkName, passwd).commit();
    }

    private static final String MIRROR_UNDER_G_TIME = "mirrir_under_g_timer";
    public void setMirrorUnderGTimer(long time) {
        pref.edit().putLong(MIRROR_UNDER_G_TIME, time).commit();
    }

    public long getMirrorUnderGTimer() {
        return pref.getLong(MIRROR_UNDER_G_TIME, 0);
    }

    public String getValue(String key) {
        // Reads any caller-supplied key, returning an empty string when it is missing.
        return pref.getString(key, "");
    }

    public void setValue(String key, String value) {
        pref.edit().putString(key, value).commit();
    }
    public Boolean getBoolValue(String key) {
        // The primitive result is boxed, so the returned Boolean is never null and defaults to
        // false.
        return pref.getBoolean(key, false);
    }

    public void setValue(String key,Boolean value) {
        pref.edit().putBoolean(key, value).commit();
    }
}
