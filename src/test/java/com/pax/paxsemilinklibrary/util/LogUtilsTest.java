/*
 * Checks the level filter of LogUtils: NONE lets nothing through, W and E only their own methods,
 * and ALL every method, as seen in Robolectric's captured log.
 */
package com.pax.paxsemilinklibrary.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    /** Calls every logging method once and returns the messages that reached the log. */
    private static List<String> logAll(LogUtils.EDebugLevel level) {
        // Clearing first keeps messages from an earlier call out of the result.
        ShadowLog.clear();
        LogUtils.setDebugLevel(level);
        LogUtils.d("tag", "d");
        LogUtils.d("d");
        LogUtils.e("tag", "e");
        LogUtils.e("e");
        LogUtils.e("tag", new Exception("e"));
        LogUtils.i("tag", "i");
        LogUtils.i("i");
        LogUtils.w("tag", "w");
        LogUtils.w("w");
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            messages.add(item.tag + ":" + item.msg);
        }
        // The level is set through a static call, so it is put back to NONE to keep it from
        // reaching later code.
        LogUtils.setDebugLevel(LogUtils.EDebugLevel.DEBUG_LEVEL_NONE);
        return messages;
    }

    @Test
    public void eachLevelLetsOnlyItsOwnMethodThrough() {
        assertEquals(Collections.emptyList(), logAll(LogUtils.EDebugLevel.DEBUG_LEVEL_NONE));
        assertEquals(Arrays.asList("tag:w", "PaxSemiService:w"), logAll(LogUtils.EDebugLevel.DEBUG_LEVEL_W));
        // The one-argument methods are expected to log under the tag PaxSemiService, and the
        // exception overload with an empty message, hence "tag:".
        assertEquals(Arrays.asList("tag:e", "PaxSemiService:e", "tag:"), logAll(LogUtils.EDebugLevel.DEBUG_LEVEL_E));
        assertEquals(Arrays.asList("tag:d", "PaxSemiService:d", "tag:e", "PaxSemiService:e", "tag:",
                "tag:i", "PaxSemiService:i", "tag:w", "PaxSemiService:w"),
                logAll(LogUtils.EDebugLevel.DEBUG_LEVEL_ALL));
    }
}
