/*
 * Holds one captured model as read from a Firebase Realtime Database node, and derives the names
 * of its image files and the lists it shows. fillFromDataSnapshot fills the fields from child keys
 * named by the string constants. Fields marked @Exclude are runtime state that Firebase's object
 * mapping leaves out. editVersion drives most derived values: zero or below selects
 * originalImageInfo and plain id-based names, above zero selects editedImageInfo and an "_edited"
 * suffix. getGalleryItems merges frames, hotspots, gallery, feature, condition and promotional
 * entries into one ordered list, deduplicated by filename. Ownership and validity checks compare
 * stored ids with the values AuthRef reports for the current user and device.
 */
package com.selvefen.glo3d.datapack;

import android.content.Context;
import android.text.TextUtils;

import com.selvefen.glo3d.automotive.pack.FeaturePack;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.service.UploadManager;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.Utility;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tryPars* helpers used by fillFromDataSnapshot are not declared in this class, so they are
 * inherited from DataPack. Two packs are equal when their ids are equal, and hashCode also uses
 * only id, so packs with the same id collapse to one entry in sets and maps.
 */
public class ModelPack extends DataPack {

    /**
     * Values the type field can take. isAutomotive and isAutomotiveOverallExterior test a
     * lowercase substring rather than an exact value, so "automotive-overallExterior" matches both
     * checks.
     */
    public static final String TYPE_MOTORIZE_TURNTABLE = "motorizeTurntable";
    public static final String TYPE_MANUAL_TURNTABLE = "manualTurntable";
    public static final String TYPE_VIDEO_TO_360PHOTO = "videoTo360Photo";
    public static final String TYPE_MULTI_IMAGE_TO_360PHOTO = "multiImagesTo360Photo";
    public static final String TYPE_SUPER_SELFIE = "superSelfie";
    public static final String TYPE_WALKAROUND = "walkaround";
    public static final String TYPE_PANORAMA = "panorama";
    public static final String TYPE_TIMELAPSE = "timelapse";

    public static final String TYPE_AUTOMOTIVE_WALAROUND = "automotive-manual";
    public static final String TYPE_AUTOMOTIVE_TURNTABLE = "automotive-turntable";
    public static final String TYPE_AUTOMOTIVE_MULTI_IMAGES = "automotive-multiImages";
    public static final String TYPE_AUTOMOTIVE_OVERALL_EXTERIOR = "automotive-overallExterior";


    /**
     * Child key names read by fillFromDataSnapshot. Each public field with the same spelling is
     * also written under that key by Firebase's field mapping. LIKE_COUNT and COMMENT_COUNT differ
     * from their field names, likeCount and commentCount.
     */
    public static final String APP_VERSION = "appVersion";
    public static final String ASPECT_RATIO = "aspectRatio";
    public static final String CHROME_DATA = "chromeData";
    public static final String CREATE_TIMESTAMP = "createTimestamp";
    public static final String CUSTOM_FIELDS = "customFields";
    public static final String DATA_CLASS_VERSION = "dataClassVersion";
    public static final String DESCRIPTION = "description";
    public static final String DEGREE = "degree";
    public static final String DEVICE_ID = "deviceId";
    public static final String DOCUMENTS = "documents";
    public static final String EDITED_IMAGE_INFO = "editedImageInfo";
    public static final String EDIT_VERSION = "editVersion";
    public static final String FRAME_RATE = "frameRate";
    public static final String FIXED_ASPECT_RATIO = "fixedAspectRatio";
    public static final String HARDWARE_MODEL = "hardwareModel";
    public static final String HEIGHT = "height";
    public static final String ID = "id";
    public static final String SHORT_ID = "shortId";
    public static final String IS_DELETED = "isDeleted";
    public static final String IS_ARCHIVED = "isArchived";
    public static final String IS_NEW_CAR = "isNewCar";
    public static final String IS_NOT_CAPTURED = "isNotCaptured";

    public static final String IS_REVERSED = "isReversed";
    public static final String IS_UPLOADED = "isUploaded";

    public static final String OPERATING_SYSTEM = "operatingSystem";
    public static final String ORIGINAL_DATA = "originalData";
    public static final String ORIGINAL_IMAGE_INFO = "originalImageInfo";
    public static final String OWNER_ID = "ownerId";
    public static final String PERMISSION_STATE = "permissionState";
    /**
     * isPublic and isUnlisted compare permissionState exactly with these values. The constructor
     * starts every pack as private.
     */
    public static final String PERMISSION_STATE_PUBLIC = "public";
    public static final String PERMISSION_STATE_PRIVATE = "private";
    public static final String PERMISSION_STATE_UNLISTED = "unlisted";
    public static final String SIZE = "size";
    public static final String THUMB_FRAME_NUMBER = "thumbFrameNumber";
    public static final String FIRST_FRAME = "firstFrame";
    public static final String LAST_FRAME = "lastFrame";
    public static final String UPDATE_TIMESTAMP = "updateTimestamp";
    public static final String SORT_ASCENDING_TIMESTAMP = "sortAscendingTimestamp";
    public static final String CAPTURE_TIMESTAMP  = "captureTimestamp";
    public static final String LIKE_COUNT = "likesCounter";
    public static final String COMMENT_COUNT = "commentsCounter";
    public static final String TYPE = "type";
    public static final String LISTING_URL = "listingUrl";
    public static final String TAGS = "tags";

    public static final String WIDTH = "width";
    public static final String NAME = "name";
    public static final String ACTION_CONTENT = "actionContent";

    public static final String IS_OVERALL_EXTERIOR = "isOverallExterior";
    public static final String IS_RIGHT_HAND_DRIVE = "isRightHandDrive";
    public static final String CAR_TYPE = "carType";
    public static final String OVERALL_EX_PHOTOS_TYPE = "overallExPhotosType";
    public static final String VIN_SCANNER_TYPE = "vinScannerType";
    public static final String IS_WEBP_AVAILABLE = "isWebpAvailable";

    public static final String HOTSPOTS = "hotspots";
    public static final String GALLERY_CONTENT = "galleryContents";
    public static final String PROMOTIONAL_CONTENT = "promotionalContents";
    public static final String IS_BANNER = "isBanner";
    public static final String PIN = "pin";
    public static final String PIN_TITLE = "pinTitle";

    public static final String UNZIP_VERSION = "unzipVersion";

    public static final String FEATURE_REPORTS = "featureReports";
    public static final String CONDITION_REPORTS = "conditionReports";

    public static final String LUXURY_FEATURES = "luxuryFeatures";
    public static final String ENTERTAINMENT_FEATURES = "entertainmentFeatures";
    public static final String SAFETY_FEATURES = "safetyFeatures";

    public static final String STATUS = "status";
    /**
     * Only isActive accepts a null or empty status, counting it as active. isRecon and isSold need
     * an exact match.
     */
    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_RECON = "recon";
    public static final String STATUS_SOLD = "sold";

