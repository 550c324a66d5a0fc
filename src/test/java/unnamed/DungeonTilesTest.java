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
		walk(3);
		awaitHeroAt(4, 1);
		walk(4);
		choose(-4);
		awaitHeroAt(7, 2);
		awaitHeroAt(2, 5);
		walk(1);
		choose(-3);
		awaitHeroAt(1, 5);
		awaitTurn();
		assertEquals("the exit refuses while a transmitter is on", 1, GameCanvas.level);
	}
}
