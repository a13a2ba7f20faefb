/*
 * Builds a video from the same stored frames as the GIF export and reuses its frame scaling,
 * watermarking, ping-pong order and cleanup. Frames are encoded with jcodec as H.264 into a
 * temporary MOV file in internal storage. mp4parser then rewraps that file into an MP4 under
 * finalFilename. Any failure during encoding or rewrapping deletes the output and marks the task
 * canceled, and the temporary file is deleted whether the export succeeds or not.
 */
package com.selvefen.glo3d.export.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.export.ExportType;
import com.selvefen.glo3d.export.WatermarkData;
import com.selvefen.glo3d.utils.BitmapUtils;
import com.selvefen.glo3d.utils.SaveManager;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileOutputStream;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;
import org.jcodec.scale.BitmapUtil;

@SuppressWarnings("Duplicates")
public class ExportVideoORG extends ExportGif {


    public ExportVideoORG(Context context, boolean savePublicly, WatermarkData watermarkData, SaveManager saveManager, ModelPack modelPack,
                          float speed, boolean addReverse, int size, IExportCallBack callBack) {
        super(context, savePublicly, watermarkData, saveManager, modelPack, speed, addReverse, size, callBack);
    }

    //region Generate Video

    @Override
    protected void onPreExecute() {
        exportType = ExportType.Mp4;
        finalFilename = "glo_video_" + mSize + exportType.getExtension();
        mFrameFilename = modelPack.getFileName() + "_" + mSize;
        mExternalPath = getBaseExternalPath();
    }

    @Override
    protected Uri doInBackground(Void... voids) {
        generateVideo();
        deleteResizedFrame();
        saveExport();

        return getInternalUri();
    }

    private void generateVideo() {
        int stepdirection = 1;

        int firstframe = modelPack.firstFrame, lastframe = modelPack.lastFrame;
        int totallength = modelPack.getEnableFrame() * (addReverse ? 2 : 1);
        // Frame rate from the enabled frame count and the speed: 24 frames at speed 1 give 48/12 =
        // 4 fps, and at speed 2 give 48/6 = 8 fps. The factor of two applies whether or not the
        // reverse pass is added.
        int fps = Math.round(modelPack.getEnableFrame() * 2.0f / (12.0f / speed));
        int currentposition = firstframe;
        int doingposition = 0;

        String intTmpVideoPath = saveManager.getIntPath() + File.separator + "temp_" + finalFilename;
        String videoPath = saveManager.getIntPath() + File.separator + finalFilename;

        FileChannelWrapper out = null;


        try {
            out = NIOUtils.writableFileChannel(intTmpVideoPath);

            SequenceEncoder encoder = new SequenceEncoder(out, Rational.R(fps, 1), Format.MOV, Codec.H264, null);
            while (!isCanceled) {
                resizeFrame(mSize, currentposition);

                float progressRatio = ((float) (doingposition + 1) * 100) / (totallength * 2);
                publishProgress(progressRatio);
                if (isCanceled()) break;

                Bitmap tmpBmp = saveManager.getBitmapFromInt(mFrameFilename + "_" + currentposition + modelPack.getExt());

                if (tmpBmp != null) {
                    Bitmap bitmap = drawWatermark(tmpBmp);
                    // Each watermarked frame is padded to a square and scaled by optimizeFrame
                    // before it is turned into a jcodec picture.
                    encoder.encodeNativeFrame(BitmapUtil.fromBitmap(optimizeFrame(bitmap, mSize)));
                }
                doingposition += 2;
                progressRatio = ((float) doingposition * 100) / (totallength * 2);
                publishProgress(progressRatio);
                if (isCanceled) break;

                currentposition += stepdirection;
                if (currentposition > lastframe && addReverse) {
                    currentposition--;
                    stepdirection = -1;
                }
                if (currentposition > lastframe || currentposition < firstframe) {
                    break;
                }
            }

            // finish completes the MOV file that MovieCreator reads next. It also runs after a
            // cancel, so the partial video is built and then deleted below.
            encoder.finish();

            // rewrap the temporary MOV output as MP4
            Movie m8 = MovieCreator.build(intTmpVideoPath);
            try (FileOutputStream videoOut = new FileOutputStream(videoPath)) {
                new DefaultMp4Builder().build(m8).writeContainer(videoOut.getChannel());
            }
        } catch (Exception e) {
            Log.e("video export", String.valueOf(e.getMessage()), e);
            new File(videoPath).delete();
            // A failure is treated as a cancel, so the code below deletes the output and notifies
            // the callback.
            setCancel();
        } finally {
            // Runs on success, failure and cancel alike.
            new File(intTmpVideoPath).delete();
            NIOUtils.closeQuietly(out);
        }

        // On cancel the final file is deleted and the callback is told here, from the background
        // thread; otherwise progress is completed.
        if (isCanceled()) {
            new File(videoPath).delete();
            if (callBack != null) {
                callBack.onExportCancel();
            }
        } else {
            publishProgress(100.0f);
        }
    }

    @Override
    protected Bitmap optimizeFrame(Bitmap tmpBmp, int mSize) {
        int srcWidth = tmpBmp.getWidth();
        int srcHeight = tmpBmp.getHeight();
        // Pads the frame to a square with an even side and centers it on white: 300x200 gives a
        // 300x300 canvas with the frame drawn 50 pixels down.
        int squareSide = Math.max(srcWidth, srcHeight);
        // When the longer side is odd, 301x200 becomes 300. deltaX is then -1, and -1/2 is 0 in
        // integer division, so the frame is drawn at x 0 and its last column falls outside the
        // canvas.
        squareSide -= squareSide % 2;   // should be even

        int deltaX = squareSide - srcWidth;
        int deltaY = squareSide - srcHeight;

        Bitmap dstBitmap = Bitmap.createBitmap(srcWidth + deltaX, srcHeight + deltaY, tmpBmp.getConfig()); // new bitmap
        Canvas canvas = new Canvas(dstBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(tmpBmp, deltaX / 2, deltaY / 2, null);

        return BitmapUtils.getScaledBitmap2(dstBitmap, mSize, 0, false);
    }

    //endregion
}
