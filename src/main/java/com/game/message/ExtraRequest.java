/*
 * Subclass of BaseRequest with no members of its own; it has only the inherited static builders.
 */
package com.game.message;

public final class ExtraRequest extends BaseRequest
{
}
