/*
 * Builds Firebase Storage references and public download URLs for the app's files, and moves those
 * files between storage and local files kept by SaveManager. Reference getters chain child
 * segments, mostly a top folder, an owner or user id and a file name. URL getters join the same
 * segments with an encoded slash after storageBaseUrl() and add the media query. Most downloads
 * first look for the local file and answer from it without a network call; otherwise they start a
 * getFile task and report through listener callbacks. The watermark and thumbnail uploads write a
 * scaled local file, put it, and update the database through DbInteractor only after success.
 * Several calls show a waiting dialog through the shared waitingDialog field.
 */
package com.selvefen.glo3d.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.automotive.pack.PromotionalPhotoPack;
import com.selvefen.glo3d.automotive.pack.UndercarriageVidPack;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.utils.BitmapUtils;
import com.selvefen.glo3d.utils.FileUtils;
import com.selvefen.glo3d.utils.ImageProcessing;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.view.hotspot.IHotspotContentChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class StorageRef {

    private static StorageRef instance;

    // Appended to every built URL, because the alt=media query makes the storage REST endpoint
    // return the object's bytes rather than its JSON metadata.
    private static final String POST_FIX = "?alt=media";

    // Top-level storage folders that start the paths built below.
    private static final String MODELS_DIR = "ModelPics";
    private static final String PRIVATE_DIR = "PrivateStorage";
    private static final String SINGLE_BG_IMAGE_REMOVAL = "SingleBgRemover";

    private static final String SOCIAL_VID_DIR = "SocialVideos";

    // Album thumbs sit under an album id rather than under a user id.
    private static final String ALBUMS_DIR = "AlbumPics";

    // Glide signature built from the clock when the class initializes. It stays equal for as long
    // as the class stays loaded, and differs once the class is loaded in a new process.
    public static final Key ALBUM_THUMB_SIGNATURE = new ObjectKey(System.currentTimeMillis());
    public static final String BACKGROUND_DIR_V2 = "Backgrounds";

    // Promotional photos and undercarriage files have folders of their own. getPromotionalPhoto
    // and the undercarriage builders start their paths here.
    private static final String PROMOTIONAL_DIR = "UserFiles";
    private static final String UNDERCARRIAGE_DIR = "UnderCarriages";

    // Private, so the only instance comes from getInstance().
    private StorageRef() {
    }

    // Lazily creates the single instance on the first call; later calls return that same object.
    public static StorageRef getInstance() {
        if (instance == null)
            instance = new StorageRef();
        return instance;
    }

    // Resolves ModelPics/ownerId/modelId/filename, the same object that getModelAttachmentUrl
    // addresses by URL.
    public StorageReference getModelFileStorage(String modelOwnerId, String modelId, String filename) {
        return FirebaseStorage.getInstance().getReference().child(MODELS_DIR).child(modelOwnerId).child(modelId).child(filename);
    }

    // Unlike the three-argument form, this one has no model folder. The file sits straight under
    // ModelPics and the signed-in user's id from AuthRef.
    public StorageReference getModelFileStorage(String filename) {
        return FirebaseStorage.getInstance().getReference().child(MODELS_DIR).child(AuthRef.getInstance().getUserId()).child(filename);
    }

    public String getModelThumbUrl(ModelPack modelPack) {
        // URL segments are joined with ENCODED_SLASH because the object path is a single encoded segment
        // after storageBaseUrl(). For example, owner "u1", model "m1" and thumb "t.webp" give
        // ModelPics%2Fu1%2Fm1%2Ft.webp?alt=media.
        String path = MODELS_DIR + ENCODED_SLASH + modelPack.ownerId + ENCODED_SLASH + modelPack.id + ENCODED_SLASH + modelPack.getThumbFileName();
        String url = storageBaseUrl() + path;
        return url + POST_FIX;
    }

    // Points at the smallest-size frame file for thumbFrameNumber rather than at the dedicated
    // thumb file. It uses the same path layout as getModelThumbUrl.
    public String getModelRez700AsThumbUrl(ModelPack modelPack) {
        String path = MODELS_DIR + ENCODED_SLASH + modelPack.ownerId + ENCODED_SLASH + modelPack.id + ENCODED_SLASH + modelPack.getSmallestFileName(modelPack.thumbFrameNumber);
        String url = storageBaseUrl() + path;
        return url + POST_FIX;
    }

    // Picks the "custom_thumb" or "thumb" prefix and always a .jpg extension. For example, album
    // "a1", custom true and image "i9" give AlbumPics%2Fa1%2Fcustom_thumb_i9.jpg?alt=media.
    public String getAlbumThumbUrl(String albumId, boolean isCustom, String imageId) {
        String path = ALBUMS_DIR + ENCODED_SLASH + albumId + ENCODED_SLASH + (isCustom ? "custom_thumb" : "thumb") + "_" + imageId + ".jpg";
        String url = storageBaseUrl() + path;
        return url + POST_FIX;
    }

    // The avatar always has the fixed name avatar.jpg inside the user's private folder.
    // getAvatarUrl builds the URL of this same object.
    public StorageReference getUserAvatarStorage(String userId) {
        return FirebaseStorage.getInstance().getReference().child(PRIVATE_DIR).child(userId).child("avatar.jpg");
    }

    // Same path layout as getUserPrivateStorage(userId, filename), so watermark files live among
    // the user's private files. getImageWatermarkUrl gives their URL.
    public StorageReference getImageWatermarkStorage(String userId, String filename) {
        return FirebaseStorage.getInstance().getReference().child(PRIVATE_DIR).child(userId).child(filename);
    }

    // Resolves UserFiles/userId/filename.
    public StorageReference getPromotionalPhoto(String userId, String filename){
        return FirebaseStorage.getInstance().getReference().child(PROMOTIONAL_DIR).child(userId).child(filename);
    }

    public StorageReference getUserPrivateStorage(String userId, String filename) {
        return FirebaseStorage.getInstance().getReference().child(PRIVATE_DIR).child(userId).child(filename);
    }

    // Uses the signed-in user's id from AuthRef. It resolves the same object as
    // getUserPrivateStorage(filename), and the same as getPrivatePath(filename) passed to getRef.
    public StorageReference getPrivateStorage(String filename) {
        return FirebaseStorage.getInstance().getReference().child(PRIVATE_DIR)
                .child(AuthRef.getInstance().getUserId()).child(filename);
    }

    // Resolves SingleBgRemover/currentUserId/filename. getSingleBgImageRemovalPath returns this
    // path as a plain string.
    public StorageReference getSingleBgImageRemovalStorage(String filename) {
        return FirebaseStorage.getInstance().getReference().child(SINGLE_BG_IMAGE_REMOVAL)
                .child(AuthRef.getInstance().getUserId()).child(filename);
    }

    // Delegates with the signed-in user's id.
    public StorageReference getUserPrivateStorage(String filename) {
        return getUserPrivateStorage(AuthRef.getInstance().getUserId(), filename);
    }

    // Null or empty input gives "" rather than a URL. Otherwise every "/" becomes %2F and no other
    // character is encoded, so "Backgrounds/u1/bg.jpg" becomes storageBaseUrl() +
    // "Backgrounds%2Fu1%2Fbg.jpg?alt=media".
    public String getImageUrl(String fullPath) {
        if (fullPath == null || fullPath.isEmpty())
            return "";
        final String folder = fullPath.replace("/", ENCODED_SLASH);
        String url = storageBaseUrl() + folder;
        return url + POST_FIX;
    }

    // URL counterpart of getModelFileStorage(ownerId, modelId, filename).
    public String getModelAttachmentUrl(String ownerId, String modelId, String filename) {
        String url = storageBaseUrl() + MODELS_DIR + ENCODED_SLASH + ownerId + ENCODED_SLASH + modelId + ENCODED_SLASH + filename;
        return url + POST_FIX;
    }

    // URL counterpart of getUserAvatarStorage, so both name avatar.jpg.
    public String getAvatarUrl(String ownerId) {
        String url = storageBaseUrl() + PRIVATE_DIR + ENCODED_SLASH + ownerId + ENCODED_SLASH + "avatar.jpg";
        return url + POST_FIX;
    }

    // URL counterpart of getImageWatermarkStorage.
    public String getImageWatermarkUrl(String ownerId, String filename) {
        String url = storageBaseUrl() + PRIVATE_DIR + ENCODED_SLASH + ownerId + ENCODED_SLASH + filename;
        return url + POST_FIX;
    }

    // Resolves Backgrounds/userId/filename.
    public StorageReference getUserDbImageRef(String userId, String filename) {
        return FirebaseStorage.getInstance().getReference().child(BACKGROUND_DIR_V2).child(userId).child(filename);
    }

    // Resolves SocialVideos/userId/filename for any user, while getSocialVidThumbUrl below covers
    // only the signed-in user.
    public StorageReference getSocialVidRef(String userId, String filename) {
        return FirebaseStorage.getInstance().getReference().child(SOCIAL_VID_DIR).child(userId).child(filename);
    }

    public String getSocialVidThumbUrl(String filename) {
        String userId = AuthRef.getInstance().getUserId();
        // The leading slash becomes the encoded separator after the folder. User "u1" and file
        // "v.jpg" give "/u1/v.jpg", then SocialVideos%2Fu1%2Fv.jpg?alt=media.
        String path = "/" + userId + "/" + filename;
        String url = storageBaseUrl() + SOCIAL_VID_DIR + path.replace("/", ENCODED_SLASH);
        return url + POST_FIX;
    }

    public String getThumbUrlFromFullPath(String fullPath) {
        // Inserts "thumb_" before the last path segment. In "a/b/c.jpg" the last slash is at index
        // 3, so start is 4 and newPath is "a/b/thumb_c.jpg". With no slash, lastIndexOf gives -1,
        // start is 0 and the prefix goes in front of the whole string.
        int start = fullPath.lastIndexOf("/") + 1;
        String newPath = fullPath.substring(0, start) + "thumb_" + fullPath.substring(start);
        String url = storageBaseUrl() + newPath.replace("/", ENCODED_SLASH);
        return url + POST_FIX;
    }

    // Plain slash path for the same object as getPrivateStorage(filename). getImageUrl turns it
    // into a URL, and getRef turns it into a reference.
    public String getPrivatePath(String filename) {
        return PRIVATE_DIR + "/" + AuthRef.getInstance().getUserId() + "/" + filename;
    }

    public String getSingleBgImageRemovalPath(String filename) {
        return SINGLE_BG_IMAGE_REMOVAL + "/" + AuthRef.getInstance().getUserId() + "/" + filename;
    }

    public String getUndercarriageThumbUrl(String fullPath) {
        // Replaces every ".png" occurrence, not only a trailing one, and a path without ".png"
        // keeps its name. For example, "UnderCarriages/u1/p1/clip.png" becomes
        // UnderCarriages%2Fu1%2Fp1%2Fclip_10000x10000.webp?alt=media.
        String url = fullPath.replace(".png", "_10000x10000.webp");
        url = storageBaseUrl() + url.replace("/", ENCODED_SLASH);
        return url + POST_FIX;
    }

    // Adds a pack id level under the user: UnderCarriages/userId/packId/filename.
    public StorageReference getUndercarriageRef(String userId, String packId, String filename) {
        return FirebaseStorage.getInstance().getReference().child(UNDERCARRIAGE_DIR).child(userId).child(packId).child(filename);
    }

    public String getUndercarriageFilePath(UndercarriageVidPack pack) {
        // Same layout as getUndercarriageRef, filled with the signed-in user, the pack id and the
        // pack's original file name.
        return UNDERCARRIAGE_DIR + "/" + AuthRef.getInstance().getUserId() + "/" + pack.getId() + "/" + pack.getOriginalFileName();
    }

    public StorageReference getRef(String path) {
        // child() accepts a slash-separated relative path, so a full path such as one from
        // getPrivatePath resolves in one call.
        return FirebaseStorage.getInstance().getReference().child(path);
    }

    // Downloads into internal storage under the path's last segment while a waiting dialog shows,
    // and the completion handler dismisses that dialog. The listener is called on success and
    // failure alike, with the file name and a null bitmap, so callers read the file themselves.
    public void downloadFileFromPath(Context context, String path, DownloadBitmapListener downloadBitmapListener) {

        SaveManager saveManager = new SaveManager(context);
        // For example, "Backgrounds/u1/bg.jpg" gives "bg.jpg"; a path with no slash is used whole.
        final String filename = path.substring(path.lastIndexOf("/") + 1);

        File bitmapFile = saveManager.getFileFromInt(filename);
        // Unlike the other downloads here, an existing local copy is deleted rather than reused.
        if (bitmapFile.exists())
            bitmapFile.delete();

        waitingDialog = DialogHelper.showWaitingDialog(context, context.getString(R.string.please_wait_dots), "Downloading");
        // Copied into a local so the handler keeps this call's dialog, even if a later call
        // replaces waitingDialog before this download completes.
        final MaterialDialog dialog = waitingDialog;

        FirebaseStorage.getInstance().getReference().child(path)
                .getFile(bitmapFile)
                .addOnCompleteListener(task -> {
                    DialogHelper.dismissDialog(dialog);
                    if (downloadBitmapListener != null)
                        downloadBitmapListener.onBitmapDownload(filename, null);
                });
    }

    // Shared by all methods of the singleton. It holds the most recently shown waiting dialog, and
    // each completion handler dismisses the dialog that its own call showed.
    private MaterialDialog waitingDialog = null;

    // Saves into the download location given by getFileFromDownload, whereas
    // downloadAttachmentInternal uses internal storage. An existing file ends the call at once
    // with onFinish(1). Otherwise onFinish gets 1 on success or 0 on failure once the task
    // completes.
    public void downloadAttachment(boolean showWaiting, Context context, final ModelPack modelPack, final String filename, DownloadModelListener downloadModelListener) {
        SaveManager saveManager = new SaveManager(context);
        File bitmapFile = saveManager.getFileFromDownload(filename);

        if (bitmapFile.exists()) {
            downloadModelListener.onFinish(1);
            return;
        }

        if (showWaiting)
            waitingDialog = DialogHelper.showWaitingDialog(context, context.getString(R.string.please_wait_dots), "Downloading");
        // When showWaiting is false this holds null instead of reading the shared field, which
        // could still hold a dialog shown by another call.
        final MaterialDialog dialog = showWaiting ? waitingDialog : null;

        getInstance().getModelFileStorage(modelPack.ownerId, modelPack.id, filename)
                .getFile(bitmapFile)
                .addOnCompleteListener(task -> {
                    DialogHelper.dismissDialog(dialog);
                    if (downloadModelListener != null)
                        downloadModelListener.onFinish(task.isSuccessful() ? 1 : 0);
                });
    }

    // The cache check looks at the download location for path, but the file is fetched from
    // remotePath into internal storage under the same name. In the handler the internal file is
    // copied across with copyImageFromInToExt and then deleted. Only after that does onFinish
    // report 1 for success or 0 for failure.
    public void download(boolean showWaiting, Context context, final String path, String remotePath, DownloadModelListener downloadModelListener) {
        SaveManager saveManager = new SaveManager(context);
        File textureFile = saveManager.getFileFromInt(path);
        File bitmapFile = saveManager.getFileFromDownload(path);

        if (bitmapFile.exists()) {
            if (downloadModelListener != null)
                downloadModelListener.onFinish(1);
            return;
        }

        if (showWaiting)
            waitingDialog = DialogHelper.showWaitingDialog(context, context.getString(R.string.please_wait_dots), "Downloading");
        final MaterialDialog dialog = showWaiting ? waitingDialog : null;

        FirebaseStorage.getInstance().getReference().child(remotePath)
                .getFile(textureFile)
                .addOnCompleteListener(task -> {
                    DialogHelper.dismissDialog(dialog);
                    saveManager.copyImageFromInToExt(textureFile.getAbsolutePath(), bitmapFile.getAbsolutePath());
                    textureFile.delete();
                    if (downloadModelListener != null)
                        downloadModelListener.onFinish(task.isSuccessful() ? 1 : 0);
                });
    }

    // Same flow as downloadAttachment, but the cached-file check and the download target use
    // internal storage via getFileFromInt.
    public void downloadAttachmentInternal(boolean showWaiting, Context context, final ModelPack modelPack, final String filename, DownloadModelListener downloadModelListener) {
        SaveManager saveManager = new SaveManager(context);
        File bitmapFile = saveManager.getFileFromInt(filename);

        if (bitmapFile.exists()) {
            downloadModelListener.onFinish(1);
            return;
        }

        if (showWaiting)
            waitingDialog = DialogHelper.showWaitingDialog(context, context.getString(R.string.please_wait_dots), "Downloading");
        final MaterialDialog dialog = showWaiting ? waitingDialog : null;

        getInstance().getModelFileStorage(modelPack.ownerId, modelPack.id, filename)
                .getFile(bitmapFile)
                .addOnCompleteListener(task -> {
                    DialogHelper.dismissDialog(dialog);
                    if (downloadModelListener != null)
                        downloadModelListener.onFinish(task.isSuccessful() ? 1 : 0);
                });
    }

    // Fetches the profile's watermark from that profile owner's private folder into internal
    // storage, without a dialog. In both the cached and the downloaded case, the listener receives
    // the file name and the bitmap read back by getBitmapFromInt, whether or not the task
    // succeeded.
    public void downloadImageWatermark(Context context, final ProfilePack profilePack, DownloadBitmapListener downloadBitmapListener) {
        final String filename = profilePack.watermarkImage;
        SaveManager saveManager = new SaveManager(context);
        File bitmapFile = saveManager.getFileFromInt(filename);

        if (bitmapFile.exists()) {
            if (downloadBitmapListener != null)
                downloadBitmapListener.onBitmapDownload(filename, saveManager.getBitmapFromInt(filename));
            return;
        }

        getInstance().getImageWatermarkStorage(profilePack.id, filename)
                .getFile(bitmapFile)
                .addOnCompleteListener(task -> {
                    if (downloadBitmapListener != null)
                        downloadBitmapListener.onBitmapDownload(filename, saveManager.getBitmapFromInt(filename));
                });
    }

    // Shrinks the chosen image and uploads the result as the signed-in user's image watermark. The
    // source Uri is resolved to a file path, decoded, scaled with size 120 and written to internal
    // storage at quality 100 under a time-based name. Both bitmaps are recycled before the upload
    // starts, because the upload reads the written file.
    public void uploadImageWatermark(Context context, Uri imageWatermarkUri, boolean showWaiting, final UploadListener listener) {
        FileUtils fileUtils = new FileUtils();
        String path = fileUtils.getPath(context, imageWatermarkUri);

        String ext = ".png";
        // endsWith is case-sensitive, so only a path ending exactly in ".png" keeps that
        // extension. "a.png" stays PNG, while "a.PNG" or "a.webp" become ".jpg".
        if (!path.endsWith(ext))
            ext = ".jpg";

        // The current time in milliseconds gives the name, so a call at millisecond 12345 with a
        // PNG source writes 12345.png both locally and remotely.
        final String filename = System.currentTimeMillis() + ext;
        int size = 120;

        SaveManager saveManager = new SaveManager(context);
        Bitmap originalBitmap = saveManager.getBitmap(path);

        Bitmap thumb = BitmapUtils.getScaledBitmap2(originalBitmap, size, 0, false);

        saveManager.setFileToInt(thumb, filename, 100, ext);

        originalBitmap.recycle();
        thumb.recycle();

        File thumbFile = saveManager.getFileFromInt(filename);

        if (showWaiting)
            waitingDialog = DialogHelper.showWaitingDialog(context, context.getString(R.string.please_wait_dots), "Saving image watermark");
        final MaterialDialog dialog = showWaiting ? waitingDialog : null;

        getInstance().getImageWatermarkStorage(AuthRef.getInstance().getUserId(), filename)
                .putFile(Uri.fromFile(thumbFile))
                .addOnCompleteListener(task -> {
                    // The database points at the new filename only after the upload succeeds. The
                    // dialog is dismissed and the listener called once the upload and that
                    // database write finish, with false if either fails.
                    if (task.isSuccessful()) {
                        DbInteractor.getInstance().updateImageWatermark(filename).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                DialogHelper.dismissDialog(dialog);
                                listener.onFinish(true);
                            }
                        }).addOnFailureListener(e -> {
                            DialogHelper.dismissDialog(dialog);
                            listener.onFinish(false);
                        });
                    } else {
                        DialogHelper.dismissDialog(dialog);
                        // The toast appears only when the upload itself fails, not when the
                        // database write fails.
                        Toast.makeText(context, "Failed to save image watermark!", Toast.LENGTH_LONG).show();
                        listener.onFinish(false);
                    }
                });

    }

    // Downloads every frame at the smallest size. The two methods below differ only in how the
    // base file name is chosen.
    public void downloadSmallestModel(SaveManager saveMgr, ModelPack modelPack, DownloadModelListener downloadModelListener) {
        String filename = modelPack.getSmallestFileName();
        downloadModel(filename, saveMgr, modelPack, downloadModelListener);
    }

    public void downloadLargestFrames(SaveManager saveMgr, ModelPack modelPack, DownloadModelListener downloadModelListener) {
        String filename = modelPack.getLargestFileName();
        downloadModel(filename, saveMgr, modelPack, downloadModelListener);
    }

    public void downloadSpecificFrames(SaveManager saveMgr, ModelPack modelPack, int size, DownloadModelListener downloadModelListener) {
        String filename = modelPack.getSpecificSizeFileName(size);
        downloadModel(filename, saveMgr, modelPack, downloadModelListener);
    }

    // Expands the base name into one file per frame. Base "b", frameRate 3 and extension ".webp"
    // give b_0.webp, b_1.webp and b_2.webp. With frameRate 0 the list is empty and downloadFrame
    // makes no callback.
    private void downloadModel(String filename, SaveManager saveMgr, ModelPack modelPack, DownloadModelListener downloadModelListener) {
        List<String> frameList = new ArrayList<>();
        for (int index = 0; index < modelPack.frameRate; index++) {
            frameList.add(filename + "_" + index + modelPack.getExt());
        }
        downloadFrame(frameList, saveMgr, modelPack, downloadModelListener);
    }

    // Fetches originalHotspots.json from the model folder into internal storage. A file missing on
    // the server still counts as success and gives onFinish(1); any other failure gives
    // onFinish(0). The missing case is recognized only by comparing the exception message with
    // that exact text.
    public void downloadOriginalHotspots(SaveManager saveMgr, ModelPack modelPack, DownloadModelListener downloadModelListener) {
        String fileName = "originalHotspots.json";

        getInstance().getModelFileStorage(modelPack.ownerId, modelPack.getFolderName(), fileName)
                .getFile(saveMgr.getFileFromInt(fileName))
                .addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(Task<FileDownloadTask.TaskSnapshot> task) {
                        if (!task.isSuccessful() && !"Object does not exist at location.".equals(task.getException().getMessage())) {
                            downloadModelListener.onFinish(0);
                            return;
                        }
                        downloadModelListener.onFinish(1);
                    }
                });
    }

    // Fetches each listed frame from the model folder into internal storage and reports progress
    // as frames settle. Frames already on disk count at once, during the loop. The rest count when
    // their task succeeds or finds the object missing, and any other failure restarts the same
    // download. Completion listeners run on the main thread by default, so the shared counter is
    // not updated concurrently. onFinish receives the count once it reaches the list size.
    public void downloadFrame(List<String> filenameList, SaveManager saveMgr, ModelPack modelPack, DownloadModelListener downloadModelListener) {

        // A one-element array, because the anonymous listener can only capture effectively final
        // locals, yet every frame must add to one shared counter.
        final int[] progress = {0};
        int total = filenameList.size();

        for (int index = 0; index < filenameList.size(); index++) {
            final String filename = filenameList.get(index);

            StorageReference storage = getInstance().getModelFileStorage(modelPack.ownerId, modelPack.getFolderName(), filename);
            File bitmapFile = saveMgr.getFileFromInt(filename);

            if (bitmapFile.exists()) {

                progress[0]++;
                // For example, 3 settled frames of 12 give 3 * 100.0 / 12 = 25.0 percent.
                double percentage = progress[0] * 100.0 / total;

                if (downloadModelListener != null)
                    downloadModelListener.onProgress(total, progress[0], percentage, true);

                // When every frame is cached, onFinish is called inside this loop, before the
                // method returns.
                if (progress[0] >= total) {
                    if (downloadModelListener != null)
                        downloadModelListener.onFinish(progress[0]);
                }

            } else {

                OnCompleteListener<FileDownloadTask.TaskSnapshot> completeListener = new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(final Task<FileDownloadTask.TaskSnapshot> task) {
                        // Retry on failure unless the frame does not exist on the server
                        if (!task.isSuccessful() && !"Object does not exist at location.".equals(task.getException().getMessage())) {
                            // Re-registers this same listener, so the frame is counted only once,
                            // after a later attempt succeeds or finds the object missing.
                            storage.getFile(bitmapFile).addOnCompleteListener(this);
                            return;
                        }

                        ++progress[0];

                        double percentage = progress[0] * 100.0 / total;

                        if (downloadModelListener != null)
                            downloadModelListener.onProgress(total, progress[0], percentage, task.isSuccessful());

                        if (progress[0] >= total) {
                            if (downloadModelListener != null)
                                downloadModelListener.onFinish(progress[0]);
                        }
                    }
                };

                storage.getFile(bitmapFile)
                        .addOnCompleteListener(completeListener);
            }
        }
    }

    // Downloads the candidate frame named by getCandidateFrameNameForThumb, but saves it under the
    // versioned thumb name, which is also the cache key checked first. After success, a pack
    // waiting for an image background also gets a PNG that webpToPng_ produces from that file.
    public void downloadModelThumbByVersion(SaveManager saveMgr, ModelPack modelPack, DownloadModelListener downloadModelListener) {
        String filename = modelPack.getThumbFileNameByVersion();
        File bitmapFile = saveMgr.getFileFromInt(filename);

        if (bitmapFile.exists()) {
            downloadModelListener.onFinish(1);
            return;
        }

        String candidate = modelPack.getCandidateFrameNameForThumb();
        StorageReference storage = getInstance().getModelFileStorage(modelPack.ownerId, modelPack.getFolderName(), candidate);
        storage.getFile(bitmapFile).addOnCompleteListener(task -> {
            // A null listener takes this branch even on failure, so the else branch and its
            // onFinish(0) run only when a listener exists.
            if (task.isSuccessful() || downloadModelListener == null) {
                if (modelPack.isWaitingForImageBg())
                    new ImageProcessing(saveMgr.getContext()).webpToPng_(filename);
                if (downloadModelListener != null)
                    downloadModelListener.onFinish(1);
            } else
                downloadModelListener.onFinish(0);
        });
    }

    // Stores the photo in internal storage under the pack's file name, fetched from the pack's
    // full path. The result, 1 or 0, depends on whether the local file exists after the task, not
    // on the task status.
    public void downloadPromotionalPhoto(SaveManager saveManager, PromotionalPhotoPack pack, DownloadModelListener downloadModelListener) {
        File image = saveManager.getFileFromInt(pack.getFilename());

        if (image.exists()) {
            downloadModelListener.onFinish(1);
            return;
        }

        FirebaseStorage.getInstance().getReference().child(pack.getFullPath())
                .getFile(image)
                .addOnCompleteListener(task -> downloadModelListener.onFinish(image.exists() ? 1 : 0));
    }

    // Downloads each pack and reports onFinish(packs.size()) once all have arrived. Failed photos
    // are retried with the same listener until they succeed, and only successes reduce the
    // remaining count. With an empty list the loop runs zero times, so no callback happens.
    public void downloadPromotionalPhoto(SaveManager saveMgr, ArrayList<PromotionalPhotoPack> packs, DownloadModelListener downloadModelListener) {
        final int[] remain = {packs.size()};
        for (PromotionalPhotoPack pack : packs) {
            downloadPromotionalPhoto(saveMgr, pack, new DownloadModelListener() {
                @Override
                public void onFinish(int downloaded) {
                    // downloaded is 1 or 0. With three packs where the second fails once, remain
                    // goes from 3 to 2, stays at 2 for the failure, drops to 1 for the third pack,
                    // and reaches 0 when the retry succeeds, which fires onFinish(3).
                    remain[0] -= downloaded;
                    if (remain[0] <= 0)
                        downloadModelListener.onFinish(packs.size());
                    if (downloaded == 0)
                        downloadPromotionalPhoto(saveMgr, pack, this);
                }

                @Override
                public void onProgress(int total, int progress, double percent, boolean isSuccess) {

                }
            });
        }
    }

    // Base of the public object URL. The encoded object path follows it directly. The system
    // property glo3d.storage.url, when set at the call, replaces it, e.g. to reach a local server.
    private static String storageBaseUrl() {
        return System.getProperty("glo3d.storage.url", "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/");
    }
    private static final String ENCODED_SLASH = "%2F";

    // Makes the model's thumbnail from its smallest-size frame at thumbFrameNumber, which must
    // already be in internal storage. The frame is scaled with size 400 and saved under the thumb
    // file name at quality 85 in the model's extension. Both bitmaps are then recycled, the saved
    // file is uploaded to the model folder, and the listener gets true or false.
    public void uploadNewThumb(Context context, ModelPack modelPack, UploadListener listener) {
        SaveManager saveManager = new SaveManager(context);

        String originalBitmapFullName = modelPack.getSmallestFileName(modelPack.thumbFrameNumber);
        String bitmapFullName = modelPack.getThumbFileName();
        final int size = 400;
        final int percent = 0;

        Bitmap originalBitmap = saveManager.getBitmapFromInt(originalBitmapFullName);
        Bitmap bitmap = BitmapUtils.getScaledBitmap2(originalBitmap, size, percent, false);

        final int quality = 85;
        final String ext = modelPack.getExt();
        saveManager.setFileToInt(bitmap, bitmapFullName, quality, ext);

        originalBitmap.recycle();
        bitmap.recycle();

        File bitmapFile = saveManager.getFileFromInt(bitmapFullName);

        StorageReference storage = getInstance().getModelFileStorage(modelPack.ownerId, modelPack.getFolderName(), bitmapFullName);
        storage.putFile(Uri.fromFile(bitmapFile))
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // The database thumbnail changes only after the upload succeeds.
                        DbInteractor.getInstance().changeModelThumbnail(modelPack, modelPack.thumbFrameNumber);
                        if (listener != null)
                            listener.onFinish(true);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (listener != null)
                            listener.onFinish(false);
                    }
                });
    }

    // Fetches one frame at a chosen size and index into internal storage and passes its bitmap to
    // the listener. A cached file answers at once. A fresh download calls the listener only on
    // success, so a failure produces no callback.
    public void downloadBitmapBySize(SaveManager saveManager, ModelPack modelPack, int size, int index, DownloadBitmapListener downloadBitmapListener) {
        String filename = modelPack.getSpecificSizeFileName(index, size);

        StorageReference storage = getInstance().getModelFileStorage(modelPack.ownerId, modelPack.getFolderName(), filename);
        File bitmapFile = saveManager.getFileFromInt(filename);

        if (bitmapFile.exists()) {
            if (downloadBitmapListener != null)
                downloadBitmapListener.onBitmapDownload(filename, saveManager != null ? saveManager.getBitmapFromInt(filename) : null);
            return;
        }

        storage.getFile(bitmapFile).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                if (downloadBitmapListener != null)
                    downloadBitmapListener.onBitmapDownload(filename, saveManager != null ? saveManager.getBitmapFromInt(filename) : null);
            }
        });
    }

    // Uploads a hotspot attachment into the model folder under a time-based name while a waiting
    // dialog shows. The name is stored on the hotspot before the upload starts. On completion the
    // dialog is dismissed, a toast reports any failure, and listener gets the success flag
    // together with the model and hotspot.
    public void uploadHotspotAttachment(final Activity context, final DialogInterface.OnDismissListener dismissListener, final ModelPack model, Uri uri, final HotspotPack hotspot, final IHotspotContentChange listener) {
        final MaterialDialog waitingDlg = DialogHelper.showWaitingDialog(context,
                context.getString(R.string.please_wait_dots),
                "Saving " + hotspot.getContentType());

        String filename = String.valueOf(System.currentTimeMillis());
        // Content type is matched case-insensitively. "pdf" adds .pdf, "sphere" and "image" add
        // .jpg, and any other type keeps the bare millisecond name.
        if ("pdf".equalsIgnoreCase(hotspot.getContentType()))
            filename += ".pdf";
        else if ("sphere".equalsIgnoreCase(hotspot.getContentType()))
            filename += ".jpg";
        else if ("image".equalsIgnoreCase(hotspot.getContentType()))
            filename += ".jpg";

        hotspot.setFilename(filename);

        // Set before show, so the caller's dismiss listener fires on the dismiss() in the
        // completion handler.
        waitingDlg.setOnDismissListener(dismissListener);
        waitingDlg.show();

        StorageReference modelStorage = StorageRef.getInstance().getModelFileStorage(model.ownerId, model.getFolderName(), filename);
        modelStorage.putFile(uri)
                .addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(Task<UploadTask.TaskSnapshot> task) {
                        waitingDlg.dismiss();
                        if (!task.isSuccessful())
                            Toast.makeText(context, "Error uploading attachment!", Toast.LENGTH_SHORT).show();
                        if (listener != null)
                            listener.onHotspotContentSaved(task.isSuccessful(), model, hotspot);
                    }
                });
    }

    // Callback that receives a storage object's Uri.
    public interface IStorageUrlListener {
        void onStorageUrlReady(Uri uri);
    }
}
