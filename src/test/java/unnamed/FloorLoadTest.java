/*
 * Starts a new game and, once the opening script reaches state 2, reads floor 1 by reflection: its
 * 9 by 7 brick grid, its two transmitters and where the script put the hero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FloorLoadTest extends GameHarness
{
	@Test
	public void floorOneLoadsAndTheHeroStandsWhereTheScriptPutHim() throws Exception
	{
		newGame();
		awaitScript(2);
		assertEquals(1, GameCanvas.level);
		BrickMap map = (BrickMap) get("map");
		assertEquals(9, map.cols);
		assertEquals(7, map.rows);
		assertEquals(0, map.grid[0][0]);
		assertEquals(1, map.grid[1][1]);
		TransmitLayer transmitters = (TransmitLayer) get("transmitters");
		assertEquals("two transmitters", 2, transmitters.tileXs.length);
		// Column 1, row 5 is the exit cell the walking tests reach; its tile type reads 12.
		assertEquals(12, transmitters.typeAt(1, 5));
		assertTrue(ScriptRunner.mapActive);
		assertEquals(1, GameCanvas.hero.mapColumn);
		assertEquals(1, GameCanvas.hero.mapRow);
		assertEquals("facing right", -4, GameCanvas.lastDirection);
	}
}
