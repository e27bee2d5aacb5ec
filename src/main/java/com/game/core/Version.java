package com.game.core;

/**
 * A version number major.minor.patch, as VersionUtil.parseVersion reads it.
 */
public final class Version
{
	public int major;
	public int minor;
	public int patch;

	public Version()
	{
	}

	@Override
	public String toString()
	{
		return major + "." + minor + "." + patch;
	}
}
