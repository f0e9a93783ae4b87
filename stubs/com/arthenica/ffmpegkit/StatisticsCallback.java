// Stand-in for FFmpegKit's statistics callback (see FFmpegKit). The code passes none, so this
// stand-in never calls it: the progress reaches the log callback as ffmpeg's own lines.
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Object statistics);
}
