package com.selvefen.glo3d.firebase.db;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.selvefen.glo3d.automotive.pack.AutomotivePack;
import com.selvefen.glo3d.automotive.pack.FeaturePack;
import com.selvefen.glo3d.automotive.pack.HSPack;
import com.selvefen.glo3d.automotive.pack.OEPack;
import com.selvefen.glo3d.automotive.pack.PromotionalPhotoPack;
import com.selvefen.glo3d.automotive.pack.UndercarriageVidPack;
import com.selvefen.glo3d.automotive.workflow.WorkFlowState;
import com.selvefen.glo3d.datapack.AlbumModelPack;
import com.selvefen.glo3d.datapack.AlbumPack;
import com.selvefen.glo3d.datapack.CommentPack;
import com.selvefen.glo3d.datapack.DataPack;
import com.selvefen.glo3d.datapack.DocumentPack;
import com.selvefen.glo3d.datapack.FeedbackPack;
import com.selvefen.glo3d.datapack.FlatHotspotPack;
import com.selvefen.glo3d.datapack.FreeCreditPacks;
import com.selvefen.glo3d.datapack.GalleryPack;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.datapack.ModelImageInfo;
import com.selvefen.glo3d.datapack.ModelCustomFieldPack;
import com.selvefen.glo3d.datapack.ModelMainFramePack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.ModelTemplatePack;
import com.selvefen.glo3d.datapack.RequestPacks;
import com.selvefen.glo3d.datapack.SocialVidPack;
import com.selvefen.glo3d.datapack.StandPack;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.datapack.UserSettingPack;
import com.selvefen.glo3d.datapack.VidYoutubePack;
import com.selvefen.glo3d.dto.UploadModelDTO;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.utils.DeviceNameManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Single entry point for Realtime Database writes and one-time reads. Writes are sent without
 * waiting for completion, unless a Task or listener is handed back to the caller.
 */
public class DbInteractor {

    private static DbInteractor instance;

    private final DbRef dbRef;

    /**
     * Get instance of FireBase
     *
     * @return instance of FireBase
     */
    public static DbInteractor getInstance() {
        // Created on first use. Later calls return the same instance, so all callers share one
        // DbRef.
        if (instance == null) {
            instance = new DbInteractor();
        }
        return instance;
    }

    /**
     * DbInteractor constructor
     */
    private DbInteractor() {
        // The database references come from the shared DbRef and are fixed for the life of this
        // instance.
        dbRef = DbRef.getInstance();
    }

    /**
     * add a new StandPack or update a existing StandPack into DB
     *
     * @param standPack new standPack
     */
    public void addOrUpdateStand(StandPack standPack) {
        standPack.name = stripHtml(standPack.name);
        // A null or empty id means a new stand, so a push key is generated locally first.
        if (TextUtils.isEmpty(standPack.id)) {
            standPack.id = dbRef.getStandsRef().push().getKey();
        }

        // setValue replaces the whole stand node with this pack.
        dbRef.getStandsRef()
                .child(standPack.id).setValue(standPack);
    }

    /**
     * delete a standPack in DB
     *
     * @param standPack standPack to delete
     */
    public void deleteStand(StandPack standPack) {
        dbRef.getStandsRef().child(standPack.id).removeValue();
    }

    /**
     * update standPacks in DB
     *
     * @param standPacks list standPacks
     */
    public void updateStands(List<StandPack> standPacks) {
        // A null or empty list writes nothing.
        if (standPacks != null && !standPacks.isEmpty()) {
            Map<String, Object> updates = new HashMap<>();
            for (StandPack pack : standPacks) {
                Map<String, Object> stand = new HashMap<>();
                stand.put("dataClassVersion", pack.dataClassVersion);
                stand.put("durationTime", pack.durationTime);
                stand.put("id", pack.id);
                stand.put("isEditable", pack.isEditable);
                stand.put("isSelected", pack.isSelected);
                stand.put("name", stripHtml(pack.name));
                stand.put("url", stripHtml(pack.url));
                // updateChildren replaces each listed stand node as a whole, so a stand keeps
                // exactly these seven fields and loses any others. Stands not in the list are left
                // untouched.
                updates.put(pack.id, stand);
            }
            dbRef.getStandsRef().updateChildren(updates);
        }
    }

