// Stands in for the AnimatedGifEncoder class (animated GIF89a writer) that ExportGif uses.
package com.selvefen.glo3d.export.model.thirdparty;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a: one global 6x7x6 colour-cube palette (ordered dithering), one LZW
 * image per frame. All frames take the size of the first one.
 */
public class AnimatedGifEncoder {

    /** 4x4 Bayer matrix, values 0..15. */
    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    /**
     * Null before start and after finish; addFrame then returns false.
     */
    private OutputStream mOut;
    private int mWidth, mHeight;
    private int mDelayCs = 0;
    /**
     * Below 0 no NETSCAPE loop block is written.
     */
    private int mRepeat = -1;
    /**
     * Set by start; the first frame then fixes the size and writes the header.
     */
    private boolean mFirstFrame = true;

    /** Delay before the next frame, in milliseconds (GIF stores hundredths of a second). */
    public void setDelay(int ms) {
        // Rounds to the nearest hundredth: 100 ms gives 10, 33 ms gives round(3.3) = 3.
        mDelayCs = Math.round(ms / 10f);
    }

    /** Number of loops; 0 loops forever, -1 (default) plays once. Set before the first frame. */
    public void setRepeat(int iter) {
        mRepeat = iter;
    }

    public boolean start(OutputStream os) {
        mOut = os;
        mFirstFrame = true;
        return os != null;
    }

