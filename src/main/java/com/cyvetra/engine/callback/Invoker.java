package com.cyvetra.engine.callback;

/**
 * 摘要: 回调
 */
public interface Invoker {

    /**
     * 调用 scr 的 传参 args.
     */
    boolean invoke(Object scr, Object[] args);
}
