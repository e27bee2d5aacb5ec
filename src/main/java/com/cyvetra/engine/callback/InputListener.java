package com.cyvetra.engine.callback;

import com.cyvetra.engine.core.ClippedBatch;

/**
 * 摘要: 接口，输入监听
 */
public interface InputListener {
    /**
     * 输入控制
     * @param event 事件类型
     */
    boolean onInput(int keyCode, byte event, int pressedMouseButton, int pressedPointers, float scrollDelta);

    /**
     * 设置到指定层
     */
    void setLayer(int layer, ClippedBatch batch);

    /**
     * 指定层是否活动
     */
    boolean isActive(int layer);

}
