package com.game.message;

/**
 * Empty subclass of BaseRequest; it relies only on the inherited static packet builders.
 */
public final class SpareRequest extends BaseRequest
{
}
