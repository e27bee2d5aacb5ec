package com.game.music;

import com.badlogic.gdx.g;
import com.game.storage.SettingsStore;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.cache.StreamSource;
import com.cyvetra.util.AppLog;

public final class BgmPlayer
{
        private static BgmPlayer instance = null;

        //播放器
        private com.badlogic.gdx.b.a_2 player = null;

        public static BgmPlayer getInstance() {
                if (instance == null) {
                        instance = new BgmPlayer();
                }
                return instance;
        }

        public void playMusic(String fileName) {
                if (player != null) {
                        pause();
                        if (player != null)
                                player.dispose();
                        player = null;
                }

                if (player == null) {
                        String fullpath = "music/" + fileName;
                        StreamSource src = ResourceCache.instance.findResourceStream(fullpath);
                        if (src != null) player = g.c.b(src.getSource());
                }

                player.e();

                AppLog.info(
                        this, "samtest, isMusicOpen = " + SettingsStore.getInstance().isMusicOn());

                if (SettingsStore.getInstance().isMusicOn()) {
                        player.a();
                }
        }

        public void pause() {
                if (player != null) {
                        player.c();
                }
        }

        public void resume() {
                if (player != null) {
                        player.b();
                }
        }

        public void playIfEnabled() {
                if (SettingsStore.getInstance().isMusicOn()) {
                        if (player != null) {
                                player.a();
                        }
                }
        }

        public boolean isPlaying() {
                if (player != null) {
                        return player.d();
                }
                return false;
        }
}
