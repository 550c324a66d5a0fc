package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapKeysTest extends GameHarness
{
	@Test
	public void hashShowsTheMapArrowsScrollItAndF2GoesBack() throws Exception
	{
		onTheMap();
		int x = GameCanvas.boardX;
		press(35);
		assertEquals(6, GameCanvas.gameState);
		press(-4);
		awaitTrue("the map scrolls right to the floor's edge", () -> num("anchorX") == ((BrickMap) get("map")).cols - 1, 10000);
		assertTrue(GameCanvas.boardX < x);
		press(-7);
		assertEquals(4, GameCanvas.gameState);
		awaitTurn();
		assertEquals("back on the hero", 94 - GameCanvas.hero.maxHp, GameCanvas.boardX);
	}

	@Test
	public void keysZeroThreeNineInTurnFillTheHp() throws Exception
	{
		onTheMap();
		GameCanvas.hero.armorId = 5;
		press(48, 57);
		assertEquals("out of turn", 5, GameCanvas.hero.armorId);
		press(48, 51, 57);
		assertEquals(GameCanvas.hero.moveSpeed, GameCanvas.hero.armorId);
	}
}