    public static final String CAPTURED_LENS = "capturedLens";

    public static final String VERTICAL_TYPE = "verticalType";

    public static final String BG_PROCESSING_STATE = "bgProcessingState";
    public static final String VIDEO_TOUR_PROCESSING_STATE = "videoTourProcessingState";
    public static final String REMOVE_PLATE_PROCESSING_STATE = "removePlateProcessingState";

    public static final String BACKGROUND_ACTIONS = "backgroundActions";

    public static final String MAIN_FRAMES = "mainFrames";

    public static final String UNDERCARRIAGE_FULL_PATH = "undercarriageFullPath";
    public static final String UNDERCARRIAGE_INPUT_FILENAME = "undercarriageInputFileName";

    /**
     * The key for equality and hashing, and the stem of every file name built below. For example,
     * an id of "abc" gives "thumb_abc.jpg".
     */
    public String id;
    public String name = "";
    public String description = "";
    public String deviceId;
    public String hardwareModel;
    public String operatingSystem;
    public String appVersion = "";
    public String ownerId;
    public String permissionState;
    public String shortId;
    public int unzipVersion;

    public boolean isWebpAvailable;

    public String type;

    /**
     * firstFrame and lastFrame form an inclusive range. reInitFrameIndex clamps them, and
     * getEnableFrame counts them.
     */
    public int firstFrame;
    public int lastFrame;

    public int width;
    public int height;
    /**
     * Starts at 180 and the constructor sets it again. fillFromDataSnapshot then replaces it with
     * whatever tryParsInt returns for the stored value.
     */
    public int degree = 180;
    public int thumbFrameNumber;
    /**
     * Treated as the number of frames. reInitFrameIndex may set lastFrame to frameRate - 1, and
     * getEx8Gallery divides it by 8 to space its sample frames.
     */
    public int frameRate;
    public int dataClassVersion = 1;
    /**
     * Zero or below means the original images. Above zero switches each name builder to
     * editedImageInfo and adds the "_edited" suffix. isWaitingForImageBg needs exactly 0.
     */
    public int editVersion;

    public int likeCount;
    public int commentCount;

    /**
     * Recomputed from width and height by rotate90. Otherwise it is only set by
     * fillFromDataSnapshot.
     */
    public double aspectRatio = 0.0;
    public double fixedAspectRatio;

    /**
     * getSize divides this by 1024 and formats two decimals. For example, 2048 gives "2.00 MB" in
     * a locale that uses a dot as decimal separator.
     */
    public long size;
    public long createTimestamp = 0L;
    public long updateTimestamp;
    public long sortAscendingTimestamp;

    public boolean isDeleted;
    public boolean isArchived;
    public String actionContent = "";

    public boolean isOverallExterior;
    public String overallExPhotosType;

    public String carType;
    public boolean isRightHandDrive;
    public String vinScannerType;

    public List<HotspotPack> hotspots = new ArrayList<>();
    public List<FeaturePack> featureReports = new ArrayList<>();
    public List<FlatHotspotPack> conditionReports = new ArrayList<>();
    public List<GalleryPack> galleryContents = new ArrayList<>();
    public List<GalleryPack> promotionalContents = new ArrayList<>();

    /**
     * Each image map is keyed by its snapshot child key. Name builders look only at each entry's
     * prefix, such as "rez1080", and getExt looks at its format.
     */
    public HashMap<String, ModelImageInfo> originalImageInfo;
    public HashMap<String, ModelImageInfo> editedImageInfo;
    public HashMap<String, DocumentPack> documents;
    public HashMap<String, String> customFields;
    public HashMap<String, ModelDecodedVINPack> chromeData;

    public String luxuryFeatures;
    public String entertainmentFeatures;
    public String safetyFeatures;

    public boolean isReversed;
    public boolean isUploaded;
    public String pin;
    public String pinTitle;

    public String listingUrl;

    public ModelOriginalData originalData;

    /**
     * The field defaults to true, but fillFromDataSnapshot reads it with a default of false. A
     * loaded node with no isBanner key therefore ends up false.
     */
    public boolean isBanner = true;

    public String status = "active";
    public String verticalType = "cars";

    /**
     * Processing states are plain strings. isProcessing looks for "requested" or "processing",
     * isWaitingForImageBg for "requested", and bgRequestHasError for any value containing "error".
     */
    public String bgProcessingState = "";
    public String videoTourProcessingState = "";
    public String removePlateProcessingState = "";

    /**
     * Filled from snapshot children but keyed by each pack's own id. When non-empty, it replaces
     * the evenly spaced frames in getEx8Gallery.
     */
    public HashMap<String, ModelMainFramePack> mainFrames = new HashMap<>();
    public BgActionsPack backgroundActions = new BgActionsPack();

    public String capturedLens = "";

    public String undercarriageFullPath = "";
    public String undercarriageInputFileName = "";

    /**
     * Gives every field a non-null starting value. fillFromDataSnapshot calls fillFromDataSnapshot
     * on originalData and backgroundActions without null checks, so both must be allocated here.
     */
    public ModelPack() {
        degree = 180;
        deviceId = "";
        editVersion = 0;
        frameRate = 0;
        hardwareModel = "";
        height = 0;
        fixedAspectRatio = 0;
        id = "";
        isDeleted = false;
        isArchived = false;
        isReversed = false;
        isUploaded = false;
        operatingSystem = "";
        originalData = new ModelOriginalData();
        ownerId = "";
        permissionState = PERMISSION_STATE_PRIVATE;
        shortId = "";
        size = 0;
        thumbFrameNumber = 0;
        updateTimestamp = 0;
        // captureTimestamp is declared further down with @Exclude. It is still set here and read
        // back in fillFromDataSnapshot.
        captureTimestamp = 0;
        sortAscendingTimestamp = 0;
        width = 0;
        firstFrame = 0;
        lastFrame = 0;

        likeCount = 0;
        commentCount = 0;

        customFields = new HashMap<>();
        chromeData = new HashMap<>();
        originalImageInfo = new HashMap<>();
        editedImageInfo = new HashMap<>();
        documents = new HashMap<>();
        unzipVersion = 0;
        pin = "";
        pinTitle = "";

        isOverallExterior = false;
        overallExPhotosType = "";
        carType = "";
        isRightHandDrive = false;

        luxuryFeatures = "";
        entertainmentFeatures = "";
        safetyFeatures = "";

        status = STATUS_ACTIVE;
        verticalType = "cars";

        vinScannerType = "";

        bgProcessingState = "";
        videoTourProcessingState = "";
        removePlateProcessingState = "";

        backgroundActions = new BgActionsPack();

        capturedLens = "";

        undercarriageInputFileName = "";
        undercarriageFullPath = "";
    }

