/*
 * Checks that ResourceCache finds a file placed in an absolute save folder, whether asked by bare
 * name or by full path, and that it opens a stream for it. The test changes static GameConfig
 * settings and puts them back in finally.
 */
package com.cyvetra.engine.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.cyvetra.engine.core.GameConfig;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Downloaded files live under the absolute save folder: they must be found there. */
public class ResourceCacheTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsFilesUnderAnAbsoluteSaveFolder() throws Exception {
        // Kept so the finally block can restore the shared static settings for later tests.
        String saved = GameConfig.saveDirectory;
        boolean sd = GameConfig.sdCardAvailable;
        try {
            // HeadlessFiles gives Gdx.files a desktop file backend without a running application.
            Gdx.files = new HeadlessFiles();
            GameConfig.saveDirectory = tmp.getRoot().getAbsolutePath();
            GameConfig.sdCardAvailable = true;
            tmp.newFile("a.pak");
            assertTrue(ResourceCache.exists("a.pak"));
            assertTrue(ResourceCache.exists(tmp.getRoot().getAbsolutePath() + "/a.pak"));
            assertFalse(ResourceCache.findResourceStream("a.pak").isEmpty());
        } finally {
            GameConfig.saveDirectory = saved;
            GameConfig.sdCardAvailable = sd;
        }
    }
}
