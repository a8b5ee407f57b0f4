/*
 * Checks timing and lifecycle after launch by moving the main looper's clock relative to
 * startedAt. The splash hides at 1500 ms. The loading layout leaves the view tree five seconds
 * after the start, or at once when android_begin comes later. android_quit stops the engine and
 * finishes the activity, game debug text is not logged in this build, and close-system-dialogs
 * broadcasts reach the game for two of the three reasons tried.
 */
package com.lannolia.androidtv.egretruntimeadapter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.lannolia.androidtv.egretruntimeadapter.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

/** The start, quitting, the game's debug output and the home key. */
public class StartTest extends GameTest {

    /** Lets the main looper run until the given time after the start. */
    private void idleTo(long millisAfterStart) {
        // Idles for the gap between the target time and the current clock, so idleTo(1499)
        // followed by idleTo(1500) advances by just 1 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(startedAt + millisAfterStart - SystemClock.uptimeMillis()));
    }

    @Test
    public void splashShowsThenTheLoadingLayout() {
        View splash = activity.findViewById(R.id.loading_dangbei_img);
        View loading = activity.findViewById(R.id.loading_layout);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
        // Checking at 1499 and again at 1500 pins the splash delay to exactly 1500 ms.
        idleTo(1499);
        assertEquals(View.VISIBLE, splash.getVisibility());
        idleTo(1500);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertTrue(engine.isRunning());
    }

    @Test
    public void loadingViewLeavesFiveSecondsAfterStart() {
        fromGame("android_begin", "");
        idleTo(4999);
        // The layout is removed from the hierarchy rather than hidden, so findViewById returns
        // null once it is gone.
        assertNotNull(activity.findViewById(R.id.loading_layout));
        idleTo(5000);
        assertNull(activity.findViewById(R.id.loading_layout));
    }

    @Test
    public void loadingViewLeavesAtOnceWhenBeginComesLate() {
        idleTo(6000);
        fromGame("android_begin", "");
        // Past five seconds no wait remains, so a single idle is enough.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.loading_layout));
    }

    @Test
    public void quitStopsTheEngineAndFinishes() {
        fromGame("android_quit", "");
        assertFalse(engine.isRunning());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gameDebugIsNotLoggedWithoutLogDebug() {
        ShadowLog.clear();
        fromGame("android_game_debug", "hello");
        // Passes only when LOG_DEBUG is off in the tested build.
        assertTrue(ShadowLog.getLogsForTag(RunGameActivity.TAG).isEmpty());
    }

    @Test
    public void homeAndRecentAppsKeysReachTheGame() {
        for (String reason : new String[]{"homekey", "recentapps", "voiceinteraction"}) {
            activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // voiceinteraction sends nothing, while homekey and recentapps each send
        // key_code_home_down for player 1.
        assertEquals(List.of("key_code_home_down=1", "key_code_home_down=1"), calls());
    }
}
