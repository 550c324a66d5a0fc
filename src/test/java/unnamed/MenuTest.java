/*
 * Captures the text the game draws by swapping its private Graphics for one that records each
 * drawString and where it lands, then checks the in-game menu's status page and help pages. Both
 * tests start on the hero's turn and leave either by F2 back to the map or through the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class MenuTest extends GameHarness
{
	/** Where each string of the last drawnText() was drawn last: x and y. */
	static Map<String, int[]> drawnAt = new HashMap<String, int[]>();

	/** The strings the game draws in one paint of its back buffer. */
	static List<String> drawnText() throws Exception
	{
		final List<String> drawn = new ArrayList<String>();
		Field field = GameCanvas.class.getDeclaredField("graphics");
		field.setAccessible(true);
		// The real back buffer's Graphics, put back after the capture.
		Object screen = field.get(game);
		field.set(game, new Graphics()
		{
			public void drawString(String text, int x, int y, int anchor)
			{
				drawn.add(text);
				drawnAt.put(text, new int[] {x, y});
			}
		});
		// Lets the game's ticks paint into the recorder for 400 ms.
		Thread.sleep(400);
		field.set(game, screen);
		return drawn;
	}

	@Test
	public void theStatusPageShowsTheHerosValuesAndTask() throws Exception
	{
		onTheMap();
		// Values unlike the hero's starting ones, so the page must be showing these.
		GameCanvas.hero.level = 3;
		GameCanvas.hero.hp = 17;
		GameCanvas.hero.attack = 23;
		GameCanvas.hero.experience = 11;
		GameCanvas.hero.dodge = 7;
		press(-6);
		assertEquals(2, GameCanvas.gameState);
		assertEquals("help first", 8, num("menuItem"));
		// Right moves from help (8) to the status item (9), and select opens it.
		press(-4, -5);
		assertEquals(9, num("menuItem"));
		assertTrue((Boolean) get("busy"));
		List<String> drawn = drawnText();
		// 任務 is the label of the task text.
		for (String value : new String[] {GameCanvas.hero.name, "3", "17", "23", "11", "7", "任務"})
		{
			assertTrue(value + " in " + drawn, drawn.contains(value));
		}
		assertTrue(drawn.contains("關閉所有傳送器，找到出口。"));
		assertEquals("the page sits in the middle of the screen", 32 + 55, drawnAt.get("姓名")[0]);

		// a task text whose last character no longer fits on the first line
		int fit = (GameCanvas.screenWidth - 18 - 32) / Font.getDefaultFont().charWidth('任');
		GameCanvas.statusText = new String(new char[fit]).replace('\0', '任') + "務";
		drawn = drawnText();
		assertTrue("the last character on a line of its own", drawn.contains("務"));
		// The wrapped line is drawn 24 below a first line at y 168.
		assertEquals(168 + 24, drawnAt.get("務")[1]);
		// The first F2 closes the page; the second leaves the menu.
		press(-7);
		assertFalse((Boolean) get("busy"));
		press(-7);
		assertEquals("F2 returns to the map", 4, GameCanvas.gameState);
		awaitTurn();
	}

	@Test
	public void theMenusHelpTurnsPagesAndItsLastPageGoesToTheTitle() throws Exception
	{
		onTheMap();
		// The menu opens on help, and select opens its pages.
		press(-6, -5);
		assertTrue((Boolean) get("busy"));
		// The canvas title changes with the page, so right must change it.
		String first = game.getTitle();
		press(-4);
		assertFalse(first.equals(game.getTitle()));
		// F2 closes help; left wraps from 8 to item 10, whose select goes to the title.
		press(-7, -3);
		assertEquals(10, num("menuItem"));
		press(-5);
		awaitTitle();
	}
}
