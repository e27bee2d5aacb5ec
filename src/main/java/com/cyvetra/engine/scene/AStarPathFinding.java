package com.cyvetra.engine.scene;

import android.util.Log;

public class AStarPathFinding {
	// The A* ran in libastar (JNI); it is done here in Java with the same methods.
	// Grid cells are addressed (row, col); a cell whose collision byte is 2 blocks
	// movement (as TileMap.canMoveTo/isPassable read it), anything else is walkable.
	private static final byte BLOCKED = 2;

	private static final int STRAIGHT = 10, DIAGONAL = 14;

	private static int handles;

	private short rows, cols;

	private synchronized int init() {
		synchronized (AStarPathFinding.class) {
			return ++handles;
		}
	}

	private synchronized void loadMap(int nat, byte ary[][], short a, short b) {
		map = ary;
		rows = a;
		cols = b;
	}

	/**
	 * Cells from (x1,y1) to (x2,y2), both given as (row, col), 8 directions, no
	 * cutting past a blocked corner. Each entry is {col, row}; entry 0 is the
	 * goal and the last entry the first step (the start cell is left out).
	 * Returns null when either end is blocked or no route exists, and an empty
	 * array when start and goal are the same cell.
	 */
	private synchronized short[][] findPath(int nat, short x1, short y1, short x2,
			short y2) {
		if (map == null || isIllegle(nat, x1, y1) || isIllegle(nat, x2, y2))
			return null;
		int n = rows * cols, start = x1 * cols + y1, goal = x2 * cols + y2;
		int[] g = new int[n], parent = new int[n];
		boolean[] closed = new boolean[n];
		java.util.Arrays.fill(g, Integer.MAX_VALUE);
		// open list entries: f cost in the high 32 bits, cell index in the low ones
		java.util.PriorityQueue open = new java.util.PriorityQueue();
		g[start] = 0;
		parent[start] = -1;
		open.add(Long.valueOf(((long) heuristic(start, goal) << 32) | start));
		while (!open.isEmpty()) {
			int cur = (int) (((Long) open.poll()).longValue() & 0xffffffffL);
			if (closed[cur])
				continue;
			if (cur == goal)
				break;
			closed[cur] = true;
			int r = cur / cols, c = cur % cols;
			for (int dr = -1; dr <= 1; dr++) {
				for (int dc = -1; dc <= 1; dc++) {
					int nr = r + dr, nc = c + dc;
					if ((dr == 0 && dc == 0) || isIllegle(nat, (short) nr, (short) nc))
						continue;
					if (dr != 0 && dc != 0 && (isIllegle(nat, (short) r, (short) nc)
							|| isIllegle(nat, (short) nr, (short) c)))
						continue;
					int next = nr * cols + nc;
					int cost = g[cur] + (dr != 0 && dc != 0 ? DIAGONAL : STRAIGHT);
					if (!closed[next] && cost < g[next]) {
						g[next] = cost;
						parent[next] = cur;
						open.add(Long.valueOf(((long) (cost + heuristic(next, goal)) << 32) | next));
					}
				}
			}
		}
		if (g[goal] == Integer.MAX_VALUE)
			return null;
		int steps = 0;
		for (int i = goal; i != start; i = parent[i])
			steps++;
		short[][] path = new short[steps][];
		int k = 0;
		for (int i = goal; i != start; i = parent[i])
			path[k++] = new short[] { (short) (i % cols), (short) (i / cols) };
		return path;
	}

	private int heuristic(int from, int to) {
		int dr = Math.abs(from / cols - to / cols), dc = Math.abs(from % cols - to % cols);
		return STRAIGHT * Math.max(dr, dc) + (DIAGONAL - STRAIGHT) * Math.min(dr, dc);
	}

	private synchronized boolean isIllegle(int nat, short x, short y) {
		return map == null || x < 0 || y < 0 || x >= rows || y >= cols
				|| x >= map.length || y >= map[x].length || map[x][y] == BLOCKED;
	}

	private synchronized boolean dispose(int nat) {
		map = null;
		return true;
	}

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
