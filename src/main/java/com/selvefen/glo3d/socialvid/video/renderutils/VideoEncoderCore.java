package com.selvefen.glo3d.socialvid.video.renderutils;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One recording: an H.264 encoder fed through its input Surface, an AAC encoder fed from the
 * microphone, and the MP4 muxer both write to.
 * <p>
 * The video side is drained on the thread that draws into the input surface, the audio side on
 * the thread that reads the microphone; the muxer is shared under a lock. The muxer can start
 * only once both encoders have reported their output format, so samples before that are dropped,
 * and video is then written from the next key frame on.
 * <p>
 * Pause drops what is captured while paused and shifts later timestamps back by the time spent
 * paused, so the file plays without the gap.
 */
public class VideoEncoderCore {

    private static final String TAG = "VideoEncoderCore";

    private static final String VIDEO_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int I_FRAME_INTERVAL = 1; // seconds between key frames

    private static final String AUDIO_MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int AUDIO_SAMPLE_RATE = 44100;
    private static final int AUDIO_CHANNEL_COUNT = 1;
    private static final int AUDIO_BIT_RATE = 128000;
    private static final int AUDIO_MAX_INPUT_SIZE = 4096; // ~46 ms of 16-bit mono at 44.1 kHz

    private static final long TIMEOUT_US = 10000;

    private final Surface mInputSurface;
    private final MediaCodec mVideoCodec;
    private final MediaCodec mAudioCodec;
    private final AudioRecord mAudioRecord;
    private final MediaMuxer mMuxer;
    private final MediaCodec.BufferInfo mVideoBufferInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo mAudioBufferInfo = new MediaCodec.BufferInfo();

    private final Object mMuxerLock = new Object();
    private int mVideoTrackIndex = -1;
    private int mAudioTrackIndex = -1;
    private boolean mMuxerStarted = false;
    private boolean mVideoKeyFrameWritten = false;
    private long mLastVideoPtsUs = -1;
    private long mLastAudioPtsUs = -1;

    private volatile boolean mPaused = false;
    private volatile long mPauseStartUs;
    private volatile long mPausedTotalUs = 0;

    /**
     * Configures and starts both encoders and creates the muxer for outputFile. The microphone is
     * started later by the audio thread.
     */
    @SuppressLint("MissingPermission")
    public VideoEncoderCore(int width, int height, int frameRate, int bitRate, File outputFile) {
        try {
            MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
            Log.d(TAG, "video format: " + videoFormat);
            mVideoCodec = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
            mVideoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mInputSurface = mVideoCodec.createInputSurface();
            mVideoCodec.start();

            MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE,
                    AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_COUNT);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
            audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_MAX_INPUT_SIZE);
            mAudioCodec = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
            mAudioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioCodec.start();

