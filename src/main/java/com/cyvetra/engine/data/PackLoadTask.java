package com.cyvetra.engine.data;

import com.cyvetra.atlas.PackData;

/** Loads a pack's atlas on the thread that runs it. */
final class PackLoadTask implements Runnable {
    final ResourcePack owner;
    private final PackData pack;

    PackLoadTask(ResourcePack resourcepack, PackData d) {
        owner = resourcepack;
        pack = d;
    }

    @Override
    public final void run() {
        owner.loadAtlas(pack);
    }
}
