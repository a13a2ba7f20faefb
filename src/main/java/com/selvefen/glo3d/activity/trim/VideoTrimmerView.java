// Stands in for the VideoTrimmer library's trimmer view; the timeline is the app's own trimmer/TimeFrameView.
package com.selvefen.glo3d.activity.trim;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.selvefen.glo3d.activity.trim.interfaces.VideoTrimmingListener;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.view.trimmer.TimeFrameView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Video preview (tap to play/pause inside the range), a thumbnail strip whose shaded ends set the
 * range, and an optional info line. The video is cut into SLICES equal slices; the strip's first
 * and last "frames" are the first and last selected slices.
 */
public class VideoTrimmerView extends LinearLayout {

    private static final String TAG = "VideoTrimmerView";
    /**
     * The duration is cut into this many equal slices, and every range end is a multiple of
     * duration/SLICES, e.g. a 32 000 ms video moves in steps of 2 000 ms.
     */
    private static final int SLICES = 16;
    /**
     * File name prefix of the thumbnails loadThumbnails writes as trim_thumb_<i>.jpg;
     * TimeFrameView gets the same prefix to find them.
     */
    private static final String THUMB_NAME = "trim_thumb";

    private final VideoView mVideoView;
    private final TextView mInfo;
    private TimeFrameView mTimeline;
    /** Holds the slice count (frameRate) and the selected slices (firstFrame..lastFrame) for TimeFrameView. */
    private final ModelPack mSlices = new ModelPack();
    private VideoTrimmingListener mListener;
    private File mDestination;
    private Uri mSrc;
    /**
     * Integer.MAX_VALUE means no limit until setMaxDurationInMs is called.
     */
    private int mMaxDuration = Integer.MAX_VALUE;
    /**
     * Stays 0 until the player or the thumbnail thread reports a length; range checks and the
     * playback loop do nothing while it is 0.
     */
    private int mDuration;
    /**
     * -1 keeps the frame count off the info line.
     */
    private int mFrames = -1;
    /**
     * First slice as of the last check. onRangeTouched compares against it to tell which end the
     * user moved; -1 after a reset.
     */
    private int mPrevFirst = -1;

    public VideoTrimmerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The selection starts with all slices chosen.
        mSlices.frameRate = SLICES;
        mSlices.lastFrame = SLICES - 1;

