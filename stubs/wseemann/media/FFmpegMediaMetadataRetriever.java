// Stand-in for wseemann's FFmpegMediaMetadataRetriever: reads metadata with the system ffprobe and frames with ffmpeg.
package wseemann.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Runs the system ffprobe on the source path when a data source is set, storing duration, size and
 * rotation in a key map, and runs ffmpeg to decode single frames through a temporary PNG file; a
 * content Uri is first copied to a temporary file, which release deletes.
 */
public class FFmpegMediaMetadataRetriever {
    private static final String FFPROBE = "/usr/bin/ffprobe";
    private static final String FFMPEG = "/usr/bin/ffmpeg";

    public static final String METADATA_KEY_DURATION = "duration";
    public static final String METADATA_KEY_VIDEO_WIDTH = "video_width";
    public static final String METADATA_KEY_VIDEO_HEIGHT = "video_height";
    /** Clockwise degrees the frames must be turned to be shown upright. */
    public static final String METADATA_KEY_VIDEO_ROTATION = "rotate";
    /** Same key as METADATA_KEY_VIDEO_ROTATION, under the name the app's upload service reads. */
    public static final String METADATA_KEY_ROTATE = METADATA_KEY_VIDEO_ROTATION;

    /** Frame nearest to the time, not only key frames. */
    public static final int OPTION_CLOSEST = 3;

    private String path;
    private File copied;
    private final Map<String, String> metadata = new HashMap<>();

    public FFmpegMediaMetadataRetriever() {
    }

    public void setDataSource(String path) {
        this.path = path;
        probe();
    }

    /** file: Uris and plain paths are read in place; other Uris are copied to a temporary file first. */
    public void setDataSource(Context context, Uri uri) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            setDataSource(uri.getPath());
            return;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IllegalArgumentException("Cannot open " + uri);
            }
            copied = File.createTempFile("ffmmr", null);
            try (OutputStream out = new FileOutputStream(copied)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        setDataSource(copied.getPath());
    }

    /** The value for a METADATA_KEY_* key, or null when the source has none. */
    public String extractMetadata(String key) {
        // Only duration, video width, video height and rotation are ever filled in by this stub,
        // so any other key gives null here, unlike the library, which reads many more tags such as
        // title or bitrate.
        return metadata.get(key);
    }

    /** Decodes the frame at timeUs microseconds as it is stored (not turned by the rotation), or null. */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        File frame = null;
        try {
            frame = File.createTempFile("ffmmr-frame", ".png");
            String seconds = String.format(Locale.US, "%.6f", timeUs / 1_000_000.0);
            // The option argument is ignored here and ffmpeg's seek alone picks the frame, whereas
            // the library uses the option to choose between a key frame and the closest frame.
            run(FFMPEG, "-v", "error", "-y", "-noautorotate", "-ss", seconds, "-i", path,
                    "-frames:v", "1", frame.getPath());
            byte[] png = Files.readAllBytes(frame.toPath());
            return png.length > 0 ? BitmapFactory.decodeByteArray(png, 0, png.length) : null;
        } catch (IOException | InterruptedException e) {
            return null;
        } finally {
            if (frame != null) {
                frame.delete();
            }
        }
    }

    public void release() {
        if (copied != null) {
            copied.delete();
            copied = null;
        }
    }

    private void probe() {
        metadata.clear();
        String out;
        try {
            out = run(FFPROBE, "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "format=duration:stream=width,height:stream_tags=rotate:stream_side_data=rotation",
                    "-of", "default=noprint_wrappers=1", path);
        } catch (IOException | InterruptedException e) {
            throw new IllegalArgumentException("Cannot read " + path, e);
        }
        String tagRotate = null;
        String sideRotation = null;
        for (String line : out.split("\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            switch (name) {
                case "duration":
                    if (!value.equals("N/A")) {
                        metadata.put(METADATA_KEY_DURATION, String.valueOf(Math.round(Double.parseDouble(value) * 1000)));
                    }
                    break;
                case "width":
                    metadata.put(METADATA_KEY_VIDEO_WIDTH, value);
                    break;
                case "height":
                    metadata.put(METADATA_KEY_VIDEO_HEIGHT, value);
                    break;
                case "TAG:rotate":
                    tagRotate = value;
                    break;
                case "rotation":
                    sideRotation = value;
                    break;
                default:
                    break;
            }
        }
        if (metadata.containsKey(METADATA_KEY_VIDEO_WIDTH)) {
            int degrees = 0;
            if (tagRotate != null) {
                degrees = (int) Math.round(Double.parseDouble(tagRotate));
            } else if (sideRotation != null) {
                // ffprobe's display-matrix rotation is counter-clockwise.
                degrees = -(int) Math.round(Double.parseDouble(sideRotation));
            }
            metadata.put(METADATA_KEY_VIDEO_ROTATION, String.valueOf(((degrees % 360) + 360) % 360));
        }
    }

    private static String run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException(out.trim());
        }
        return out;
    }
}
