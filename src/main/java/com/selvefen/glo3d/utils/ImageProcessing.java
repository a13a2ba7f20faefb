/*
 * Wraps a native image library and zip helpers around one internal storage directory, which is
 * read from SaveManager once in the constructor. Most public wrappers join bare file names onto
 * that directory, turn slider-style integers into the factors the native routines take, and throw
 * away the native return codes. The zip methods build lists of source paths and call the zip
 * helper again, up to five times in total, until it reports a valid archive. The padding methods
 * work on bitmaps in Java through SaveManager and a Canvas. A static callback hook counts
 * processed frames for every instance together.
 */
package com.selvefen.glo3d.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import com.selvefen.glo3d.dto.UpFile;

import java.util.ArrayList;
import java.util.List;

public class ImageProcessing {

    static {
        System.loadLibrary("glo3d");
    }

    /**
     * One listener shared by all instances; assigning it replaces whichever listener was there
     * before.
     */
    public static INDKCallback mCallback;
    /**
     * Running total shared across instances and never reset in this class, so the counts keep
     * rising from one batch to the next.
     */
    private static int processedFrames = 0;

    /**
     * Pre-increments the shared counter before passing it on, so the first delivery reports 1;
     * when no listener is set the counter is left unchanged.
     */
    public static void ndkCallbackHandler() {
        if (mCallback != null) {
            mCallback.onFrameProcessed(++processedFrames);
        }
    }

    /**
     * Number of thumbnail slots that zip_package reserves in its source array; it starts at 0, so
     * thumbnails are left out unless a caller raises it.
     */
    int THUMB_COUNT = 0;
    private final Context mContext;

    /**
     * Base directory that most wrappers put in front of bare file names; it is fixed at
     * construction.
     */
    private final String path;

    public ImageProcessing(Context context) {
        SaveManager saveManager=new SaveManager(context);
        this.path = saveManager.getIntPath();
        mContext=context;
    }

    /**
     * Each name in necessary expands to rezNum frame paths named name_side_i plus extension, in
     * list order; the thumbnail and JSON entries come after all the frames.
     */
    public void zip_package(String side, String extension,String zipFileName,int rezNum, List<String> necessary, String json) {
        String outputPath = path + "/" + zipFileName;

        // Array length is frames plus thumbnail slots plus one slot for JSON; for example, two
        // names, rezNum 3, THUMB_COUNT 0 and a non-null json give 2*3+0+1 = 7.
        int size_b = necessary.size() * rezNum + THUMB_COUNT + (json != null ? 1 : 0);
        String[] srcFiles = new String[size_b];
        int idx = 0;
        for (String c : necessary) {
            for (int i = 0; i < rezNum; i++) {
                String frame = path + "/" + c + "_" + side + "_" + i + extension;
                srcFiles[idx] = frame;
                ++idx;
            }
        }

        // Thumbnail paths go directly after the last frame, at indexes necessary.size()*rezNum and
        // the one after it.
        if (THUMB_COUNT>0) {
            srcFiles[necessary.size() * rezNum] = path + "/thumb_" + side + extension;
            srcFiles[necessary.size() * rezNum + 1] = path + "/thumb_" + side+"_facebook" + extension;
        }
        // The JSON text is written to disk first so that the archive can include it as a file; the
        // slot is placed after the THUMB_COUNT thumbnail slots.
        if(json!=null) {
            String pathJson = path + "/rotation_adjust.json";
            //write json to disk
            SaveManager saveManager = new SaveManager(mContext);
            saveManager.saveJson(json, pathJson);
            srcFiles[necessary.size() * rezNum + THUMB_COUNT] = pathJson;
        }

        // Allows up to five zip attempts and stops at the first one the validity check accepts; if
        // all five fail, the method returns without any error, leaving whatever the last attempt
        // wrote.
        int smear_counter = 5;
        while (smear_counter > 0) {
            ZipHelper.zip(srcFiles, outputPath);
            boolean isValid = ZipHelper.isValid(outputPath);
            if (isValid)
                smear_counter = 0;
            else
                smear_counter--;
        }
    }

