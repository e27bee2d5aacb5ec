/*
 * Lazily resolves one named region from a ResourcePack obtained through ResourceCache, keeps the
 * region once found, and hands the pack back to the cache on release.
 */
package com.cyvetra.engine.data;

import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.util.Utils;

public final class TextureRef {
    String name;
    ResourcePack pack;
    com.badlogic.gdx.graphics.g2d.TextureRegion region;

    public TextureRef(String s, String s1, int i) {
        name = Utils.fileNameWithoutExtension(s);
        pack = (ResourcePack) ResourceCache.instance.load(s1, i);
        getRegion();
    }

    /**
     * Retries the pack lookup while region is null, since the pack's atlas may only be built later
     * on the GL thread; a found region is cached and reused.
     */
    public final com.badlogic.gdx.graphics.g2d.TextureRegion getRegion() {
        if (region != null)
            return region;
        if (pack != null)
            region = pack.findRegion(name);
        return region;
    }

    public final ResourcePack getPack() {
        return pack;
    }

    /**
     * Width and height read only the cached region, so they are 0 until getRegion has succeeded.
     */
    public final int getWidth() {
        return region == null ? 0 : region.getRegionWidth();
    }

    public final int getHeight() {
        return region == null ? 0 : region.getRegionHeight();
    }

    public final void release() {
        name = null;
        region = null;
        ResourceCache.instance.release(pack);
        pack = null;
    }
}