            int minBufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBufferSize, AUDIO_MAX_INPUT_SIZE * 4));

            try {
                mMuxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                mAudioRecord.release();
                mAudioCodec.stop();
                mAudioCodec.release();
                mInputSurface.release();
                mVideoCodec.stop();
                mVideoCodec.release();
                throw e;
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to set up the encoders", e);
        }
    }

    /**
     * The Surface the recording's frames are drawn into.
     */
    public Surface getInputSurface() {
        return mInputSurface;
    }

    public AudioRecord getAudioRecord() {
        return mAudioRecord;
    }

    public MediaCodec getAudioCodec() {
        return mAudioCodec;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void pauseRecording() {
        if (!mPaused) {
            mPauseStartUs = System.nanoTime() / 1000;
            mPaused = true;
        }
    }

    public void resumeRecording() {
        if (mPaused) {
            mPausedTotalUs += System.nanoTime() / 1000 - mPauseStartUs;
            mPaused = false;
        }
    }

    /**
     * Writes what the video encoder has produced. With endOfStream the input is closed first and
     * the call returns only once the encoder has emitted its last buffer.
     */
    public void drainVideoEncoder(boolean endOfStream) {
        if (endOfStream) {
            mVideoCodec.signalEndOfInputStream();
        }
        while (true) {
            int index = mVideoCodec.dequeueOutputBuffer(mVideoBufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                synchronized (mMuxerLock) {
                    if (mVideoTrackIndex >= 0) {
                        throw new RuntimeException("video format changed twice");
                    }
                    mVideoTrackIndex = mMuxer.addTrack(mVideoCodec.getOutputFormat());
                    startMuxerIfReady();
                }
            } else if (index >= 0) {
                ByteBuffer encodedData = mVideoCodec.getOutputBuffer(index);
                if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config went to the muxer with the output format.
                    mVideoBufferInfo.size = 0;
                }
                if (mVideoBufferInfo.size != 0 && encodedData != null) {
                    writeVideoSample(encodedData, mVideoBufferInfo);
                }
                mVideoCodec.releaseOutputBuffer(index, false);
                if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Writes what the audio encoder has produced. With endOfStream an empty end-of-stream input
     * buffer is queued first and the call returns once the encoder has emitted its last buffer.
     */
    public void drainAudioEncoder(boolean endOfStream) {
        if (endOfStream) {
            int inputIndex = mAudioCodec.dequeueInputBuffer(TIMEOUT_US);
            while (inputIndex < 0) {
                // Keep taking output so that an input buffer frees up.
                drainAudioEncoder(false);
                inputIndex = mAudioCodec.dequeueInputBuffer(TIMEOUT_US);
            }
            mAudioCodec.queueInputBuffer(inputIndex, 0, 0, System.nanoTime() / 1000,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        while (true) {
            int index = mAudioCodec.dequeueOutputBuffer(mAudioBufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                synchronized (mMuxerLock) {
                    if (mAudioTrackIndex >= 0) {
                        throw new RuntimeException("audio format changed twice");
                    }
                    mAudioTrackIndex = mMuxer.addTrack(mAudioCodec.getOutputFormat());
                    startMuxerIfReady();
                }
            } else if (index >= 0) {
                ByteBuffer encodedData = mAudioCodec.getOutputBuffer(index);
                if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mAudioBufferInfo.size = 0;
                }
                if (mAudioBufferInfo.size != 0 && encodedData != null) {
                    writeAudioSample(encodedData, mAudioBufferInfo);
                }
                mAudioCodec.releaseOutputBuffer(index, false);
                if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Stops and frees the encoders, the microphone and the muxer, which finishes the file. Both
     * drain threads must have ended.
     */
    public void release() {
        mVideoCodec.stop();
        mVideoCodec.release();
        mAudioCodec.stop();
        mAudioCodec.release();
        mAudioRecord.release();
        synchronized (mMuxerLock) {
            if (mMuxerStarted) {
                try {
                    mMuxer.stop();
                } catch (IllegalStateException e) {
                    // A recording stopped before any sample was written cannot be finished.
                    Log.e(TAG, "muxer stop failed", e);
                }
                mMuxerStarted = false;
            }
            mMuxer.release();
        }
    }

    private void startMuxerIfReady() {
        if (mVideoTrackIndex >= 0 && mAudioTrackIndex >= 0 && !mMuxerStarted) {
            mMuxer.start();
            mMuxerStarted = true;
            // Key frames sent before the start were dropped; ask for one now.
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            mVideoCodec.setParameters(params);
        }
    }

    private void writeVideoSample(ByteBuffer data, MediaCodec.BufferInfo info) {
        synchronized (mMuxerLock) {
            if (!mMuxerStarted) {
                return;
            }
            if (!mVideoKeyFrameWritten) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
                    return;
                }
                mVideoKeyFrameWritten = true;
            }
            long ptsUs = info.presentationTimeUs - mPausedTotalUs;
            if (ptsUs <= mLastVideoPtsUs) {
                return;
            }
            mLastVideoPtsUs = ptsUs;
            info.presentationTimeUs = ptsUs;
            data.position(info.offset);
            data.limit(info.offset + info.size);
            mMuxer.writeSampleData(mVideoTrackIndex, data, info);
        }
    }

    private void writeAudioSample(ByteBuffer data, MediaCodec.BufferInfo info) {
        // Audio captured after the pause began is not part of the recording.
        if (mPaused && info.presentationTimeUs >= mPauseStartUs) {
            return;
        }
        synchronized (mMuxerLock) {
            // Audio waits for the first video key frame, so the file starts with both tracks.
            if (!mMuxerStarted || !mVideoKeyFrameWritten) {
                return;
            }
            long ptsUs = info.presentationTimeUs - mPausedTotalUs;
            if (ptsUs <= mLastAudioPtsUs) {
                return;
            }
            mLastAudioPtsUs = ptsUs;
            info.presentationTimeUs = ptsUs;
            data.position(info.offset);
            data.limit(info.offset + info.size);
            mMuxer.writeSampleData(mAudioTrackIndex, data, info);
        }
    }
}
