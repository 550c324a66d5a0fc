/*
 * Walks through teleporter A to B and onto the exit while the monsters are held and the
 * transmitters still read as on, and checks the floor stays 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DungeonTilesTest extends GameHarness
{
	@Test
	public void teleporterASendsTheHeroToBAndTheExitWaitsForTheTransmitters() throws Exception
	{
		playOpening();
		holdMonsters();
		walkToTheExit();
		awaitHeroAt(1, 5);
		awaitTurn();
		assertEquals("the exit refuses while a transmitter is on", 1, GameCanvas.level);
	}
}
