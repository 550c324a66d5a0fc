/*
 * Steps onto the trigger tile, whose story battle saves the game, then changes the live values,
 * quits to the title through the menu and checks that Continue restores the saved hero, floor,
 * task text and script variables.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveContinueTest extends GameHarness
{
	@Test
	public void theTriggerTilesSaveIsWhatContinueRestores() throws Exception
	{
		playOpening();
		assertFalse((Boolean) get("hasSave"));
		// One step from 1,1 lands on the trigger tile at 2,1 and starts its scene.
		walk(1);
		awaitScript(2);
		press(-2);
		awaitCardChoice();
		assertTrue((Boolean) get("hasSave"));
		// what the game holds after the save; Continue must give back the saved values instead
		GameCanvas.hero.hp = 3;
		GameCanvas.hero.attack = 1;
		GameCanvas.statusText = "later";
		ScriptRunner.variables.put("later", new Integer(1));

		// Menu, then two rights from help (8) to item 10, and select: back to the title.
		press(-6, -4, -4, -5);
		awaitTitle();
		// Right from New game reaches Continue (item 2) only while a save exists.
		press(-4);
		assertEquals("Continue is offered", 2, num("menuItem"));
		press(-5);
		awaitTurn();
		assertEquals(20, GameCanvas.hero.hp);
		assertEquals(8, GameCanvas.hero.attack);
		assertEquals(5, GameCanvas.hero.dodge);
		assertEquals(1, GameCanvas.level);
		assertEquals("關閉所有傳送器，找到出口。", GameCanvas.statusText);
		assertEquals(new Integer(1), ScriptRunner.variables.get("choice"));
		assertFalse(ScriptRunner.variables.containsKey("later"));
	}
}
