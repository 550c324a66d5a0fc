/*
 * Checks that a wrong arrow at the battle's prompt lets the monsters strike first, and that a hero
 * at 1 hp with no dodge dies, shows the game-over banner and is sent back to the title by a key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleLostTest extends GameHarness
{
	@Test
	public void aWrongArrowLetsTheMonstersStrikeFirstAndZeroHpEndsTheGame() throws Exception
	{
		playOpening();
		walkIntoTheMonster();
		GameCanvas.hero.hp = 1;
		GameCanvas.hero.dodge = 0;
		// Any arrow but the prompted one: up (-1) unless up was asked, then down (-2).
		press(promptedArrow() == -1 ? -2 : -1);
		awaitTrue("a monster strikes first", () -> GameCanvas.gameState == 5 && num("battleState") == 7, 15000);
		awaitTrue("the game-over banner", () -> num("battleState") == 98, 20000);
		assertEquals(0, GameCanvas.hero.hp);
		press(-5);
		awaitTitle();
	}
}
