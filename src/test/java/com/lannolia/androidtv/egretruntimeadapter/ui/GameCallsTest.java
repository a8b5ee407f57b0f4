/*
 * Sends the activity key events and game calls, then checks what reaches the game, the analytics
 * agents and the pay screen. The analytics checks replace the agents' static methods with Mockito
 * static mocks, which apply only inside each try block. They verify the exact event names and maps
 * that the game's comma-separated parameters become.
 */
package com.lannolia.androidtv.egretruntimeadapter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

/** Analytics, play model, pay and the remote's keys. */
public class GameCallsTest extends GameTest {

    /**
     * Builds an event from the action, key code and device id; times, repeat count, meta state and
     * scan code are all zero.
     */
    private static KeyEvent key(int action, int keyCode, int deviceId) {
        return new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0);
    }

    @Test
    public void remoteKeysReachTheGameAndOthersStayWithTheSystem() {
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 1)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 1)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_ENTER, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 1)));
        // Volume up has no key name, so it returns false and adds no call, leaving three calls to
        // the game.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1)));
        assertEquals(List.of("key_code_left_down=1", "key_code_back_up=1", "key_code_enter_down=1"), calls());
    }

    @Test
    public void aSecondRemotePlaysTwoInDoubleModeOnly() {
        // Changing the play model also sends an analytics event, so the agent stays mocked for the
        // whole sequence.
        try (MockedStatic<MobclickAgent> umeng = Mockito.mockStatic(MobclickAgent.class)) {
            // Device 1 presses first, so it is player 1 from here on.
            activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 1));
            fromGame("game_play_model", "double");
            // In double mode device 2 plays as 2 while device 1 stays 1. After single mode, device
            // 2 counts as 1 again, which gives the four calls checked below.
            activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 2));
            activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 1));
            fromGame("game_play_model", "single");
            activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 2));
            assertEquals(List.of("key_code_up_down=1", "key_code_up_down=2", "key_code_up_down=1", "key_code_up_down=1"), calls());
            umeng.verify(() -> MobclickAgent.onEvent(activity, "game_play_model", Map.of("play_model_value", "double")));
            umeng.verify(() -> MobclickAgent.onEvent(activity, "game_play_model", Map.of("play_model_value", "single")));
        }
    }

    @Test
    public void levelsReachUmengGameAnalytics() {
        try (MockedStatic<UMGameAgent> umeng = Mockito.mockStatic(UMGameAgent.class)) {
            // The parameter is the level and the step joined by a comma, and each step maps to its
            // own level method called with the level as a string.
            fromGame("level_analyze", "3,start");
            fromGame("level_analyze", "3,finish");
            fromGame("level_analyze", "3,fail");
            umeng.verify(() -> UMGameAgent.startLevel("3"));
            umeng.verify(() -> UMGameAgent.finishLevel("3"));
            umeng.verify(() -> UMGameAgent.failLevel("3"));
        }
    }

    @Test
    public void adAndGameClicksReachUmengEvents() {
        try (MockedStatic<MobclickAgent> umeng = Mockito.mockStatic(MobclickAgent.class)) {
            // "banner,click" becomes the event game_advertise_statists_banner with
            // banner_advertise_control=click; the place goes into both the event id and the map
            // key.
            fromGame("advertise_statists", "banner,click");
            fromGame("advertise_statists", "recommend,show");
            // The trailing _double is cut from the name and sent as the value double_condition.
            fromGame("game_analyze", "again_game_button_click_double");
            umeng.verify(() -> MobclickAgent.onEvent(activity, "game_advertise_statists_banner",
                    Map.of("banner_advertise_control", "click")));
            umeng.verify(() -> MobclickAgent.onEvent(activity, "game_advertise_statists_recommend",
                    Map.of("recommend_advertise_control", "show")));
            umeng.verify(() -> MobclickAgent.onEvent(activity, "game_control_analyze",
                    Map.of("again_game_button_click", "double_condition")));
        }
    }

    @Test
    public void payAnswersTheGameUnpaidFromTheStandInAndPaidWhenPaid() {
        // The game's pay request opens the pay activity for a result, and the activity's answer to
        // the game comes from that result.
        fromGame("pay_operation_game", "");
        ShadowActivity.IntentForResult pay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DangBeiPayActivity.class.getName(), pay.intent.getComponent().getClassName());
        assertEquals("362", pay.intent.getStringExtra("PID"));
        // Once set up, the pay screen finishes at once. Its own result code and intent are then
        // fed back, and the activity reports that result as unpaid.
        Activity payScreen = Robolectric.buildActivity(DangBeiPayActivity.class, pay.intent).setup().get();
        assertTrue(payScreen.isFinishing());
        shadowOf(activity).receiveResult(pay.intent, shadowOf(payScreen).getResultCode(), shadowOf(payScreen).getResultIntent());
        // RESULT_OK with back=1 is what the activity reports as paid.
        shadowOf(activity).receiveResult(pay.intent, Activity.RESULT_OK, new Intent().putExtra("back", 1));
        // Each answer is a tab followed by JSON whose isPay is the string "false" or "true".
        assertEquals(List.of("pay_operation_android=\t{\"isPay\":\"false\"}", "pay_operation_android=\t{\"isPay\":\"true\"}"), calls());
    }
}
