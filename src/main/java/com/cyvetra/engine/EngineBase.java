package com.cyvetra.engine;

/**
 * Empty marker class.
 */
public final class EngineBase {
    
}
