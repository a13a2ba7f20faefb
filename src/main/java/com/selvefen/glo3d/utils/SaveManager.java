/*
 * Groups file-storage helpers around two roots fixed in the constructor: a private app directory
 * for images, models and exports, and the shared public Pictures directory. Most methods build a
 * File from one of these roots plus a caller-given name, then copy, rename, delete, decode or
 * encode it. Byte copies use a 1024-byte buffer loop or a FileChannel transfer. Model cleanup
 * rebuilds frame file names from a ModelPack's image prefixes, id, frame count and extension, so
 * only files matching that pattern are removed. Most failures are logged and swallowed, leaving
 * callers with null, zero, or a path that may not exist.
 */
package com.selvefen.glo3d.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.selvefen.glo3d.automotive.pack.FeaturePack;
import com.selvefen.glo3d.datapack.FlatHotspotPack;
import com.selvefen.glo3d.datapack.GalleryPack;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.datapack.ModelImageInfo;
import com.selvefen.glo3d.datapack.ModelMainFramePack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.SocialVidPack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class SaveManager {

    /**
     * Absolute path of the private directory from getDir("imageDir"); every "Int" method resolves
     * names against it.
     */
    private final String mPath;
    private final Context context;
    private final File mImageFile;
    /**
     * Despite its name, this holds the public Pictures directory path, not the Downloads
     * directory; the "Download" methods read and write there.
     */
    private final String mPathDownload;

    public Context getContext() {
        return this.context;
    }

    /**
     * Resolves both roots once, so a SaveManager keeps the same paths for its whole life; getDir
     * creates the private directory if it is missing.
     */
    public SaveManager(Context context) {
        this.context = context;
        ContextWrapper cw = new ContextWrapper(this.context);
        this.mImageFile = cw.getDir("imageDir", Context.MODE_PRIVATE);
        this.mPath = mImageFile.getAbsolutePath();
        File filedownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        this.mPathDownload = filedownload.getAbsolutePath();

    }

    public String getIntPath() {
        return this.mPath;
    }

    /**
     * Deletes only the direct children of the private directory. File.delete fails on a non-empty
     * directory, so per-model subfolders made by getModelPath or saveModelRotation survive unless
     * they are already empty.
     */
    public void clearCache() {
        File dir = new File(getIntPath());
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                (new File(dir, children[i])).delete();
            }
        }
    }

    /* 对需要创建的文件夹删除其中文件并返回目录名 */
    public String recreateExternalPath(String dirName, boolean delete) {
        // Builds <Pictures>/Glo3d/<dirName>; the mkdirs result is ignored, so the path is returned
        // even when the folder could not be created.
        String path = this.mPathDownload + File.separator + "Glo3d" + File.separator + dirName;
        File dir = new File(path);
        dir.mkdirs();
        if (delete) {
            // Only plain files and empty subfolders go away here, because delete is not recursive.
            for (String child : dir.list()) {
                (new File(dir, child)).delete();
            }
        }
        return path;
    }

    /**
     * Writes the JSON to <internal>/<modelId>/rotation_adjust.json, creating the per-model folder
     * first so FileWriter has a parent to write into.
     */
    public String saveModelRotation(String modelId, String json) {
        String dirPath = this.getIntPath() + File.separator + modelId;
        File dir = new File(dirPath);
        dir.mkdirs();
        String path = dirPath + File.separator + "rotation_adjust.json";
        this.saveJson(json, path);
        return path;
    }

    public String saveModelVin(String modelId, String imgPath) {
        String dirPath = this.getIntPath() + File.separator + modelId;
        File dir = new File(dirPath);
        dir.mkdirs();
        String path = dirPath + File.separator + "vinScannerImage.jpg";
        File file = new File(imgPath);
        // This is a move, not a copy: on success the source no longer exists at imgPath. The
        // renameTo result is ignored, so the target path is returned even if the move failed, for
        // example across file systems.
        file.renameTo(new File(path));
        return path;
    }

    /* 获取内置目录下的文件路径 */
    public String getFile(String filename, String format) {
        // Pure string join with no separator before the format, so the format must carry its own
        // dot; for instance ("abc", ".png") gives <internal>/abc.png.
        return this.getIntPath() + File.separator + filename + format;
    }

    /**
     * Unlike getFile, this creates the <internal>/<modelId> folder as a side effect before
     * returning the path inside it.
     */
    public String getModelPath(String modelId, String filename) {
        String dirPath = this.getIntPath() + File.separator + modelId;
        File dir = new File(dirPath);
        dir.mkdirs();
        return dirPath + File.separator + filename;
    }

    /* 获取内置目录下带序号的文件路径 */
    public String getFile(String filename, int number, String format) {
        // For example ("mask", 3, ".png") gives <internal>/mask_3.png; the mask rename and delete
        // loops below rely on this pattern.
        return this.getIntPath() + File.separator + filename + "_" + number + format;
    }

    /* 将文件复制到缓存目录中的临时文件 */
    public File copyFile(File in) {
        // The suffix is everything from the last dot of the absolute path, so "/x/a.b/photo.jpg"
        // gives ".jpg"; a path with no dot makes substring(-1) throw.
        String absSubFileName = in.getAbsolutePath().substring(in.getAbsolutePath().lastIndexOf("."));
        File temp = null;
        try {
            // The temp file is created in the app cache directory with a unique generated name, so
            // repeated calls never overwrite each other.
            temp = File.createTempFile("xxx", absSubFileName, this.context.getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(in).getChannel();
            outChannel = new FileOutputStream(temp).getChannel();
            // A single transferTo call copies the whole size; errors are only logged, so an empty
            // or partial temp file can still be returned below.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            Log.e("copy file", e.getMessage());
        } finally {
            // Both channels are closed here so the file handles are released whether or not the
            // transfer threw.
            try {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String path = temp.getPath() + "   ";
        return temp;
    }

    /* 将文件复制到指定路径[字符串到字符串] */
    public void copyFile(String inPath, String outPath) {
        File inFile = new File(inPath);
        File outFile = new File(outPath);
        try (InputStream in = new FileInputStream(inFile)) {
            try (OutputStream out = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } catch (Exception ex) {
                Log.e("copyFile", ex.getMessage());
            }
        } catch (Exception ex) {
            Log.e("copyFile", ex.getMessage());
        }
    }

    /* 按比例裁剪内部图片 */
    public void cropAs(String name, double whRatio) {
        File targetFile = getFileFromInt(name);
        String targetPath = targetFile.getAbsolutePath();
        Bitmap src = getBitmapFromInt(name);
        if (whRatio == 1.5) {
            // For a 1080x1620 image this keeps rows 160 to 1459, giving 1080x1300.
            saveBitmap(Bitmap.createBitmap(src, 0, 160, src.getWidth(), src.getHeight() - 320), targetPath);//上下各截160像素
        } else if (whRatio == 1.778) {
            // Removes 380 rows at the top and 720 - 380 = 340 at the bottom; for a 1080x1920 image
            // the result is 1080x1200.
            saveBitmap(Bitmap.createBitmap(src, 0, 380, src.getWidth(), src.getHeight() - 720), targetPath);//上截380像素
        }
        // Recycling the source is safe only because the cropped bitmap was already encoded to disk
        // above.
        src.recycle();
    }

    /* 将（选择） 控件的图片复制到内置目录[uri到内置地址] */
    public void copyFile(Context context, Uri in, String outPath) {
        File outFile = new File(outPath);
        try (InputStream is = context.getContentResolver().openInputStream(in)) {
            try (OutputStream out = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } catch (Exception ex) {
                Log.e("copyFile", ex.getMessage());
            }
        } catch (Exception ex) {
            Log.e("copyFile", ex.getMessage());
        }
    }

    /* 设置图片文件到内置目录 */
    public void setFileToInt(Bitmap bitmap, String filename, int level, String ext) {
        File file = new File(this.mPath, filename);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (".png".equals(ext)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, level, out);
            } else if (".jpg".equals(ext)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, level, out);
            }
        } catch (Exception e) {
            Log.e("setFileToInt", e.getMessage());
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                Log.e("setFileToInt", e.getMessage());
            }
        }
    }

    /* 保存图片文件保持原地址 */
    public void saveBitmap(Bitmap bitmap, String targetPath) {
        File target = new File(targetPath);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            Log.e("setFileToInt", e.getMessage());
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                Log.e("setFileToInt", e.getMessage());
            }
        }

    }

    /* 保存PDF到内部存储 */
    public int savePdf(PdfDocument document, String name) {
        File f = this.getFileFromInt(name);
        int size = 0;
        try {
            try (OutputStream os = this.context.getContentResolver().openOutputStream(this.getFileUri(f.getAbsolutePath()))) {
                document.writeTo(os);
            }
            long lsize = f.length() / 1024;
            // The long-to-String-to-int round trip throws NumberFormatException only above
            // Integer.MAX_VALUE KiB, which that catch does not handle.
            size = Integer.parseInt(String.valueOf(lsize));
        } catch (IOException e) {
            Log.e("save_pdf", e.getMessage() + ":::");
        }
        return size;
    }

    /* 保存图片文件保持原地址 */
    public void saveBitmapPng(Bitmap bitmap, String targetPath) {
        File target = new File(targetPath);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e("setFileToInt", e.getMessage());
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                Log.e("setFileToInt", e.getMessage());
            }
        }

    }

    /* 将别的地址(不在应用内部)的文件复制到内间地址[文件(打开) 到 字符串] */
    public void localFileToIn(File in, String filename) {
        File out = new File(this.mPath, filename);
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(in).getChannel();
            outChannel = new FileOutputStream(out).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            Log.e("localFileToIn", e.getMessage());
        } finally {
            try {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /* 创建文件 */
    public File createFile(String filename) {
        File file = new File(this.mPath, filename);
        try {
            file.createNewFile();
        } catch (Exception e) {
            return null;
        }
        return file;
    }

    /* 设置本地文件 */
    public void setFileToInt(byte[] data, String filename) {
        File file = new File(this.mPath, filename);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /* 根据入参的路径返回bitmap */
    public Bitmap getBitmap(String filepath) {
        Bitmap bitmap = null;
        File file = new File(filepath);
        try {
            try (FileInputStream fis = new FileInputStream(file)) {
                bitmap = BitmapFactory.decodeStream(fis);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /* 根据入参的uri返回bitmap */
    public Bitmap getBitmap(Uri fileuri) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(this.context.getContentResolver(), fileuri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /* 从内部获取bitmap */
    public Bitmap getBitmapFromInt(String filename) {
        Bitmap bitmap = null;
        File file = new File(this.mPath, filename);
        try {
            try (FileInputStream fis = new FileInputStream(file)) {
                bitmap = BitmapFactory.decodeStream(fis);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /* 从download获取bitmap */
    public Bitmap getBitmapFromDownload(String filename) {
        Bitmap bitmap = null;
        File file = new File(this.mPathDownload, filename);
        try {
            try (FileInputStream fis = new FileInputStream(file)) {
                bitmap = BitmapFactory.decodeStream(fis);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /* 根据文件名复制到临时文件并返回其Uri */
    public Uri getFileUriFromInt(String filename) {
        File sourceFile = getFileFromInt(filename);
        File tempFile = copyFile(sourceFile);
        // The authority must match the FileProvider entry declared for this package, otherwise
        // getUriForFile throws IllegalArgumentException.
        String authority = this.context.getApplicationContext().getPackageName() + ".fileprovider";
        return FileProvider.getUriForFile(this.context, authority, tempFile);
    }

    /* 根据文件名返回一个文件的Uri */
    public Uri getFileUriFromInt2(String filename) {
        File file = getFileFromInt(filename);
        String authority = this.context.getApplicationContext().getPackageName() + ".fileprovider";
        return FileProvider.getUriForFile(this.context, authority, file);
    }

    /* 根据入参的字符串路径返回一个文件的Uri */
    public Uri getFileUri(String path) {
        File file = new File(path);
        String authority = this.context.getApplicationContext().getPackageName() + ".fileprovider";
        return FileProvider.getUriForFile(this.context, authority, file);
    }

    /* 根据文件名返回一个文件 */
    public File getFileFromInt(String filename) {
        return new File(this.mPath, filename);
    }

    /* 根据文件名返回一个文件 */
    public File getFileFromDownload(String filename) {
        return new File(this.mPathDownload, filename);
    }

    /* 判断文件是否存 */
    public boolean isFileExist(String filename) {
        File file = new File(this.mPath, filename);
        return file.exists();

    }

    /* 删除社交视频包相关的所有文件 */
    public boolean deleteSocialPackFiles(SocialVidPack socialVidPack) {
        getFileFromInt(socialVidPack.getFilename()).delete();
        getFileFromInt(socialVidPack.getProcessedFilename()).delete();
        getFileFromInt(socialVidPack.getThumbFilename()).delete();
        getFileFromInt(socialVidPack.getConsentFilename()).delete();

        return true;
    }

    /* 删除该模型的时候删除该模型所有相关的缩略图和图片*/
    public boolean deleteAllRelatedModelFile(ModelPack modelPack) {
        try {
            File file = new File(mPath);
            File[] files = file.listFiles();
            for (File deleteFile : files) {
                String filename = deleteFile.getName();
                // Substring match: any file whose name contains the id anywhere is removed,
                // including names that only contain it as part of a longer string.
                if (filename.contains(modelPack.id))
                    deleteFile.delete();
            }
        } catch (Exception e) {
        }
        String id = modelPack.id;
        getFileFromInt(id + ".zip").delete();

        for (ModelImageInfo info : modelPack.originalImageInfo.values()) {
            String prefix = info.prefix;
            // Frames run from 0 to frameRate - 1; with prefix "p", id "abc", frameRate 3 and ext
            // ".jpg" this removes p_abc_0.jpg, p_abc_1.jpg and p_abc_2.jpg.
            for (int i = 0; i < modelPack.frameRate; i++) {
                getFileFromInt(prefix + "_" + id + "_" + i + modelPack.getExt()).delete();
            }
        }
        // Edited copies are looked for only once the model has at least one edit, using the
        // "_edited_" infix between id and frame index.
        if (modelPack.editVersion > 0) {
            for (ModelImageInfo info : modelPack.editedImageInfo.values()) {
                String prefix = info.prefix;
                for (int i = 0; i < modelPack.frameRate; i++) {
                    getFileFromInt(prefix + "_" + id + "_edited_" + i + modelPack.getExt()).delete();
                }
            }
        }

        for (HotspotPack pack : modelPack.hotspots) {
            getFileFromInt(pack.getFilename()).delete();
        }

        for (GalleryPack pack : modelPack.galleryContents) {
            getFileFromInt(pack.getFilename()).delete();
        }

        for (FeaturePack pack : modelPack.featureReports) {
            getFileFromInt(pack.getFilename()).delete();
        }

        for (GalleryPack pack : modelPack.promotionalContents) {
            getFileFromInt(pack.getFilename()).delete();
        }

        for (FlatHotspotPack pack : modelPack.conditionReports) {
            getFileFromInt(pack.getFilename()).delete();
        }

        // Main frames are read from a map, so only its values (the packs) are used for file names.
        for (ModelMainFramePack pack : modelPack.mainFrames.values()) {
            getFileFromInt(pack.getFilename()).delete();
        }
        return true;
    }

    /* 删除模型指定帧的图片 */
    public boolean deleteModelFrame(ModelPack modelPack, int frameNumber) {
        String filename = modelPack.getFileName();
        getFileFromInt(filename + ".zip").delete();
        for (ModelImageInfo info : modelPack.originalImageInfo.values()) {
            String prefix = info.prefix;
            getFileFromInt(prefix + "_" + filename + "_" + frameNumber + modelPack.getExt()).delete();
        }
        return true;
    }

    /* 对模型相关文件重新命名 */
    public void renameAllRelatedModelFile(String oldFileName, String newFileName, int frameCount) {
        File fileFromInt = getFileFromInt(oldFileName + ".jpg");
        fileFromInt.renameTo(getFileFromInt(newFileName + ".jpg"));
        for (int i = 0; i < frameCount; i++) {
            getFileFromInt(oldFileName + "_" + i + ".jpg").renameTo(getFileFromInt(newFileName + "_" + i + ".jpg"));
        }
        getFileFromInt(oldFileName + "_thumb.jpg").renameTo(getFileFromInt(newFileName + "_thumb.jpg"));
    }

    /* 对Mask进行重新命名*/
    public void renameMasksForBgService(String oldFileName, String newFileName, int frameCount) {
        // Renames <old>_<i>.png to <new>_<i>.png for each i from 0 to frameCount - 1, using
        // getFile's naming.
        for (int i = 0; i < frameCount; i++) {
            String oldUrl = this.getFile(oldFileName, i, ".png"),
                    newUrl = this.getFile(newFileName, i, ".png");
            (new File(oldUrl)).renameTo(new File(newUrl));
        }
    }

    /* 删除所有抠图后的遮罩 */
    public void deleteMasks(String id, int frameCount) {
        // Deletes <id>_<i>.png for each frame index; a frameCount of zero or less deletes nothing.
        for (int i = 0; i < frameCount; i++) {
            String oldUrl = this.getFile(id, i, ".png");
            (new File(oldUrl)).delete();
        }
    }

    /* 获取该文件夹的大小 */
    public long getFolderSize(java.io.File file) {
        long size = 0;
        java.io.File[] fileList = file.listFiles();
        //首先循环所有文件
        for (java.io.File f : fileList) {
            //判断是否是文件夹
            if (f.isFile()) {
                // Files whose path contains "thumb.jpg" are left out of the total, so thumbnails
                // do not count toward the size.
                if (f.getAbsolutePath().contains("thumb.jpg")) {
                    continue;
                }
                size = size + f.length();
            } else {
                size = size + getFolderSize(f);
            }
        }
        return size;
    }

    /**
     * Counts files recursively with the same thumbnail exclusion and the same directory
     * precondition as getFolderSize.
     */
    public int getFileCount(java.io.File file) {
        int count = 0;
        java.io.File[] fileList = file.listFiles();
        //首先循环所有文件
        for (java.io.File f : fileList) {
            //判断是否是文件夹
            if (f.isFile()) {
                if (f.getAbsolutePath().contains("thumb.jpg")) {
                    continue;
                }
                count = count + 1;
            } else {
                count = count + getFileCount(f);
            }
        }
        return count;
    }

    /**
     * Copies the stream to path, then rewrites that same file as a downsampled image. Returns the
     * rewritten file, or null on any exception; the input stream is closed only on the success
     * path.
     */
    public File optimizeAndSavePhoto(InputStream inputStream, String path) {
        try {
            OutputStream out = new FileOutputStream(path);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            inputStream.close();
            out.flush();
            out.close();
            File file = new File(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();
            // Keeps doubling while both halved sides stay at least 200 px. For 4000x3000: 1 to 2
            // (2000, 1500), 2 to 4 (1000, 750), 4 to 8 (500, 375); at 8 the height gives 187 <
            // 200, so 8 is kept and the decode is about 500x375.
            while (options.outWidth / options.inSampleSize / 2 >= 200 && options.outHeight / options.inSampleSize / 2 >= 200) {
                options.inSampleSize *= 2;
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = options.inSampleSize;
            fis = new FileInputStream(file);
            Bitmap extractBitmap = BitmapFactory.decodeStream(fis, null, decodeOptions);
            fis.close();

            // Reopening the same path truncates the file before the smaller bitmap is written
            // back; ".jpg" in any letter case selects JPEG, anything else PNG.
            FileOutputStream fos = new FileOutputStream(file);
            // 100 -> no compressing
            extractBitmap.compress(((path.toLowerCase().endsWith(".jpg")) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG), 100, fos);
            fos.close();
            Log.e("file size", file.length() / 1024 + "kb");
            return file;
        } catch (Exception e) {
            Log.e("reduce file", e.getMessage());
            return null;
        }
    }

    /**
     * 图片上添加水印
     * @param source    原图
     * @param mark      水印
     * @param location  水印位置
     * @param alpha     透明度
     * @param textSize  字体大小
     * @param isUnderline   是否下划线
     * @return 添加水印后的新图片
     */
    public static Bitmap mark(Bitmap source, String mark, Point location, int alpha, int textSize, boolean isUnderline) {
        //获取原始图片的宽与高
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();

        //创建一个新的和SRC长度宽度一样的位图
        Bitmap newb = Bitmap.createBitmap(srcWidth, srcHeight, source.getConfig());
        Paint textPaint = new Paint();
        Paint sidePaint = new Paint();
        Rect textRect = new Rect();
        Canvas cv = new Canvas(newb);
        //在0，0坐标开始画入src
        cv.drawBitmap(source, 0, 0, null);
        //设置画笔
        textPaint.setColor(Color.BLACK);
        textPaint.setAlpha(alpha);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setUnderlineText(isUnderline);
        textPaint.getTextBounds(mark, 0, mark.length(), textRect);

        sidePaint.setStyle(Paint.Style.STROKE);
        sidePaint.setStrokeWidth(1);
        sidePaint.setColor(Color.WHITE);
        sidePaint.setTextSize(textSize);
        sidePaint.setAntiAlias(true);
        sidePaint.setUnderlineText(isUnderline);
        // This overwrites the bounds measured with textPaint; both paints share the text size, so
        // the bounds used for placement are those of sidePaint.
        sidePaint.getTextBounds(mark, 0, mark.length(), textRect);

        //水印放在右下角
        location.y = srcHeight - textRect.height();
        location.x = srcWidth - textRect.width() - textRect.height() * 2;
        // The white one-pixel stroke is drawn first and the black fill on top of it, leaving a
        // light outline around dark text so it shows on dark backgrounds too.
        cv.drawText(mark, location.x, location.y, sidePaint);
        cv.drawText(mark, location.x, location.y, textPaint);
        return newb;
    }

    /**
     * 两张图片合并
     * @param firstBitmap  左侧图片
     * @param secondBitmap 右侧图片
     * @return 合并后的图片
     */
    public Bitmap mergeTwoBitmaps(Bitmap firstBitmap, Bitmap secondBitmap) {
        // The result is as wide as both inputs together but only as tall as the first, so a taller
        // second bitmap is clipped at the bottom; for 300x200 and 400x250 the result is 700x200.
        Bitmap resultBitmap = Bitmap.createBitmap(firstBitmap.getWidth() + secondBitmap.getWidth(),
                firstBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(firstBitmap, 0, 0, null);
        canvas.drawBitmap(secondBitmap, firstBitmap.getWidth(), 0, null);
        return resultBitmap;
    }

    /**
     * 删除导出的视频和Gif文件
     * @param filename 文件名(不含后缀)
     * @return true
     */
    public boolean deleteExportFile(String filename) {
        // Removes <filename>.mp4 and <filename>.gif from the private directory if present; true is
        // returned either way.
        File mp4Video = getFileFromInt(filename + ".mp4");
        File gif = getFileFromInt(filename + ".gif");
        if (mp4Video.exists()) mp4Video.delete();
        if (gif.exists()) gif.delete();
        return true;
    }

    /**
     * 复制到download
     * @param filename 内部文件名
     * @return 复制后的文件路径
     */
    public String copyToDownload(String filename) {
        // Uses ".jpg" as the extension of the copy.
        return this.copyToDownload(filename, ".jpg");
    }

    /**
     * 根据文件名后自定义的后缀拼接拷贝到download
     * @param filename 内部文件名
     * @param ext 后缀
     * @return 复制后的文件路径
     */
    public String copyToDownload(String filename, String ext) {
        File in = new File(this.mPath, filename);
        // The copy is named from the current time in milliseconds plus ext inside the public
        // Pictures folder, so two calls in the same millisecond use the same name and the second
        // overwrites the first.
        File out = new File(this.mPathDownload, System.currentTimeMillis() + ext);
        try (InputStream is = new FileInputStream(in)) {
            try (OutputStream os = new FileOutputStream(out)) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
            } catch (Exception ex) {
                Log.e("copyFile", ex.getMessage());
            }
        } catch (Exception ex) {
            Log.e("copyFile", ex.getMessage());
        }
        // The path is returned even if the copy failed, so the file at it may be missing or
        // incomplete.
        return out.getAbsolutePath();
    }

    /**
     * 从内部存储copy到ext
     * @param inPath 源路径
     * @param outPath 目标路径
     * @return 目标文件路径
     */
    public String copyImageFromInToExt(String inPath, String outPath) {
        File in = new File(inPath);
        File out = new File(outPath);
        // Called before the output stream is opened, so it only affects an already existing file;
        // a new file gets its permissions when FileOutputStream creates it.
        out.setWritable(true);
        try (InputStream is = new FileInputStream(in)) {
            try (OutputStream os = new FileOutputStream(out)) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
            } catch (Exception ex) {
                Log.e("copyFile", ex.getMessage());
            }
        } catch (Exception ex) {
            Log.e("copyFile", ex.getMessage());
        }
        return out.getAbsolutePath();
    }

    /**
     * 保存json文件
     * @param json json内容
     * @param path 保存路径
     */
    public void saveJson(String json, String path) {
        FileWriter writer = null;
        try {
            File file = new File(path);
            writer = new FileWriter(file);
            writer.write(json);
        } catch (Exception e) {
            Log.e("write_json_file", e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    Log.e("close_json_file", e.getMessage());
                }
            }
        }
    }

}
