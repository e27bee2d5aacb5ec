/*
 * Loads a libGDX texture atlas from a pack file and looks regions up in it by name. load first
 * reads the pack text to collect the image file names it refers to. checkResources then confirms
 * through ResourceCache that each image exists beside the pack. Only after that is the atlas data
 * parsed and built into a TextureAtlas: by loadAtlas directly on the GL thread, or from any other
 * thread by posting a PackLoadTask with Gdx.app.postRunnable. Until the atlas exists, and after
 * dispose, findRegion returns null.
 */
package com.cyvetra.engine.data;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.TextureAtlasData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.cache.StreamSource;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import com.badlogic.gdx.utils.ObjectSet;

public final class ResourcePack extends BaseModel {
    FileHandle packFile;
    ArrayList resourceNames = new ArrayList();
    TextureAtlas atlas;

    public ResourcePack() {
    }

    public ResourcePack(StreamSource streamsource) {
        this(streamsource, (byte) 0);
    }

    private ResourcePack(StreamSource streamsource, byte byte0) {
        // Any exception while loading is logged with id instead of thrown, leaving a pack whose
        // findRegion returns null.
        try {
            revision = 2;
            load(streamsource, false);
        } catch (Exception exception) {
            AppLog.logException(this, "加载数据错误.id=" + id, exception);
        }
    }

    @Override
    public final int getMagic() {
        // getMagic and getEndMagic return the same constant.
        return 1234564;
    }

    /**
     * Returns null both while the atlas is still pending and when loading failed, so TextureRef
     * keeps retrying through its own getRegion.
     */
    public final TextureRegion findRegion(String s) {
        if (atlas != null)
            return atlas.findRegion(s);
        else
            return null;
    }

    @Override
    protected final void load(StreamSource streamsource) {
        // The pack text is read on the calling thread; only atlas creation may be deferred to the
        // GL thread.
        packFile = streamsource.getSource();
        InputStream inputstream = packFile.read();
        InputStreamReader inputstreamreader = new InputStreamReader(inputstream);
        BufferedReader bufferedreader = new BufferedReader(inputstreamreader, 64);
        try {
            // The first non-blank line of each block names an image file of the pack.
            for (boolean flag = false; ; ) {
                String s;
                if ((s = bufferedreader.readLine()) == null)
                    break;
                // A blank line ends a block, so the next non-blank line is taken as a name; e.g.
                // the lines a.png, size: 8,8, blank, b.png give the names a.png and b.png, and a
                // name already listed is not added twice.
                if (s.trim().length() <= 0) {
                    flag = false;
                } else if (!flag && !resourceNames.contains(s)) {
                    flag = true;
                    resourceNames.add(s);
                }
            }
            try {
                // If any listed image is missing, no atlas data is parsed and atlas stays null.
                if (checkResources()) {
                    FileHandle fileHandle = packFile;
                    String path = ResourceCache
                            .withTrailingSeparator(packFile.parent().path());
                    FileHandle fileHandle2 = packFile.parent();
                    // Image paths inside the pack are resolved against the pack's own directory,
                    // and false asks libGDX not to flip the regions vertically.
                    TextureAtlasData packData = new TextureAtlasData(fileHandle, fileHandle2, false);
                    // libGDX textures must be created on the thread that owns the GL context, so
                    // off that thread a PackLoadTask carrying this pack and the parsed data is
                    // posted instead of building textures here.
                    if (Thread.currentThread() == ParkerGame.getInstance().getGlThread())
                        loadAtlas(packData);
                    else
                        synchronized (this) {
                            Gdx.app.postRunnable(new PackLoadTask(this, packData));
                        }
                }
            } catch (Exception exception2) {
                // Failures while checking or parsing are only printed, so load returns normally
                // with no atlas.
                exception2.printStackTrace();
            }
        } catch (IOException ioexception) {
            // An IOException while reading the pack text is rethrown unchecked with the pack path,
            // and the finally block closes the reader either way.
            throw new GdxRuntimeException(
                    (new StringBuilder("Error reading pack file: ")).append(packFile.path()).toString());
        } finally {
            try {
                bufferedreader.close();
            } catch (IOException ioexception1) {
            }
        }
    }

    @Override
    protected final void load(StreamSource streamsource, boolean flag) {
        // The flag is ignored; both overloads do the same load.
        load(streamsource);
    }

    void loadAtlas(TextureAtlasData d) {
        atlas = new TextureAtlas(d);
        if (atlas == null) {
            AppLog.warn((new StringBuilder("Error reading pack file: ")).append(packFile.path()).toString());
        } else {
            ObjectSet set = atlas.getTextures();
            Texture texture;
            // Sets every atlas texture to Nearest minification and Linear magnification, since
            // setFilter takes the min filter first and then the mag filter.
            for (Iterator iterator = set.iterator(); iterator.hasNext(); texture.setFilter(TextureFilter.Nearest, TextureFilter.Linear))
                texture = (Texture) iterator.next();
        }
    }

    private boolean checkResources() {
        // A null or missing pack file fails the check before any image is looked at.
        if (packFile == null || !packFile.exists())
            return false;

        String s = packFile.parent().path();
        s = ResourceCache.withTrailingSeparator(s);
        // Stops at the first missing image and logs its full path; e.g. the names a.png and b.png
        // are checked as the pack directory plus a.png, then plus b.png.
        for (int i = 0; i < resourceNames.size(); i++) {
            if (ResourceCache.exists((new StringBuilder(String.valueOf(s))).append((String) resourceNames.get(i))
                    .toString()))
                continue;
            AppLog.error(this,
                    (new StringBuilder("加载错误，缺少资源：")).append(s).append((String) resourceNames.get(i)).toString());
            return false;
        }

        return true;
    }

    @Override
    public final int getEndMagic() {
        return 1234564;
    }

    @Override
    public final void dispose() {
        // Disposing the atlas frees its textures, and the fields are cleared so findRegion returns
        // null afterwards.
        packFile = null;
        resourceNames = null;
        if (atlas != null)
            atlas.dispose();
        atlas = null;
    }
}
