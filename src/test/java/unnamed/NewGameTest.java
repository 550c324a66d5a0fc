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
		press(-5);
		awaitTrue("the fade", () -> GameCanvas.gameState == 7, 2000);
		awaitScript(2);
		assertEquals("SC_floor1", "SC_floor" + ScriptRunner.sceneIndex);
		assertTrue(get("audio") != null);
	}
}
