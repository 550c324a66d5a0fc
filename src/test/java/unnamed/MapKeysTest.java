/*
 * Covers the map view opened by '#' (35), with arrow scrolling and F2 back, and the camera's way
 * back to the hero without overshooting. Also checks the map's top-down draw order and the 0, 3, 9
 * key sequence that fills hp on the hero's turn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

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
		// Right scrolls until the anchor column is the floor's last: 8 on the 9-column floor 1.
		awaitTrue("the map scrolls right to the floor's edge", () -> num("anchorX") == ((BrickMap) get("map")).cols - 1, 10000);
		assertTrue(GameCanvas.boardX < x);
		press(-7);
		assertEquals(4, GameCanvas.gameState);
		awaitTurn();
		// Back on the hero, the board's x puts his sprite at screen x 94.
		assertEquals("back on the hero", 94 - GameCanvas.hero.spriteX, GameCanvas.boardX);
	}

	@Test
	public void theCameraComesBackWithoutPassingTheHero() throws Exception
	{
		onTheMap();
		walk(3);
		awaitHeroAt(4, 1);
		awaitTurn();
		int x = GameCanvas.boardX;
		press(35);
		// where five steps left and one up leave the map: back 16 px across in steps of 2 and 12
		// px down in steps of 1, so across gets there first
		GameCanvas.boardX += 16;
		GameCanvas.boardY += 12;
		press(-7);
		// Tracks the smallest board x until the hero's turn shows again; it must never fall below
		// where the camera started.
		int least = x;
		while (num("fieldState") != 2)
		{
			least = Math.min(least, GameCanvas.boardX);
			Thread.sleep(5);
		}
		assertEquals(x, least);
	}

	@Test
	public void theMapDrawsTheHeroAndMonstersTopDown() throws Exception
	{
		onTheMap();
		FrameAnimation[] monsters = (FrameAnimation[]) get("enemySprites");
		TileAnimation hero = (TileAnimation) get("heroSprite");
		// Saved and put back afterwards, since the other tests share this running game.
		int[] ys = {monsters[0].posY, monsters[1].posY, hero.posY};
		// Monster 1 highest (110), then the hero (120), then monster 0 (130).
		monsters[0].posY = 130;
		monsters[1].posY = 110;
		hero.posY = 120;
		// Lets the game's ticks sort the draw order again from the new y values.
		Thread.sleep(400);
		assertEquals("[1, -1, 0]", Arrays.toString((byte[]) get("drawOrder")));
		monsters[0].posY = ys[0];
		monsters[1].posY = ys[1];
		hero.posY = ys[2];
	}

	@Test
	public void keysZeroThreeNineInTurnFillTheHp() throws Exception
	{
		onTheMap();
		GameCanvas.hero.hp = 5;
		// Keys 0 and 9; without 3 between them the sequence does nothing.
		press(48, 57);
		assertEquals("out of turn", 5, GameCanvas.hero.hp);
		press(48, 51, 57);
		assertEquals(GameCanvas.hero.maxHp, GameCanvas.hero.hp);
	}
}
