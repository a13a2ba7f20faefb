/*
 * Describes one model upload: identity and edit version, frame settings, adjustment values, an
 * optional crop, and a map from size keys such as "rez1080" to pixel counts. Image-source
 * constructors copy adjustments from a ReformsDTO. They cap sizes by membership and preferences,
 * or by the model's stored image info when no Context is given. The video-source constructor uses
 * default adjustments, a time range and fixed automotive sizes. The crop-params constructors chain
 * to these, then set src and dst, and for images also mCropParams. Equality and hashing use only
 * id, so two uploads of one model match in sets and maps.
 */
package com.selvefen.glo3d.dto;

import android.content.Context;
import android.graphics.Rect;

import com.selvefen.glo3d.automotive.pack.AutomotivePack;
import com.selvefen.glo3d.datapack.ModelImageInfo;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.RequestPacks;
import com.selvefen.glo3d.utils.PrefManager;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadModelDTO {
    public String ext = ".jpg";
    public boolean isReadyToUpload = true;
    public String id = "";
    public int editVersion = 0;

    public int frameRate = 1;
    public int thumbnailFrameNumber = 0;
    public boolean isReverse = false;
    public boolean isFromNewAutomotive = false;

    /**
     * Stays -1 only in the private constructor; every public constructor sets it to 100.
     */
    public int step = -1;
    public int frameStep = 0;
    public RequestPacks.ModelRequestPack mModelRequestPack = new RequestPacks.ModelRequestPack();



    //Adjustment
    public int colorCorrection = 0;
    public int glo = 0;
    public int gamma = 0;
    public int brightness = 0;
    public int contrast = 0;
    public int sharpness = 0;
    public int saturation = 0;
    public int warmth = 0;
    public FilterDTO filter = new FilterDTO();

    public boolean isFromVideoSource = false;
    public int endPosInMs = 0;
    public int startPosInMs = 0;

    public HashMap<String, Integer> sizes = new HashMap<>();
    public ArrayList<UpFile> spinFrames = new ArrayList<>();
    public ArrayList<UpFile> fileAttachments = new ArrayList<>();
    /**
     * These are pixel counts, not edge lengths: HD is 490,000 and FULL_HD is 921,600, and addSize
     * matches on these exact products. ORIGINAL_MAX, 7680*4320, equals _8K's 33,177,600.
     */
    public static final int HD = 700 * 700;
    public static final int FULL_HD = 1280 * 720;
    public static final int _2K = 2160 * 2160;
    public static final int _4K = 4320 * 1920;
    public static final int _8K = 8640 * 3840;
    public static final int ORIGINAL_MAX = 7680 * 4320;
    public CropParams mCropParams;
    /**
     * Base name of the frames the upload reads (or the source video's path) and of the result.
     */
    public String src;
    public String dst;
    public AutomotivePack mAutomotivePack;

    private UploadModelDTO() {
        sizes = new HashMap<>();
        addSize(HD);
        addSize(FULL_HD);
    }

    public UploadModelDTO(Context context, ModelPack modelPack, String ext, ReformsDTO moreset) {
        this.ext = ext;
        id = modelPack.id;
        editVersion = modelPack.editVersion;

        frameRate = modelPack.frameRate;
        thumbnailFrameNumber = modelPack.thumbFrameNumber;
        isReverse = modelPack.isReversed;
        step = 100;
        frameStep = 0;

        colorCorrection = 0;
        glo = moreset.getGlo();
        gamma = moreset.getGamma();
        brightness = moreset.getBrightness();
        contrast = moreset.getContrast();
        sharpness = moreset.getSharpness();
        saturation = moreset.getSaturation();
        warmth = moreset.getWarmth();
        filter = moreset.getFilterPack();

        isFromVideoSource = false;
        endPosInMs = 0;
        startPosInMs = 0;

        // Without a Context no preferences can be read, so the map holds exactly the sizes in the
        // model's original image info, keyed by their prefixes, with no membership cap.
        if (context == null) {

            for (ModelImageInfo i : modelPack.originalImageInfo.values()) {
                addSize(i.prefix, i.getRez());
            }
        } else {
            initSize(context);
        }
    }

    /**
     * Frames are read from the crop's input and cropped into this model's frames.
     */
    public UploadModelDTO(Context context, ModelPack modelPack, String ext, ReformsDTO moreset,
                          com.yalantis.ucrop.model.CropParams cropParams) {
        // The chained constructor fills sizes and adjustments first; only then are the crop's
        // input and output paths and its converted crop stored.
        this(context, modelPack, ext, moreset);
        src = cropParams.inputPath;
        dst = cropParams.outputPath;
        mCropParams = CropParams.from(cropParams);
    }

    /**
     * Video-sourced upload whose source and result names come from the crop params.
     */
    public UploadModelDTO(ModelPack modelPack, com.yalantis.ucrop.model.CropParams cropParams,
                          int start, int end, boolean isWithSpinFrames) {
        // Chains to the video-source constructor, so sizes are the fixed automotive set and
        // adjustments are defaults.
        this(modelPack, start, end, isWithSpinFrames);
        src = cropParams.inputPath;
        dst = cropParams.outputPath;
    }

    public UploadModelDTO(ModelPack modelPack, int start, int end, boolean isWithSpinFrames) {
        id = modelPack.id;
        editVersion = modelPack.editVersion;

        frameRate = modelPack.frameRate;
        thumbnailFrameNumber = modelPack.thumbFrameNumber;
        isReverse = modelPack.isReversed;
        step = 100;
        frameStep = 0;
        // The field's later declaration with = false runs before this body, as all field
        // initializers do, so this value is kept.
        contain360SpinFrames = isWithSpinFrames;

        // A fresh ReformsDTO supplies its default adjustment values here.
        ReformsDTO moreset = new ReformsDTO();
        colorCorrection = 0;
        glo = moreset.getGlo();
        gamma = moreset.getGamma();
        brightness = moreset.getBrightness();
        contrast = moreset.getContrast();
        sharpness = moreset.getSharpness();
        saturation = moreset.getSaturation();
        warmth = moreset.getWarmth();
        filter = moreset.getFilterPack();

        isFromVideoSource = true;
        endPosInMs = end;
        startPosInMs = start;

        initAutomotiveSize();
    }


    /**
     * A later put with the same key overwrites the earlier value.
     */
    private void addSize(String key, int value) {
        sizes.put(key, value);
    }

    /**
     * Maps a known pixel count to its key. HD is tested outside the else-if chain, but the five
     * counts all differ, so at most one key is added per call and any other count adds nothing.
     */
    private void addSize(int rez) {
        String key = "";
        if (HD == rez) {
            key = "rez700";
            addSize(key, rez);
        }

        if (FULL_HD == rez) {
            key = "rez1080";
            addSize(key, rez);
        } else if (_2K == rez) {
            key = "rez2160";
            addSize(key, rez);
        } else if (_4K == rez) {
            key = "rez4320";
            addSize(key, rez);
        } else if (_8K == rez) {
            key = "rez8640";
            addSize(key, rez);
        }
    }

    /**
     * Unboxing the map's Integer throws NullPointerException when props is not a key, e.g.
     * "rez2160" for a user whose limits added no 2K size.
     */
    public int getRezOfSize(String props) {
        return sizes.get(props);
    }

    /**
     * A tier is added only when both the saved upload size and the membership resolution reach it;
     * e.g. setting 4320 with membership 2160 yields rez700, rez1080 and rez2160 only.
     */
    private void initSize(Context context) {
        int currentMemberShip = new PrefManager(context).getMembership().resolution;
        int resSet = new PrefManager(context).getModelUploadSize();
        addSize(HD);
        addSize(FULL_HD);
        if (resSet >= 2160 && currentMemberShip >= 2160) {
            addSize(_2K);
        }
        if (resSet >= 4320 && currentMemberShip >= 4320) {
            addSize(_4K);
        }
        if (resSet >= 8640 && currentMemberShip >= 8640) {
            addSize(_8K);
        }
    }

    /**
     * Replaces the map with HD through 4K, with no membership or preference check.
     */
    private void initAutomotiveSize() {
        sizes = new HashMap<>();
        addSize(HD);
        addSize(FULL_HD);
        addSize(_2K);
        addSize(_4K);

    }

    /**
     * Rebuilds the map from a resolution label, ignoring case: "4k" adds 2K and 4K, "2k" adds 2K,
     * and any other value, null included, leaves just HD and FULL_HD.
     */
    public void reInitAutomotiveSize(String resolutionSet, int frameCount) {
        sizes = new HashMap<>();
        addSize(HD);
        addSize(FULL_HD);
        if ("2k".equalsIgnoreCase(resolutionSet) || "4k".equalsIgnoreCase(resolutionSet)) {
            addSize(_2K);
        }
        if ("4k".equalsIgnoreCase(resolutionSet)) {
            addSize(_4K);
        }
    }

    /**
     * Uses the model size of the general settings.
     */
    public void reInitAutomotiveSize(Context context, int frameCount) {
        reInitAutomotiveSize(new PrefManager(context).getGeneralUserSettings().getModelSize(), frameCount);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof UploadModelDTO)) {
            return false;
        }
        UploadModelDTO modelDTO = (UploadModelDTO) obj;
        // Ids compare by value, and two null ids count as equal, matching hashCode's 0 for null.
        return modelDTO.id == null ? this.id == null : modelDTO.id.equals(this.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String getZipFilename() {
        return id + ".zip";
    }

    public String getFilename() {
        // Any positive editVersion gives the same name: id "m1" with version 1 or 3 gives
        // "m1_edited". Only getThumbFilenameByVersion tells versions apart, e.g.
        // "thumb_m1_edited_3".
        return editVersion <= 0 ? id : id + "_edited";
    }

    public String getThumbFilename() {
        return "thumb_" + getFilename();
    }

    public String getThumbFilenameByVersion() {
        return "thumb_" + getFilename() + "_" + editVersion;
    }


    public String getFacebookThumbFilename() {
        return "thumb_" + getFilename() + "_facebook";
    }

    /**
     * The private constructor leaves id empty and puts only HD and FULL_HD in sizes.
     */
    public static UploadModelDTO getDummy() {
        return new UploadModelDTO();
    }

    /**
     * Reflects only isReadyToUpload, which is true by default; no other field is checked.
     */
    public boolean isValid() {
        return isReadyToUpload;
    }

    public boolean contain360SpinFrames = false;

    /**
     * Crop geometry in frame pixels: cropPoints holds four corners as x,y pairs, and as built by
     * from, exactly one of cropRect and wholeImageRect is null.
     */
    public static class CropParams {
        public final float[] cropPoints;
        public final Rect cropRect;
        public final int rotation;
        public final Rect wholeImageRect;
        public final int sampleSize;
        public final int aspectRatioX;
        public final int aspectRatioY;

        public CropParams(float[] cropPoints, Rect cropRect, int rotation, Rect wholeImageRect, int sampleSize, int aspectRatioX, int aspectRatioY) {
            this.cropPoints = cropPoints;
            this.cropRect = cropRect;
            this.rotation = rotation;
            this.wholeImageRect = wholeImageRect;
            this.sampleSize = sampleSize;
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
        }

        /**
         * The uCrop rectangle as corner points in frame pixels; its turn and output scale are not
         * carried. Without a crop the points span a unit whole-image rect, so frames are taken
         * whole.
         */
        static CropParams from(com.yalantis.ucrop.model.CropParams c) {
            if (!c.shouldCrop) {
                return new CropParams(new float[]{0, 0, 1, 0, 1, 1, 0, 1}, null, 0, new Rect(0, 0, 1, 1), 1, 0, 0);
            }
            // Corners run clockwise from the top-left; e.g. left 10, top 20, width 100, height 50
            // give points (10,20),(110,20),(110,70),(10,70), rect (10,20,110,70) and aspect
            // 100:50.
            int r = c.left + c.width, b = c.top + c.height;
            return new CropParams(new float[]{c.left, c.top, r, c.top, r, b, c.left, b},
                    new Rect(c.left, c.top, r, b), 0, null, 1, c.width, c.height);
        }
    }
    public boolean isRecapture = false;
    public HashMap<String, Object> recapturePost = new HashMap<>();
}
