// Stand-in for FFmpegKit's session (see FFmpegKit): one running ffmpeg process. Every line it prints
// goes to the log callback (progress lines end with '\r'), and the complete callback runs when it ends.
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class FFmpegSession {
    private final Process process;

    FFmpegSession(Process process, FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback) {
        this.process = process;
        Thread reader = new Thread(() -> {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                int c;
                while ((c = in.read()) != -1) {
                    if (c == '\n' || c == '\r') {
                        if (line.size() > 0 && logCallback != null) {
                            logCallback.apply(new Log(line.toString(StandardCharsets.UTF_8)));
                        }
                        line.reset();
                    } else {
                        line.write(c);
                    }
                }
                process.waitFor();
            } catch (IOException | InterruptedException ignored) {
            }
            if (completeCallback != null) completeCallback.apply(this);
        }, "ffmpeg-session");
        reader.setDaemon(true);
        reader.start();
    }

    public void cancel() {
        process.destroy();
    }
}
