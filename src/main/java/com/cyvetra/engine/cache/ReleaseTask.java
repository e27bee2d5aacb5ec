/*
 * Runnable that disposes one model when run; ResourceCache posts it through Gdx.app so the
 * disposal runs later on the application's render thread.
 */
package com.cyvetra.engine.cache;

import com.cyvetra.engine.data.BaseModel;

final class ReleaseTask implements Runnable {
    final ResourceCache cache;
    private final BaseModel resource;

    ReleaseTask(ResourceCache cache, BaseModel resource) {
        this.cache = cache;
        this.resource = resource;
    }

    @Override
    public final void run() {
        resource.dispose();
    }
}
