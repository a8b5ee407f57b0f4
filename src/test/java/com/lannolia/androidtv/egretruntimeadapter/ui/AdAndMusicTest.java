/*
 * Checks, from the game's side, the ad data sent on android_begin and the background music. The ad
 * tests answer through the loopback server, or with no server at all, and check the call that
 * reaches the game and the value kept in the activity's preferences. The music tests open the
 * sound from the game and then move the activity through its lifecycle, reading the player from
 * the activity's bgMediaPlayer field.
 */
package com.lannolia.androidtv.egretruntimeadapter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** The ad data for the game and the background music. */
public class AdAndMusicTest extends GameTest {

    private SharedPreferences preferences() {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    @Test
    public void adDataFromTheServerGoesToTheGameAndIsKept() throws Exception {
        serve("/advert", 200, "{\"ads\":[1]}".getBytes(StandardCharsets.UTF_8));
        fromGame("android_begin", "");
        // The answer arrives on another thread, so this polls until both the call to the game and
        // the stored value have appeared.
        idleUntil(() -> !calls().isEmpty() && preferences().contains("advert"));
        assertEquals(List.of("channel=znds"), queries);
        assertEquals(List.of("advert={\"ads\":[1]}"), calls());
        assertEquals("{\"ads\":[1]}", preferences().getString("advert", null));
    }

    @Test
    public void anErrorAnswerHandsTheKeptAdData() throws Exception {
        // commit writes synchronously, so the kept value is in place before the request is made.
        preferences().edit().putString("advert", "kept").commit();
        serve("/advert", 500, new byte[0]);
        fromGame("android_begin", "");
        idleUntil(() -> !calls().isEmpty());
        assertEquals(List.of("advert=kept"), calls());
    }

    @Test
    public void noServerHandsEmptyAdDataWhenNoneWasKept() throws Exception {
        // No server is started, so the request cannot connect. With nothing kept, the game gets an
        // empty value.
        fromGame("android_begin", "");
        idleUntil(() -> !calls().isEmpty());
        assertEquals(List.of("advert="), calls());
    }

    /** The game turns the background music on; returns the activity's player. */
    private MediaPlayer gameOpensMusic() {
        // Gives every source a 1000 ms duration and no preparation delay, so the shadow player
        // accepts the source and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        fromGame("android_openSound", "bgm,1");
        // Reads a private field by reflection, so renaming bgMediaPlayer breaks these tests.
        return ReflectionHelpers.getField(activity, "bgMediaPlayer");
    }

    @Test
    public void backgroundMusicLoopsStopsOnPauseAndComesBackOnResume() {
        MediaPlayer player = gameOpensMusic();
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());
        fromGame("android_closeSound", "bgm");
        assertFalse(player.isPlaying());
    }

    @Test
    public void musicTheGameTurnedOffStaysOffOnResume() {
        MediaPlayer player = gameOpensMusic();
        fromGame("android_closeSound", "bgm");
        controller.pause().resume();
        assertFalse(player.isPlaying());
    }

    @Test
    public void destroyReleasesTheMusicPlayer() {
        MediaPlayer player = gameOpensMusic();
        // Drives the activity through pause and stop to destroy. END is the state a MediaPlayer is
        // in after release.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
