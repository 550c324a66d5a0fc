package unnamed;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.mid.Midlet;

/**
 * Starts the real Midlet in MicroEmulator's Headless host, once per test JVM, and plays it by
 * keys sent through the host's display.
 */
public abstract class GameHarness
{
	/**
	 * Static and set once: every test class in the JVM shares one running game and starts from the
	 * state the earlier ones left.
	 */
	static GameCanvas game;

	@BeforeClass
	public static void startGame() throws Exception
	{
		if (game == null)
		{
			// The system class loader makes the test's GameCanvas statics the same ones the game
			// uses; in-memory record stores leave no save behind after the JVM.
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "com.mid.Midlet"});
			awaitTrue("the MIDlet starts", () -> Midlet.app != null && Midlet.app.game != null, 10000);
			game = Midlet.app.game;
		}
	}

	/**
	 * Presses a key as a player would, then waits until the game's tick has read it. keyPressed
	 * runs on the host's thread and each tick clears the key after reading it, so a key stored in
	 * between is lost: one that the game read without any effect for a few ticks is pressed again.
	 */
	static void press(int... keyCodes) throws Exception
	{
		for (int keyCode : keyCodes)
		{
			String before = keyState();
			// At most three sends; pressOnce does the work, so the loop has no body.
			for (int tries = 0; tries < 3 && !pressOnce(keyCode, before); tries++)
			{
			}
			// Lets the ticks after the read finish before the next key.
			Thread.sleep(150);
		}
	}

	/** Sends a key once; false when the game read it and still shows what it showed before. */
	static boolean pressOnce(int keyCode, String before) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		// Released straight away, as a tap.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		boolean shown = false;
		// the host's event thread may still be busy painting, for instance while a MIDI player
		// fails to open
		long start = System.currentTimeMillis();
		// First until the game has stored the key, or its effect already shows.
		while (num("pressedKey") != keyCode && !(shown = !before.equals(keyState())) && System.currentTimeMillis() - start < 3000)
		{
			Thread.sleep(5);
		}
		start = System.currentTimeMillis();
		// Then until a tick has read and cleared it.
		while (num("pressedKey") == keyCode && System.currentTimeMillis() - start < 2000)
		{
			shown |= !before.equals(keyState());
			Thread.sleep(5);
		}
		start = System.currentTimeMillis();
		// A short grace for effects that show only after the clear.
		while (!shown && System.currentTimeMillis() - start < 400)
		{
			shown = !before.equals(keyState());
			Thread.sleep(5);
		}
		// A key still stored after the waits is pending, not lost, so it isn't sent again.
		return shown || num("pressedKey") == keyCode;
	}

	/** What the game's key handlers change. */
	static String keyState() throws Exception
	{
		String state = GameCanvas.gameState + " " + ScriptRunner.state;
		// A press that changes none of these values is taken as lost.
		for (String name : new String[] {"menuItem", "busy", "delayTicks", "musicOn", "helpLines", "fieldState", "selectedCard", "path", "battleState", "targetSlot", "keySequenceStep"})
		{
			state += " " + get(name);
		}
		Object script = get("scriptRunner");
		// The script's position joins the state only while a script runner exists.
		return script == null ? state : state + " " + get(script, "lineIndex") + " " + get(script, "selected");
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void awaitTrue(String what, Condition condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before the deadline, so one that already holds passes even with
		// 0 millis.
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting until " + what + ": gameState " + GameCanvas.gameState
						+ ", fieldState " + num("fieldState") + ", battleState " + num("battleState") + ", script state " + ScriptRunner.state);
			}
			Thread.sleep(20);
		}
	}

	/** Reads a GameCanvas field, private ones included. */
	static Object get(String name) throws Exception
	{
		return get(game, name);
	}

	static Object get(Object owner, String name) throws Exception
	{
		// Declared fields only: one inherited from a superclass is not found.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static int num(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	/** Waits for the title menu, its frame slid in. */
	static void awaitTitle() throws Exception
	{
		awaitTrue("the title menu shows", () -> GameCanvas.gameState == 2 && num("introPhase") <= 0
				&& (Boolean) get("arrived"), 15000);
	}

	/** From the title, New game; waits until the opening script runs. */
	static void newGame() throws Exception
	{
		awaitTitle();
		press(-5);
		// A hero marks the new game as created.
		awaitTrue("the opening script runs", () -> GameCanvas.gameState == 0 && GameCanvas.hero != null, 10000);
	}

	static void awaitScript(int scriptState) throws Exception
	{
		awaitTrue("script state " + scriptState, () -> GameCanvas.gameState == 0 && ScriptRunner.state == scriptState, 15000);
	}

	/** New game through SC_floor1's opening (dialog closed, first option taken) to the first turn. */
	static void playOpening() throws Exception
	{
		newGame();
		awaitScript(2);
		// -2 closes the opening dialog; -5 at state 6 takes the first option.
		press(-2);
		awaitScript(6);
		press(-5);
		awaitTurn();
	}

	/** Waits for the hero's turn on the map: the hand shown and a card to choose. */
	static void awaitTurn() throws Exception
	{
		awaitTrue("the hero's turn", () -> GameCanvas.gameState == 4 && num("fieldState") == 2, 20000);
	}

	/**
	 * Takes the map monsters off the floor, waiting at transmitters that are switched off, so
	 * that no random walk of theirs meets the hero. The exit still reads the transmitters as on.
	 */
	static void holdMonsters() throws Exception
	{
		TransmitLayer transmitters = (TransmitLayer) get("transmitters");
		byte[] enemyStatus = (byte[]) get("enemyStatus");
		for (int i = 0; i < enemyStatus.length; i++)
		{
			transmitters.flipped[i] = false;
			enemyStatus[i] = -3;
		}
	}

	static int card(int steps, int kind)
	{
		// card(3, 1) is 0x03010001: steps in the top byte, kind in the next. Steps above 127 turn
		// the card negative.
		return (steps << 24) + (kind << 16) + 1;
	}

	/** On the hero's turn, plays a plain card of the given steps from the first slot. */
	static void walk(int steps) throws Exception
	{
		play(card(steps, 0));
	}

	static void play(int card) throws Exception
	{
		awaitTurn();
		// Slot 0 is overwritten, but -5 plays the selected card, so this relies on the selection
		// being on slot 0.
		GameCanvas.hand[0] = card;
		press(-5);
	}

	/** Waits until a fork's arrows are drawn: the paint after the tick hides the way back. */
	static void awaitArrows() throws Exception
	{
		awaitTrue("the fork's arrows", () -> num("fieldState") == 8
				&& !((boolean[]) get("directionFlags"))[(-GameCanvas.lastDirection - 1) ^ 1], 10000);
	}

	/** Waits for the arrows of a fork and takes the given one. */
	static void choose(int arrow) throws Exception
	{
		awaitArrows();
		press(arrow);
	}

	static void awaitHeroAt(int col, int row) throws Exception
	{
		awaitTrue("the hero at " + col + "," + row, () -> GameCanvas.hero.mapColumn == col && GameCanvas.hero.mapRow == row, 10000);
	}

	/**
	 * From the first turn: to the fork at 4,1, right to teleporter A at 7,2, which sends the hero
	 * to B at 2,5, then left onto the exit at 1,5.
	 */
	static void walkToTheExit() throws Exception
	{
		walk(3);
		awaitHeroAt(4, 1);
		walk(4);
		choose(-4);
		awaitHeroAt(7, 2);
		awaitHeroAt(2, 5);
		walk(1);
		choose(-3);
	}

	/** From the first turn: 5 steps, down at the fork at 4,1, onto the monster at its home 4,3. */
	static void walkIntoTheMonster() throws Exception
	{
		walk(5);
		choose(-2);
		awaitTrue("the direction prompt", () -> num("fieldState") == 10, 10000);
	}

	/** Waits for the hero's card choice in a battle. */
	static void awaitCardChoice() throws Exception
	{
		awaitTrue("the hero's card choice", () -> GameCanvas.gameState == 5 && num("battleState") == 5, 20000);
	}

	/** The arrow the direction prompt asks for: up, down, left or right. */
	static int promptedArrow() throws Exception
	{
		// actionChoice 0 to 3 maps to -1 to -4.
		return -(num("actionChoice") + 1);
	}

	/** The hero's turn on floor 1, after a new game's opening when no game runs yet. */
	static void onTheMap() throws Exception
	{
		// Starts a new game only with no hero or at the title; otherwise goes on from where the
		// earlier test left the hero.
		if (GameCanvas.hero == null || GameCanvas.gameState == 2 && num("introPhase") <= 0)
		{
			playOpening();
			holdMonsters();
		}
		awaitTurn();
	}
}
