package com.game.message;

/**
 * Subclass of BaseRequest that declares nothing and uses only the inherited static builders.
 */
public final class PlaceholderRequest extends BaseRequest
{
}
