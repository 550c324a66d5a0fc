/*
 * From the title, left then select picks Exit; waits for Midlet.app to be cleared, then checks the
 * loop flag is off.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.mid.Midlet;

public class ExitTest extends GameHarness
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		awaitTitle();
		press(-3, -5);
		awaitTrue("the MIDlet is destroyed", () -> Midlet.app == null, 3000);
		assertFalse("the game loop has ended", game.running);
	}
}
