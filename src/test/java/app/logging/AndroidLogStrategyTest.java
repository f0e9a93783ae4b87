/*
 * Checks the threshold of AndroidLogStrategy through the Logger facade under Robolectric, reading
 * what reached the platform log from ShadowLog. printed installs a single adapter whose strategy
 * has the given level and tag T, runs the logging, removes the adapter again and joins every
 * message logged under T.
 */
package app.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 12: Logger with AndroidLogStrategy drops what is below its level or below INFO. */
@RunWith(RobolectricTestRunner.class)
public class AndroidLogStrategyTest {

    private static String printed(int level, Runnable logging) {
        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter(PrettyFormatStrategy.newBuilder()
                .logStrategy(new AndroidLogStrategy(level)).tag("T").build()));
        ShadowLog.clear();
        logging.run();
        Logger.clearLogAdapters();
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) out.append(item.msg);
        return out.toString();
    }

    @Test
    public void messagesBelowTheLevelOrInfoAreDropped() {
        String warn = printed(Log.WARN, () -> {
            Logger.i("informazione");
            Logger.w("avviso");
        });
        assertTrue(warn.contains("avviso"));
        assertFalse(warn.contains("informazione"));
        // With VERBOSE as the level, a debug message is still dropped while an info message
        // passes, so INFO acts as a floor below any configured level.
        String verbose = printed(Log.VERBOSE, () -> {
            Logger.d("dettaglio");
            Logger.i("informazione");
        });
        assertTrue(verbose.contains("informazione"));
        assertFalse(verbose.contains("dettaglio"));
    }
}
