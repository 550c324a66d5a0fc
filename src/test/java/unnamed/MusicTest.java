/*
 * Switches the music with the star key (42) on the title, on the map and in a battle, and checks
 * that the choice survives the canvas being hidden and shown again. On the title, the test waits
 * for the music object to exist after each switch on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.mid.Midlet;

public class MusicTest extends GameHarness
{
	@Test
	public void starTurnsTheMusicOnAndOffOnTheTitleTheMapAndInBattle() throws Exception
	{
		awaitTitle();
		assertTrue("the title starts its track", GameCanvas.musicOn);
		awaitTrue("the title's track is created", () -> get("music") != null, 3000);
		// Off and on again; the track is created anew once music is back on.
		press(42);
		assertFalse(GameCanvas.musicOn);
		press(42);
		assertTrue(GameCanvas.musicOn);
		awaitTrue("the title's track is created again", () -> get("music") != null, 3000);

		playOpening();
		press(42);
		assertFalse(GameCanvas.musicOn);

		// hidden and shown again, the game keeps the choice and plays on
		Display display = Display.getDisplay(Midlet.app);
		// Showing a Form hides the canvas, and its visible flag follows.
		display.setCurrent(new Form("away"));
		awaitTrue("hidden", () -> !game.visible, 3000);
		display.setCurrent(game);
		awaitTrue("shown", () -> game.visible, 3000);
		assertFalse(GameCanvas.musicOn);

		walkIntoTheMonster();
		press(promptedArrow());
		awaitCardChoice();
		// Star works in battle as well, without leaving the battle state 5.
		press(42);
		assertTrue(GameCanvas.musicOn);
		assertEquals(5, GameCanvas.gameState);
	}
}