        mVideoView = new VideoView(context);
        // Weight 1 gives the video the height left over after the info line and the strip.
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        mInfo = new TextView(context);
        mInfo.setTextColor(Color.WHITE);
        mInfo.setGravity(Gravity.CENTER);
        mInfo.setVisibility(GONE);
        addView(mInfo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mVideoView.setOnPreparedListener(mp -> {
            // The thumbnail thread may already have set the duration; skipping setDuration then
            // keeps it from resetting a range the user has already chosen.
            if (mDuration <= 0) setDuration(mp.getDuration());
            // Shows the first selected frame instead of the video's start.
            mVideoView.seekTo(getStartPosition());
            if (mListener != null) mListener.onVideoPrepared();
        });
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            if (mListener != null) mListener.onErrorWhileViewingVideo(what, extra);
            // Returning true marks the error as handled, so the player doesn't go on to call the
            // completion listener.
            return true;
        });
        // After reaching the end of the video, rewinds to the range start so the next tap plays
        // the range.
        mVideoView.setOnCompletionListener(mp -> mVideoView.seekTo(getStartPosition()));
        mVideoView.setOnTouchListener((v, e) -> {
            // Toggles on finger lift only; returning true consumes the whole gesture.
            if (e.getAction() == MotionEvent.ACTION_UP) togglePlay();
            return true;
        });
    }

    public void setMaxDurationInMs(int maxDurationInMs) {
        mMaxDuration = maxDurationInMs;
        // Re-applies the limit to the current selection; nothing happens while the duration is
        // unknown.
        onRangeTouched();
    }

    public void setOnK4LVideoListener(VideoTrimmingListener listener) {
        mListener = listener;
    }

    /** Where onSave writes the trimmed copy. */
    public void setDestinationFile(File file) {
        mDestination = file;
    }

    public void setVideoURI(Uri uri) {
        mSrc = uri;
        mVideoView.setVideoURI(uri);
        loadThumbnails(uri);
    }

    public void setVideoInformationVisibility(boolean visible) {
        mInfo.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Frame count to show on the info line. */
    public void setFrameRate(int frames) {
        mFrames = frames;
        updateInfo();
    }

    public int getStartPosition() {
        // The long cast keeps the product from overflowing; e.g. 32 000 ms with firstFrame 3 gives
        // 32000*3/16 = 6 000 ms.
        return (int) ((long) mDuration * mSlices.firstFrame / SLICES);
    }

    public int getEndPosition() {
        // The end is the start of the slice after lastFrame, e.g. lastFrame 15 of 32 000 ms gives
        // 32000*16/16 = 32 000; min keeps it within the video.
        return (int) Math.min(mDuration, (long) mDuration * (mSlices.lastFrame + 1) / SLICES);
    }

    /**
     * Writes the selected range to the destination file off the UI thread, then reports
     * onFinishedTrimming (or onErrorWhileViewingVideo on failure) on the UI thread.
     */
    public void onSave() {
        // Values are read on the UI thread before the worker starts, so later range or file
        // changes don't affect a trim in progress.
        final File dst = mDestination;
        final Uri src = mSrc;
        final long start = getStartPosition(), end = getEndPosition();
        // With no destination or source it returns without any callback.
        if (dst == null || src == null) return;
        mVideoView.pause();
        if (mListener != null) mListener.onTrimStarted();
        new Thread(() -> {
            boolean ok;
            try {
                trim(getContext(), src, dst, start, end);
                ok = true;
            } catch (Exception e) {
                Log.e(TAG, "trim failed", e);
                ok = false;
            }
            final boolean done = ok;
            // Results go back to the UI thread, and the listener is read again there, since it may
            // have changed meanwhile.
            post(() -> {
                if (mListener == null) return;
                if (done) mListener.onFinishedTrimming(Uri.fromFile(dst));
                else mListener.onErrorWhileViewingVideo(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            });
        }).start();
    }

    private void setDuration(int duration) {
        // A negative duration is stored as 0, and the selection goes back to all slices with the
        // moved-end memory cleared.
        mDuration = Math.max(0, duration);
        mSlices.firstFrame = 0;
        mSlices.lastFrame = SLICES - 1;
        mPrevFirst = -1;
        onRangeTouched();
    }

    /** Keeps the selection inside the strip and within the max duration, then reports it. */
    private void onRangeTouched() {
        if (mDuration <= 0) return;
        // Clamps both ends into 0..SLICES-1 and keeps last from falling before first.
        int first = Math.max(0, Math.min(mSlices.firstFrame, SLICES - 1));
        int last = Math.max(first, Math.min(mSlices.lastFrame, SLICES - 1));
        // Floor of the slice count that fits the limit, at least 1; e.g. 60 000 ms with a 15 000
        // ms limit gives 16*15000/60000 = 4 slices.
        int maxSlices = mDuration <= mMaxDuration ? SLICES
                : Math.max(1, (int) ((long) SLICES * mMaxDuration / mDuration));
        if (last - first + 1 > maxSlices) {
            // Keep the end the user just moved; the other end follows.
            if (first != mPrevFirst) last = first + maxSlices - 1;
            else first = last - maxSlices + 1;
        }
        mPrevFirst = first;
        mSlices.firstFrame = first;
        mSlices.lastFrame = last;
        // The strip reads mSlices directly, so a redraw is enough to show the clamped ends.
        if (mTimeline != null) mTimeline.invalidate();
        // Seeks only while paused so the range check doesn't interrupt playback.
        if (!mVideoView.isPlaying()) mVideoView.seekTo(getStartPosition());
        updateInfo();
        if (mListener != null) mListener.onRangeUpdated(getStartPosition(), getEndPosition());
    }

    private void updateInfo() {
        int start = getStartPosition(), end = getEndPosition();
        String text = String.format(Locale.US, "%s - %s (%s)", time(start), time(end), time(end - start));
        if (mFrames >= 0) text += " · " + mFrames + " frames";
        mInfo.setText(text);
    }

    private static String time(int ms) {
        // Truncates to whole seconds and doesn't wrap minutes into hours, e.g. 65 999 ms gives
        // "1:05".
        int s = ms / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    private void togglePlay() {
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            return;
        }
        int pos = mVideoView.getCurrentPosition();
        // A position outside [start, end) restarts from the range start.
        if (pos < getStartPosition() || pos >= getEndPosition()) mVideoView.seekTo(getStartPosition());
        mVideoView.start();
        // Starts the polling loop that stops playback at the range end.
        post(mProgress);
    }

    /** Stops playback at the range end and moves the strip's marker while playing. */
    private final Runnable mProgress = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once playback is paused.
            if (!mVideoView.isPlaying() || mDuration <= 0) return;
            int pos = mVideoView.getCurrentPosition();
            // Reaching the range end pauses and rewinds, so playback stays inside the selection.
            if (pos >= getEndPosition()) {
                mVideoView.pause();
                mVideoView.seekTo(getStartPosition());
                return;
            }
            // Maps the position to its slice, e.g. 9 000 ms of 32 000 gives 9000*16/32000 = 4; min
            // covers a position equal to the duration.
            if (mTimeline != null) mTimeline.setCurrentFrame(Math.min(SLICES - 1, (int) ((long) pos * SLICES / mDuration)));
            // Polls every 100 ms while playing.
            postDelayed(this, 100);
        }
    };

    /** Grabs one thumbnail per slice into internal storage, where TimeFrameView reads them. */
    private void loadThumbnails(final Uri uri) {
        final Context context = getContext();
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            int duration = 0;
            // Used when no frame can be decoded.
            double ratio = 16 / 9.0;
            try {
                retriever.setDataSource(context, uri);
                String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A missing duration stays 0, so every grab below asks for time 0.
                duration = d == null ? 0 : Integer.parseInt(d);
                SaveManager saveMgr = new SaveManager(context);
                for (int i = 0; i < SLICES; i++) {
                    String name = THUMB_NAME + "_" + i + ".jpg";
                    // The old file is deleted first so a slice with no readable frame doesn't keep
                    // an earlier video's thumbnail.
                    new File(saveMgr.getIntPath(), name).delete();
                    // Middle of slice i in microseconds, e.g. 32 000 ms and i = 0 give
                    // 32000*1000*1/32 = 1 000 000 µs, the middle of the 0–2 s slice.
                    long atUs = ((long) duration * 1000L * (2 * i + 1)) / (2 * SLICES);
                    // OPTION_CLOSEST_SYNC returns the nearest key frame, which may differ from the
                    // asked time.
                    Bitmap frame = retriever.getFrameAtTime(atUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame == null) continue;
                    // The strip's aspect ratio comes from the last frame that decoded.
                    ratio = (double) frame.getWidth() / frame.getHeight();
                    // 160 px wide, with the height from the ratio and at least 1 px.
                    Bitmap thumb = Bitmap.createScaledBitmap(frame, 160, Math.max(1, (int) (160 / ratio)), true);
                    saveMgr.setFileToInt(thumb, name, 80, ".jpg");
                    // createScaledBitmap can return the same bitmap when no scaling is needed; the
                    // check avoids recycling it twice.
                    if (thumb != frame) thumb.recycle();
                    frame.recycle();
                }
            } catch (Exception e) {
                Log.e(TAG, "thumbnails: " + e.getMessage());
            } finally {
                // Errors while releasing are ignored so the strip is still shown.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            final int d = duration;
            final double r = ratio;
            // The strip is built on the UI thread, even after a failure, with whatever duration
            // and ratio were found.
            post(() -> showTimeline(d, r));
        }).start();
    }

    private void showTimeline(int duration, double ratio) {
        // Uses the retriever's duration only if the player hasn't set one, so a range already
        // chosen is kept.
        if (mDuration <= 0 && duration > 0) setDuration(duration);
        // Loading another video replaces the old strip rather than adding a second one.
        if (mTimeline != null) removeView(mTimeline);
        mSlices.aspectRatio = ratio;
        mTimeline = new TimeFrameView(getContext(), null);
        // The strip gets mSlices itself, so its edits land in the fields onRangeTouched reads and
        // clamps.
        mTimeline.setModelPack(mSlices, THUMB_NAME, 0);
        // TimeFrameView moves first/last itself; the range is checked right after each touch.
        mTimeline.setOnTouchListener((v, e) -> {
            // Posted so the check runs after TimeFrameView has handled the event; returning false
            // leaves the event to TimeFrameView.
            v.post(this::onRangeTouched);
            return false;
        });
        addView(mTimeline, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Copies [startMs, endMs] of src into dst with mp4parser, without re-encoding. The start moves
     * back to the video track's previous sync sample so the copy begins on a decodable frame.
     */
    static void trim(Context context, Uri src, File dst, long startMs, long endMs) throws IOException {
        ParcelFileDescriptor pfd = null;
        DataSource source;
        String scheme = src.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            source = new FileDataSourceImpl(src.getPath());
        } else {
            pfd = context.getContentResolver().openFileDescriptor(src, "r");
            if (pfd == null) throw new IOException("cannot open " + src);
            // Content URIs are read through a descriptor, which stays open until the source is
            // closed below.
            source = new FileDataSourceImpl(new FileInputStream(pfd.getFileDescriptor()).getChannel());
        }
        try {
            trim(source, dst, startMs, endMs);
        } finally {
            source.close();
            if (pfd != null) pfd.close();
        }
    }

    static void trim(DataSource source, File dst, long startMs, long endMs) throws IOException {
        // The tracks are kept aside and the movie emptied; only tracks with samples in range are
        // added back.
        Movie movie = MovieCreator.build(source);
        List<Track> tracks = movie.getTracks();
        movie.setTracks(new LinkedList<>());
        // Times in seconds, to compare with sample durations divided by the timescale.
        double start = startMs / 1000.0, end = endMs / 1000.0;
        // The first track that has sync samples moves the start, and all tracks use that start so
        // they stay aligned.
        for (Track track : tracks) {
            long[] sync = track.getSyncSamples();
            if (sync != null && sync.length > 0) {
                start = syncTimeBefore(track, start);
                break;
            }
        }
        for (Track track : tracks) {
            long[] durations = track.getSampleDurations();
            double scale = track.getTrackMetaData().getTimescale();
            double time = 0;
            // to defaults to the sample count, keeping samples up to the track's end.
            long from = -1, to = durations.length;
            for (int i = 0; i < durations.length; i++) {
                // The first sample starting at or after end is left out.
                if (time >= end) {
                    to = i;
                    break;
                }
                double next = time + durations[i] / scale;
                // The first sample that ends after start is kept, e.g. 1001-tick samples at
                // timescale 30000 and start 1.0 s give from = 29, since sample 29 ends at 1.001 s.
                if (from < 0 && next > start) from = i;
                time = next;
            }
            // A track with no samples in range is dropped from the output.
            if (from >= 0 && to > from) movie.addTrack(new CroppedTrack(track, from, to));
        }
        // Fails when no track had samples in the range.
        if (movie.getTracks().isEmpty()) throw new IOException("empty range");
        File dir = dst.getParentFile();
        // Creates the parent folders so the output stream can open.
        if (dir != null) dir.mkdirs();
        Container out = new DefaultMp4Builder().build(movie);
        try (FileOutputStream fos = new FileOutputStream(dst)) {
            out.writeContainer(fos.getChannel());
        }
    }

    /** Start time (s) of the last sync sample at or before at; sync sample numbers are 1-based. */
    private static double syncTimeBefore(Track track, double at) {
        long[] sync = track.getSyncSamples();
        long[] durations = track.getSampleDurations();
        double scale = track.getTrackMetaData().getTimescale();
        double time = 0, best = 0;
        // Stops once a sample starts after at, so best holds the start of the latest sync sample
        // at or before it; binarySearch needs sync sorted ascending.
        for (int i = 0; i < durations.length && time <= at; i++) {
            // i + 1 because sync sample numbers are 1-based while i counts from 0.
            if (Arrays.binarySearch(sync, i + 1) >= 0) best = time;
            time += durations[i] / scale;
        }
        // Returns 0 when no sync sample was found before at.
        return best;
    }
}
