/*
 * Stand-in for the Egret native runtime (a game engine, not rebuilt): the bridge
 * between the game's script and the app.
 */
package org.egret.egretframeworknative.engine;

public interface IGameExternalInterface {

    /** The app registers what the game may call under a name. */
    void addCallBack(String name, IGameExternalInterfaceCallBack callBack);

    /** The app calls the game. */
    void call(String name, String value);

    interface IGameExternalInterfaceCallBack {
        void callBack(String params);
    }
}
