/*
 * With every transmitter counted as off, walking onto the exit loads floor 2 and its scene, which
 * reaches script state 7, and a key there returns to the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest extends GameHarness
{
	@Test
	public void theExitLeadsToFloorTwosGameOverAndAKeyBackToTheTitle() throws Exception
	{
		playOpening();
		holdMonsters();
		// as if the hero had switched every transmitter off
		((TransmitLayer) get("transmitters")).transmitting = true;
		walkToTheExit();
		awaitTrue("floor two's scene", () -> GameCanvas.level == 2 && GameCanvas.gameState == 0, 15000);
		assertEquals(2, ScriptRunner.sceneIndex);
		awaitScript(7);
		Thread.sleep(2000);
		press(-5);
		awaitTitle();
	}
}
