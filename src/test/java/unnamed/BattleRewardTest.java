/*
 * Wins a battle with one blow against monsters set to 1 hp and reward 9, starting from 29
 * experience, to check the experience each kill gives and the level up it triggers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class BattleRewardTest extends GameHarness
{
	@Test
	public void killsGiveExperienceAndThirtyRaisesTheLevel() throws Exception
	{
		playOpening();
		walkIntoTheMonster();
		press(promptedArrow());
		awaitCardChoice();
		Vector monsters = (Vector) get("monsterStats");
		for (Object monster : monsters)
		{
			((StatBlock) monster).hp = 1;
			((StatBlock) monster).reward = 9;
		}
		int count = monsters.size();
		// One short of 30, so the first kill's 5 brings a level up; by the check below no
		// experience is left over from it, and each later kill adds 4.
		GameCanvas.hero.experience = 29;
		GameCanvas.hero.hp = 10;
		// Kind 4 hits every monster, so this one card kills them all.
		GameCanvas.hand[0] = card(1, 4);
		press(-5);
		awaitTrue("back on the map", () -> GameCanvas.gameState == 4, 20000);
		// a kill gives 1 + (reward 9 - level) / 2: 5 at level 1, which passes 30, then 4 at level 2
		assertEquals(2, GameCanvas.hero.level);
		assertEquals(4 * (count - 1), GameCanvas.hero.experience);
		// The level up raises the opening's 20 max hp, 8 attack and 5 dodge; hp rises from the 10
		// set here.
		assertEquals("max hp + 5", 25, GameCanvas.hero.maxHp);
		assertEquals("hp + 5", 15, GameCanvas.hero.hp);
		assertEquals("attack + 5", 13, GameCanvas.hero.attack);
		assertEquals("dodge + 3", 8, GameCanvas.hero.dodge);
	}
}
