/*
 * Plays one looping background track at a time through a single shared instance. playMusic
 * releases any current track, loads the new one from the music folder of the resource cache, and
 * starts it only when the music setting is on. stop, pause and playIfEnabled all act on that same
 * stored track, so the track can be loaded silently and started later with playIfEnabled.
 */
package com.game.music;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.game.storage.SettingsStore;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.cache.StreamSource;
import com.cyvetra.util.AppLog;

public final class BgmPlayer
{
        private static BgmPlayer instance = null;

        //播放器
        private Music player = null;

        /**
         * Created on first call and reused after that, so every caller shares the one Music object
         * held in player.
         */
        public static BgmPlayer getInstance() {
                if (instance == null) {
                        instance = new BgmPlayer();
                }
                return instance;
        }

        public void playMusic(String fileName) {
                // The previous track is stopped and disposed before a new one is loaded, which
                // releases its audio resources before the field is replaced.
                if (player != null) {
                        stop();
                        if (player != null)
                                player.dispose();
                        player = null;
                }

                if (player == null) {
                        String fullpath = "music/" + fileName;
                        StreamSource src = ResourceCache.instance.findResourceStream(fullpath);
                        if (src != null) player = Gdx.audio.newMusic(src.getSource());
                }

                // Looping is set whether or not music is enabled, so a track loaded silently still
                // loops once playIfEnabled starts it.
                player.setLooping(true);

                AppLog.info(
                        this, "samtest, isMusicOpen = " + SettingsStore.getInstance().isMusicOn());

                if (SettingsStore.getInstance().isMusicOn()) {
                        player.play();
                }
        }

        public void stop() {
                if (player != null) {
                        player.stop();
                }
        }

        public void pause() {
                if (player != null) {
                        player.pause();
                }
        }

        /**
         * Resumes the current track only when the setting allows it, and does nothing when no
         * track is loaded.
         */
        public void playIfEnabled() {
                if (SettingsStore.getInstance().isMusicOn()) {
                        if (player != null) {
                                player.play();
                        }
                }
        }

        public boolean isPlaying() {
                if (player != null) {
                        return player.isPlaying();
                }
                return false;
        }
}
