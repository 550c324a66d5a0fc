/*
 * Gives the hero the first blow with the prompted arrow, then plays one kind-4 card of 30 damage
 * that kills every monster at once, and checks the return to the map, the experience gained and
 * the met monster's status.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleWonTest extends GameHarness
{
	@Test
	public void theRightArrowLetsTheHeroStrikeFirstAndKillingEveryMonsterWins() throws Exception
	{
		playOpening();
		walkIntoTheMonster();
		press(promptedArrow());
		awaitCardChoice();
		// Hero first: the opening's 20 hp is untouched.
		assertEquals("no monster has struck", 20, GameCanvas.hero.hp);
		int monsters = num("monsterCount");
		assertTrue(monsters >= 1 && monsters <= 6);

		GameCanvas.hand[0] = card(30, 4);
		press(-5);
		awaitTrue("back on the map", () -> GameCanvas.gameState == 4, 20000);
		assertEquals(0, num("monsterCount"));
		assertTrue("kills give experience", GameCanvas.hero.experience > 0);
		// Index 1 is the floor monster walkIntoTheMonster meets at 4,3.
		assertEquals("the monster met goes home", -1, ((byte[]) get("enemyStatus"))[1]);
	}
}
