/*
 * On the hero's turn, moves the card cursor with left and right, plays the second card and checks
 * that the later cards close up and that the turn heals 1 hp; then plays kind 6, which deals a new
 * hand without moving the hero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HandTest extends GameHarness
{
	@Test
	public void aPlayedCardIsReplacedTheHeroHealsOneAndKindSixDealsANewHand() throws Exception
	{
		onTheMap();
		assertEquals(0, num("selectedCard"));
		press(-3);
		// Left from 0 wraps to 4; two rights then wrap past 4 to 0 and on to 1.
		assertEquals("left wraps to the last card", 4, num("selectedCard"));
		press(-4, -4);
		assertEquals(1, num("selectedCard"));
		int[] hand = {card(1, 3), card(2, 0), card(1, 2), card(3, 1), card(4, 4)};
		System.arraycopy(hand, 0, GameCanvas.hand, 0, 5);
		GameCanvas.hero.hp = 10;
		press(-5);
		// Two steps from 1,1 end at 3,1.
		awaitHeroAt(3, 1);
		awaitTurn();
		// Card 1 was played, so each later card moves one slot left: old 2 is now 1 and old 4 is
		// now 3.
		assertEquals(hand[0], GameCanvas.hand[0]);
		assertEquals(hand[2], GameCanvas.hand[1]);
		assertEquals(hand[4], GameCanvas.hand[3]);
		assertEquals("one hp a turn", 11, GameCanvas.hero.hp);

		int[] old = GameCanvas.hand;
		GameCanvas.hand[0] = card(2, 6);
		press(-5);
		awaitTrue("a new hand", () -> GameCanvas.hand != old, 5000);
		awaitTurn();
		assertEquals("no walk", 3, GameCanvas.hero.mapColumn);
		assertTrue(num("cardCount") == 5);
	}
}
