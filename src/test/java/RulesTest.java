/*
 * Checks Unit's rules directly, without the emulator: path finding on byte maps, direction and
 * heading, the serialize round trip and spending moves. grid turns text rows into map cells, copy
 * sends a Unit through serialize and back, and the move test resets Game's static flags first
 * because they persist between tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The rules of Unit that the game rests on. */
public class RulesTest {

    /** Rows of '#' (127) and '.' (0), as a map with a wall border. */
    static byte[] grid(String... rows) {
        byte[] cells = new byte[rows.length * rows[0].length()];
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[0].length(); x++) {
                cells[x + y * rows[0].length()] = (byte) (rows[y].charAt(x) == '#' ? 127 : 0);
            }
        }
        return cells;
    }

    @Test
    public void findPathGoesAroundWallsWithoutCuttingCornersAndFailsWhenWalledOff() {
        // The wall at x = 3 in rows 1 and 2 forces the path from (1,1) down to row 3.
        String[] rows = {"#######", "#..#..#", "#..#..#", "#.....#", "#######"};
        // findPath takes cells, width, height, start and goal; its bytes index dxTable and
        // dyTable.
        byte[] path = Unit.findPath(grid(rows), 7, 5, 1, 1, 5, 1);
        byte[] walls = grid(rows);
        int x = 1, y = 1;
        for (int i = 0; i < path.length; i++) {
            int dx = Unit.dxTable[path[i]], dy = Unit.dyTable[path[i]];
            // A diagonal step is only allowed when both cells it passes beside are open.
            if (dx != 0 && dy != 0) {
                assertTrue(walls[x + dx + y * 7] != 127 && walls[x + (y + dy) * 7] != 127);
            }
            x += dx;
            y += dy;
            assertTrue(walls[x + y * 7] != 127);
        }
        assertEquals(5, x);
        assertEquals(1, y);
        // A wall at x = 2 cuts (1,1) off from (3,1), so null comes back.
        assertNull(Unit.findPath(grid("#####", "#.#.#", "#####"), 5, 3, 1, 1, 3, 1));
    }

    @Test
    public void directionToAndIsHeadingToward() {
        // Arguments are x, y, group, heading and type, as the serialize test reads them back.
        Unit unit = new Unit(5, 5, 0, 0, 0);
        // Direction 0 is +x and numbers run through up (2), -x (4) and down (6); offsets such as
        // (3,1) snap to the nearer axis.
        int[][] cells = {{8, 5, 0}, {8, 2, 1}, {5, 2, 2}, {2, 2, 3}, {2, 5, 4}, {2, 8, 5}, {5, 8, 6}, {8, 8, 7}, {8, 6, 0}, {6, 8, 6}};
        for (int i = 0; i < cells.length; i++) {
            assertEquals(cells[i][2], unit.directionTo(cells[i][0], cells[i][1]));
        }
        assertEquals(-1, unit.directionTo(5, 5));
        // With heading 0, direction 0 counts but 6 and 4 do not; with heading 3, (6,4) on diagonal
        // 1 fails while the unit's own cell counts.
        assertTrue(unit.isHeadingToward(8, 6));
        assertFalse(unit.isHeadingToward(6, 8));
        assertFalse(unit.isHeadingToward(4, 5));
        unit.heading = 3;
        assertTrue(unit.isHeadingToward(1, 4));
        assertFalse(unit.isHeadingToward(6, 4));
        assertTrue(unit.isHeadingToward(5, 5));
    }

    /**
     * serialize writes when given an output stream and reads into the receiver when given an input
     * stream.
     */
    static Unit copy(Unit unit) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        unit.serialize(new DataOutputStream(bytes), null);
        Unit read = new Unit();
        read.serialize(null, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return read;
    }

    @Test
    public void serializeReadsBackASquadUnitAndAnEnemy() throws Exception {
        Unit squad = new Unit(7, 9, 3, 5, 0);
        squad.flags = 1;
        squad.flags2 = 2;
        squad.kind = 2;
        squad.powerMax = 80;
        squad.moves = 3;
        squad.counter = 300;
        squad.packedBytes = 0x01020304;
        squad.nibbles = 0x1234;
        squad.tail = 6;
        Unit read = copy(squad);
        assertArrayEquals(new int[] {0, 3, 1, 5, 2, 2, 7, 9, 80, 3, 300, 0x01020304, squad.power, 0x1234, 6},
            new int[] {read.type, read.group, read.flags, read.heading, read.kind, read.flags2, read.x, read.y, read.powerMax,
                read.moves, read.counter, read.packedBytes, read.power, read.nibbles, read.tail});

        Unit enemy = new Unit(4, 2, 2, 7, 5);
        enemy.kind = 1;
        enemy.moves = 4;
        read = copy(enemy);
        // An enemy's moves come back 0 although 4 was set.
        assertArrayEquals(new int[] {5, 2, 7, 1, 4, 2, enemy.power, 0},
            new int[] {read.type, read.group, read.heading, read.kind, read.x, read.y, read.power, read.moves});
    }

    @Test
    public void spendWithTooFewMovesDeductsNothingAndStopsTheSquad() {
        Unit squad = new Unit(1, 1, 0, 0, 0);
        squad.moves = 1;
        Game.outOfMoves = Game.acted = false;
        Game.message = 0;
        assertFalse(squad.spend(2));
        assertEquals(1, squad.moves);
        assertTrue(Game.outOfMoves);
        assertFalse(Game.acted);
        // message holds 1 in its upper 16 bits and one of two codes, 35 or 36, in its lower 16.
        assertEquals(1, Game.message >>> 16);
        assertTrue((Game.message & 0xffff) == 35 || (Game.message & 0xffff) == 36);
        assertTrue(squad.spend(1));
        assertEquals(0, squad.moves);
        assertTrue(Game.acted);

        Game.message = 0;
        Unit enemy = new Unit(1, 1, 2, 0, 2);
        // A unit of type 2 fails to spend yet posts no message.
        assertFalse(enemy.spend(1));
        assertEquals(0, Game.message);
    }
}
