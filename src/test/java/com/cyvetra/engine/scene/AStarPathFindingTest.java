package com.cyvetra.engine.scene;

import static org.junit.Assert.*;

import org.junit.Test;

public class AStarPathFindingTest {
    // 5x5 cells, [row][col]; 2 blocks, 1 (cover) is walkable. Column 2 is a wall except at row 4.
    private static AStarPathFinding finder() {
        byte[][] grid = new byte[5][5];
        for (int r = 0; r < 4; r++)
            grid[r][2] = 2;
        grid[0][1] = 1;
        AStarPathFinding f = new AStarPathFinding();
        f.setMap(grid, (short) 5, (short) 5); // as SceneMap: rows (cellsHigh), cols (cellsWide)
        return f;
    }

    @Test
    public void routesAroundWall() {
        AStarPathFinding f = finder();
        assertTrue(f.isBlocked((short) 2, (short) 1));
        assertFalse(f.isBlocked((short) 1, (short) 0));
        assertTrue(f.isBlocked((short) -1, (short) 0));
        short[][] route = f.findRoute((short) 0, (short) 0, (short) 4, (short) 0);
        assertNotNull(route);
        // entry 0 is the goal {x, y}; walking order is last to first, start cell left out
        assertArrayEquals(new short[] { 4, 0 }, route[0]);
        int px = 0, py = 0;
        boolean gap = false;
        for (int i = route.length - 1; i >= 0; i--) {
            int x = route[i][0], y = route[i][1];
            assertTrue(Math.abs(x - px) <= 1 && Math.abs(y - py) <= 1);
            assertFalse(f.isBlocked((short) x, (short) y));
            if (x != px && y != py) // diagonal: no corner cut past the wall
                assertFalse(f.isBlocked((short) x, (short) py) || f.isBlocked((short) px, (short) y));
            gap |= x == 2 && y == 4;
            px = x;
            py = y;
        }
        assertTrue(gap);
        assertEquals(10, route.length); // shortest: down 4 to the gap (col 1), across 2, up 4
    }

    @Test
    public void blockedOrUnreachableGoalHasNoRoute() {
        AStarPathFinding f = finder();
        assertNull(f.findRoute((short) 0, (short) 0, (short) 2, (short) 1));
        assertNull(f.findRoute((short) 2, (short) 1, (short) 0, (short) 0));
        byte[][] closed = new byte[3][3];
        closed[0][1] = closed[1][1] = closed[2][1] = 2;
        f.setMap(closed, (short) 3, (short) 3);
        assertNull(f.findRoute((short) 0, (short) 0, (short) 2, (short) 0));
        assertEquals(0, f.findRoute((short) 0, (short) 0, (short) 0, (short) 0).length);
    }
}