    /**
     * Overwrites every stored field from the node. Each map and list is replaced by a fresh
     * instance, so earlier entries are dropped rather than merged. originalData and
     * backgroundActions are refilled in place. The order matters for the frame range: frameRate,
     * firstFrame and lastFrame must be read before reInitFrameIndex runs.
     */
    @Override
    @Exclude
    public void fillFromDataSnapshot(DataSnapshot dnode) {
        // isNotCaptured is @Exclude, so Firebase does not write it from this object. It is still
        // read here if the node has the key.
        isNotCaptured = tryParsBool(dnode.child(IS_NOT_CAPTURED).getValue(),false);
        isNewCar = tryParsBool(dnode.child(IS_NEW_CAR).getValue(),false);
        isBanner = tryParsBool(dnode.child(IS_BANNER).getValue(),false);
        actionContent = tryParsString(dnode.child(ACTION_CONTENT).getValue());
        description = tryParsString(dnode.child(DESCRIPTION).getValue());
        name = tryParsString(dnode.child(NAME).getValue());
        appVersion = tryParsString(dnode.child(APP_VERSION).getValue());
        aspectRatio = tryParsDouble(dnode.child(ASPECT_RATIO).getValue());
        createTimestamp = tryParsLong(dnode.child(CREATE_TIMESTAMP).getValue());

        dataClassVersion = tryParsInt(dnode.child(DATA_CLASS_VERSION).getValue());
        degree = tryParsInt(dnode.child(DEGREE).getValue());
        deviceId = tryParsString(dnode.child(DEVICE_ID).getValue());
        editVersion = tryParsInt(dnode.child(EDIT_VERSION).getValue());
        frameRate = tryParsInt(dnode.child(FRAME_RATE).getValue());
        hardwareModel = tryParsString(dnode.child(HARDWARE_MODEL).getValue());
        height = tryParsInt(dnode.child(HEIGHT).getValue());
        id = tryParsString(dnode.child(ID).getValue());
        isDeleted = tryParsBool(dnode.child(IS_DELETED).getValue(),false);
        isArchived = tryParsBool(dnode.child(IS_ARCHIVED).getValue(),false);
        isReversed = tryParsBool(dnode.child(IS_REVERSED).getValue(),false);
        isUploaded = tryParsBool(dnode.child(IS_UPLOADED).getValue(),false);
        operatingSystem = tryParsString(dnode.child(OPERATING_SYSTEM).getValue());
        originalData.fillFromDataSnapshot(dnode.child(ORIGINAL_DATA));
        ownerId = tryParsString(dnode.child(OWNER_ID).getValue());
        permissionState = tryParsString(dnode.child(PERMISSION_STATE).getValue());
        shortId = tryParsString(dnode.child(SHORT_ID).getValue());
        size = tryParsInt(dnode.child(SIZE).getValue());
        thumbFrameNumber = tryParsInt(dnode.child(THUMB_FRAME_NUMBER).getValue());
        updateTimestamp = tryParsLong(dnode.child(UPDATE_TIMESTAMP).getValue());
        captureTimestamp = tryParsLong(dnode.child(CAPTURE_TIMESTAMP).getValue());
        sortAscendingTimestamp = tryParsLong(dnode.child(SORT_ASCENDING_TIMESTAMP).getValue());
        width = tryParsInt(dnode.child(WIDTH).getValue());
        firstFrame = tryParsInt(dnode.child(FIRST_FRAME).getValue());
        lastFrame = tryParsInt(dnode.child(LAST_FRAME).getValue());

        // These two counters are read with an explicit default of 0. The other ints are read with
        // tryParsInt's default.
        likeCount = tryParsInt(dnode.child(LIKE_COUNT).getValue(),0);
        commentCount = tryParsInt(dnode.child(COMMENT_COUNT).getValue(),0);
        type = tryParsString(dnode.child(TYPE).getValue());

        listingUrl = tryParsString(dnode.child(LISTING_URL).getValue());
        tags = tryParsString(dnode.child(TAGS).getValue());
        isWebpAvailable = tryParsBool(dnode.child(IS_WEBP_AVAILABLE).getValue(),false);

        pin = tryParsString(dnode.child(PIN).getValue());
        pinTitle = tryParsString(dnode.child(PIN_TITLE).getValue());
        isOverallExterior = tryParsBool(dnode.child(IS_OVERALL_EXTERIOR).getValue(),false);
        overallExPhotosType = tryParsString(dnode.child(OVERALL_EX_PHOTOS_TYPE).getValue(),"");
        carType = tryParsString(dnode.child(CAR_TYPE).getValue());
        isRightHandDrive = tryParsBool(dnode.child(IS_RIGHT_HAND_DRIVE).getValue(),false);
        capturedLens = tryParsString(dnode.child(CAPTURED_LENS).getValue());

        unzipVersion = tryParsInt(dnode.child(UNZIP_VERSION).getValue());

        originalImageInfo = new HashMap<>();
        for (DataSnapshot item : dnode.child(ORIGINAL_IMAGE_INFO).getChildren()) {
            ModelImageInfo imgInfo = new ModelImageInfo();
            imgInfo.fillFromDataSnapshot(item);
            originalImageInfo.put(item.getKey(), imgInfo);
        }

        editedImageInfo = new HashMap<>();
        for (DataSnapshot item : dnode.child(EDITED_IMAGE_INFO).getChildren()) {
            ModelImageInfo imgInfo = new ModelImageInfo();
            imgInfo.fillFromDataSnapshot(item);
            editedImageInfo.put(item.getKey(), imgInfo);
        }

        documents = new HashMap<>();
        for (DataSnapshot item : dnode.child(DOCUMENTS).getChildren()) {
            DocumentPack imgInfo = new DocumentPack();
            imgInfo.fillFromDataSnapshot(item);
            documents.put(item.getKey(), imgInfo);
        }

        customFields = new HashMap<>();
        for (DataSnapshot item : dnode.child(CUSTOM_FIELDS).getChildren()) {
            // Custom field values are stored as whatever toString gives, so a stored number such
            // as 5 becomes "5". getAttr and getViewAttr later read these strings.
            customFields.put(item.getKey(), item.getValue().toString());
        }

        chromeData = new HashMap<>();
        for (DataSnapshot item : dnode.child(CHROME_DATA).getChildren()) {
            ModelDecodedVINPack object = new ModelDecodedVINPack();
            object.fillFromDataSnapshot(item);
            chromeData.put(item.getKey(), object);
        }

        hotspots = new ArrayList<>();
        for (DataSnapshot item : dnode.child(HOTSPOTS).getChildren()){
            HotspotPack pack = new HotspotPack();
            pack.fillFromDataSnapshot(item);
            hotspots.add(pack);
        }

        promotionalContents = new ArrayList<>();
        for (DataSnapshot item : dnode.child(PROMOTIONAL_CONTENT).getChildren()){
            GalleryPack pack = new GalleryPack();
            pack.fillFromDataSnapshot(item);
            promotionalContents.add(pack);
        }

        galleryContents = new ArrayList<>();
        for (DataSnapshot item : dnode.child(GALLERY_CONTENT).getChildren()){
            GalleryPack pack = new GalleryPack();
            pack.fillFromDataSnapshot(item);
            galleryContents.add(pack);
        }

        conditionReports = new ArrayList<>();
        for (DataSnapshot item : dnode.child(CONDITION_REPORTS).getChildren()) {
            FlatHotspotPack pack = new FlatHotspotPack();
            pack.fillFromDataSnapshot(item);
            conditionReports.add(pack);
        }

        featureReports = new ArrayList<>();
        for (DataSnapshot item : dnode.child(FEATURE_REPORTS).getChildren()){
            FeaturePack pack = new FeaturePack();
            pack.fillFromDataSnapshot(item);
            featureReports.add(pack);
        }

        luxuryFeatures = tryParsString(dnode.child(LUXURY_FEATURES).getValue());
        entertainmentFeatures = tryParsString(dnode.child(ENTERTAINMENT_FEATURES).getValue());
        safetyFeatures = tryParsString(dnode.child(SAFETY_FEATURES).getValue());

        status = tryParsString(dnode.child(STATUS).getValue());
        // Any vertical containing "car" is normalised. For example, "car" or "supercars" both
        // become "cars", and a missing key already defaults to "cars".
        verticalType = tryParsString(dnode.child(VERTICAL_TYPE).getValue(),"cars");
        if(verticalType.contains("car"))
            verticalType = "cars";
        // Runs after frameRate, firstFrame and lastFrame are loaded. For example, frameRate 36
        // with lastFrame 0 and firstFrame 0 sets lastFrame to 35.
        reInitFrameIndex();

        fixedAspectRatio = tryParsDouble(dnode.child(FIXED_ASPECT_RATIO).getValue(),0.0);
        vinScannerType = tryParsString(dnode.child(VIN_SCANNER_TYPE).getValue());

        bgProcessingState = tryParsString(dnode.child(BG_PROCESSING_STATE).getValue());
        videoTourProcessingState = tryParsString(dnode.child(VIDEO_TOUR_PROCESSING_STATE).getValue());
        removePlateProcessingState = tryParsString(dnode.child(REMOVE_PLATE_PROCESSING_STATE).getValue());
        // Filled in place on the instance created by the constructor, not replaced like the
        // collections above.
        backgroundActions.fillFromDataSnapshot(dnode.child(BACKGROUND_ACTIONS));

        undercarriageInputFileName = tryParsString(dnode.child(UNDERCARRIAGE_INPUT_FILENAME).getValue());
        undercarriageFullPath = tryParsString(dnode.child(UNDERCARRIAGE_FULL_PATH).getValue());

        mainFrames = new HashMap<>();
        for (DataSnapshot item : dnode.child(MAIN_FRAMES).getChildren()) {
            ModelMainFramePack pack = new ModelMainFramePack();
            pack.fillFromDataSnapshot(item);
            // Keyed by the pack's id rather than the child key. Two children with the same id
            // leave only the one read last.
            mainFrames.put(pack.getId(), pack);
        }
    }

