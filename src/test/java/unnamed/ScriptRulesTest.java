/*
 * Plays SC_floor1's opening with its second option and reads ScriptRunner's static variables, the
 * first card and the trigger tile the script sets. The expected values trace the script's own
 * steps: set then add, an equal test that passes and a greater test that fails, a comparison of
 * two variables and the stat changes of the opening.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules of SC_floor1's opening: header offsets, option jumps, variables and conditions. */
public class ScriptRulesTest extends GameHarness
{
	@Test
	public void theOpeningJumpsAndSetsVariablesByItsConditions() throws Exception
	{
		newGame();
		awaitScript(2);
		press(-2);
		awaitScript(6);
		// met is set before the options are shown.
		assertEquals(new Integer(1), ScriptRunner.variables.get("met"));
		// Down moves to the second option, and select takes it.
		press(-2, -5);
		awaitTurn();
		assertEquals("the second option jumps to entry 2", new Integer(2), ScriptRunner.variables.get("choice"));
		assertEquals("set 5, then add 3", new Integer(8), ScriptRunner.variables.get("gold"));
		assertEquals("gold equal to 8 runs the block", new Integer(1), ScriptRunner.variables.get("rich"));
		assertNull("gold greater than 8 fails and skips to command 9", ScriptRunner.variables.get("wrong"));
		// card(1, 0) is a plain one-step card.
		assertEquals("gold greater than met sets the first card", card(1, 0), GameCanvas.hand[0]);
		assertEquals("the trigger tile's entry", 4, TransmitLayer.sceneEntry);
		assertEquals(2, TransmitLayer.triggerCol);
		assertEquals(1, TransmitLayer.triggerRow);
		assertEquals("the opening's stat changes", 20, GameCanvas.hero.hp);
		assertEquals(8, GameCanvas.hero.attack);
	}
}
