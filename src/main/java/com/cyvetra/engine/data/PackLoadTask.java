package com.cyvetra.engine.data;

import com.badlogic.gdx.graphics.g2d.TextureAtlas.TextureAtlasData;

/** Loads a pack's atlas on the thread that runs it. */
final class PackLoadTask implements Runnable {
    final ResourcePack owner;
    private final TextureAtlasData pack;

    PackLoadTask(ResourcePack resourcepack, TextureAtlasData d) {
        owner = resourcepack;
        pack = d;
    }

    @Override
    public final void run() {
        owner.loadAtlas(pack);
    }
}