    @Override
    @Exclude
    public boolean isValid() {
        // A pack is valid only when it has a non-empty id and ownerId and is neither deleted nor
        // archived. It must also be uploaded already, or have been captured on this device,
        // meaning deviceId equals AuthRef's device id.
        return (
                !(TextUtils.isEmpty(id))
                        && !(TextUtils.isEmpty(ownerId))
                        && !isDeleted && !isArchived &&
                        (isUploaded || deviceId.equals(AuthRef.getInstance().getDeviceId()))
        ) ;
    }

    @Exclude
    public boolean needToUpload(Context mCtxt) {
        // check1 holds for any pack captured on this device and also for any editVersion of 0 or
        // more. So the pack needs uploading when it is not yet uploaded and UploadManager reports
        // its id as queued.
        boolean check1 = AuthRef.getInstance().getDeviceId().equals(deviceId) || editVersion >= 0;
        return check1 && !isUploaded && UploadManager.INSTANCE.inQueue(mCtxt, id);
    }

    @Exclude
    public String getFileName() {
        // For example, id "abc" gives "abc" for an unedited pack and "abc_edited" once editVersion
        // is above zero.
        if (editVersion <= 0) {
            return id;
        } else {
            return id + "_edited";
        }
    }

    @Exclude
    public String getFolderName() {
        return id;
    }

    /**
     * Picks, from the map selected by editVersion, the entry whose prefix gives the greatest
     * Utility.parsInt value. It then returns prefix + "_" + id, with the edit suffix when edited.
     * For example, a chosen prefix "rez1080" and id "abc" give "rez1080_abc".
     */
    @Exclude
    public String getLargestFileName() {
        ModelImageInfo imageInfo = null;
        HashMap<String, ModelImageInfo> listInfo;
        if (editVersion <= 0) {
            listInfo = originalImageInfo;
        } else {
            listInfo = editedImageInfo;
        }

        for (Map.Entry<String, ModelImageInfo> item : listInfo.entrySet()) {
            int intPrefix = Utility.parsInt(item.getValue().prefix);
            // The comparison uses <=, so an entry tying the current best is skipped and the first
            // one met in HashMap iteration is kept.
            if (imageInfo != null && intPrefix <= Utility.parsInt(imageInfo.prefix)) continue;
            imageInfo = item.getValue();
        }

        // With an empty map the name falls back to the "rez1080" prefix. The width, height and
        // format set here do not affect the returned name.
        if (imageInfo == null) {
            imageInfo = new ModelImageInfo();
            imageInfo.height = height;
            imageInfo.width = width;
            imageInfo.format = "jpg";
            imageInfo.prefix = "rez1080";
        }

        String prefix = imageInfo.prefix;

        String imageName = prefix + "_";
        if (editVersion <= 0)
            imageName += id;
        else {
            imageName += id + "_edited";
        }

        return imageName;
    }

    /**
     * Appends the frame and getExt's extension. For example, "rez1080_abc" with frame 12 and
     * format jpg gives "rez1080_abc_12.jpg".
     */
    @Exclude
    public String getLargestFileName(int frame) {
        return getLargestFileName() + "_" + frame + getExt();
    }

