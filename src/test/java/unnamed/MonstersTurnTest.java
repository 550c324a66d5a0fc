/*
 * Checks that both floor-1 monsters start out on the floor at their transmitters, then walks 2
 * steps and watches the monsters' turn. Each monster should leave its home, while the camera
 * focuses on each in turn and comes back to the hero. If a monster meets the hero, the direction
 * prompt (field state 10) ends the watch early and excuses both checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MonstersTurnTest extends GameHarness
{
	@Test
	public void monstersComeOutOfTheTransmittersAndWalkWhileTheCameraVisitsEach() throws Exception
	{
		playOpening();
		TransmitLayer transmitters = (TransmitLayer) get("transmitters");
		byte[] alive = (byte[]) get("enemyStatus");
		byte[] cols = (byte[]) get("enemyCol");
		byte[] rows = (byte[]) get("enemyRow");
		for (int i = 0; i < 2; i++)
		{
			assertEquals("out on the floor", 0, alive[i]);
			assertEquals("at its transmitter", transmitters.tileXs[i], cols[i]);
			assertEquals(transmitters.tileYs[i], rows[i]);
		}

		walk(2);
		awaitHeroAt(3, 1);
		Set<Integer> focused = new HashSet<Integer>();
		boolean[] left = new boolean[2];
		long end = System.currentTimeMillis() + 30000;
		// Polls every 10 ms until the hero's turn or the direction prompt.
		while (!(GameCanvas.gameState == 4 && num("fieldState") == 2) && num("fieldState") != 10)
		{
			assertTrue("the monsters' turn ends", System.currentTimeMillis() < end);
			if (num("fieldState") == 9)
			{
				// While state 9 holds, focusIndex is 0 or 1 for a monster and -1 for the hero.
				focused.add(num("focusIndex"));
			}
			for (int i = 0; i < 2; i++)
			{
				// Any poll away from the transmitter counts, even if the monster later returns.
				left[i] |= cols[i] != transmitters.tileXs[i] || rows[i] != transmitters.tileYs[i];
			}
			Thread.sleep(10);
		}
		assertTrue("the camera visits both monsters and comes back: " + focused,
				focused.contains(0) && focused.contains(1) && focused.contains(-1) || num("fieldState") == 10);
		assertTrue("both walked away from home, or one met the hero", left[0] && left[1] || num("fieldState") == 10);
	}
}
