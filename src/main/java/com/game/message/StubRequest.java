package com.game.message;

/**
 * Subclass of BaseRequest with no declarations; the inherited static builders are all it offers.
 */
public final class StubRequest extends BaseRequest
{
}
