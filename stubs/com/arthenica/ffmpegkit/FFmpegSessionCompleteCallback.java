// Stand-in for FFmpegKit's callback (see FFmpegKit): called once the ffmpeg process has ended.
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
