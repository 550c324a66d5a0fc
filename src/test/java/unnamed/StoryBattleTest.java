/*
 * Loses the trigger tile's story battle on purpose, with the monsters at 100 hp and the hero at 1
 * hp and no dodge. The script then goes on at its lost entry: it sets lost, changes the task text
 * and leaves the hero alive on the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StoryBattleTest extends GameHarness
{
	@Test
	public void aLostStoryBattleGoesOnAtItsLostEntryWithOneHp() throws Exception
	{
		playOpening();
		holdMonsters();
		walk(1);
		awaitScript(2);
		press(-2);
		awaitCardChoice();
		for (Object monster : (java.util.Vector) get("monsterStats"))
		{
			((StatBlock) monster).hp = 100;
		}
		GameCanvas.hero.hp = 1;
		GameCanvas.hero.dodge = 0;
		GameCanvas.hand[0] = card(1, 0);
		// Select takes the card, and the second select takes the target marker's slot.
		press(-5, -5);
		awaitTurn();
		assertEquals(new Integer(1), ScriptRunner.variables.get("lost"));
		assertFalse(ScriptRunner.variables.containsKey("won"));
		assertEquals("敗北……關閉傳送器。", GameCanvas.statusText);
		// 1 hp after the loss, plus the 1 hp each turn heals.
		assertEquals("the hero lives on", 2, GameCanvas.hero.hp);
	}
}