    /**
     * Mark the first valid stand as selected and the others as not selected
     */
    public void setSelectCardBoard() {
        // keepSynced keeps the local cache of stands current, so the one-time read below reflects
        // the server as far as possible.
        dbRef.getStandsRef().keepSynced(true);
        dbRef.getStandsRef().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Removing the listener on the first callback turns this into a one-time read.
                dbRef.getStandsRef().removeEventListener(this);
                List<StandPack> stands = new ArrayList<>();
                int i = 0;
                for (DataSnapshot data : snapshot.getChildren()) {
                    StandPack stand = new StandPack();
                    stand.fillFromDataSnapshot(data);
                    if (stand.isValid()) {
                        // Only valid stands advance i, so the first valid stand in key order is
                        // selected and every later valid stand is cleared. Example: [invalid, A,
                        // B] selects A and clears B. Invalid stands are not written back and keep
                        // their stored isSelected.
                        stand.isSelected = i <= 0;
                        i++;
                        stands.add(stand);
                    }
                }
                // If there is no valid stand, nothing is written.
                if (!stands.isEmpty()) {
                    updateStands(stands);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                dbRef.getStandsRef().removeEventListener(this);
            }
        });
    }

    /**
     * Get selected stand from DB
     *
     * @param callback implement by caller class
     */
    public void getSelectedStand(IDbQueryCallback<StandPack> callback) {
        dbRef.getStandsRef().keepSynced(true);
        dbRef.getStandsRef().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                dbRef.getStandsRef().removeEventListener(this);
                // The caller always gets a StandPack, never null. It is blank when no valid,
                // selected stand exists.
                StandPack standPack = new StandPack();
                for (DataSnapshot data : snapshot.getChildren()) {
                    StandPack stand = new StandPack();
                    stand.fillFromDataSnapshot(data);
                    // The first valid and selected stand in key order wins, and later ones are
                    // ignored.
                    if (stand.isValid() && stand.isSelected) {
                        standPack = stand;
                        break;
                    }
                }
                if (callback != null) {
                    callback.onResponse(standPack);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                dbRef.getStandsRef().removeEventListener(this);
                DbException exception = new DbException(error.getCode(), error.getMessage());
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        });
    }

    /**
     * get Youtube video from DB
     *
     * @param usage    video usage
     * @param callback implement Caller class
     */
    public void getVideo(String usage, IDbQueryCallback<VidYoutubePack> callback) {
        // Only videos whose usage child equals the argument are returned.
        Query videoQuery = dbRef.getYoutubeVideoRef().orderByChild("usage").equalTo(usage);
        videoQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                videoQuery.removeEventListener(this);
                // The caller gets a blank VidYoutubePack when no valid video matches the usage.
                VidYoutubePack vidYoutubePack = new VidYoutubePack();
                for (DataSnapshot data : snapshot.getChildren()) {
                    VidYoutubePack videoPack = new VidYoutubePack();
                    videoPack.fillFromDataSnapshot(data);
                    if (videoPack.isValid()) {
                        vidYoutubePack = videoPack;
                        break;
                    }
                }
                if (callback != null) {
                    callback.onResponse(vidYoutubePack);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                videoQuery.removeEventListener(this);
                DbException exception = new DbException(error.getCode(), error.getMessage());
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        });
    }

    /**
     * Push Feed back to DB
     *
     * @param userPack    UserPack
     * @param content     feedback's content
     * @param hardware    HardWare
     * @param isSetToUser update user
     * @return true
     */
    public boolean sendFeedback(UserPack userPack, String content, String hardware,
                                Boolean isSetToUser) {
        // Strip html escaped characters before sending to firebase
        String sanitizedContent = stripHtml(content);
        // push to a new feedback to DB
        String feedbackKey = dbRef.getFeedbackRef().push().getKey();
        // new model feed back
        FeedbackPack feedbackPack = new FeedbackPack();
        // set platform
        feedbackPack.platform = "Android";
        // set hardware's name
        feedbackPack.hardware = hardware;
        // set content
        feedbackPack.content = sanitizedContent;
        // set user's email
        feedbackPack.userEmail = userPack.email;
        // set user's Id
        feedbackPack.userId = userPack.id;
        // set time stamp
        feedbackPack.createTimestamp = System.currentTimeMillis();
        // set subject
        feedbackPack.subject = "";
        // set dataClassVersion
        feedbackPack.dataClassVersion = 1;
        // set feedback into the child
        dbRef.getFeedbackRef().child(feedbackKey).setValue(feedbackPack);
        // if isSetToUser is true then we set isSentFeedback for user is true
        if (isSetToUser) {
            // Goes through getInstance, which returns this same object.
            DbInteractor.getInstance().updateUserSentComment();
        }

        // The write is asynchronous and not awaited, so the result does not reflect its outcome.
        return true;
    }

    /**
     * update isSentFeedback for user to DB
     */
    public void updateUserSentComment() {
        // map to fill data
        Map<String, Object> map = new HashMap<>();
        // updateChildren changes only this flag and keeps the user's other fields.
        map.put("isSentFeedback", true);
        // update data to user
        dbRef.getUserRef().updateChildren(map);
    }

    /**
     * remove Firebase Cloud Message
     *
     * @param fcmToken Firebase Cloud Message
     */
    public void removeFCMToken(String fcmToken) {
        // Removes the child named exactly by the argument, the same key that pushFCMToken returns.
        dbRef.getUserRef().child("notificationIds").child(fcmToken).removeValue();
    }

    /**
     * push Firebase Cloud Message to DB
     *
     * @param token Firebase Cloud Message
     * @return string
     */
    public String pushFCMToken(String token) {
        String fcmId = dbRef.getUserRef().child("notificationIds").push().getKey();
        // The generated key names the child, which stores the token, and it is returned to
        // identify this entry.
        dbRef.getUserRef().child("notificationIds").child(fcmId).setValue(token);
        return fcmId;
    }

    /**
     * save new Username and DisplayName to DB
     *
     * @param username    userName
     * @param displayName disPlay Name
     */
    public void saveNewUsernameAndUserDisplayName(String username, String displayName) {
        Map<String, Object> map = new HashMap<>();
        // Strip html escaped characters before sending to firebase
        String sanitizedDisplayName = stripHtml(displayName);
        map.put("displayName", sanitizedDisplayName);
        // The username is written as given, without stripping. usernameStatus is reset to an empty
        // string.
        map.put("username", username);
        map.put("usernameStatus", "");
        dbRef.getUserRef().updateChildren(map);
    }

    /**
     * Set user is accepted Terms to DB
     */
    public void setUserAcceptedTerms() {
        Map<String, Object> map = new HashMap<>();
        // Change value of isTermsAccepted
        map.put("isTermsAccepted", true);
        dbRef.getUserRef().updateChildren(map);
    }

    /**
     * Change user display Name to dB
     *
     * @param displayName displayName
     * @param webpage     webpage
     * @param email       email
     * @param description description about user
     * @param profession  user 's profession
     * @param location    user's location address
     * @param avatarV     version
     * @param phone       phone number
     * @param publicPhone publishing phone number
     * @param watermark   watermark content
     * @param link        url Watermark
     */
    public void updateUserInfo(String displayName, String webpage, String email,
                               String description, String profession, String location,
                               int avatarV, String phone, String publicPhone, String watermark,
                               String link) {
        Map<String, Object> map = new HashMap<>();
        // Strip html escaped characters before sending to firebase
        String sanitizedDisplayName = stripHtml(displayName);
        String sanitizedDescription = stripHtml(description);
        String sanitizedWebpage = stripHtml(webpage);
        String sanitizedProfession = stripHtml(profession);
        String sanitizedLocation = stripHtml(location);
        String sanitizedPhone = stripHtml(phone);
        map.put("displayName", sanitizedDisplayName);
        map.put("webpage", sanitizedWebpage);
        map.put("description", sanitizedDescription);
        map.put("avatarVersion", avatarV);
        map.put("profession", sanitizedProfession);
        map.put("location", sanitizedLocation);
        map.put("phone", sanitizedPhone);
        dbRef.getUserRef().updateChildren(map);
        // The public fields go to the profile node in a second write, so the user and profile
        // updates are not atomic.
        updateProfile(email, publicPhone, watermark, link);
    }

    /**
     * update theme's color to DB
     *
     * @param color string
     */
    public void updateThemeBgColor(String color) {
        Map<String, Object> map = new HashMap<>();
        map.put("themeBgColor", color);
        dbRef.getProfileRef().updateChildren(map);
    }

    /**
     * update theme's text color to DB
     *
     * @param isTextWhite boolean
     */
    public void updateThemeTextColor(boolean isTextWhite) {
        Map<String, Object> map = new HashMap<>();
        map.put("isThemeTextWhite", isTextWhite);
        dbRef.getProfileRef().updateChildren(map);
    }

    /**
     * update user 's profile to DB
     *
     * @param email     user 's email
     * @param ph        user 's phone number
     * @param water     water mark
     * @param urlWater  water mark's url
     */
    public void updateProfile(String email, String ph, String water, String urlWater) {
        Map<String, Object> map = new HashMap<>();
        // Strip html escaped characters before sending to firebase
        String sanitizedPublicEmail = stripHtml(email);
        String sanitizedPublicPhone = stripHtml(ph);
        String sanitizedWatermarkContent = stripHtml(water);
        String sanitizedUrlWatermark = stripHtml(urlWater);
        map.put("publicEmail", sanitizedPublicEmail);
        map.put("publicPhone", sanitizedPublicPhone);
        map.put("watermarkContent", sanitizedWatermarkContent);
        map.put("urlWatermark", sanitizedUrlWatermark);
        dbRef.getProfileRef().updateChildren(map);
    }

    /**
     * Update image water mark to DB
     *
     * @param fullPath fullPath
     * @return task
     */
    public Task<Void> updateImageWatermark(String fullPath) {
        Map<String, Object> map = new HashMap<>();
        map.put("watermarkImage", fullPath);
        // Returns the Task so the caller can wait for the write, unlike the other profile updates.
        return dbRef.getProfileRef().updateChildren(map);
    }

    /**
     * Update water mark's content to DB
     *
     * @param data data
     */
    public void updateWatermarkContent(String data) {
        Map<String, Object> map = new HashMap<>();
        // Strip html escaped characters before sending to firebase
        String sanitizedWatermarkContent = stripHtml(data);
        map.put("watermarkContent", sanitizedWatermarkContent);
        dbRef.getProfileRef().updateChildren(map);
    }

    /**
     * update last seen time Stamp to DB
     */
    public void updateLastSeenTimestamp() {
        // Uses the device clock, so the value depends on the phone's time setting.
        Map<String, Object> map = new HashMap<>();
        // init last seen time
        map.put("lastSeenTimestamp", System.currentTimeMillis());
        dbRef.getUserRef().updateChildren(map);
    }

    /**
     * update Text Water Mark State to DB
     *
     * @param isWaterMarkable whether the text watermark is disabled
     */
    public void updateTextWatermarkState(boolean isWaterMarkable) {
        Map<String, Object> map = new HashMap<>();
        // Stored as a disable flag, so true turns the text watermark off.
        map.put("isWatermarkDisable", isWaterMarkable);
        dbRef.getProfileRef().updateChildren(map);
    }

    /**
     * update Image WaterMark State to DB
     *
     * @param isWaterMarkable whether the image watermark is disabled
     */
    public void updateImageWatermarkState(boolean isWaterMarkable) {
        Map<String, Object> map = new HashMap<>();
        // Stored as a disable flag, so true turns the image watermark off.
        map.put("isWatermarkImageDisable", isWaterMarkable);
        dbRef.getProfileRef().updateChildren(map);
    }

    /**
     * Change privacy model to DB
     *
     * @param model           modelPack
     * @param permissionState permissionState
     * @return true
     */
    public boolean changeModelPrivacy(ModelPack model, String permissionState) {
        Map<String, Object> updates = new HashMap<>();
        updates.put("permissionState", permissionState);
        dbRef.getModelsRef().child(model.id).updateChildren(updates);
        return true;
    }

    /**
     * Get model's Id from DB
     */
    public String getNewModelId() {
        return dbRef.getModelsRef().push().getKey();
    }

    /**
     * Get pushKey SocialVids from DB
     *
     * @return Id string
     */
    public String getNewSocialVidId() {
        return dbRef.getSocialVidsRef().push().getKey();
    }

    /**
     * Get pushKey SingleImageBgRemove from DB
     *
     * @return Id string
     */
    public String getNewSingleImageBgRemove() {
        return dbRef.getSingleImageBgRemoveRequest().push().getKey();
    }

    /**
     * Get pushKey mainFrames from DB
     *
     * @param userId  userId
     * @param modelId modelId
     * @return objecID string
     */
    public String getNewMainFrameId(String userId, String modelId) {
        String objectId = dbRef.getModelsRef().child(userId).child(modelId).child("mainFrames").push().getKey();
        // push() here only generates a key locally and writes nothing. An empty key, or one
        // shorter than 5 characters, is replaced by "-mf" followed by the current time in
        // milliseconds.
        if (TextUtils.isEmpty(objectId) || objectId.length() < 5) {
            objectId = "-mf" + System.currentTimeMillis();
        }
        return objectId;
    }

    /**
     * Get pushKey newHotspot from DB
     *
     * @param userId  userId
     * @param modelId modelId
     * @return objecID string
     */
    public String getNewHotspotId(String userId, String modelId) {
        String objectId = dbRef.getModelsRef().child(userId).child(modelId).push().getKey();
        // Same fallback as main frames, with the prefix "-hs".
        if (TextUtils.isEmpty(objectId) || objectId.length() < 5) {
            objectId = "-hs" + System.currentTimeMillis();
        }
        return objectId;
    }

    /**
     * Get new document ID from database
     *
     * @param userId  userId
     * @param modelId modelId
     * @return pushKey string
     */
    public String getNewDocumentId(String userId, String modelId) {
        // Unlike the main frame and hotspot ids, no fallback is applied to this key.
        return dbRef.getModelsRef().child(userId).child(modelId).push().getKey();
    }

    /**
     * save New Model to DB
     *
     * @param model modelPack
     */
    public void saveNewModel(ModelPack model) {
        // setValue replaces the whole model node with the pack's serialized fields.
        dbRef.getModelsRef().child(model.id).setValue(model);
    }

    /**
     * save new modelWith Hot Spot to DB
     *
     * @param model modelPack
     */
    public void saveNewModelWithHSCR(ModelPack model) {
        Map<String, Object> modelMap = new HashMap<>();
        // Add hot Spot
        if (model.hotspots != null && !model.hotspots.isEmpty()) {
            Map<String, Object> hotSpotsMap = new HashMap<>();
            for (HotspotPack hs : model.hotspots) {
                // prepareForSave and the icon are applied before getPostValue, so the saved form
                // includes them.
                hs.prepareForSave();
                hs.setIcon(hs.getIconText());
                // Entries are keyed by their own id, so duplicate ids keep only the later entry.
                hotSpotsMap.put(hs.getId(), hs.getPostValue());
            }
            modelMap.put("hotspots", hotSpotsMap);
        }
        if (model.galleryContents != null && !model.galleryContents.isEmpty()) {
            Map<String, Object> galleryMap = new HashMap<>();
            for (GalleryPack hs : model.galleryContents) {
                galleryMap.put(hs.getId(), hs.getPostValues());
            }
            modelMap.put("galleryContents", galleryMap);
        }
        // Add condition Report
        if (model.conditionReports != null && !model.conditionReports.isEmpty()) {
            Map<String, Object> conditionReportsMap = new HashMap<>();
            for (FlatHotspotPack hs : model.conditionReports) {
                conditionReportsMap.put(hs.getId(), hs.getPostValues());
            }

            modelMap.put("conditionReports", conditionReportsMap);
        }
        // Add feature report
        if (model.featureReports != null && !model.featureReports.isEmpty()) {
            Map<String, Object> featureReports = new HashMap<>();
            for (FeaturePack hs : model.featureReports) {
                featureReports.put(hs.getId(), hs.getPostValues());
            }
            modelMap.put("featureReports", featureReports);
        }
        // Add documents
        if (model.documents != null && !model.documents.isEmpty()) {
            Map<String, Object> documents = new HashMap<>();
            for (DocumentPack doc : model.documents.values()) {
                // Keyed by doc.id rather than by the keys of model.documents.
                documents.put(doc.id, doc);
            }
            modelMap.put("documents", documents);
        }
        // Add main Frame
        if (model.mainFrames != null && !model.mainFrames.isEmpty()) {
            Map<String, Object> mainFrames = new HashMap<>();
            for (ModelMainFramePack mf : model.mainFrames.values()) {
                mainFrames.put(mf.getId(), mf.getPostValues());
            }
            modelMap.put("mainFrames", mainFrames);
        }

        // Add other values
        modelMap.put("listingUrl", model.listingUrl);
        modelMap.put("actionContent", model.actionContent);
        modelMap.put("appVersion", model.appVersion);
        modelMap.put("aspectRatio", model.aspectRatio);
        modelMap.put("carType", model.carType);
        modelMap.put("createTimestamp", model.createTimestamp);
        modelMap.put("customFields", model.customFields);
        modelMap.put("dataClassVersion", model.dataClassVersion);
        modelMap.put("degree", model.degree);
        modelMap.put("description", model.description);
        modelMap.put("deviceId", model.deviceId);
        modelMap.put("editVersion", model.editVersion);
        modelMap.put("editedImageInfo", model.editedImageInfo);
        modelMap.put("entertainmentFeatures", model.entertainmentFeatures);
        modelMap.put("firstFrame", model.firstFrame);
        modelMap.put("fixedAspectRatio", model.fixedAspectRatio);
        modelMap.put("frameRate", model.frameRate);
        modelMap.put("hardwareModel", model.hardwareModel);
        modelMap.put("height", model.height);
        modelMap.put("id", model.id);
        modelMap.put("isDeleted", model.isDeleted);
        modelMap.put("isNewCar", model.isNewCar);
        modelMap.put("capturedLens", model.capturedLens);
        modelMap.put("isReversed", model.isReversed);
        modelMap.put("isRightHandDrive", model.isRightHandDrive);
        modelMap.put("isUploaded", model.isUploaded);
        modelMap.put("lastFrame", model.lastFrame);
        modelMap.put("luxuryFeatures", model.luxuryFeatures);
        modelMap.put("name", model.name);
        modelMap.put("operatingSystem", model.operatingSystem);
        modelMap.put("originalData", model.originalData);
        modelMap.put("originalImageInfo", model.originalImageInfo);
        modelMap.put("ownerId", model.ownerId);
        modelMap.put("permissionState", model.permissionState);
        modelMap.put("pin", model.pin);
        modelMap.put("pinTitle", model.pinTitle);
        modelMap.put("safetyFeatures", model.safetyFeatures);
        modelMap.put("size", model.size);
        modelMap.put("status", model.status);
        modelMap.put("thumbFrameNumber", model.thumbFrameNumber);
        modelMap.put("type", model.type);
        modelMap.put("unzipVersion", model.unzipVersion);
        modelMap.put("updateTimestamp", model.updateTimestamp);
        modelMap.put("vinScannerType", model.vinScannerType);
        modelMap.put("width", model.width);
        modelMap.put("isOverallExterior", model.isOverallExterior);
        modelMap.put("undercarriageInputFileName", model.undercarriageInputFileName);
        modelMap.put("verticalType", model.verticalType);
        // setValue replaces the whole model node. Any child not put in modelMap is removed from
        // the database, including collections skipped above for being null or empty.
        dbRef.getModelsRef().child(model.id).setValue(modelMap);
    }

    /**
     * save new model with Hot Spot to DB; the same write as saveNewModelWithHSCR
     *
     * @param model modelPack
     */
    public void saveNewModelWithHS(ModelPack model) {
        saveNewModelWithHSCR(model);
    }

    /**
     * save ModelImage Info to DB
     *
     * @param isOriginal true ,save origin ModelImage Info false ,save modify ModelImage Info
     * @param modelId    modelId
     * @param isReversed true isRe versed and false do not reversed
     * @param size       size of model Image
     * @param list       list of modelImage Info
     */
    public void saveModelImageInfo(boolean isOriginal, String modelId,
                                   boolean isReversed, long size, List<ModelImageInfo> list) {
        Map<String, Object> mM = new HashMap<>();
        // Init new ModelImage Info
        ModelImageInfo imageInfo = new ModelImageInfo();
        Map<String, Object> imageMap = new HashMap<>();
        for (ModelImageInfo info : list) {
            Map<String, Object> map = new HashMap<>();

            map.put("format", info.format);
            map.put("height", info.height);
            map.put("width", info.width);
            map.put("prefix", info.prefix);
            // Every occurrence of "rez" in the prefix is replaced by the format. Two entries that
            // map to the same key keep only the later one.
            imageMap.put(info.prefix.replace("rez", info.format), map);
            if (imageInfo.getRez() < info.getRez()) {
                imageInfo = info;
            }
        }
        // Aspect ratio of the largest image, rounded to 3 decimals
        double aspectRatio = ((imageInfo.width + 1.0) / (imageInfo.height + 1.0));
        double dp = Math.pow(10, 3);
        // Math.round returns a long, and dividing by the double dp restores three decimals.
        aspectRatio = Math.round(aspectRatio * dp) / dp;

        // Put value to hashMap
        mM.put("height", imageInfo.height);
        mM.put("width", imageInfo.width);
        mM.put("size", size);
        mM.put("isReversed", isReversed);
        // height, width, size and isReversed are written at model level in both cases, but only
        // the original branch also writes originalData with the aspect ratio.
        if (isOriginal) {
            mM.put("originalImageInfo", imageMap);
            Map<String, Object> originalData = new HashMap<>();
            originalData.put("aspectRatio", aspectRatio);
            originalData.put("size", size);
            originalData.put("isReversed", isReversed);
            originalData.put("height", imageInfo.height);
            originalData.put("width", imageInfo.width);
            mM.put("originalData", originalData);
        } else {
            mM.put("editedImageInfo", imageMap);
        }
        dbRef.getModelsRef().child(modelId).updateChildren(mM);
    }

    /**
     * Change model to uploaded to DB
     *
     * @param model UploadModelDTO
     */
    public void setModelIsUploaded(final UploadModelDTO model) {
        Map<String, Object> map = new HashMap<>();
        map.put("updateTimestamp", System.currentTimeMillis());
        map.put("isUploaded", true);
        map.put("editVersion", model.editVersion);
        final DatabaseReference data = dbRef.getModelsRef().child(model.id);
        // The listener is attached before the update below is sent, and it stays attached across
        // every change of the model node. Background requests are saved once, only when the stored
        // unzipVersion equals the uploaded editVersion. Until then each change just re-reads the
        // node.
        data.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ModelPack modelPack = new ModelPack();
                modelPack.fillFromDataSnapshot(snapshot);
                if (modelPack.unzipVersion == model.editVersion) {
                    data.removeEventListener(this);
                    saveBackgroundRequests(model.id, model.mModelRequestPack, false);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                data.removeEventListener(this);
            }
        });
        // Marks the model uploaded. This write can itself fire the listener above, but saving
        // requests still waits for the matching unzipVersion.
        dbRef.getModelsRef().child(model.id).updateChildren(map);
    }

    /**
     * upload Automotive model
     *
     * @param model UploadModelDTO
     */
    public void setAutomotiveModelUploaded(UploadModelDTO model) {
        Map<String, Object> map = new HashMap<>();
        map.put("updateTimestamp", System.currentTimeMillis());
        map.put("isUploaded", true);
        map.put("editVersion", model.editVersion);
        dbRef.getModelsRef().child(model.id).updateChildren(map);

    }

    /**
     * saveBackground Requests
     *
     * @param modelId   modelId, requests
     * @param requests  ModelRequestPack
     * @param isPending boolean
     * @return true
     */
    public boolean saveBackgroundRequests(String modelId, RequestPacks.ModelRequestPack requests, boolean isPending) {
        // Nothing is written when there is no request. The processing state is set just before the
        // write.
        if (requests.hasRequest()) {
            if (isPending) {
                requests.setProcessingState("pending");
            } else {
                requests.setProcessingState("requested");
            }
            requests.setRequestTs(System.currentTimeMillis());
            // setValue replaces the whole bgRequest node, so an earlier request for this model is
            // overwritten.
            dbRef.getModelRequestRef(modelId, "bgRequest").setValue(requests);
        }
        // Writes are asynchronous and not awaited, so true does not mean the data reached the
        // server.
        return true;
    }

    /**
     * save Walkaround Video
     *
     * @param modelId          model's ID
     * @param walkaroundVideos walkaroundVideoRequest
     * @return true
     */
    public boolean saveWalkaroundVideo(String modelId, RequestPacks.WalkaroundVideoRequest walkaroundVideos) {
        // An invalid request writes nothing, and the method returns true either way.
        if (walkaroundVideos.isValid()) {
            dbRef.getModelRequestRef(modelId, "walkaroundVideo").setValue(walkaroundVideos);
        }
        return true;
    }

    /**
     * save model's changes
     *
     * @param modelId         modelId
     * @param isReversed      boolean
     * @param firstFrameIndex first Frame Index
     * @param lastFrameIndex  last Frame Index
     * @param rotationDegrees rotation Degrees
     * @return true
     */
    public boolean saveModelChanges(String modelId, boolean isReversed, int firstFrameIndex,
                                    int lastFrameIndex, int rotationDegrees) {
        Map<String, Object> map = new HashMap<>();
        map.put("isReversed", isReversed);
        map.put("firstFrame", firstFrameIndex);
        map.put("lastFrame", lastFrameIndex);
        map.put("degree", rotationDegrees);
        dbRef.getModelsRef().child(modelId).updateChildren(map);
        return true;
    }

    /**
     * Update modelPack status
     *
     * @param model model
     */
    public void updateModelStatus(ModelPack model) {
        Map<String, Object> map = new HashMap<>();
        map.put("status", model.status);
        // Marking a model sold also makes it private. Other statuses leave permissionState as it
        // is.
        if (model.isSold()) {
            map.put("permissionState", "private");
        }
        dbRef.getModelsRef().child(model.id).updateChildren(map);
    }

    /**
     * Update model's properties
     *
     * @param model      model
     * @param isUploaded boolean
     */
    public void updateModelProperties(ModelPack model, boolean isUploaded) {
        // Delete hotspot and custom field then create new
        dbRef.getModelsRef().child(model.id).child("hotspots").removeValue();
        dbRef.getModelsRef().child(model.id).child("customFields").removeValue();
        // init map
        Map<String, Object> map = new HashMap<>();
        map.put("isUploaded", isUploaded);
        map.put("frameRate", model.frameRate);
        map.put("name", model.name);
        map.put("description", model.description);
        map.put("pin", model.pin.trim());
        map.put("pinTitle", model.pinTitle);
        map.put("actionContent", model.actionContent);
        map.put("thumbFrameNumber", model.thumbFrameNumber);
        map.put("isReversed", model.isReversed);
        map.put("permissionState", model.permissionState);
        // Records the current device's id, not the one that created the model.
        map.put("deviceId", AuthRef.getInstance().getDeviceId());
        map.put("status", model.status);

        Map<String, Object> hotspotsMap = new HashMap<>();
        Map<String, Object> customFieldsMap = new HashMap<>();
        Map<String, Object> customFieldsTitleMap = new HashMap<>();
        // Add hotspot
        for (HotspotPack hs : model.hotspots) {
            hs.prepareForSave();
            hs.setIcon(hs.getIconText());
            hotspotsMap.put(hs.getId(), hs);
        }
        map.put("hotspots", hotspotsMap);
        // Add custom fields
        for (String key : model.customFields.keySet()) {
            // Strip html escaped characters before sending to firebase
            String sanitizedValue = stripHtml(model.customFields.get(key));
            String sanitizedKey = stripHtml(key);
            customFieldsMap.put(sanitizedKey, sanitizedValue);
            customFieldsTitleMap.put(sanitizedKey, sanitizedKey);
        }
        map.put("customFields", customFieldsMap);
        map.put("isReversed", model.isReversed);
        map.put("firstFrame", model.firstFrame);
        map.put("lastFrame", model.lastFrame);
        map.put("degree", model.degree);
        // hotspots and customFields are replaced as whole children by these maps.
        dbRef.getModelsRef().child(model.id).updateChildren(map);
    }

    /**
     * Update modelPack post
     *
     * @param modelId model's ID
     * @param values  posts
     */
    public void updateModelPost(String modelId, Map<String, Object> values) {
        // A null or empty id writes nothing.
        if (modelId != null && !modelId.isEmpty()) {
            dbRef.getModelsRef().child(modelId).updateChildren(values);
        }
    }

    /**
     * update ModelInfo
     *
     * @param model modelPack
     */
    public void updateModelInfo(ModelPack model) {
        Map<String, Object> map = new HashMap<>();
        map.put("pin", model.pin.trim());
        map.put("name", model.name);
        map.put("description", model.description);
        map.put("status", model.status);
        Map<String, Object> customFieldsMap = new HashMap<>();
        Map<String, Object> customFieldsTitleMap = new HashMap<>();
        // Keys are stripped too. Two keys that become equal after stripping keep only the later
        // value.
        for (String key : model.customFields.keySet()) {
            // Strip html escaped characters before sending to firebase
            String sanitizedValue = stripHtml(model.customFields.get(key));
            String sanitizedKey = stripHtml(key);
            customFieldsMap.put(sanitizedKey, sanitizedValue);
        }
        // customFields is replaced as a whole, so fields missing from model.customFields are
        // dropped.
        map.put("customFields", customFieldsMap);
        dbRef.getModelsRef().child(model.id).updateChildren(map);

    }

    /**
     * Update model's featuredReports
     *
     * @param model modelPack
     */
    public void updateModelFeatureReport(ModelPack model) {
        Map<String, Object> map = new HashMap<>();

        for (FeaturePack hs : model.featureReports) {
            map.put(hs.getId(), hs);
        }

        // setValue replaces the whole featureReports child with this list. Reports not in the list
        // are removed, and an empty list leaves no featureReports at all.
        dbRef.getModelsRef().child(model.id).child("featureReports").setValue(map);
    }

    /**
     * Update model's Hot Spots
     *
     * @param model          model
     * @param oldHotspotList hotSpot's list
     */
    public void updateModelHotspots(ModelPack model, List<HotspotPack> oldHotspotList) {
        HotspotPack masterInteriorHotspotPack = model.getDefaultHotspot("sphere");
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> hotspotsMap = new HashMap<>();
        Map<String, Object> galleryMap = new HashMap<>();

        // If a photo in the gallery belongs to a hotspot then remove it from the gallery
        for (GalleryPack gcp : model.galleryContents) {
            // Only the id is set on this probe, so contains() finds a hotspot only if HotspotPack
            // equality matches on the id.
            HotspotPack hs = new HotspotPack();
            hs.setId(gcp.getId());
            if (model.hotspots.contains(hs)) {
                // A null value means this gallery entry is absent from the written
                // galleryContents.
                galleryMap.put(gcp.getId(), null);
            } else {
                galleryMap.put(gcp.getId(), gcp);
            }
        }

        for (HotspotPack oldHS : model.hotspots) {
            oldHS.prepareForSave();
            oldHS.setIcon(oldHS.getIconText());
            // Hotspots on the 360 image are exterior, the others interior
            if ("360Image".equals(oldHS.getParentId())) {
                oldHS.setGalleryType("exterior");
            } else {
                oldHS.setGalleryType("interior");
            }
            hotspotsMap.put(oldHS.getId(), oldHS);
        }

        // If a old hotspots does not exist in the list of hotspots then delete it from models
        for (HotspotPack oldHS : oldHotspotList) {
            if (!model.hotspots.contains(oldHS)) {
                hotspotsMap.put(oldHS.getId(), null);
                if (oldHS.isMasterInterior()) {
                    // The master interior was removed: attach sphere hotspots to the default
                    // hotspot if there is one, otherwise reset their position
                    Boolean isValidMainFrame = masterInteriorHotspotPack != null;
                    for (HotspotPack sphereHs : model.getSphereHotspots()) {
                        if (isValidMainFrame) {
                            sphereHs.setParentId(masterInteriorHotspotPack.getId());
                        } else {
                            sphereHs.setLatitude(0);
                            sphereHs.setLongitude(0);
                            sphereHs.setTop(0.0D);
                            sphereHs.setLeft(0.0D);
                        }
                    }
                }
            }
        }

        // updateChildren replaces each of these two children as a whole. The stored hotspots and
        // galleryContents become exactly these maps, and entries set to null are left out.
        map.put("galleryContents", galleryMap);
        map.put("hotspots", hotspotsMap);
        dbRef.getModelsRef().child(model.id).updateChildren(map);
    }

    /**
     * update 2D Condition into DB
     *
     * @param model          model
     * @param oldHotspotList hotSpot's list
     * @param hotspotList    list
     */
    public void update2DCondition(ModelPack model, List<FlatHotspotPack> oldHotspotList,
                                  List<FlatHotspotPack> hotspotList) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> hotspotsMap = new HashMap<>();

        // If a old hotspots does not exist in the list of hotspots then delete it from models
        for (FlatHotspotPack oldHS : oldHotspotList) {
            if (!hotspotList.contains(oldHS)) {
                hotspotsMap.put(oldHS.getId(), null);
            }
        }

        for (FlatHotspotPack hs : hotspotList) {
            hotspotsMap.put(hs.getId(), hs);
        }

        // conditionReports is replaced as a whole by this map, so the stored reports become
        // exactly hotspotList.
        map.put("conditionReports", hotspotsMap);
        dbRef.getModelsRef().child(model.id).updateChildren(map);
    }

    /**
     * removeTheModel to RecycleBin
     *
     * @param saveManager save Manager
     * @param model       modelPack
     * @return true
     */
    public boolean moveToRecycleBinModel(SaveManager saveManager, ModelPack model) {
        // Local files are deleted before the database flag is set. The model node itself is kept,
        // marked deleted and private.
        saveManager.deleteAllRelatedModelFile(model);
        // Put value into map
        Map<String, Object> map = new HashMap<>();
        map.put("isDeleted", true);
        map.put("permissionState", "private");

        dbRef.getModelsRef().child(model.id).updateChildren(map);
        return true;
    }

    /**
     * removeTheModel LRecycleBin
     *
     * @param modelId model 's id
     * @return true
     */
    public boolean deleteLogical(String modelId) {
        // Put value into map
        Map<String, Object> map = new HashMap<>();
        // Soft delete: the node stays, flagged deleted and made private, with no local files
        // touched.
        map.put("isDeleted", true);
        map.put("permissionState", "private");
        dbRef.getModelsRef().child(modelId).updateChildren(map);
        return true;
    }

    /**
     * change model 's thumbnail
     *
     * @param model       ModelPack
     * @param frameNumber frameNumber
     */
    public void changeModelThumbnail(ModelPack model, int frameNumber) {
        // Put value into map
        Map<String, Object> map = new HashMap<>();
        map.put("thumbFrameNumber", frameNumber);
        dbRef.getModelsRef().child(model.id).updateChildren(map);
    }

    /**
     * update model's name
     *
     * @param model modelPack
     * @param name  model name
     */
    public void updateModelName(ModelPack model, String name) {
        // Strip html escaped characters before sending to firebase
        String sanitizedName = stripHtml(name);
        // Put value into map
        Map<String, Object> map = new HashMap<>();
        map.put("name", sanitizedName);
        dbRef.getModelsRef().child(model.id).updateChildren(map);
    }

    // Automotive models

    /**
     * update Automotive Model (change number of frames)
     *
     * @param modelId        model's Id
     * @param countFrame     number of frames (new)
     * @param thumbFrameName thumbnail's frame name
     */
    public void updateAutomotiveModel(String modelId, int countFrame,
                                      int thumbFrameName) {
        // Put value into map
        Map<String, Object> map = new HashMap<>();
        // Frames are zero-based. The thumbnail is clamped to the last frame, e.g. countFrame 36
        // with thumbnail 40 gives lastFrame 35 and thumbFrameNumber 35.
        map.put("lastFrame", countFrame - 1);
        map.put("frameRate", countFrame);
        map.put("thumbFrameNumber", Math.min(thumbFrameName, countFrame - 1));

        dbRef.getModelsRef().child(modelId).updateChildren(map);
    }

    /**
     * update video source 's model
     *
     * @param modelId     model 's ID
     * @param newFrameNum number of frames
     */
    public void updateVideoSourceModel(String modelId, int newFrameNum) {
        // Put value into map
        Map<String, Object> map = new HashMap<>();
        map.put("lastFrame", newFrameNum - 1);
        map.put("frameRate", newFrameNum);
        // The middle frame becomes the thumbnail, e.g. 36 frames give lastFrame 35 and thumbnail
        // 18, and 37 frames also give 18.
        map.put("thumbFrameNumber", newFrameNum / 2);
        dbRef.getModelsRef().child(modelId).updateChildren(map);
    }

    /**
     * update 's model 's hot spot
     *
     * @param model       model
     * @param hotspotPack hotspotPack
     * @return ModelPack
     */
    public ModelPack updateHotspot(ModelPack model, HotspotPack hotspotPack) {
        Map<String, Object> map = new HashMap<>();
        for (HotspotPack hs : model.hotspots) {
            // Only the first hotspot with a matching id is updated. Without a match nothing is
            // written and the model is returned unchanged.
            if (TextUtils.equals(hs.getId(), hotspotPack.getId())) {
                // prepareForSave runs before the new content is copied in, so it acts on the
                // stored values, not the incoming ones.
                hs.prepareForSave();
                hs.setTextContent(hotspotPack.getTextContent());
                hs.setUrlContent(hotspotPack.getUrlContent());
                hs.setFilename(hotspotPack.getFilename());
                hs.setIcon(hotspotPack.getIcon());
                hs.setColor(hotspotPack.getColor());
                dbRef.getModelRef(model.ownerId, model.id).child("hotspots")
                        .child(hotspotPack.getId()).setValue(hs);
                break;
            }
        }
        return model;
    }

    /**
     * update or Insert gallery's model
     *
     * @param model       model
     * @param hotspotPack hotspotPack
     * @return ModelPack
     */
    public ModelPack insertOrUpdateGallery(ModelPack model, HotspotPack hotspotPack) {
        Map<String, Object> map = new HashMap<>();
        for (GalleryPack gcp : model.galleryContents) {
            // An existing entry gets only its text and filename updated. Its content type and
            // gallery type are kept.
            if (TextUtils.equals(gcp.getId(), hotspotPack.getId())) {
                gcp.setTextContent(hotspotPack.getTextContent());
                gcp.setFilename(hotspotPack.getFilename());
                dbRef.getModelRef(model.ownerId, model.id).child("galleryContents")
                        .child(gcp.getId()).setValue(gcp);

                return model;
            }
        }
        // With no match a new gallery entry is created, with its gallery type taken from the
        // hotspot's location.
        GalleryPack galleryPack = new GalleryPack();
        galleryPack.setId(hotspotPack.getId());
        galleryPack.setTextContent(hotspotPack.getTextContent());
        galleryPack.setContentType(hotspotPack.getContentType());
        galleryPack.setFilename(hotspotPack.getFilename());
        galleryPack.setGalleryType(hotspotPack.getLocation());
        dbRef.getModelRef(model.ownerId, model.id).child("galleryContents")
                .child(galleryPack.getId()).setValue(galleryPack);
        // Update local list
        model.galleryContents.add(galleryPack);
        return model;
    }

    /**
     * update promotional's model
     *
     * @param model       model
     * @param hotspotPack hotspotPack
     * @return ModelPack
     */
    public ModelPack updatePromotional(ModelPack model, HotspotPack hotspotPack) {
        // Unlike the gallery, a promotional entry is only updated, never inserted when missing.
        for (GalleryPack gcp : model.promotionalContents) {
            if (TextUtils.equals(gcp.getId(), hotspotPack.getId())) {
                gcp.setTextContent(hotspotPack.getTextContent());
                gcp.setFilename(hotspotPack.getFilename());
                dbRef.getModelRef(model.ownerId, model.id).child("promotionalContents")
                        .child(gcp.getId()).setValue(gcp);
                break;
            }
        }
        return model;
    }

    /**
     * Delete a hotspot of model
     *
     * @param model model
     * @param id    model's id
     * @return modelPack
     */
    public ModelPack deleteHotspot(ModelPack model, String id) {
        Map<String, Object> map = new HashMap<>();
        // A null value in updateChildren deletes that hotspot child.
        map.put(id, null);
        // If delete exterior image then delete related interior as well
        for (HotspotPack hs : model.hotspots) {
            // Direct children of the deleted hotspot, matched by parentId, are removed with it.
            // Deeper descendants are not followed.
            if (TextUtils.equals(hs.getParentId(), id)) {
                map.put(hs.getId(), null);
            }
        }
        // Delete hotspot at firebase
        dbRef.getModelRef(model.ownerId, model.id).child("hotspots").updateChildren(map);
        // Delete hotspot at local
        for (String key : map.keySet()) {
            HotspotPack hotspotPack = new HotspotPack();
            hotspotPack.setId(key);
            model.hotspots.remove(hotspotPack);
        }
        return model;
    }

    /**
     * editModelDocTitle into DB
     *
     * @param model model
     * @param doc   DocumentPack
     * @return true
     */
    public boolean editModelDocTitle(ModelPack model, DocumentPack doc) {
        dbRef.getModelRef(model.ownerId, model.id)
                .child("documents").child(doc.id).setValue(doc);
        // setValue replaces the whole document node with this pack.
        return true;
    }

    /**
     * add doc into model
     *
     * @param model model
     * @param doc   DocumentPack
     * @return true
     */
    public boolean addModelDoc(ModelPack model, DocumentPack doc) {
        dbRef.getModelRef(model.ownerId, model.id)
                .child("documents").child(doc.id).setValue(doc);
        return true;
    }

    /**
     * remove doc into model
     *
     * @param model model
     * @param doc   DocumentPack
     * @return true
     */
    public boolean removeModelDoc(ModelPack model, DocumentPack doc) {
        dbRef.getModelRef(model.ownerId, model.id)
                .child("documents").child(doc.id).removeValue();
        return true;
    }

    /**
     * Delete gallery into DB
     *
     * @param model       model
     * @param hotspotPack hotspotPack
     * @return ModelPack
     */
    public ModelPack deleteGallery(ModelPack model, String hotspotPack) {
        dbRef.getModelRef(model.ownerId, model.id)
                .child("galleryContents").child(hotspotPack).removeValue();
        // Delete from local
        GalleryPack hotspot = new GalleryPack();
        hotspot.setId(hotspotPack);
        // Removal from the local list depends on GalleryPack equality matching on the id set
        // above.
        model.galleryContents.remove(hotspot);
        return model;
    }

    /**
     * Delete Promotional into DB
     *
     * @param model       model
     * @param hotspotPack hotspotPack
     * @return ModelPack
     */
    public ModelPack deletePromotional(ModelPack model, String hotspotPack) {
        dbRef.getModelRef(model.ownerId, model.id)
                .child("promotionalContents").child(hotspotPack).removeValue();
        // Delete from local
        GalleryPack hotspot = new GalleryPack();
        hotspot.setId(hotspotPack);
        model.promotionalContents.remove(hotspot);
        return model;
    }

    //====== Follow

    /**
     * Follow a user: each side lists the other, valued with the time of following
     *
     * @param userId the followed user's id
     */
    public void follow(String userId) {
        String myId = AuthRef.getInstance().getUserId();
        long timestamp = System.currentTimeMillis();
        dbRef.getFollowingRef(myId).child(userId).setValue(timestamp);
        dbRef.getFollowersRef(userId).child(myId).setValue(timestamp);
    }

    /**
     * Unfollow a user: both entries written by follow are removed
     *
     * @param userId the followed user's id
     */
    public void unfollow(String userId) {
        String myId = AuthRef.getInstance().getUserId();
        dbRef.getFollowingRef(myId).child(userId).removeValue();
        dbRef.getFollowersRef(userId).child(myId).removeValue();
    }

    //====== Comment

    /**
     * Post a comment by the signed-in user on a model
     *
     * @param ownerId model owner's id
     * @param modelId model's id
     * @param content comment text
     * @return the saved comment, with its model set
     */
    public CommentPack postComment(String ownerId, String modelId, String content) {
        DatabaseReference ref = dbRef.getCommentsRef(ownerId, modelId);
        CommentPack comment = new CommentPack();
        comment.id = ref.push().getKey();
        comment.ownerId = AuthRef.getInstance().getUserId();
        comment.content = stripHtml(content);
        comment.timestamp = System.currentTimeMillis();
        comment.modelId = modelId;
        comment.modelOwnerId = ownerId;
        ref.child(comment.id).setValue(comment);
        return comment;
    }

    /**
     * Mark a comment deleted and record who deleted it; its model must be set on the pack
     *
     * @param comment comment to delete
     */
    public void deleteComment(CommentPack comment) {
        Map<String, Object> map = new HashMap<>();
        map.put(CommentPack.IS_DELETED, true);
        map.put(CommentPack.DELETE_OWNER, AuthRef.getInstance().getUserId());
        dbRef.getCommentsRef(comment.modelOwnerId, comment.modelId).child(comment.id).updateChildren(map);
    }

    //====== Album

    /**
     * save new album into DB
     *
     * @param name model 's name
     */
    public void saveNewAlbum(String name) {
        // Init album , album Pack
        AlbumPack album = new AlbumPack();
        album.name = name;
        album.createTimestamp = System.currentTimeMillis();
        // The album is owned by the currently signed-in user.
        album.ownerId = AuthRef.getInstance().getUserId();
        album.dataClassVersion = 0;
        // The push key is generated locally, before and without any network round trip.
        album.id = dbRef.getAlbumsRef().push().getKey();
        dbRef.getAlbumsRef().child(album.id).setValue(album);
    }

    /**
     * add a model to an album, keyed by the model id; the album pack is updated too
     *
     * @param album album
     * @param model model
     */
    public void addToAlbum(AlbumPack album, ModelPack model) {
        AlbumModelPack item = new AlbumModelPack();
        item.id = model.id;
        item.ownerId = model.ownerId;
        item.order = album.models.size();
        item.timestamp = System.currentTimeMillis();
        dbRef.getUserAlbumRef(album.ownerId, album.id).child(AlbumPack.MODELS).child(model.id).setValue(item);
        album.models.put(model.id, item);
    }

    /**
     * remove a model from an album; the album pack is updated too
     *
     * @param album album
     * @param model model
     */
    public void removeFromAlbum(AlbumPack album, ModelPack model) {
        dbRef.getUserAlbumRef(album.ownerId, album.id).child(AlbumPack.MODELS).child(model.id).removeValue();
        album.models.values().removeIf(item -> item.id.equals(model.id));
    }

    /**
     * delete undercarriage vid from DB
     *
     * @param vidId Id
     */
    public void deleteUndercarriageVid(String vidId) {
        dbRef.getUndercarriageRef().child(vidId).removeValue();
    }

    /**
     * save or Update Undercarriage Vid into DB
     *
     * @param pack UndercarriageVidPack
     * @return vidId string
     */
    public String saveOrUpdateUndercarriageVid(UndercarriageVidPack pack) {
        // getId() must be non-null. An empty id gets a locally generated push key before the
        // write.
        if (pack.getId().isEmpty()) {
            // Put a new value into
            pack.setId(dbRef.getUndercarriageRef().push().getKey());
        }
        // set value
        dbRef.getUndercarriageRef().child(pack.getId()).setValue(pack);
        return pack.getId();
    }

    /**
     * set undercarriage Vid Uploaded into DB
     *
     * @param pack UndercarriageVidPack
     */
    public void setUndercarriageVidUploaded(UndercarriageVidPack pack) {
        Map<String, Object> updates = new HashMap<>();
        // The storage path is set on the pack before both writes, so the video node and the
        // request carry the same path.
        pack.setVideoFullPath(StorageRef.getInstance().getUndercarriageFilePath(pack));
        pack.setVideoStatus("requested");
        updates.put("videoStatus", pack.getVideoStatus());
        updates.put("videoFullPath", pack.getVideoFullPath());
        // The video node and the request are two separate writes and are not applied atomically.
        dbRef.getUndercarriageRef().child(pack.getId()).updateChildren(updates);

        // Each call adds a new request under this video's id, keyed by a fresh push key. Earlier
        // requests are kept.
        DatabaseReference requestRef = dbRef.getUserRequestRef("undercarriage").child(pack.getId());
        String requestId = requestRef.push().getKey();
        Map<String, Object> request = new HashMap<>();
        request.put("id", requestId);
        request.put("ts", System.currentTimeMillis());
        request.put("status", "requested");
        request.put("carType", pack.getCarType());
        request.put("inputVideoPath", pack.getVideoFullPath());
        requestRef.child(requestId).setValue(request);
    }

    /**
     * Save new SingleImage Bg Remove into DB
     *
     * @param singleImageBgRequest singleImageBgRequest
     * @param listener             onCompleteListener
     */
    public void saveNewSingleImageBgRemoveRequest(RequestPacks.SingleImageBgRequest singleImageBgRequest,
                                                  OnCompleteListener listener) {
        // The listener receives the write's completion. The request's id must already be set, e.g.
        // from getNewSingleImageBgRemove.
        dbRef.getSingleImageBgRemoveRequest().child(singleImageBgRequest.getId())
                .setValue(singleImageBgRequest).addOnCompleteListener(listener);
    }

    /**
     * set UpDate Album into DB
     *
     * @param album albumPack
     */
    public void updateAlbum(AlbumPack album) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", album.name);
        map.put("order", album.order);
        map.put("permissionState", album.permissionState);
        dbRef.getAlbumsRef().child(album.id).updateChildren(map);
    }

    /**
     * Request restoring the model to its original
     *
     * @param model Model
     */
    public void backToOriginal(ModelPack model) {
        // Only sets a request flag. The model data itself is not changed here.
        dbRef.getModelRequestRef(model.id, "backToOriginal").child("requested").setValue(true);
    }

    /**
     * Delete Frame from model into DB
     *
     * @param model       model
     * @param frameNumber frameNumber
     */
    public void deleteFrame(ModelPack model, int frameNumber) {
        // We set value
        dbRef.getModelRequestRef(model.ownerId, model.id, "deleteFrames")
                .setValue(String.valueOf(frameNumber));
    }

    /**
     * duplicate Model
     *
     * @param model Model
     * @return true
     */
    public boolean duplicate(ModelPack model) {
        dbRef.getModelRequestRef(model.id, "copyModel").child("requested").setValue(true);
        return true;
    }

    /**
     * Blur Plate on Model
     *
     * @param model Model
     * @return true
     */
    public boolean blurPlate(ModelPack model) {
        dbRef.getModelRequestRef(model.ownerId, model.id, "plateRemove")
                .child("requested").setValue(true);
        return true;
    }

    /**
     * Request background removal, blur or alignment of a stored model
     *
     * @param modelId                    model's id
     * @param bgActions                  requested background actions
     * @param isImageBackgroundRequested whether an image background is requested
     */
    public void requestAutoRemoveBlurBgAlign(String modelId, String bgActions, boolean isImageBackgroundRequested) {
        Map<String, Object> request = new HashMap<>();
        request.put("bgActions", bgActions);
        request.put("isImageBackgroundRequested", isImageBackgroundRequested);
        request.put("requestTs", System.currentTimeMillis());
        dbRef.getModelRequestRef(modelId, "autoRemoveBlurBgAlign").setValue(request);
    }

    /**
     * Get new request id for advance Vin Decipher
     *
     * @return key string
     */
    public String getAdvanceVinDecipherRequestId() {
        return dbRef.getAdvanceVinDecipherRequestRef().push().getKey();
    }

    /**
     * set Advance Vin Decipher Request into DB
     *
     * @param requestId requestId
     * @param modelId   model's id
     * @param vin       vin scanner
     */
    public void setAdvanceVinDecipherRequest(String requestId, String modelId, String vin) {
        Map<String, Object> request = new HashMap<>();
        request.put("os", "android");
        request.put("vin", vin);
        request.put("status", "");
        // status starts as an empty string. requestId is expected to come from
        // getAdvanceVinDecipherRequestId.
        request.put("modelId", modelId);
        request.put("uid", AuthRef.getInstance().getUserId());
        dbRef.getAdvanceVinDecipherRequestRef().child(requestId).setValue(request);
    }

    /**
     * update Vertical Setting into DB
     *
     * @param verticalType vertical
     * @param key          key
     * @param value        value
     */
    public void updateVerticalSetting(String verticalType, String key, Object value) {
        DbVerticals dbVerticals = new DbVerticals(verticalType);
        Map<String, Object> map = new HashMap<>();
        // updateChildren treats a key containing "/" as a path, so a nested setting can be updated
        // alone. lastEditor is stamped on every change.
        map.put(key, value);
        // Add last editor
        map.put("lastEditor", Utility.getLastEditor());
        dbVerticals.getVerticalSettings().updateChildren(map);
    }

    /**
     * update HotSpot Template Attr into DB
     *
     * @param vertical    vertical
     * @param cameraAttrs HashMap
     * @param templates   ArrayList
     * @param verticalKey string
     */
    public void updateHotspotTemplateAttr(String vertical, HashMap<String, String> cameraAttrs,
                                          ArrayList<HSPack> templates, String verticalKey) {
        DbVerticals dbVerticals = new DbVerticals(vertical);
        DatabaseReference reference = dbVerticals.getVerticalSettings();
        Map<String, Object> deviceCameraMap = new HashMap<>();
        for (Map.Entry<String, String> attr : cameraAttrs.entrySet()) {
            deviceCameraMap.put(attr.getKey(), attr.getValue());
        }
        // Camera attributes are merged under this device's key, and other devices' entries are
        // kept.
        reference.child("hotspotCameraType").child(
                DeviceNameManager.getDeviceNameAsKey()).updateChildren(deviceCameraMap);

        String key;

        // Maps the vertical key to the settings child holding its templates. Any other value gives
        // an empty key.
        if (verticalKey.equals("exteriors")) {
            key = "exPhotosSetting";
        } else if (verticalKey.equals("panoramas")) {
            key = "panoramaPhotosSetting";
        } else if (verticalKey.equals("interiors")) {
            key = "inPhotosSetting";
        } else if (verticalKey.equals("overall_exteriors")) {
            key = "overallExPhotosSettings";
        } else {
            key = "";
        }
        Map<String, Object> updates = new HashMap<>();
        for (HSPack template : templates) {
            // Slash-separated keys update only these four leaves of each template. Other fields
            // stored under a template are kept.
            updates.put(key + "/" + template.getId() + "/id", template.getId());
            updates.put(key + "/" + template.getId() + "/order", template.getOrder());
            updates.put(key + "/" + template.getId() + "/isHidden", template.isHidden);
            updates.put(key + "/" + template.getId() + "/isDisable", template.isDisable);
        }

        updates.put("lastEditor", Utility.getLastEditor());
        reference.updateChildren(updates);
    }

    /**
     * update Free Credit Review into DB
     *
     * @param reviewPack ReviewPack
     */
    public void updateFreeCreditReview(FreeCreditPacks.ReviewPack reviewPack) {
        Map<String, Object> update = new HashMap<>();
        update.put("lastUpdateTs", System.currentTimeMillis());
        // A path key updates only imageFullPath inside review and keeps the review's other fields.
        update.put("review/imageFullPath", reviewPack.getReview().getImageFullPath());

        DatabaseReference reference = dbRef.getFreeCreditRef("reviews").child(reviewPack.getId());
        reference.updateChildren(update);
    }

    /**
     * update General Setting into DB
     *
     * @param generalPack          UserSettingPack
     * @param changeResizePromoRef boolean
     */
    public void updateGeneralSetting(UserSettingPack generalPack, boolean changeResizePromoRef) {
        // General settings are always written under the "cars" vertical, whatever vertical is in
        // use.
        DbVerticals dbVerticals = new DbVerticals("cars");

        Map<String, Object> updates = new HashMap<>();
        // Languages
        updates.put("captureLanguage/id", generalPack.getCaptureLanguage().getId());
        updates.put("captureLanguage/title", generalPack.getCaptureLanguage().getTitle());
        // TFA for settings
        updates.put("isSettingsTFAEnabled", generalPack.isSettingsTFAEnabled);
        updates.put("defaultFixedAspectRatio", generalPack.getDefaultFixedAspectRatio());
        updates.put("modelSize", generalPack.getModelSize());

        dbVerticals.getGeneralUserSettings().updateChildren(updates);

        // this is for auto resize photo
        if (changeResizePromoRef) {
            // The aspect ratio request is a separate write, sent only when the flag is set.
            dbRef.getUserRequestRef("resizePromotionalPhotos").child("aspectRatio")
                    .setValue(generalPack.getDefaultFixedAspectRatio());
        }
    }

    /**
     * update 360 Spin Camera into DB
     *
     * @param vertical vertical
     * @param value    string
     */
    public void update360SpinCamera(String vertical, String value) {
        DbVerticals dbVerticals = new DbVerticals(vertical);
        String key = DeviceNameManager.getDeviceNameAsKey();
        Map<String, Object> updates = new HashMap<>();
        updates.put("ex360CameraType/" + key, value);
        // This local variable hides the dbRef field for the rest of the method.
        DatabaseReference dbRef = dbVerticals.getVerticalSettings();
        dbRef.updateChildren(updates);
    }

    /**
     * update Vertical Setting into DB
     *
     * @param vertical vertical
     * @param setting  UserSettingPack
     */
    public void updateVerticalSetting(String vertical, UserSettingPack setting) {
        DbVerticals dbVerticals = new DbVerticals(vertical);
        String deviceName = DeviceNameManager.getDeviceNameAsKey();
        Map<String, Object> update = new HashMap<>();
        update.put("lastEditor", Utility.getLastEditor());
        update.put("defaultFixedAspectRatio", setting.getDefaultFixedAspectRatio());
        update.put("defaultThumbNumber", setting.getDefaultThumbNumber());
        // Devices
        update.put("ex360CameraType/" + deviceName, setting.getEx360CameraType());
        update.put("isHdrDisable/" + deviceName, setting.isHdrDisable);
        // The type of model based on production location
        update.put("productionType", setting.getProductionType());
        update.put("isRightHandDrive", setting.isRightHandDrive);
        // CaptureType
        update.put("captureType", setting.getCaptureType());
        update.put("capturePermissionState", setting.getCapturePermissionState());
        // Default hotspot icons
        update.put("defaultHotspotIcon", setting.getDefaultHotspotIcon());
        update.put("defaultHotspotColor", setting.getDefaultHotspotColor());
        // Blur plate
        update.put("isAutoBlurPlate", setting.isAutoBlurPlate);
        // Hide glass
        update.put("isRemoveGlassDisabled", setting.isRemoveGlassDisabled);
        // Interior type
        update.put("interiorCaptureType", setting.getInteriorCaptureType());
        update.put("isInteriorCaptureDisabled", setting.isInteriorCaptureDisabled);
        // Overall exterior photos
        update.put("isOverallExPhotosDisable", setting.isOverallExPhotosDisable);
        update.put("overallExPhotosType", setting.getOverallExPhotosType());
        update.put("bgOverallExPhotosType", setting.bgOverallExPhotosType);
        // Hide 3d capture
        update.put("isExPhotosDisable", setting.isExPhotosDisable);
        update.put("isInPhotosDisable", setting.isInPhotosDisable);
        update.put("isPanoramaPhotosDisable", setting.isPanoramaPhotosDisable);
        update.put("isPromotionalImagesDisable", setting.isPromotionalImagesDisable);

        // Hide auto color correction and glo Add on
        update.put("isColorCorrectionDisabled", setting.isColorCorrectionDisabled);
        update.put("exteriorGloFilterValue", setting.getExteriorGloFilterValue());
        update.put("hotspotGloFilterValue", setting.getHotspotGloFilterValue());

        // Condition 2d
        update.put("exConditionType", setting.getExConditionType());
        update.put("defaultConditionIcon", setting.getDefaultConditionIcon());
        update.put("defaultConditionColor", setting.getDefaultConditionColor());
        update.put("isExConditionDisable", setting.isExConditionDisable);
        update.put("isInConditionDisable", setting.isInConditionDisable);

        // Feature Report
        update.put("isFeatureDisable", setting.isFeatureDisable);

        // Car specs
        update.put("isCarSpecsDisable", setting.isCarSpecsDisable);

        // Vin
        update.put("isVinCorrectionDisabled", setting.isVinCorrectionDisabled);
        update.put("isAdvanceVinDecipherEnabled", setting.isAdvanceVinDecipherEnabled);

        // Scan Docs
        update.put("isRenleDorEnabled", setting.isRenleDorEnabled);

        // Background Vertical Title
        update.put("vtBackgroundFullPath", setting.getVtBackgroundFullPath());
        update.put("vtBackgroundTitle", setting.getVtBackgroundTitle());
        update.put("rawBackgroundFullPath", setting.getRawBackgroundFullPath());
        // This local variable hides the dbRef field for the rest of the method.
        DatabaseReference dbRef = dbVerticals.getVerticalSettings();
        dbRef.updateChildren(update);
    }

    /**
     * Update User Setting Feature into DB
     *
     * @param verticalPath vertical path
     * @param featuresMap  featuresMap
     */
    public void updateUserSettingFeatures(String verticalPath, HashMap<String, Boolean> featuresMap) {
        DbVerticals dbVerticals = new DbVerticals(verticalPath);
        Map<String, Object> updates = new HashMap<>();
        updates.put("lastEditor", Utility.getLastEditor());
        for (String key : featuresMap.keySet()) {
            // Each feature updates only its own entry under featureReportSetting, and features not
            // in the map are kept.
            updates.put("featureReportSetting/" + key, featuresMap.get(key));
        }
        dbVerticals.getVerticalSettings().updateChildren(updates);
    }

    //====== User settings (for cars the vertical settings are the user settings)

    /**
     * update one user setting into DB
     *
     * @param key   key
     * @param value value
     */
    public void updateUserSetting(String key, Object value) {
        updateVerticalSetting("cars", key, value);
    }

    /**
     * update the banner settings into DB
     *
     * @param setting UserSettingPack
     */
    public void updateBannerSetting(UserSettingPack setting) {
        Map<String, Object> update = new HashMap<>();
        update.put("lastEditor", Utility.getLastEditor());
        update.put("isTopBannerEnable", setting.isTopBannerEnable);
        update.put("topBannerFilename", setting.getTopBannerFilename());
        update.put("isBottomBannerEnable", setting.isBottomBannerEnable);
        update.put("bottomBannerFilename", setting.getBottomBannerFilename());
        dbRef.getUserSettingRef().updateChildren(update);
    }

    /**
     * update the overall exterior photo settings into DB, each under its id
     *
     * @param photos list of OEPack
     */
    public void updateOverallExSettings(ArrayList<OEPack> photos) {
        Map<String, Object> update = new HashMap<>();
        for (OEPack photo : photos) {
            String path = "overallExPhotosSettings/" + photo.getId() + "/";
            update.put(path + "id", photo.getId());
            update.put(path + "order", photo.getOrder());
            update.put(path + "displayOrder", photo.getDisplayOrder());
            update.put(path + "isHidden", photo.isHidden);
            update.put(path + "isDisable", photo.isDisable);
        }
        update.put("lastEditor", Utility.getLastEditor());
        dbRef.getUserSettingRef().updateChildren(update);
    }

    /**
     * Get a new promotional photo id
     *
     * @return key string
     */
    public String getNewPromotionalPhotoId() {
        return dbRef.getUserSettingRef().child("promotionImages").push().getKey();
    }

    /**
     * update the promotional photos and view step into DB. Photos are keyed by their order, so
     * the entries of the old settings are cleared before the new ones are written.
     *
     * @param oldSetting settings as last saved
     * @param setting    settings to save
     */
    public void updatePromotionalPhotos(UserSettingPack oldSetting, UserSettingPack setting) {
        Map<String, Object> update = new HashMap<>();
        for (PromotionalPhotoPack photo : oldSetting.getPromotionImages()) {
            update.put("promotionImages/" + photo.getOrder(), null);
        }
        for (PromotionalPhotoPack photo : setting.getPromotionImages()) {
            Map<String, Object> values = new HashMap<>();
            values.put("id", photo.getId());
            values.put("fullPath", photo.getFullPath());
            values.put("isDisabled", photo.isDisabled);
            values.put("title", photo.getTitle());
            update.put("promotionImages/" + photo.getOrder(), values);
        }
        update.put("promotionalViewStep", setting.getPromotionalViewStep());
        update.put("lastEditor", Utility.getLastEditor());
        dbRef.getUserSettingRef().updateChildren(update);
    }

    //====== Model template custom fields

    private DatabaseReference getTemplateFieldsRef() {
        return dbRef.getDefaultModelTemplateRef(AuthRef.getInstance().getUserId()).child(ModelTemplatePack.FIELDS);
    }

    /**
     * add a custom field to the user's default template
     *
     * @param id             field id, or null for a new one
     * @param title          title
     * @param mappingKey     mapping key
     * @param isEditable     whether the user may edit it
     * @param validationRule validation rule
     * @param order          order, also used as input order
     * @return the saved field
     */
    public ModelCustomFieldPack addCustomFieldToTemplate(String id, String title, String mappingKey,
                                                         boolean isEditable, String validationRule, int order) {
        DatabaseReference fields = getTemplateFieldsRef();
        ModelCustomFieldPack field = new ModelCustomFieldPack();
        field.id = (id != null) ? id : fields.push().getKey();
        field.title = title;
        field.mappingKey = mappingKey;
        field.isEditable = isEditable;
        field.validationRule = validationRule;
        field.order = order;
        field.inputOrder = order;
        fields.child(field.id).setValue(field);
        return field;
    }

    /**
     * update the title and default value of a template field
     *
     * @param field field
     */
    public void updateCustomFieldFromTemplate(ModelCustomFieldPack field) {
        Map<String, Object> update = new HashMap<>();
        update.put(ModelCustomFieldPack.TITLE, field.title);
        update.put(ModelCustomFieldPack.DEFAULT, field.defaultValue);
        getTemplateFieldsRef().child(field.id).updateChildren(update);
    }

    /**
     * mark a template field deleted
     *
     * @param field field
     */
    public void deleteCustomFieldFromTemplate(ModelCustomFieldPack field) {
        getTemplateFieldsRef().child(field.id).child(ModelCustomFieldPack.IS_DELETED).setValue(true);
    }

    /**
     * write the car spec fields into the user's template. Deleted, editable and default values
     * stored for a field are kept.
     *
     * @param carSpecs car spec template, merged with the user's order and hidden state
     */
    public void updateCustomFieldFromCarSpecs(ModelTemplatePack carSpecs) {
        Map<String, Object> update = new HashMap<>();
        for (ModelCustomFieldPack field : carSpecs.fields) {
            String path = field.id + "/";
            update.put(path + ModelCustomFieldPack.ID, field.id);
            update.put(path + ModelCustomFieldPack.TITLE, field.title);
            update.put(path + ModelCustomFieldPack.MAPPING_KEY, field.mappingKey);
            update.put(path + ModelCustomFieldPack.CHROME_MAPPING_KEY, field.chromeMappingKey);
            update.put(path + ModelCustomFieldPack.VALIDATION_RULE, field.validationRule);
            update.put(path + ModelCustomFieldPack.ORDER, field.order);
            update.put(path + ModelCustomFieldPack.INPUT_ORDER, field.inputOrder);
            update.put(path + ModelCustomFieldPack.IS_HIDDEN, field.isHidden);
        }
        getTemplateFieldsRef().updateChildren(update);
    }

    /**
     * update Album Privacy into DB
     *
     * @param albumId         album's key
     * @param privacyType switch perrmission
     */
    public void updateAlbumPrivacy(String albumId, String privacyType) {
        Map<String, Object> map = new HashMap<>();
        map.put("permissionState", privacyType);
        dbRef.getAlbumsRef().child(albumId).updateChildren(map);
    }

    /**
     * Delete album into DB
     *
     * @param album album to delete
     */
    public void deleteAlbum(AlbumPack album) {
        dbRef.getAlbumsRef().child(album.id).removeValue();
    }

    public void setAspectRatioChangedRequest(double newRatio) {
    }

    /**
     * Tag Model
     *
     * @param modelId model's id
     * @param tags    comma-separated tags
     */
    public void updateModelTags(String modelId, String tags) {
        dbRef.getModelsRef().child(modelId).child(ModelPack.TAGS).setValue(tags);
    }

    /**
     * remove Value Event Listener
     *
     * @param listeners HashMap
     */
    public static void removeListeners(HashMap<Query, ValueEventListener> listeners) {
        // Check null
        if (listeners == null) {
            // A null map is tolerated and nothing is removed.
            return;
        }
        // Remove all listeners
        Iterator<Map.Entry<Query, ValueEventListener>> iterator = listeners.entrySet().iterator();
        Map.Entry<Query, ValueEventListener> entry;
        while (iterator.hasNext()) {
            entry = iterator.next();
            entry.getKey().removeEventListener(entry.getValue());
            // Entries are removed through the iterator, so the map is emptied without a
            // ConcurrentModificationException; the caller's map is empty on return.
            iterator.remove();
        }
    }

    /**
     * save New Social Vid into DB
     *
     * @param socialVidPack socialVid Pack
     */
    public void saveNewSocialVid(SocialVidPack socialVidPack) {
        dbRef.getSocialVidsRef().child(socialVidPack.getId()).setValue(socialVidPack);
    }

    /**
     * delete Social Vid into DB
     *
     * @param vidId String
     */
    public void deleteSocialVid(String vidId) {
        dbRef.getSocialVidsRef().child(vidId).removeValue();

    }

    /**
     * update Social Vid into DB
     *
     * @param vidId String
     */
    public void updateSocialVid(String vidId, Boolean isUploaded) {
        dbRef.getSocialVidsRef().child(vidId).child("isUploaded").setValue(isUploaded);
    }

    /***
     * update Social Vid into DB
     * @param vidId String
     * @param name Name
     * @param vin Vin
     * @param stockNumber Stock number
     */
    public void updateSocialVid(String vidId, String name, String vin, String stockNumber) {
        Map<String, Object> update = new HashMap<>();
        // name is always written, and updateChildren deletes a child whose value is null, so a
        // null name removes the stored one. Null or empty stockNumber and vin are skipped and keep
        // their stored values.
        update.put("name", name);
        if (stockNumber != null && !stockNumber.isEmpty()) {
            update.put("stockNumber", stockNumber);
        }
        if (vin != null && !vin.isEmpty()) {
            update.put("vin", vin);
        }
        dbRef.getSocialVidsRef().child(vidId).updateChildren(update);
    }

    /**
     * Report Filter to Firebase
     *
     * @param modelId String
     * @param map     fill in data
     */
    public void reportErrorModels(String modelId, Map<String, Object> map) {
        dbRef.getModelReportRef().child(modelId).setValue(map);
    }

    /**
     * Filter in from to firebase
     *
     * @param profileId String
     * @param map       profileId
     */
    public void reportErrorProfiles(String profileId, Map<String, Object> map) {
        dbRef.getProfileReportRef().child(profileId).setValue(map);
    }

    /**
     * Filter in from to firebase
     *
     * @param albumId id
     * @param map     map
     */
    public void reportErrorAlbums(String albumId, Map<String, Object> map) {
        dbRef.getAlbumReportRef().child(albumId).setValue(map);
    }

    /**
     * Filter in from to firebase
     *
     * @param userId user Id
     * @param map    map
     */
    public void reportErrorUsers(String userId, Map<String, Object> map) {
        dbRef.getUserReportRef().child(userId).setValue(map);
    }

    /**
     * Save data crash into FireBase
     *
     * @param pack AutomotivePack
     */
    public void reportCrash(AutomotivePack pack) {
        // Nothing is recorded for a null pack.
        if (pack == null) {
            return;
        }
        String crashId = dbRef.getCrashRef().push().getKey();
        Map<String, Object> map = new HashMap<>();
        // start session
        map.put("startSession", pack.getStartTs());
        // reopen time
        map.put("reopenApp", System.currentTimeMillis());
        // capturing hotspot
        map.put("capturingHotspotId", pack.getCurrentHSId());
        if (pack.getCarKindPack() != null) {
            map.put("carType", pack.getCarKindPack().getTitle());
        }
        try {
            // An out-of-range step, negative or past the last WorkFlowState, throws here. The
            // catch then stores the raw number as a string, e.g. "99".
            WorkFlowState state = WorkFlowState.values()[pack.getStep()];
            map.put("step", state.getLabel());
        } catch (Exception e) {
            map.put("step", String.valueOf(pack.getStep()));
        }

        dbRef.getCrashRef().child(crashId).updateChildren(map);
    }

    /**
     * Save Report File is existing into Firebase
     *
     * @param key      String
     * @param reportVo HashMap
     */
    public void reportFileExisting(String key, HashMap<String, Object> reportVo) {
        // Null or empty reports are not written.
        if (reportVo == null || reportVo.isEmpty()) {
            return;
        }
        dbRef.getFileLogsRef().child(key).setValue(reportVo);
    }

    public void recordEvent(Context context, String event, Bundle params) {
        // Goes to Firebase Analytics, not to the database.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(event, params);
    }

    /**
     * strip Html into String
     *
     * @param content String
     * @return content
     */
    private String stripHtml(String content) {
        // Null and empty input is returned as is, so only non-empty text is trimmed.
        if (content != null && !TextUtils.isEmpty(content)) {
            // Html.fromHtml with a flags argument needs API 24 or later. Tags are dropped and
            // entities decoded, e.g. " <b>A&amp;B</b> " becomes "A&B". Block tags such as <p> turn
            // into line breaks.
            Spanned sanitizedContent = Html.fromHtml(content.trim(), Html.FROM_HTML_MODE_LEGACY);
            return sanitizedContent.toString();
        } else {
            return content;
        }
    }

    /**
     * strip Html into DTO
     *
     * @param content T
     * @return T null
     */
    private <T extends DataPack> T stripHtml(T content) {
        return null;
    }
}
