/*
 * Preloads a fixed set of short sound effects and plays them by file name. load walks every name
 * in soundFiles, opens each one from the music folder of the resource cache, and stores the
 * resulting Sound under its bare file name. playEffect looks the name up in that map, so effects
 * must be loaded before they can play.
 */
package com.game.music;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.game.storage.SettingsStore;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.cache.StreamSource;
import com.cyvetra.util.AppLog;

import java.util.Hashtable;

public final class SoundEffects
{
        /**
         * Each entry is a bare file name: load adds the "music/" prefix for lookup, while the map
         * key and the name passed to playEffect stay unprefixed.
         */
        public String[][] soundFiles =
                {
                        { "sou_at_jiuzhou.mp3", "sou_ca_jiuzhou.mp3" },
                        { "sou_at_yaochi.mp3", "sou_ca_yaochi.mp3" }
                };

        private static SoundEffects instance = null;

        private Hashtable sounds;
        private boolean loaded = false;

        public static SoundEffects getInstance() {
                if (instance == null) {
                        instance = new SoundEffects();
                }
                return instance;
        }

        public SoundEffects() {
                sounds = new Hashtable();
        }

        public void playEffect(String fileName) {
                if (SettingsStore.getInstance().isSoundOn()) {
                        // A name that was never loaded, or that is not in soundFiles, yields null
                        // and is skipped without error.
                        Sound sound = (Sound)sounds.get(fileName);
                        if (sound != null && SettingsStore.getInstance().isSoundOn()) {
                                sound.play();
                        }
                }
        }
        
        public void load() {
    		if (!loaded) {
    			Sound sound = null;
    			try {
    				for (int i = 0; i < soundFiles.length; i++) {
    					for (int j = 0; j < soundFiles[i].length; j++) {
    						String path = soundFiles[i][j];
                            StreamSource src = ResourceCache.instance.findResourceStream("music/" + path);
                            // Files the cache cannot find are left out of the map instead of
                            // failing the whole load.
                            if (src != null) {
    	                        sound = Gdx.audio.newSound(src.getSource());
                                    sounds.put(path, sound);
                            }
    					}
    				}
    			} catch (Exception e) {
					e.printStackTrace();
					AppLog.logException(this, e);
				}
    			
    			// Set even when an exception ends the loop early, so later calls to load do not
    			// try again.
    			loaded = true;
    		}
        }
}
