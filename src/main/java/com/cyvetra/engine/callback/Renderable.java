/*
 * Contract for objects that report completion, reset, update their logic and then draw into a
 * ClippedBatch.
 */
package com.cyvetra.engine.callback;

import com.cyvetra.engine.core.ClippedBatch;

/**
 * 摘要: 渲染接口
 */
public interface Renderable {

    /**
     * 是否完成
     */
    boolean isFinished();

    /**
     * 重置所有信息
     */
    void reset();

    /**
     * 用于更新逻辑信息
     */
    void update();

    void render(ClippedBatch batch);
}
