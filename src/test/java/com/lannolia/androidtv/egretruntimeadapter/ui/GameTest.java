/*
 * Launches the activity before each test and gives helpers that play the game's side. fromGame
 * calls into the engine as the game would, and calls reads back what the app sent to the game.
 * serve starts a loopback HTTP server and records the queries it receives, and idleUntil polls for
 * work that finishes on other threads. After each test any server is stopped.
 */
package com.lannolia.androidtv.egretruntimeadapter.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does, from the manifest's MAIN/LAUNCHER activity, and plays the game's side. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

    ActivityController<? extends Activity> controller;
    RunGameActivity activity;
    EgretGameEngine engine;
    HttpServer server;
    /** The clock when the app was started. */
    long startedAt;
    /** The query strings that the loopback server was asked with. */
    final List<String> queries = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first match. With no launcher activity in the manifest, get(0) throws and
        // every test fails here.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(app, info.activityInfo.name);
        // Taken just before setup, so StartTest can measure delays from the activity's creation.
        startedAt = SystemClock.uptimeMillis();
        // setup runs create, start, postCreate, resume and visible, as a real launch does.
        controller = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup();
        // The cast fails if the launcher activity is not a RunGameActivity.
        activity = (RunGameActivity) controller.get();
        // gameEngine is the field RuntimeBaseActivity fills in onCreate.
        engine = ReflectionHelpers.getField(activity, "gameEngine");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Answers every request for the path with the status and body, on port 80 of this machine. */
    void serve(String path, int status, byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext(path, exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            // A length of -1 tells HttpServer to send no body. Passing 0 would mean a chunked body
            // of any length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    void fromGame(String name, String params) {
        engine.gameCalls(name, params);
    }

    /** The app's calls to the game, each "name=value". */
    List<String> calls() {
        List<String> calls = new ArrayList<>();
        // Each recorded call is a two-element array of name and value.
        for (String[] call : engine.callsToGame()) {
            calls.add(call[0] + "=" + call[1]);
        }
        return calls;
    }

    void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 200 times with 25 ms sleeps, about five seconds, and idles the main looper
        // before each check so that posted callbacks run.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }
}