    /**
     * Mirror of getLargestFileName. It keeps the entry whose prefix parses to the smallest
     * positive value and falls back to "rez700" when no entry qualifies.
     */
    @Exclude
    public String getSmallestFileName() {
        ModelImageInfo imageInfo = null;
        HashMap<String, ModelImageInfo> listInfo;
        if (editVersion <= 0) {
            listInfo = originalImageInfo;
        } else {
            listInfo = editedImageInfo;
        }
        for (Map.Entry<String, ModelImageInfo> item : listInfo.entrySet()) {
            int theNumber = Utility.parsInt(item.getValue().prefix);
            // Entries whose prefix parses to zero or below are ignored here. getSmallestImageInfo
            // does not skip them, so the two can choose different entries.
            if (theNumber <= 0) continue;
            if (imageInfo != null && theNumber >= Utility.parsInt(imageInfo.prefix)) continue;
            imageInfo = item.getValue();
        }

        if (imageInfo == null) {
            imageInfo = new ModelImageInfo();
            imageInfo.height = height;
            imageInfo.width = width;
            imageInfo.format = "jpg";
            imageInfo.prefix = "rez700";
        }

        String prefix = imageInfo.prefix;
        String imageName = prefix + "_";
        if (editVersion <= 0)
            imageName += id;
        else {
            imageName += id + "_edited";
        }
        return imageName;
    }

    @Exclude
    public String getSmallestFileName(int frame) {
        return getSmallestFileName() + "_" + frame + getExt();
    }

    /**
     * Looks for an entry whose prefix equals "rez" + size, ignoring case. When none matches, the
     * prefix becomes "rez700" whatever size was asked for. For example, a request for 480 with no
     * rez480 entry yields "rez700_abc".
     */
    @Exclude
    public String getSpecificSizeFileName(int size) {
        String prefix = "rez" + size;
        ModelImageInfo imageInfo = null;
        HashMap<String, ModelImageInfo> listInfo;
        if (editVersion <= 0) {
            listInfo = originalImageInfo;
        } else {
            listInfo = editedImageInfo;
        }
        for (Map.Entry<String, ModelImageInfo> item : listInfo.entrySet()) {
            if (prefix.equalsIgnoreCase(item.getValue().prefix)) {
                imageInfo = item.getValue();
                break;
            }
        }

        if (imageInfo == null) {
            imageInfo = new ModelImageInfo();
            imageInfo.height = height;
            imageInfo.width = width;
            imageInfo.format = "jpg";
            imageInfo.prefix = "rez700";
        }

        prefix = imageInfo.prefix;
        String imageName = prefix + "_";
        if (editVersion <= 0)
            imageName += id;
        else {
            imageName += id + "_edited";
        }
        return imageName;
    }

    @Exclude
    public String getSpecificSizeFileName(int size, int frame) {
        return getSpecificSizeFileName(size) + "_" + frame + getExt();
    }

    @Exclude
    public String getThumbFileName() {
        String key = (editVersion <= 0) ? id : id + "_edited";
        return "thumb_" + key + getExt();
    }

    /**
     * While a background image is pending, the name is the id with ".png". Otherwise the edit
     * version and thumb frame are part of the name. For example, id "abc", editVersion 2 and
     * thumbFrameNumber 5 with jpg give "thumb_abc_edited_2_5.jpg".
     */
    @Exclude
    public String getThumbFileNameByVersion() {
        if (isWaitingForImageBg()) {
            return id + ".png";
        } else {
            String key = (editVersion <= 0) ? id : id + "_edited";
            return "thumb_" + key + "_" + editVersion + "_" + thumbFrameNumber + getExt();
        }
    }

    /**
     * Uses the same pending-background test as getThumbFileNameByVersion. It picks the webp frame
     * name while waiting, otherwise the 700-size frame name for thumbFrameNumber.
     */
    @Exclude
    public String getCandidateFrameNameForThumb() {
        if (isWaitingForImageBg()) {
            return getWebpFileName(thumbFrameNumber);
        } else {
            return getSpecificSizeFileName(700,thumbFrameNumber);
        }
    }

    @Exclude public String getResolution() {
        return this.width + "x" + this.height;
    }

    /**
     * Reads the format of whichever entry the HashMap yields first from the map selected by
     * editVersion. It falls back to jpg when that map is empty.
     */
    @Exclude public String getExt() {
        ModelImageInfo imageInfo = null;
        HashMap<String, ModelImageInfo> listInfo;
        if (editVersion <= 0) {
            listInfo = originalImageInfo;
        } else {
            listInfo = editedImageInfo;
        }
        for (HashMap.Entry<String, ModelImageInfo> item : listInfo.entrySet()) {
            imageInfo = item.getValue();
            break;
        }

        if (imageInfo == null) {
            imageInfo = new ModelImageInfo();
            imageInfo.format = "jpg";
        }

        // Dots are removed before one is prefixed, so a format of "jpg" or ".jpg" both give
        // ".jpg".
        return "." + imageInfo.format.replace(".", "");
    }

    @Exclude public String getWebpFileName(int frameNumber) {
        return id + "_" + frameNumber + ".webp";
    }

    /**
     * True only for unedited packs (editVersion exactly 0) with webp frames and bgProcessingState
     * "requested". Thumb and candidate-frame names switch to the webp/png forms while this holds.
     */
    @Exclude public boolean isWaitingForImageBg() {
        return (isWebpAvailable && "requested".equals(bgProcessingState) && editVersion == 0);
    }

    /**
     * Uses the same prefix match as getSpecificSizeFileName but returns null when nothing matches,
     * instead of falling back to rez700. Callers must handle null.
     */
    @Exclude public ModelImageInfo getImageInfo(int resolution) {
        String prefix = "rez" + resolution;
        HashMap<String, ModelImageInfo> listInfo;
        if (editVersion <= 0) {
            listInfo = originalImageInfo;
        } else {
            listInfo = editedImageInfo;
        }
        for (Map.Entry<String, ModelImageInfo> item : listInfo.entrySet()) {
            if (prefix.equalsIgnoreCase(item.getValue().prefix)) {
                return item.getValue();
            }
        }
        return null;
    }

    @Exclude
    public String getSize() {
        DecimalFormat formatter = new DecimalFormat("0.00");
        return formatter.format(size / 1024f) + " MB";
    }

    @Exclude
    public boolean hasAction() {
        return !TextUtils.isEmpty(actionContent);
    }

    @Exclude
    public boolean hasDocuments() {
        return documents != null && !documents.isEmpty();
    }

    /**
     * A missing key and an empty value both come back as "". getViewAttr below returns "-" in the
     * same cases for display.
     */
    @Exclude
    public String getAttr(String key) {
        String result = customFields.get(key);
        if (TextUtils.isEmpty(result)) result = "";
        return result;
    }

    @Exclude
    public String getViewAttr(String key) {
        String result = customFields.get(key);
        if (TextUtils.isEmpty(result)) result = "-";
        return result;
    }

    @Exclude
    public String getViewVin() {
        String result = pin;
        if (TextUtils.isEmpty(result)) result = "-";
        return result;
    }

    @Exclude public boolean isRecon() {
        return STATUS_RECON.equals(status);
    }

    @Exclude public boolean isActive() {
        return (TextUtils.isEmpty(status) || STATUS_ACTIVE.equals(status));
    }

