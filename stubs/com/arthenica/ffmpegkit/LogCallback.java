// Stand-in for FFmpegKit's callback (see FFmpegKit): called for each line ffmpeg prints.
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
