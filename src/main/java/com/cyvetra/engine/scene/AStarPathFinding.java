package com.cyvetra.engine.scene;

import android.util.Log;

public class AStarPathFinding {
	static {
		System.loadLibrary("astar");
	}

	private synchronized native int init();

	private synchronized native void loadMap(int nat, byte ary[][], short a, short b);

	private synchronized native short[][] findPath(int nat, short x1, short y1, short x2,
			short y2);

	private synchronized native boolean isIllegle(int nat, short x, short y);

	private synchronized native boolean dispose(int nat);

	private int nativeHandle;

	private byte[][] map;

	public AStarPathFinding() {
		nativeHandle = init();
	}

	public final synchronized void setMap(byte[][] bArr, short width, short height) {
		map = bArr;
		loadMap(nativeHandle, bArr, width, height);
	}

	public final synchronized boolean isBlocked(short x, short y) {
		return isIllegle(nativeHandle, y, x);
	}

	public final synchronized short[][] findRoute(short sx, short sy, short ex,
			short ey) {
		return findPath(nativeHandle, sy, sx, ey, ex);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (nativeHandle != 0) {
			dispose(nativeHandle);
			Log.i("AStarPathFinding", "delete mNativeAStar :" + nativeHandle);
		}
	}
}