    /**
     * Uses each UpFile's own path exactly as returned, without adding the base directory, and zips
     * through ZipHelper2 while the result is still checked with ZipHelper.isValid.
     */
    public void zipAutomotivePackage(String zipFileName, ArrayList<UpFile> necessary) {
        String outputPath = path + "/" + zipFileName;

        ArrayList<String> srcFiles = new ArrayList<>();
        for (UpFile c : necessary) {
            srcFiles .add(c.getPath());
        }

        // Same retry rule as the other zip methods: at most five attempts, ending early on the
        // first valid archive.
        int smear_counter = 5;
        while (smear_counter > 0) {
            ZipHelper2.INSTANCE.zipFiles(srcFiles, outputPath);
            boolean isValid = ZipHelper.isValid(outputPath);
            if (isValid)
                smear_counter = 0;
            else
                smear_counter--;
        }
    }

    /**
     * Both the archive name and every entry in ots are resolved against the base directory before
     * zipping; entries keep the order of the list.
     */
    public void zipAll(ArrayList<String> ots,String dst){
        dst=path+"/"+dst;
        String[] srcSets=new String[ots.size()];
        int idx=0;
        for(String src:ots){
            src=path+"/"+src;
            srcSets[idx]=src;
            ++idx;
        }
        // Retries the zip up to five times until ZipHelper.isValid accepts the destination, then
        // gives up silently.
        int smear_counter = 5;
        while (smear_counter > 0) {
            ZipHelper.zip(srcSets, dst);
            boolean isValid = ZipHelper.isValid(dst);
            if (isValid)
                smear_counter = 0;
            else
                smear_counter--;
        }
    }

    /**
     * Packs exactly rezNum frames named rez700_side_i plus extension; a rezNum of 0 gives an empty
     * source array.
     */
    public void zip_rez700_package(String side, String extension,String zipFileName, int rezNum) {
        String outputPath = path + "/" + zipFileName;

        String[] srcFiles = new String[rezNum];
        int idx = 0;
        for (int i = 0; i < rezNum; i++) {
            String frame = path + "/" + "rez700"+ "_" + side + "_" + i + extension;
            srcFiles[idx] = frame;
            ++idx;
        }

        // Attempts the zip at most five times and stops at the first valid result.
        int smear_counter = 5;
        while (smear_counter > 0) {
            ZipHelper.zip(srcFiles, outputPath);
            boolean isValid = ZipHelper.isValid(outputPath);
            if (isValid)
                smear_counter = 0;
            else
                smear_counter--;
        }
    }

    /**
     * padding is read as left, top, right, bottom, and each float is cut down to an int; for
     * example, a 100x80 image with padding {10.7, 5, 10, 5} becomes 120x90.
     */
    public void addPaddingJpg(String photoName,float[] padding){
        int left = (int)padding[0];
        int top = (int)padding[1];
        int right = (int)padding[2];
        int bottom = (int)padding[3];

        SaveManager save=new SaveManager(mContext);
        Bitmap lastFrame=save.getBitmap(photoName);
        // The new canvas keeps the source bitmap's own config and grows by the padding on each
        // axis.
        Bitmap result = Bitmap.createBitmap(lastFrame.getWidth()+left+right,lastFrame.getHeight()+top+bottom, lastFrame.getConfig());
        Canvas canvas = new Canvas(result);
        // The whole canvas is filled white before the original is drawn, so only the padding
        // border stays white.
        canvas.drawColor(0xffffffff);
        canvas.drawBitmap(lastFrame, left, top, null);
        // Overwrites the same file name it read from.
        save.saveBitmap(result,photoName);
    }

