/*
 * Drives one battle through every card kind in turn, reading each monster's hp through reflection
 * before and after each blow, and checks the target marker, the battle sprites' draw order and how
 * long a damage number stays on screen. Dodge is held at 99 so the monsters' blows miss while the
 * hero's cards are measured, and is lowered only while the defence card is tested. Every step
 * waits on the live game, so each check depends on the state the one before it left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** One battle, hero first, against monsters made tough enough to outlast every card kind. */
public class BattleRulesTest extends GameHarness
{
	/**
	 * The battle's monster stat blocks, read from the running game.
	 */
	static Vector monsters() throws Exception
	{
		return (Vector) get("monsterStats");
	}

	/**
	 * Copies each monster's hp, so a later copy can be subtracted from it.
	 */
	static int[] monsterHp() throws Exception
	{
		Vector list = monsters();
		int[] hp = new int[list.size()];
		for (int i = 0; i < hp.length; i++)
		{
			hp[i] = ((StatBlock) list.elementAt(i)).hp;
		}
		return hp;
	}

	/** Plays a card on the first monster the marker offers; returns each monster's hp loss. */
	static int[] attack(int card) throws Exception
	{
		// The card is set only once the game waits for a choice, replacing the first slot of the
		// live hand.
		awaitCardChoice();
		int[] before = monsterHp();
		GameCanvas.hand[0] = card;
		press(-5);
		// The kind sits in bits 16 to 23, so card(3, 1) gives 1; kinds 0 to 3 first show the
		// target marker, and select there takes the first slot it offers.
		if (((card >> 16) & 0xFF) < 4)
		{
			awaitTrue("the target marker", () -> num("battleState") == 4, 5000);
			press(-5);
		}
		// Waits until the battle has left the marker (4), the card choice (5) and state 97;
		// waiting for 5 alone could return before the blow had landed.
		awaitTrue("the hero's blow", () -> num("battleState") != 97 && num("battleState") != 4 && num("battleState") != 5, 10000);
		awaitCardChoice();
		int[] after = monsterHp();
		// Turns the before copy into each monster's loss: 100 before and 97 after gives 3.
		for (int i = 0; i < before.length; i++)
		{
			before[i] -= after[i];
		}
		return before;
	}

	/**
	 * Fails if any monster lost an amount other than 0 or damage; the count of monsters that lost
	 * damage tells how many were hit.
	 */
	static int hitOnce(int[] losses, int damage)
	{
		int hit = 0;
		for (int loss : losses)
		{
			assertTrue("only the target is hit", loss == 0 || loss == damage);
			hit += loss == damage ? 1 : 0;
		}
		return hit;
	}

