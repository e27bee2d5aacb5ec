/*
 * Adds nothing to GameEntity; create builds it for the "itemTemplate" group name.
 */
package com.game.base;

public final class ItemTemplate extends GameEntity {
}
