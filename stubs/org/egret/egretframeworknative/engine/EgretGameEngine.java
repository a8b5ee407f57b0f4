/*
 * Stand-in for the Egret native runtime (a game engine, not rebuilt): no rendering and
 * no script engine. It shows an empty view, keeps the callbacks the app registers, lets
 * the game's side reach them through gameCalls, and records the app's calls to the game.
 */
package org.egret.egretframeworknative.engine;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretGameEngine implements IGameExternalInterface {

    private final Map<String, IGameExternalInterfaceCallBack> callBacks = new HashMap<>();
    private final List<String[]> callsToGame = new ArrayList<>();
    private View view;
    private String gamePackage;
    private boolean running;

    public void start(Context context, String gamePackage) {
        this.gamePackage = gamePackage;
        view = new FrameLayout(context);
        running = true;
    }

    public View getView() {
        return view;
    }

    public IGameExternalInterface getExternalInterface() {
        return this;
    }

    public void onPause() {
        running = false;
    }

    public void onResume() {
        running = gamePackage != null;
    }

    public void stop() {
        running = false;
        gamePackage = null;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void addCallBack(String name, IGameExternalInterfaceCallBack callBack) {
        callBacks.put(name, callBack);
    }

    @Override
    public void call(String name, String value) {
        callsToGame.add(new String[]{name, value});
    }

    /** The game's script calls the callback registered under the name. */
    public void gameCalls(String name, String params) {
        callBacks.get(name).callBack(params);
    }

    /** The app's calls to the game so far, each {name, value}. */
    public List<String[]> callsToGame() {
        return callsToGame;
    }
}
