/*
 * Turns a remote key event into one call to the game. The call name is built from the key name and
 * the action, and its argument is the player number. The first device id seen with a handled key
 * is kept for the life of this object and counts as player 1. Unhandled keys return false before
 * that id is recorded.
 */
package com.lannolia.androidtv.egretruntimeadapter.utils;

import android.content.Context;
import android.view.KeyEvent;

import org.egret.egretframeworknative.engine.IGameExternalInterface;

/** Hands the remote's keys to the game as key_code_&lt;key&gt;_down/up with the player. */
public class ControlUtil {

    private final IGameExternalInterface externalInterface;
    /** The first remote seen is player 1's. */
    private Integer firstDeviceId;

    public ControlUtil(IGameExternalInterface externalInterface, Context context) {
        this.externalInterface = externalInterface;
    }

    /** Returns false for keys the game does not take, so that the system keeps them. */
    public boolean playControl(KeyEvent event, int playModel) {
        String key = keyName(event.getKeyCode());
        if (key == null) {
            return false;
        }
        if (firstDeviceId == null) {
            firstDeviceId = event.getDeviceId();
        }
        // Only play model 2 gives player 2. In model 2, device ids 1 then 2 give players "1" and
        // "2". In any other model both give "1". The != unboxes firstDeviceId, so ids are compared
        // by value.
        String player = playModel == 2 && event.getDeviceId() != firstDeviceId ? "2" : "1";
        // Every action other than ACTION_DOWN, ACTION_MULTIPLE included, is sent as "up".
        String action = event.getAction() == KeyEvent.ACTION_DOWN ? "down" : "up";
        externalInterface.call("key_code_" + key + "_" + action, player);
        return true;
    }

    private static String keyName(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "down";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "right";
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return "enter";
            case KeyEvent.KEYCODE_BACK:
                return "back";
            case KeyEvent.KEYCODE_MENU:
                return "menu";
            default:
                return null;
        }
    }
}