	@Test
	public void eachCardKindDoesItsOwnDeed() throws Exception
	{
		playOpening();
		walkIntoTheMonster();
		// a roll of three monsters, enough for the draw order to go wrong
		Field random = GameCanvas.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(game, new Random(2));
		// Keeps the monsters' blows from landing while the hero's cards are measured.
		GameCanvas.hero.dodge = 99;
		press(promptedArrow());
		awaitCardChoice();
		// 100 hp outlasts every blow below, so no monster dies and no slot empties.
		for (Object monster : monsters())
		{
			((StatBlock) monster).hp = 100;
		}

		// the marker moves over occupied slots only, and reaches each of them
		GameCanvas.hand[0] = card(1, 0);
		press(-5);
		awaitTrue("the target marker", () -> num("battleState") == 4, 5000);
		boolean[] occupied = (boolean[]) get("slotFilled");
		Set<Integer> visited = new HashSet<Integer>();
		// Six presses of right, one per slot at most, so with up to six monsters every occupied
		// slot comes up.
		for (int i = 0; i < 6; i++)
		{
			press(-4);
			assertTrue(occupied[num("targetSlot")]);
			visited.add(num("targetSlot"));
		}
		assertEquals(monsters().size(), visited.size());
		press(-7);
		assertEquals("F2 goes back to the cards", 5, num("battleState"));

		// The card's 3 steps become 3 damage on a single monster.
		assertEquals("kind 0 hits one monster", 1, hitOnce(attack(card(3, 0)), 3));
		assertEquals("kind 1 hits for double", 1, hitOnce(attack(card(3, 1)), 6));

		// From 5 hp, 3 damage heals to 8, still under the max of 20.
		GameCanvas.hero.hp = 5;
		assertEquals(1, hitOnce(attack(card(3, 3)), 3));
		assertEquals("kind 3 heals by the damage", 8, GameCanvas.hero.hp);

		// kind 2: the damage becomes defence against the monsters' blows, which now land
		awaitCardChoice();
		// 10 steps become 10 defence; the two selects take the card and then the marker's slot.
		GameCanvas.hand[0] = card(10, 2);
		press(-5, -5);
		// Set only after the card is played, so the monsters' coming blows can land.
		GameCanvas.hero.dodge = 0;
		awaitTrue("a monster strikes", () -> num("battleState") == 7, 10000);
		// the tick that sets state 7 still chooses the attack type and sorts the draw order after it
		Thread.sleep(30);
		assertEquals("an attack above the dodge hits double", 2, num("attackType"));
		assertDrawnTopDown();
		awaitTrue("the defence", () -> GameCanvas.hero.defense == 10, 10000);
		awaitCardChoice();
		// Each blow less 10 defence comes to no loss and never to a gain, so hp stays at 8.
		assertEquals("blows less defence never heal", 8, GameCanvas.hero.hp);
		assertEquals("defence lasts one round", 0, GameCanvas.hero.defense);
		// Back to 99 so the remaining cards are measured without the monsters' damage.
		GameCanvas.hero.dodge = 99;

		// Kind 4 is below none of the targeting kinds, so attack() skips the marker and every
		// monster should lose 2.
		int[] losses = attack(card(2, 4));
		for (int loss : losses)
		{
			assertEquals("kind 4 hits every monster", 2, loss);
		}

		// Kind 6 deals its new hand as a new array, seen here as a change of reference.
		int[] hand = GameCanvas.hand;
		awaitCardChoice();
		GameCanvas.hand[0] = card(1, 6);
		press(-5);
		awaitTrue("the new hand", () -> GameCanvas.hand != hand, 5000);
		awaitCardChoice();

		// Kind 5 flees: state 23 comes without any blow, then the game goes back to the map.
		GameCanvas.hand[0] = card(1, 5);
		press(-5);
		awaitTrue("the flight", () -> num("battleState") == 23, 5000);
		// animIndex 2 is what the check reads as a hit; no monster may show it during the flight.
		for (Object monster : (Object[]) get("monsterSprites"))
		{
			assertTrue("no monster is hit", (Integer) get(monster, "animIndex") != 2);
		}
		awaitTrue("kind 5 flees to the map", () -> GameCanvas.gameState == 4, 15000);
	}

	/** The battle's draw order goes by y, then x, the hero (-1) among the monsters. */
	static void assertDrawnTopDown() throws Exception
	{
		// Each entry indexes monsterSprites, with -1 for the hero's battle sprite.
		byte[] order = (byte[]) get("drawOrder");
		// Starts below every y so the first sprite passes; each next sprite needs a greater y, or
		// the same y and an x not smaller.
		int[] last = {Integer.MIN_VALUE, Integer.MIN_VALUE};
		for (byte entry : order)
		{
			AnimatedSprite sprite = (AnimatedSprite) (entry == -1 ? get("heroBattleSprite") : ((Object[]) get("monsterSprites"))[entry]);
			assertTrue(Arrays.toString(order), last[0] < sprite.posY || last[0] == sprite.posY && last[1] <= sprite.posX);
			last = new int[] {sprite.posY, sprite.posX};
		}
	}

	@Test
	public void aDamageNumberVanishesAfterEightFrames() throws Exception
	{
		// Every string drawn, one per frame the popup still shows.
		final List<String> drawn = new ArrayList<String>();
		// An anonymous Graphics that only records the text it is asked to draw.
		Graphics screen = new Graphics()
		{
			public void drawString(String text, int x, int y, int anchor)
			{
				drawn.add(text);
			}
		};
		DamagePopup popup = new DamagePopup();
		// Damage 7 at 0,0; only the number of frames matters here.
		popup.show(7, 0, 0);
		// Twelve draws, four more than the popup should last, so one that stayed too long would
		// show up in the count.
		for (int i = 0; i < 12; i++)
		{
			popup.draw(screen);
		}
		assertEquals(8, drawn.size());
	}
}