    public boolean addFrame(Bitmap bitmap) {
        if (mOut == null || bitmap == null) return false;
        // Later frames of another size are scaled to the first frame's size.
        if (!mFirstFrame && (bitmap.getWidth() != mWidth || bitmap.getHeight() != mHeight)) {
            bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        return addFrame(argb, w, h);
    }

    boolean addFrame(int[] argb, int w, int h) {
        try {
            // The header is written lazily so that it can carry the first frame's size; a
            // setRepeat after this point has no effect.
            if (mFirstFrame) {
                mWidth = w;
                mHeight = h;
                writeHeader();
                mFirstFrame = false;
            }
            // Graphic control extension: no disposal, no transparency, frame delay.
            mOut.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
            writeShort(mDelayCs);
            mOut.write(new byte[]{0, 0});
            // Image descriptor at (0,0), no local colour table.
            mOut.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(w);
            writeShort(h);
            mOut.write(0);
            // Each frame is quantized against the one global palette, with no local table.
            writeLzw(quantize(argb, w, h));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean finish() {
        if (mOut == null) return false;
        try {
            // Writes the trailer and clears mOut in finally, so later calls fail; the stream
            // itself is not closed.
            mOut.write(0x3B);
            mOut.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            mOut = null;
        }
    }

    private void writeHeader() throws IOException {
        mOut.write("GIF89a".getBytes("US-ASCII"));
        writeShort(mWidth);
        writeShort(mHeight);
        // Global colour table of 256 entries, 8-bit colour resolution.
        mOut.write(new byte[]{(byte) 0xF7, 0, 0});
        byte[] palette = new byte[256 * 3];
        // 6x7x6 = 252 entries are used, with index r*42 + g*6 + b (42 = 7*6); for example r=5,
        // g=6, b=5 gives 251. The remaining four entries stay zero.
        for (int r = 0; r < 6; r++)
            for (int g = 0; g < 7; g++)
                for (int b = 0; b < 6; b++) {
                    int i = (r * 42 + g * 6 + b) * 3;
                    palette[i] = (byte) (r * 255 / 5);
                    palette[i + 1] = (byte) (g * 255 / 6);
                    palette[i + 2] = (byte) (b * 255 / 5);
                }
        mOut.write(palette);
        // The looping block is written only for mRepeat of 0 or more.
        if (mRepeat >= 0) {
            mOut.write(new byte[]{0x21, (byte) 0xFF, 11});
            mOut.write("NETSCAPE2.0".getBytes("US-ASCII"));
            mOut.write(new byte[]{3, 1});
            writeShort(mRepeat);
            mOut.write(0);
        }
    }

    /** Palette index per pixel: the nearest cube colour after a Bayer threshold offset. */
    private static byte[] quantize(int[] argb, int w, int h) {
        byte[] out = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                // The offset depends on the pixel's place in a 4x4 tile, so neighbouring pixels
                // round differently and gradients show as dither patterns.
                float t = BAYER[((y & 3) << 2) | (x & 3)] / 16f - 0.4688f;
                int r = level((c >> 16) & 0xFF, 5, t);
                int g = level((c >> 8) & 0xFF, 6, t);
                int b = level(c & 0xFF, 5, t);
                out[y * w + x] = (byte) (r * 42 + g * 6 + b);
            }
        }
        return out;
    }

    private static int level(int v, int steps, float t) {
        // Maps 0..255 onto 0..steps: v = 128, steps = 5, t = 0 gives round(2.51) = 3; the result
        // is clamped to 0..steps.
        int l = Math.round(v * steps / 255f + t);
        return l < 0 ? 0 : Math.min(steps, l);
    }

    // --- LZW (8-bit root, 9..12-bit codes, LSB-first bit packing, 255-byte sub-blocks) ---

    private final byte[] mBlock = new byte[256];
    private int mBlockLen, mBits, mBitCount;

    private void writeLzw(byte[] pixels) throws IOException {
        // With an 8-bit root size, codes 0..255 are single bytes, 256 clears the table and 257
        // ends the data.
        final int clear = 256, eoi = 257;
        // Open-addressing hash from (prefix << 8 | c) to code; at most 4096 - 258 entries are
        // stored in 8192 slots, so a free slot is always found.
        int[] keys = new int[8192];
        int[] codes = new int[8192];
        Arrays.fill(keys, -1);
        int next = eoi + 1, size = 9;
        mBlockLen = mBits = mBitCount = 0;

        mOut.write(8);
        emit(clear, size);
        // An empty frame still writes code 0 before the end code.
        int prefix = pixels.length > 0 ? pixels[0] & 0xFF : 0;
        for (int i = 1; i < pixels.length; i++) {
            int c = pixels[i] & 0xFF;
            int key = (prefix << 8) | c;
            // The unsigned shift by 19 leaves 13 bits, a slot in 0..8191.
            int slot = (key * 0x9E3779B1) >>> 19;
            while (keys[slot] != -1 && keys[slot] != key) slot = (slot + 1) & 8191;
            // A known string extends the current prefix, and nothing is written yet.
            if (keys[slot] == key) {
                prefix = codes[slot];
                continue;
            }
            emit(prefix, size);
            // Widens codes once the next code no longer fits: next = 512 at size 9 moves to 10
            // bits.
            if (next > (1 << size) - 1 && size < 12) size++;
            // At 4096 codes the table is full, so a clear code is sent and both the table and the
            // width restart.
            if (next < 4096) {
                keys[slot] = key;
                codes[slot] = next++;
            } else {
                emit(clear, size);
                Arrays.fill(keys, -1);
                next = eoi + 1;
                size = 9;
            }
            prefix = c;
        }
        emit(prefix, size);
        if (next > (1 << size) - 1 && size < 12) size++;
        emit(eoi, size);
        // Leftover bits are padded into a final byte.
        if (mBitCount > 0) putByte(mBits & 0xFF);
        flushBlock();
        // A zero-length sub-block ends the image data.
        mOut.write(0);
    }

    private void emit(int code, int size) throws IOException {
        // Packs codes least significant bit first, as GIF requires.
        mBits |= code << mBitCount;
        mBitCount += size;
        while (mBitCount >= 8) {
            putByte(mBits & 0xFF);
            mBits >>>= 8;
            mBitCount -= 8;
        }
    }

    private void putByte(int b) throws IOException {
        mBlock[mBlockLen++] = (byte) b;
        // GIF data sub-blocks hold at most 255 bytes, each preceded by its length.
        if (mBlockLen == 255) flushBlock();
    }

    private void flushBlock() throws IOException {
        if (mBlockLen == 0) return;
        mOut.write(mBlockLen);
        mOut.write(mBlock, 0, mBlockLen);
        mBlockLen = 0;
    }

    private void writeShort(int v) throws IOException {
        mOut.write(v & 0xFF);
        mOut.write((v >> 8) & 0xFF);
    }
}
