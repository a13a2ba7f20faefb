// Stand-in for libffmpeg's FFmpegNotSupportedException: the ffmpeg binary cannot run here.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
