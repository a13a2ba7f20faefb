package com.selvefen.glo3d.automotive.pano360.theta360.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a multipart MJPEG stream one frame at a time. Each part must carry a Content-Length
 * header.
 */
public class MJpegInputStream extends DataInputStream {

    public MJpegInputStream(InputStream in) {
        super(new BufferedInputStream(in));
    }

    /**
     * The next frame, or null when it can't be decoded. Throws EOFException at the end of the
     * stream.
     */
    public Bitmap readMJpegFrame() throws IOException {
        int length = -1;
        String line;
        // Header lines of the next part, up to the blank line that ends them; blank lines before
        // the headers (the line break after the previous frame) are skipped.
        while ((line = readHeaderLine()) != null) {
            if (line.isEmpty()) {
                if (length >= 0) break;
                continue;
            }
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        if (line == null) throw new EOFException();

        byte[] frame = new byte[length];
        readFully(frame);
        return BitmapFactory.decodeByteArray(frame, 0, length);
    }

    private String readHeaderLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = read()) != -1 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        if (c == -1 && line.size() == 0) return null;
        return new String(line.toByteArray(), StandardCharsets.US_ASCII);
    }
}
