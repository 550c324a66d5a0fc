/*
 * Checks that New game passes through the fade state 7 before the opening script's state 0. A
 * separate thread spins on the shared state, so it sees a short state 7 that the harness's 20 ms
 * polls could skip.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameHarness
{
	@Test
	public void newGameFadesIntoTheOpeningScript() throws Exception
	{
		awaitTitle();
		final boolean[] faded = {false};
		Thread watch = new Thread(() -> {
			while (GameCanvas.gameState != 0)
			{
				faded[0] |= GameCanvas.gameState == 7;
				Thread.yield();
			}
		});
		watch.start();
		press(-5);
		awaitScript(2);
		assertTrue("the fade before the script", faded[0]);
		// The scene index names the script that runs: SC_floor1.
		assertEquals("SC_floor1", "SC_floor" + ScriptRunner.sceneIndex);
		assertTrue(get("scriptRunner") != null);
	}
}