    /**
     * Same padding arithmetic as the JPG variant, but the output is always ARGB_8888 and is saved
     * as PNG under the same name.
     */
    public void addPaddingPng(String photoName,float[] padding){
        int left = (int)padding[0];
        int top = (int)padding[1];
        int right = (int)padding[2];
        int bottom = (int)padding[3];

        SaveManager save=new SaveManager(mContext);
        Bitmap lastFrame=save.getBitmap(photoName);
        Bitmap result = Bitmap.createBitmap(lastFrame.getWidth()+left+right,lastFrame.getHeight()+top+bottom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // A new ARGB_8888 bitmap starts fully transparent, and SRC_ATOP keeps the destination
        // alpha, so this fill leaves the padding transparent, which is not the case in the JPG
        // variant.
        canvas.drawColor(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        canvas.drawBitmap(lastFrame, left, top, null);
        save.saveBitmapPng(result,photoName);
    }

    private native int cropRotate(String src_path, String dst_path, int rotate_deg, int flip_mode, int crop_x, int crop_y, int width, int height, int angle);

    private native int cropRotate2(String src_path, String dst_path, int rotate_deg, int flip_mode, float image_i_scale);

    private native int rotateAdjust(String src_path, String dst_path, int rotate_deg, int flip_mode, int angle, float image_i_scale);

    private native int cameraImageToGloImage(String src_dir, String orig, String src_dir2, String src, String dst_path, int rotate_deg, int flip_mode, int ypos, float image_i_scale);

    /**
     * Passes the base directory as both source directories, so orig and src must be bare names
     * inside it; dst_path is forwarded unchanged.
     */
    public void cameraImageToGloImage_(String orig, String src, String dst_path, int rotate_deg, int flip_mode, int ypos, float image_i_scale) {
        cameraImageToGloImage(path, orig, path, src, dst_path, rotate_deg, flip_mode, ypos, image_i_scale);
    }
    /**
     * Passes paths through untouched, so callers must give full paths; the native status code is
     * dropped.
     */
    public void cropRotate_(String src_path, String dst_path, int rotate_deg, int flip_mode, int crop_x, int crop_y, int width, int height, int angle) {
        cropRotate(src_path, dst_path, rotate_deg, flip_mode, crop_x, crop_y, width, height, angle);
    }

    /**
     * This overload goes to the scale-based native variant instead of the crop rectangle one.
     */
    public void cropRotate_(String src_path, String dst_path, int rotate_deg, int flip_mode, float image_i_scale) {
        cropRotate2(src_path, dst_path, rotate_deg, flip_mode, image_i_scale);
    }

    /**
     * Full paths are required here as well, because nothing is prepended.
     */
    public void rotateAdjust_(String src_path, String dst_path, int rotate_deg, int flip_mode, int angle, float image_i_scale) {
        rotateAdjust(src_path, dst_path, rotate_deg, flip_mode, angle, image_i_scale);
    }

    private native int resizeRotate(String src_path, String dst_path, int rotate_deg, int flip_mode);

    /**
     * Forwards full paths unchanged and ignores the native result.
     */
    public void resizeRotate_(String src_path, String dst_path, int rotate_deg, int flip_mode) {
        resizeRotate(src_path, dst_path, rotate_deg, flip_mode);
    }

    private native int overlay(String src_dir, String src, String over_dir, String over, String dst_path, int sx, int sy, float alpha);

    /**
     * Both the base image and the overlay are looked up in the base directory, and the offset and
     * alpha are forwarded as given.
     */
    public void overly_(String src, String over, String dst_path, int sx, int sy, float alpha) {
        overlay(path, src, path, over, dst_path, sx, sy, alpha);
    }

    private native int resize(String src_dir, String src_base, String ext, String dst_dir, String dst_base, String ext2, int rez_num, int resolution, int base_res, boolean letterbox);

    /**
     * Processes rez_num images with letterboxing off, using the same extension for input and
     * output.
     */
    public void resize_by_rez_(String src_base, String dst_base, String ext, int rez_num, int resolution, int base_res) {
        resize(path, src_base, ext, path, dst_base, ext, rez_num, resolution, base_res, false);
    }

    /**
     * Same as the batch form with rez_num fixed at 1.
     */
    public void resize_single_by_rez_(String src_base, String dst_base, String ext, int resolution, int base_res) {
        resize(path, src_base, ext, path, dst_base, ext, 1, resolution, base_res, false);
    }

    /**
     * Differs from resize_by_rez_ only in turning letterboxing on.
     */
    public void resize_by_side_(String src_base, String dst_base, String ext, int rez_num, int resolution, int base_res) {
        resize(path, src_base, ext, path, dst_base, ext, rez_num, resolution, base_res, true);
    }

    private native float detectImageSharpness(String fileName);

    /**
     * The only wrapper that returns the native result to the caller; fileName is resolved against
     * the base directory.
     */
    public float detectImageSharpness_(String fileName) {
        return detectImageSharpness(path + "/" + fileName);
    }

    private native int webpToPng(String orig_path, String converted_path, int max_side);

    /**
     * Source and destination are the same path, so the original file is replaced, and a maximum
     * side of 500 is passed to the native routine.
     */
    public void webpToPng_(String name) {
        webpToPng(path + "/" + name, path + "/" + name, 500);
    }

    private native int video(String path1, String path2, String orig_path, String path3, int counternum, int picNum, boolean autoRotate);

    /**
     * The base directory fills the first native argument, the caller's orig_path fills the second,
     * and the literal ".jpg" fills the third.
     */
    public void video_(String orig_path, String path3, int counternum, int picNum, boolean autoRotate) {
        video(path, orig_path, ".jpg", path3, counternum, picNum, autoRotate);
    }

    private native int colorCorrection(String orig_path, String converted_path, int contrast_i);

    public void colorCorrection_(String orig_path, String converted_path, String ext, int contrast_i) {
        colorCorrection(path + "/" + orig_path + ext, path + "/" + converted_path + ext, contrast_i);
    }

    private native int brightness(String orig_path, String converted_path, float contrast_i);

    /**
     * The percentage becomes a multiplier around 1: -30 gives 1 - 0.3 = 0.7 and 40 gives 1.4, so
     * in effect 1 + contrast_i/100. The cast comes before the division, so the division is done in
     * floating point.
     */
    public void brightness_(String orig_path, String converted_path, String ext, int contrast_i) {
        float newContrast_i;
        float newContrast = Math.abs((float)contrast_i / 100);
        if (contrast_i < 0) newContrast_i = 1 - newContrast;
        else newContrast_i = 1 + newContrast;

        brightness(path + "/" + orig_path + ext, path + "/" + converted_path + ext, newContrast_i);
    }

    private native int contrast(String orig_path, String converted_path, float contrast_i);

    /**
     * Uses the same 1 ± |value|/100 mapping as brightness_; for example, -50 becomes 0.5.
     */
    public void contrast_(String orig_path, String converted_path, String ext, int contrast_i) {
        float newContrast_i;
        float newContrast = Math.abs((float)contrast_i / 100);
        if (contrast_i < 0) newContrast_i = 1 - newContrast;
        else newContrast_i = 1 + newContrast;

        contrast(path + "/" + orig_path + ext, path + "/" + converted_path + ext, newContrast_i);
    }

    private native int gamma(String orig_path, String converted_path, float contrast_i);

    /**
     * Maps the percentage to 1 ± |value|/100 before calling the native gamma routine.
     */
    public void gamma_(String orig_path, String converted_path, String ext, int contrast_i) {
        float newContrast_i;
        float newContrast = Math.abs((float)contrast_i / 100);
        if (contrast_i < 0) newContrast_i = 1 - newContrast;
        else newContrast_i = 1 + newContrast;

        gamma(path + "/" + orig_path + ext, path + "/" + converted_path + ext, newContrast_i);
    }

    private native int glo(String orig_path, String converted_path, float contrast_i, float contrastY_i);

    /**
     * Halves the percentage before centring it on 1: 40 becomes 0.4, then 0.2, then 1.2, and -100
     * becomes 0.5. The same factor is passed for both native factor arguments.
     */
    public void glo_(String orig_path, String converted_path, String ext, int contrast_i) {
        float newContrast_i;
        float newContrast = Math.abs((float)contrast_i / 100);
        float newContrastFactor = 50;
        newContrast = (newContrast * newContrastFactor) / 100;
        if (contrast_i < 0) newContrast_i = 1 - newContrast;
        else newContrast_i = 1 + newContrast;
        glo(path + "/" + orig_path + ext, path + "/" + converted_path + ext, newContrast_i, newContrast_i);
    }

    /**
     * Paths are used exactly as given, without the base directory. glo writes converted_path, and
     * sharpness and brightness then rewrite that same file in place, so the steps must run in this
     * order.
     */
    public void adjust(String orig_path, String converted_path, int glo, int sharpness, int brightness) {
        float newGlo_i;
        float newGlo = Math.abs((float) glo / 100);
        float newContrastFactor_ = 50;
        newGlo = (newGlo * newContrastFactor_) / 100;
        if (glo < 0) newGlo_i = 1 - newGlo;
        else newGlo_i = 1 + newGlo;
        glo(orig_path, converted_path, newGlo_i, newGlo_i);

        // Integer division truncates towards zero: 25 becomes 2 and -7 becomes 0.
        int newSharpness_i = sharpness / 10;
        sharpness(converted_path, converted_path, newSharpness_i);

        float newBrightness_i;
        float newBrightness = Math.abs((float) brightness / 100);
        if (brightness < 0) newBrightness_i = 1 - newBrightness;
        else newBrightness_i = 1 + newBrightness;
        brightness(converted_path, converted_path, newBrightness_i);
    }

    private native int saturation(String orig_path, String converted_path, float contrast_i);

    /**
     * Same 1 ± |value|/100 multiplier as the other tonal wrappers.
     */
    public void saturation_(String orig_path, String converted_path, String ext, int contrast_i) {
        float newContrast_i;
        float newContrast = Math.abs((float)contrast_i / 100);
        if (contrast_i < 0) newContrast_i = 1 - newContrast;
        else newContrast_i = 1 + newContrast;
        saturation(path + "/" + orig_path + ext, path + "/" + converted_path + ext, newContrast_i);
    }

    private native int sharpness(String orig_path, String converted_path, float contrast_i);

    /**
     * Integer division by 10 drops the remainder (for example, 37 becomes 3) before the value is
     * widened to the native float parameter.
     */
    public void sharpness_(String orig_path, String converted_path, String ext, int contrast_i) {
        int newContrast_i = contrast_i / 10;
        sharpness(path + "/" + orig_path + ext, path + "/" + converted_path + ext, newContrast_i);
    }

    private native int warmth(String orig_path, String converted_path, float contrast_i);

    /**
     * Scales the value down by 10 with integer truncation, as sharpness_ does.
     */
    public void warmth_(String orig_path, String converted_path, String ext, int contrast_i) {
        int newContrast_i = contrast_i / 10;
        warmth(path + "/" + orig_path + ext, path + "/" + converted_path + ext, newContrast_i);
    }
    private native int clarendon(String orig_path, String converted_path, int contrast_i);

    /**
     * The named filter wrappers from here on pass the raw integer straight through and only add
     * the base directory and extension to both names.
     */
    public void clarendon_(String orig_path, String converted_path, String ext, int contrast_i) {
        clarendon(path + "/" + orig_path + ext, path + "/" + converted_path + ext, contrast_i);
    }

    private native int gingham(String orig_path, String converted_path, int contrast_i);

    public void gingham_(String orig_path, String converted_path, String ext, int contrast_i) {
        gingham(path + "/" + orig_path + ext, path + "/" + converted_path + ext, contrast_i);
    }

    private native int gray(String orig_path, String converted_path, int contrast_i);

    public void gray_(String orig_path, String converted_path, String ext, int contrast_i) {
        gray(path + "/" + orig_path + ext, path + "/" + converted_path + ext, contrast_i);
    }

    private native int hefe(String orig_path, String converted_path, int contrast_i);

    public void hefe_(String orig_path, String converted_path, String ext, int contrast_i) {
        hefe(path + "/" + orig_path + ext, path + "/" + converted_path + ext, contrast_i);
    }

    private native int hudson(String orig_path, String converted_path, int contrast_i);

    public void hudson_(String orig_path, String converted_path, String ext, int contrast_i) {
        hudson(path + "/" + orig_path + ext, path + "/" + converted_path + ext, contrast_i);
    }

    private native int hueRotate(String orig_path, String converted_path, int contrast_i);

    /**
     * Multiplies before dividing so the integer result keeps precision: 50 becomes 90 and 33
     * becomes 5940/100 = 59.
     */
    public void hueRotate_(String orig_path, String converted_path, String ext, int contrast_i) {
        contrast_i = contrast_i * 180 / 100;
        hueRotate(path + "/" + orig_path + ext, path + "/" + converted_path + ext, contrast_i);
    }

    private native int juno(String orig_path, String converted_path, int contrast_i);

    public void juno_(String orig_path, String converted_path, String ext, int contrast_i) {
        juno(path + "/" + orig_path + ext, path + "/" + converted_path + ext, contrast_i);
    }

    private native int lark(String orig_path, String converted_path, int contrast_i);

    public void lark_(String orig_path, String converted_path, String ext, int contrast_i) {
        lark(path + "/" + orig_path + ext, path + "/" + converted_path + ext, contrast_i);
    }

    private native int ludwig(String orig_path, String converted_path, int contrast_i);

    public void ludwig_(String orig_path, String converted_path, String ext, int contrast_i) {
        ludwig(path + "/" + orig_path + ext, path + "/" + converted_path + ext, contrast_i);
    }

    private native int moon(String orig_path, String converted_path, int contrast_i);

    public void moon_(String orig_path, String converted_path, String ext, int contrast_i) {
        moon(path + "/" + orig_path + ext, path + "/" + converted_path + ext, contrast_i);
    }

    private native int reyes(String orig_path, String converted_path, int contrast_i);

    public void reyes_(String orig_path, String converted_path, String ext, int contrast_i) {
        reyes(path + "/" + orig_path + ext, path + "/" + converted_path + ext, contrast_i);
    }

    private native int sepia(String orig_path, String converted_path, float contrast_i);

    /**
     * Turns the percentage into a fraction: 25 becomes 0.25.
     */
    public void sepia_(String orig_path, String converted_path, String ext, int contrast_i) {
        float newContrast = (float) contrast_i / 100;
        sepia(path + "/" + orig_path + ext, path + "/" + converted_path + ext, newContrast);
    }

    private native int sepiaTone(String orig_path, String converted_path, int contrast_i);

    public void sepiaTone_(String orig_path, String converted_path, String ext, int contrast_i) {
        sepiaTone(path + "/" + orig_path + ext, path + "/" + converted_path + ext, contrast_i);
    }

    private native int sierra(String orig_path, String converted_path, int contrast_i);

    public void sierra_(String orig_path, String converted_path, String ext, int contrast_i) {
        sierra(path + "/" + orig_path + ext, path + "/" + converted_path + ext, contrast_i);
    }

    private native int willow(String orig_path, String converted_path, int contrast_i);

    public void willow_(String orig_path, String converted_path, String ext, int contrast_i) {
        willow(path + "/" + orig_path + ext, path + "/" + converted_path + ext, contrast_i);
    }

    private native int xProII(String orig_path, String converted_path, int contrast_i);

    public void xProII_(String orig_path, String converted_path, String ext, int contrast_i) {
        xProII(path + "/" + orig_path + ext, path + "/" + converted_path + ext, contrast_i);
    }

    private native int hdr(String orig_path, String converted_path, float contrast_i);

    /**
     * Unlike most wrappers, both paths are forwarded as full paths without the base directory.
     */
    public void hdr_(String orig_path, String converted_path, float contrast_i) {
        hdr(orig_path, converted_path, contrast_i);
    }

    /**
     * Each value equals the constant's declaration position from 0 to 16, so getValue matches
     * ordinal(). The captions Luster and Vintage differ from their constant names, and HueRotate
     * is the only constant whose third field is true.
     */
    public enum Filter {
        Normal(0, "Normal", false),
        Clarendon(1, "Clarendon", false),
        Gingham(2, "Gingham", false),
        Gray(3, "Gray", false),
        Hefe(4, "Hefe", false),
        Hudson(5, "Hudson", false),
        HueRotate(6, "HueRotate", true),
        Juno(7, "Juno", false),
        Lark(8, "Lark", false),
        Ludwig(9, "Luster", false),
        Moon(10, "Moon", false),
        Reyes(11, "Reyes", false),
        Sepia(12, "Vintage", false),
        SepiaTone(13, "SepiaTone", false),
        Sierra(14, "Sierra", false),
        Willow(15, "Willow", false),
        XProII(16, "XProII", false);

        private final int value;
        private final String caption;
        private final boolean isDoubleSide;

        private Filter(int value, String caption, boolean isDoubleSide)
        {
            this.value = value;
            this.caption = caption;
            this.isDoubleSide = isDoubleSide;
        }

        public int getValue() { return value; }
        public String getCaption() { return caption; }
        public boolean isDoubleSide() { return isDoubleSide; }
    }

    /**
     * Values run from 0 to 6 in declaration order, and every constant has its third field set to
     * true.
     */
    public enum AdjustMethod {
        Glo(0, "Glo", true),
        Contrast(1, "Contrast", true),
        Sharpness(2, "Sharpness", true),
        Gamma(3, "Gamma", true),
        Brightness(4, "Brightness", true),
        Saturation(5, "Saturation", true),
        Warmth(6, "Warmth", true);

        private final int value;
        private final String caption;
        private final boolean isDoubleSide;

        private AdjustMethod(int value, String caption, boolean isDoubleSide)
        {
            this.value = value;
            this.caption = caption;
            this.isDoubleSide = isDoubleSide;
        }

        public int getValue() { return value; }
        public String getCaption() { return caption; }
        public boolean isDoubleSide() { return isDoubleSide; }
    }

    public enum BackgroundRequest {Image, White, Blur, Alignment, None}

    /**
     * Receives the running frame count built up by ndkCallbackHandler, starting at 1.
     */
    public interface INDKCallback {
        public void onFrameProcessed(int processedFrames);
    }
}
