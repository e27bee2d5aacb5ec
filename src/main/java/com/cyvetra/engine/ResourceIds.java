package com.cyvetra.engine;

/**
 * Android resource ids used by the engine.
 *
 */
public final class ResourceIds {
	
	
	public static final int resIdFirst  = 0x7f060006;
	
	public static final int resIdSecond = 0x7f060002;
	
	public static final int resIdThird  = 0x7f060005;
	
}
