package com.cyvetra.engine.callback;

/**
 * 摘要: 标记接口
 */
public interface Marker {

}
