/*
 * Drives the game through GameHarness from startup to the title menu, then checks menu navigation
 * with no save and help paging.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest extends GameHarness
{
	@Test
	public void startPassesSplashAndLogoToTheTitleMenu() throws Exception
	{
		awaitTitle();
		assertEquals(1, num("menuItem"));
	}

	@Test
	public void leftAndRightSkipContinueWithoutASave() throws Exception
	{
		awaitTitle();
		assertFalse((Boolean) get("hasSave"));
		// Items are 1 New game, 2 Continue, 3 Help, 4 Exit, and Continue is stepped over without a
		// save.
		press(-4);
		assertEquals("right from New game skips Continue", 3, num("menuItem"));
		press(-4);
		assertEquals(4, num("menuItem"));
		press(-4);
		assertEquals("right wraps to New game", 1, num("menuItem"));
		press(-3);
		assertEquals("left wraps to Exit", 4, num("menuItem"));
		// From Exit, left goes 4 to 3 to 1.
		press(-3, -3);
		assertEquals("left from Help skips Continue", 1, num("menuItem"));
	}

	@Test
	public void helpTurnsItsPagesAndGoesBack() throws Exception
	{
		awaitTitle();
		// Right reaches Help (3), then -5 opens help and sets busy.
		press(-4, -5);
		awaitTrue("help opens", () -> (Boolean) get("busy"), 2000);
		assertEquals("第   1   頁", game.getTitle());
		press(-4);
		assertEquals("第   2   頁", game.getTitle());
		assertTrue(get("helpLines").toString().contains("方向键:切换方向/选项"));
		press(-3, -3);
		assertEquals("left from page 1 wraps to the last page", "第   6   頁", game.getTitle());
		// Leaving help clears busy and keeps Help selected.
		press(-7);
		assertFalse((Boolean) get("busy"));
		assertEquals(3, num("menuItem"));
		press(-3);
	}
}
