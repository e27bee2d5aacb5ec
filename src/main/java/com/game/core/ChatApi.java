package com.game.core;

/**
 * Marker of the map scene (MapScene); nothing is called or read through it.
 */
public interface ChatApi {
}
