package com.selvefen.glo3d.datapack;

import android.text.TextUtils;

import com.selvefen.glo3d.PaymentHlp;
import com.selvefen.glo3d.dto.UploadModelDTO;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

/**
 * The user's membership plan, read from the membership child of the user record. Flags say which
 * features the plan allows and ints give its limits and costs. A new pack is the free plan with
 * nothing granted. SubscriptionWarningHlp reads it to gate features.
 */
public class MembershipPack extends DataPack {

    public String title = "Free";
    public String membershipType = PaymentHlp.Companion.getPLANE_FREE();
    public String membershipId = "";
    /**
     * "no" and "custom" let the text watermark be switched off; only "custom" lets it be edited.
     */
    public String watermark = "";
    public long nextPaymentTimestamp = 0;

    public boolean walkaround = false;
    public boolean duplicateModel = false;
    public boolean backgroundImage = false;
    public boolean backgroundRemoval = false;
    public boolean backgroundBlur = false;
    public boolean singleBgRemoval = false;
    public boolean virtualTurntable = false;
    public boolean createAlbum = false;
    public boolean videoSocial = false;
    public boolean customField = false;
    public boolean embedModel = false;
    public boolean multiFrameDownload = false;
    public boolean unlistedModels = false;
    public boolean hotspot = false;
    public boolean spinCapture = false;
    public boolean vinDecipher = false;

    public int totalCaptures = 0;
    public int createModel = 0;
    public int interiorPanorama = 0;
    public int conditionReport = 0;
    public int featureReport = 0;
    public int imageBackground = 0;
    public int singleBgRemovalCost = 0;
    public int virtualTurntableCost = 0;
    public int blurBackground = 0;
    public int vinDecipherCost = 0;
    public int numberOfFramesMax = 0;
    public int numberOfFramesMin = 0;
    /**
     * Largest capture resolution the plan allows, e.g. 2160, 4320 or 8640.
     */
    public int resolution = 0;
    public int totalCredits = 0;
    public int usedCredits = 0;

    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot snapshot) {
        // Missing children keep the free plan's values: false, 0 or the initial text.
        title = tryParsString(snapshot.child("title").getValue(), "Free");
        membershipType = tryParsString(snapshot.child("membershipType").getValue(), PaymentHlp.Companion.getPLANE_FREE());
        membershipId = tryParsString(snapshot.child("membershipId").getValue());
        watermark = tryParsString(snapshot.child("watermark").getValue());
        nextPaymentTimestamp = Math.max(0, tryParsLong(snapshot.child("nextPaymentTimestamp").getValue()));

        walkaround = flag(snapshot, "walkaround");
        duplicateModel = flag(snapshot, "duplicateModel");
        backgroundImage = flag(snapshot, "backgroundImage");
        backgroundRemoval = flag(snapshot, "backgroundRemoval");
        backgroundBlur = flag(snapshot, "backgroundBlur");
        singleBgRemoval = flag(snapshot, "singleBgRemoval");
        virtualTurntable = flag(snapshot, "virtualTurntable");
        createAlbum = flag(snapshot, "createAlbum");
        videoSocial = flag(snapshot, "videoSocial");
        customField = flag(snapshot, "customField");
        embedModel = flag(snapshot, "embedModel");
        multiFrameDownload = flag(snapshot, "multiFrameDownload");
        unlistedModels = flag(snapshot, "unlistedModels");
        hotspot = flag(snapshot, "hotspot");
        spinCapture = flag(snapshot, "spinCapture");
        vinDecipher = flag(snapshot, "vinDecipher");

        totalCaptures = number(snapshot, "totalCaptures");
        createModel = number(snapshot, "createModel");
        interiorPanorama = number(snapshot, "interiorPanorama");
        conditionReport = number(snapshot, "conditionReport");
        featureReport = number(snapshot, "featureReport");
        imageBackground = number(snapshot, "imageBackground");
        singleBgRemovalCost = number(snapshot, "singleBgRemovalCost");
        virtualTurntableCost = number(snapshot, "virtualTurntableCost");
        blurBackground = number(snapshot, "blurBackground");
        vinDecipherCost = number(snapshot, "vinDecipherCost");
        numberOfFramesMax = number(snapshot, "numberOfFramesMax");
        numberOfFramesMin = number(snapshot, "numberOfFramesMin");
        resolution = number(snapshot, "resolution");
        totalCredits = number(snapshot, "totalCredits");
        usedCredits = number(snapshot, "usedCredits");
    }

    private boolean flag(DataSnapshot snapshot, String key) {
        return tryParsBool(snapshot.child(key).getValue(), false);
    }

    private int number(DataSnapshot snapshot, String key) {
        return tryParsInt(snapshot.child(key).getValue(), 0);
    }

    @Exclude
    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(membershipType);
    }

    @Exclude
    public boolean watermarkIsEditable() {
        return "custom".equalsIgnoreCase(watermark);
    }

    /**
     * Whole days left until the next payment, rounded up; 0 once that time has passed or when
     * none is set.
     */
    @Exclude
    public int getRemainDays() {
        long left = nextPaymentTimestamp - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + 86399999L) / 86400000L);
    }

    /**
     * Largest pixel count the plan allows, using the upload sizes: a resolution of 4320 gives
     * UploadModelDTO._4K. Below 2160 the full HD size, which every upload gets, is the limit.
     */
    @Exclude
    public float getMaxRez() {
        if (resolution >= 8640) return UploadModelDTO._8K;
        if (resolution >= 4320) return UploadModelDTO._4K;
        if (resolution >= 2160) return UploadModelDTO._2K;
        return UploadModelDTO.FULL_HD;
    }
}
