/*
 * Prints logger-library messages to Android Logcat, but only when the priority reaches both the
 * configured level and INFO; a null tag becomes "P2PSDK".
 */
package app.logging;

import android.util.Log;

import com.orhanobut.logger.LogStrategy;

import java.util.Objects;

/**
* 控制输出日志
*/
public class AndroidLogStrategy implements LogStrategy {

    private int level;

    public AndroidLogStrategy(int logLevel){
        level = logLevel;
    }

    @Override
    public void log(int priority, String tag, String message) {
        Objects.requireNonNull(message);
        if (tag == null) tag = "P2PSDK";
        // 判断是否在控制范围内
        int sdkLevel = Log.INFO;
        if (priority < level)
            return;
        // For example, DEBUG with level VERBOSE passes the first check but stops here, below INFO.
        if (priority < sdkLevel)
            return;
        Log.println(priority, tag, message);
    }

}
