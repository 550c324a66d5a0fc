package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class DungeonWalkTest extends GameHarness
{
	@Test
	public void aWalkStopsAtAForkAndTurnsAtADeadEnd() throws Exception
	{
		playOpening();
		holdMonsters();
		// From 1,1 the fork at 4,1 is 3 steps away, so the walk stops there with a step left.
		walk(4);
		awaitArrows();
		assertEquals(4, GameCanvas.hero.mapColumn);
		assertEquals(1, GameCanvas.hero.mapRow);
		// Flags run up, down, left, right, the order of the arrow codes -1 to -4.
		assertEquals("down and right are open", "[false, true, false, true]", Arrays.toString((boolean[]) get("directionFlags")));
		press(-2);
		awaitHeroAt(4, 2);

		// kind 5 doubles its 4 steps: down to the fork at 4,5, then left into the dead end at 1,5
		// and back
		play(card(4, 5));
		choose(-3);
		awaitHeroAt(1, 5);
		awaitTurn();
		assertEquals(3, GameCanvas.hero.mapColumn);
		assertEquals(5, GameCanvas.hero.mapRow);
		// -4 is right: the dead end at 1,5 sent the hero back the way he came.
		assertEquals("facing right after the turn", -4, GameCanvas.lastDirection);
	}
}