    @Exclude public boolean isSold() {
        return STATUS_SOLD.equals(status);
    }

    @Exclude public boolean isPublic() {
        return PERMISSION_STATE_PUBLIC.equals(permissionState);
    }

    @Exclude public boolean isUnlisted() {
        return PERMISSION_STATE_UNLISTED.equals(permissionState);
    }

    @Exclude public boolean isMine() {
        // Compares the signed-in user id from AuthRef with ownerId.
        return AuthRef.getInstance().getUserId().equals(ownerId);
    }

    @Exclude
    public int getEnableFrame() {
        // The range is inclusive. For example, firstFrame 0 and lastFrame 35 give 36 frames.
        return lastFrame - firstFrame + 1;
    }

    @Exclude public boolean isDemo() {
        return "demo".equalsIgnoreCase(ownerId);
    }

    @Exclude public boolean canEdit() {
        // Compares the pixel count, computed in int arithmetic, with the fixed limit. For example,
        // 1920 x 1080 = 2073600, which is within it.
        return (width * height) <= 8300161;
    }

    @Override
    @Exclude
    public boolean equals(Object o) {
        // Any object that is not a ModelPack, including null, is unequal. Otherwise only the ids
        // are compared.
        if (o instanceof ModelPack) {
            return ((ModelPack) o).id.equals(this.id);
        }
        return false;
    }

    @Override
    @Exclude
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public boolean isNewCar = false;

    @Exclude public boolean isNotCaptured = false;
    @Exclude public int uploadStatus = -1;
    @Exclude public float uploadingProgress = -1;
    @Exclude public boolean isSelected = false;

    /**
     * Firebase's field mapping skips this timestamp, yet fillFromDataSnapshot reads it and
     * compareByCapture uses it.
     */
    @Exclude
    public long captureTimestamp;

    @Exclude
    public String userPlan = "";
    @Exclude
    public String userEmail = "";

    /**
     * Comma-separated tags, as updateModelTags writes them.
     */
    public String tags = "";

    /**
     * Background request values carried to the request writers; not part of the model node.
     */
    @Exclude public String bgActions = "";
    @Exclude public boolean isImageBackgroundRequested = false;
    @Exclude public String isBGRemoveRequested = "";

    @Exclude public boolean isInbound() {
        return isInboundSource();
    }

    /**
     * Both JSON conversions go through JsonUtil's companion, so this pack's JSON form follows
     * JsonUtil's rules rather than Firebase's mapping.
     */
    public static <T> T getPack(String json, Class<T> type) {
        return JsonUtil.Companion.getPack(json, type);
    }

    @Exclude public String toJson() {
        return JsonUtil.Companion.toJson(this);
    }

    /**
     * Negative firstFrame becomes 0. A negative lastFrame, or one equal to firstFrame, becomes
     * frameRate - 1. For example, first 0, last 0 and frameRate 24 give last 23, and frameRate 0
     * would give last -1.
     */
    @Exclude public void reInitFrameIndex() {
        if (firstFrame < 0) firstFrame = 0;
        if (lastFrame < 0 || lastFrame == firstFrame) lastFrame = frameRate - 1;
    }

    /**
     * Swaps the dimensions and recomputes the ratio. For example, 1920 x 1080 becomes 1080 x 1920
     * with aspectRatio 0.5625. A new height of 0 gives an infinite or NaN ratio, since this is
     * double division.
     */
    @Exclude public void rotate90() {
        int temp = width;
        this.width = height;
        this.height = temp;
        this.aspectRatio = (double)this.width / (double)this.height;
    }

    /**
     * Writes straight into customFields and replaces any earlier value for the key.
     */
    @Exclude public void addCustomField(String theKey, String value) {
        customFields.put(theKey, value);
    }

    // -------------    Model Hotspot Features --------------------//

