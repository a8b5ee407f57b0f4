/*
 * Creates and starts the game engine with the build's EGRET_PUBLISH_ZIP value, then reads the
 * engine's external interface and puts the engine's view on screen. It forwards the activity's
 * pause and resume to the engine, and subclasses end the engine through engineStop.
 */
package com.lannolia.androidtv.egretruntimeadapter.base;

import android.app.Activity;
import android.os.Bundle;

import com.lannolia.androidtv.egretruntimeadapter.BuildConfig;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.egret.egretframeworknative.engine.IGameExternalInterface;

/**
 * Starts the Egret runtime with the game package and shows its view;
 * subclasses talk to the game through {@link #externalInterface}.
 */
public class RuntimeBaseActivity extends Activity {

    protected EgretGameEngine gameEngine;
    protected IGameExternalInterface externalInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameEngine = new EgretGameEngine();
        gameEngine.start(this, BuildConfig.EGRET_PUBLISH_ZIP);
        externalInterface = gameEngine.getExternalInterface();
        setContentView(gameEngine.getView());
    }

    @Override
    public void onPause() {
        super.onPause();
        gameEngine.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        gameEngine.onResume();
    }

    /**
     * Stops only the engine: the activity keeps running, and later onPause or onResume calls still
     * go to the same engine object.
     */
    protected void engineStop() {
        gameEngine.stop();
    }
}
