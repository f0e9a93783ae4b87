// Stand-in for FFmpegKit, which is not served on Maven Central: it runs the ffmpeg 6.0 program of
// org.bytedeco:ffmpeg (the same FFmpeg release as FFmpegKit 6.0) as a separate process.
package com.arthenica.ffmpegkit;

import org.bytedeco.javacpp.Loader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FFmpegKit {

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        List<String> arguments = new ArrayList<>();
        arguments.add(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class));
        arguments.addAll(parseArguments(command));
        ProcessBuilder builder = new ProcessBuilder(arguments).redirectErrorStream(true);
        builder.environment().put("LD_LIBRARY_PATH", new File(arguments.get(0)).getParent());
        try {
            return new FFmpegSession(builder.start(), completeCallback, logCallback);
        } catch (IOException e) {
            throw new IllegalStateException("ffmpeg non avviato: " + e.getMessage(), e);
        }
    }

    /** Splits on spaces; a part in double or single quotes is one argument, without its quotes. */
    static List<String> parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean inArgument = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else current.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArgument = true;
            } else if (c == ' ') {
                if (inArgument) arguments.add(current.toString());
                current.setLength(0);
                inArgument = false;
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) arguments.add(current.toString());
        return arguments;
    }
}
