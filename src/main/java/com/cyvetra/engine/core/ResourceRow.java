/*
 * Splits a comma list into parts; empty input leaves parts null.
 */
package com.cyvetra.engine.core;

import com.cyvetra.util.Utils;

public final class ResourceRow
{
	String[] parts;
	public ResourceRow(String part)
	{
		if(!Utils.isNullOrEmpty(part))
			parts = part.split(",");
	}
}