    @Exclude
    public HotspotPack getDefaultHotspot(String contentType) {
        // Returns the first hotspot whose parentId is "default" and whose content type matches,
        // both ignoring case. A "sphere" request with no match makes a second pass for the default
        // "image" hotspot, and null is returned when neither exists.
        for (HotspotPack item : hotspots) {
            if ("default".equalsIgnoreCase(item.getParentId())
                    && contentType.equalsIgnoreCase(item.getContentType())) {
                return item;
            }
        }

        // a sphere request falls back to the default image hotspot
        if (contentType.equalsIgnoreCase("sphere")) {
            for (HotspotPack item : hotspots) {
                if ("default".equalsIgnoreCase(item.getParentId())
                        && "image".equalsIgnoreCase(item.getContentType())) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Hotspots are grouped by parentId. "360Image" marks this group, "default" marks the model
     * group, and any other parentId is treated as inner.
     */
    @Exclude
    public List<HotspotPack> getImage360Hotspots() {
        List<HotspotPack> result = new ArrayList<>();
        for (HotspotPack item : hotspots) {
            if ("360Image".equalsIgnoreCase(item.getParentId())) {
                result.add(item);
            }
        }
        return result;
    }

    @Exclude
    public List<HotspotPack> getInHotspots() {
        // Selects exactly the hotspots getSphereHotspots selects: everything whose parentId is
        // neither "360Image" nor "default".
        List<HotspotPack> result = new ArrayList<>();
        for (HotspotPack item : hotspots) {
            if ("360Image".equalsIgnoreCase(item.getParentId())) {
                continue;
            }
            if ("default".equalsIgnoreCase(item.getParentId())) {
                continue;
            }
            result.add(item);
        }
        return result;
    }

    @Exclude
    public List<HotspotPack> getSphereHotspots() {
        List<HotspotPack> result = new ArrayList<>();
        for (HotspotPack item : hotspots) {
            if (!"360Image".equalsIgnoreCase(item.getParentId()) && !"default".equalsIgnoreCase(item.getParentId())) {
                result.add(item);
            }
        }
        return result;
    }

    @Exclude
    public List<HotspotPack> getChildHotspots(String parentId) {
        List<HotspotPack> result = new ArrayList<>();
        for (HotspotPack item : hotspots) {
            // Unlike the other hotspot filters, this match is case-sensitive.
            if (item.getParentId().equals(parentId)) {
                result.add(item);
            }
        }
        return result;
    }

    @Exclude
    public List<HotspotPack> getModelHotspots() {
        List<HotspotPack> result = new ArrayList<>();
        for (HotspotPack item : hotspots) {
            if ("default".equalsIgnoreCase(item.getParentId())) {
                result.add(item);
            }
        }
        return result;
    }
    // ---------------------- Automotive ---------------------- //
    @Exclude
    public boolean isProcessing() {
        // Any of the three background jobs in "requested" counts as processing. The video tour
        // also counts while "processing".
        return "requested".equals(bgProcessingState) || "requested".equals(removePlateProcessingState) ||
                "requested".equals(videoTourProcessingState) || "processing".equals(videoTourProcessingState);
    }
    @Exclude
    public boolean bgRequestHasError() {
        return bgProcessingState.contains("error");
    }

    // ---------------------- Largest Image Size By checking All images ---------------------- //
    @Exclude
    public ModelImageInfo getLargestImageInfo() {
        // Same selection as getLargestFileName, but it returns the chosen info, or a rez1080
        // placeholder with the pack's own size and jpg format.
        ModelImageInfo imageInfo = null;
        HashMap<String, ModelImageInfo> listInfo;
        if (editVersion <= 0) {
            listInfo = originalImageInfo;
        } else {
            listInfo = editedImageInfo;
        }

        for (Map.Entry<String, ModelImageInfo> item : listInfo.entrySet()) {
            int intPrefix = Utility.parsInt(item.getValue().prefix);
            if (imageInfo != null && intPrefix <= Utility.parsInt(imageInfo.prefix)) continue;
            imageInfo = item.getValue();
        }

        if (imageInfo == null) {
            imageInfo = new ModelImageInfo();
            imageInfo.height = height;
            imageInfo.width = width;
            imageInfo.format = "jpg";
            imageInfo.prefix = "rez1080";
        }

        return imageInfo;
    }
    // ---------------------- Smallest Image Size By checking All images ---------------------- //
    @Exclude
    public ModelImageInfo getSmallestImageInfo() {
        // Keeps the entry with the smallest parsed prefix and does not skip zero or negative
        // values, so a prefix parsing to 0 wins. It falls back to a rez700 placeholder when the
        // map is empty.
        ModelImageInfo imageInfo = null;
        HashMap<String, ModelImageInfo> listInfo;
        if (editVersion <= 0) {
            listInfo = originalImageInfo;
        } else {
            listInfo = editedImageInfo;
        }

        for (Map.Entry<String, ModelImageInfo> item : listInfo.entrySet()) {
            int intPrefix = Utility.parsInt(item.getValue().prefix);
            if (imageInfo != null && intPrefix >= Utility.parsInt(imageInfo.prefix)) continue;
            imageInfo = item.getValue();
        }

        if (imageInfo == null) {
            imageInfo = new ModelImageInfo();
            imageInfo.height = height;
            imageInfo.width = width;
            imageInfo.format = "jpg";
            imageInfo.prefix = "rez700";
        }

        return imageInfo;
    }

    @Exclude public boolean isAutomotive() {
        // Matches a lowercase substring of type. For example, "Automotive-Turntable" counts as
        // automotive.
        return type.toLowerCase().contains("automotive");
    }

    @Exclude public boolean isAutomotiveOverallExterior() {
        return type.toLowerCase().contains("overallexterior");
    }

    /**
     * A null argument gives -1. Otherwise the argument's value is compared first, so when this is
     * used as a comparator larger timestamps sort first. The values are compared as decimal
     * strings, which matches numeric order when both have the same number of digits.
     */
    @Exclude public int compareByCreate(ModelPack info) {
        if (info == null) return -1;
        return String.valueOf(info.createTimestamp).compareTo(String.valueOf(createTimestamp));
    }

    @Exclude public int compareByUpdate(ModelPack info) {
        if (info == null) return -1;
        return String.valueOf(info.updateTimestamp).compareTo(String.valueOf(updateTimestamp));
    }

    @Exclude public int compareByCapture(ModelPack info) {
        if (info == null) return -1;
        return String.valueOf(info.captureTimestamp).compareTo(String.valueOf(captureTimestamp));
    }

    /**
     * Joins make, model, year and the pin with "-", skipping empty parts. For example, make
     * "alpha" with no model or year and pin "X1" gives "alpha-X1". When everything is empty it
     * uses id, and failing that the current time in milliseconds.
     */
    @Exclude public String getModelFullName() {
        String separator = "-";
        String make = getAttr("make");
        String modelName = getAttr("model");
        String year = getAttr("year");
        String vin = pin;

        String result = "";

        if(!make.isEmpty()){
            result += make;
        }

        if(!modelName.isEmpty()){
            result += result.isEmpty() ? "" : separator;
            result += modelName;
        }

        if(!year.isEmpty()){
            result += result.isEmpty() ? "" : separator;
            result += year;
        }

        if(!vin.isEmpty()){
            result += result.isEmpty() ? "" : separator;
            result += vin;
        }

        if(result.isEmpty()){
            if(id.isEmpty()){
                result = String.valueOf(System.currentTimeMillis());
            } else {
                result = id;
            }

        }

        return result;
    }

    /**
     * Collects ids only for hotspots and gallery entries that have a filename. Hotspot ids come
     * first.
     */
    @Exclude public List<String> getCapturedGalleryItems() {
        List<String> result = new ArrayList<>();
        for (HotspotPack item : hotspots) {
            if (!item.getFilename().isEmpty()) {
                result.add(item.getId());
            }
        }

        for (GalleryPack item: galleryContents) {
            if (!item.getFilename().isEmpty()) {
                result.add(item.getId());
            }
        }
        return result;
    }

    @Exclude public List<String> getAvailableFeatureItems() {
        List<String> result = new ArrayList<>();
        for (FeaturePack item : featureReports) {
            result.add(item.getId());
        }
        return result;
    }

    /**
     * Builds the gallery in a fixed order: sample frames, hotspots, gallery contents, feature
     * reports, then condition reports. Promotional items are spliced in last. Each earlier group
     * except condition reports skips any item whose filename is empty or already present, so the
     * first occurrence of a filename wins.
     */
    @Exclude public List<HotspotPack> getGalleryItems(int maxPromotionalItems, boolean needFullGallerySize) {
        List<HotspotPack> result = new ArrayList<>();
        result.addAll(getEx8Gallery(needFullGallerySize ));

        for (HotspotPack item : hotspots) {
            // These setters change the stored HotspotPack objects themselves, not copies. Every
            // call leaves each hotspot typed "hotspot" with its location taken from its gallery
            // type.
            item.setType("hotspot");
            item.setLocation(item.getGalleryType());
            String filename = item.getFilename();
            if (filename.isEmpty()) continue;
            boolean alreadyHas = false;
            for (HotspotPack oldItem : result) {
                if (oldItem.getFilename().equals(filename)) {
                    alreadyHas = true;
                    break;
                }
            }
            if (!alreadyHas) result.add(item);
        }

        for (GalleryPack interestedItems: galleryContents) {
            HotspotPack hotspots = new HotspotPack();
            hotspots.setId(interestedItems.getId());
            hotspots.setLocation(interestedItems.getGalleryType());
            hotspots.setType("gallery");
            hotspots.setCategory(interestedItems.getCategory());
            hotspots.setContentType(interestedItems.getContentType());
            hotspots.setTextContent(interestedItems.getTextContent());
            hotspots.setFilename(interestedItems.getFilename());
            hotspots.setYoutubeId(interestedItems.getYoutubeId());

            String filename = interestedItems.getFilename();
            if (filename.isEmpty()) continue;
            boolean alreadyHas = false;
            for (HotspotPack oldItem : result) {
                if (oldItem.getFilename().equals(filename)) {
                    alreadyHas = true;
                    break;
                }
            }
            if (!alreadyHas) result.add(hotspots);
        }

        for (FeaturePack interestedItems: featureReports) {
            HotspotPack hotspots = new HotspotPack();
            hotspots.setId(interestedItems.getId());
            // A feature with no location is filed under "exterior". Condition reports below do the
            // same with an empty parentId.
            if (interestedItems.getLocation().isEmpty())
                hotspots.setLocation("exterior");
            else
                hotspots.setLocation(interestedItems.getLocation());
            hotspots.setType("gallery");
            hotspots.setContentType(interestedItems.getContentType());
            hotspots.setTextContent(interestedItems.getTextContent());
            hotspots.setFilename(interestedItems.getFilename());

            String filename = interestedItems.getFilename();
            if (filename.isEmpty()) continue;
            boolean alreadyHas = false;
            for (HotspotPack oldItem : result) {
                if (oldItem.getFilename().equals(filename)) {
                    alreadyHas = true;
                    break;
                }
            }
            if (!alreadyHas) result.add(hotspots);
        }

        for (FlatHotspotPack interestedItems: conditionReports) {
            HotspotPack hotspots = new HotspotPack();
            hotspots.setId(interestedItems.getId());
            if (interestedItems.getParentId().isEmpty())
                hotspots.setLocation("exterior");
            else
                hotspots.setLocation(interestedItems.getParentId());
            hotspots.setType("gallery");
            hotspots.setContentType(interestedItems.getContentType());
            hotspots.setTextContent(interestedItems.getTextContent());
            hotspots.setFilename(interestedItems.getFilename());

            // Condition reports are only filtered for an empty filename. They are not checked
            // against filenames already in the list.
            if (!interestedItems.getFilename().isEmpty()) result.add(hotspots);
        }

        // With maxPromotionalItems <= 0, each promotional item goes to index 0, so they end up at
        // the front in reverse order. Otherwise the nth item goes to index n * max when the list
        // is longer than that, else to the end. For example, with max 3 and 10 items, the first
        // lands at 3 and the second at 6.
        int position = 0;
        for (GalleryPack promotionalItems: promotionalContents) {
            HotspotPack hotspots = new HotspotPack();
            hotspots.setId(promotionalItems.getId());
            hotspots.setLocation("all");
            hotspots.setType("promotional");
            hotspots.setContentType(promotionalItems.getContentType());
            hotspots.setTextContent(promotionalItems.getTextContent());
            hotspots.setFilename(promotionalItems.getFilename());

            ++position;
            int realPosition = maxPromotionalItems * position;
            if (maxPromotionalItems <= 0) {
                result.add(0, hotspots);
            } else if (result.size() > realPosition) {
                result.add(realPosition, hotspots);
            } else {
                result.add(hotspots);
            }
        }
        return result;
    }

    @Exclude public boolean hasGallery() {
        // Builds the whole list just to test emptiness, so it carries the same side effect of
        // retyping every stored hotspot.
        return !getGalleryItems(0, false).isEmpty();
    }

    @Exclude public boolean isInboundSource() {
        return "inbound".equalsIgnoreCase(operatingSystem);
    }

    @Exclude public boolean isInboundCapture() {
        return "inbound".equals(deviceId);
    }

    /**
     * Returns up to eight read-only exterior frames sorted by order. Without main frames, it steps
     * through the frames from 0 by max(frameRate / 8 truncated, 1) and keeps frames up to
     * lastFrame. For example, frameRate 36 and lastFrame 35 step by 4 and give frames 0 to 28.
     * With main frames, each entry's own filename is used, or the built frame name.
     */
    @Exclude public ArrayList<HotspotPack> getEx8Gallery(boolean needFullGallerySize) {
        ArrayList<HotspotPack> result = new ArrayList<>();

        int maxItems = 8; // setup max gallery items
        String galleryImgName = (needFullGallerySize) ? getLargestFileName() : getSmallestFileName();

        if (mainFrames == null || mainFrames.isEmpty()) {
            float tideFrame = frameRate / (float) maxItems;
            int dynamicFactor = Math.max((int) tideFrame, 1);
            int frameIndex = 0;
            for (int index = 0; index < maxItems; ++index) {
                if (frameIndex <= lastFrame) {
                    HotspotPack pack = new HotspotPack();
                    pack.setId("ex_gl" + index);
                    pack.setOrder(index);
                    pack.setLocation("exterior");
                    pack.setType("readonly");
                    pack.setContentType("image");
                    pack.setTextContent("");
                    // Built names always end in ".jpg" here, not in getExt's extension. The stem
                    // comes from the largest or smallest name depending on needFullGallerySize.
                    pack.setFilename(galleryImgName + "_" + frameIndex + ".jpg");
                    result.add(pack);
                }
                frameIndex += dynamicFactor;
            }
        } else {
            for (ModelMainFramePack item: mainFrames.values()) {
                HotspotPack pack = new HotspotPack();
                pack.setId(item.getId());
                pack.setOrder(item.getOrder());
                pack.setLocation("exterior");
                pack.setType("readonly");
                pack.setContentType("image");
                pack.setTextContent("");
                if (item.getFilename() != null && item.getFilename().length() > 0) {
                    pack.setFilename(item.getFilename());
                } else {
                    pack.setFilename(galleryImgName + "_" + item.getFrame() + ".jpg");
                }
                result.add(pack);
            }
        }

        // mainFrames is a HashMap, so its values arrive in no set order. This sort by ascending
        // order value fixes the display sequence.
        Collections.sort(result, (o1, o2) -> (o1.getOrder() - o2.getOrder()));

        return result;
    }

    /**
     * Builds a relative path from the drive side and carType. For example, a right-hand-drive pack
     * with carType "sedan" gives "Automotive/ConditionReportBackgrounds/uk_sedan_exterior.png",
     * and left-hand drive uses "usa".
     */
    @Exclude
    public String getConditionReportFullPathExterior() {
        StringBuilder fileName = new StringBuilder();
        fileName.append("Automotive");
        fileName.append("/");

        fileName.append("ConditionReportBackgrounds");
        fileName.append("/");

        String countryCode;
        if (isRightHandDrive) countryCode = "uk";
        else countryCode = "usa";

        fileName.append(countryCode);
        fileName.append("_");
        fileName.append(carType);
        fileName.append("_exterior.png");
        return fileName.toString();
    }

    @Exclude
    public float getProfessionalBGRemovalCost() {
        // Returns the same fixed value for every pack. No field of the pack affects it.
        return 20f;
    }

}
