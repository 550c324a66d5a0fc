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
	static GameCanvas game;

	@BeforeClass
	public static void startGame() throws Exception
	{
		if (game == null)
		{
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "com.mid.Midlet"});
			awaitTrue("the MIDlet starts", () -> Midlet.app != null && Midlet.app.game != null, 10000);
			game = Midlet.app.game;
		}
	}

	/** Presses a key as a player would, then gives the game's 100 ms tick time to read it. */
	static void press(int... keyCodes) throws InterruptedException
	{
		for (int keyCode : keyCodes)
		{
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
			Thread.sleep(300);
		}
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void awaitTrue(String what, Condition condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting until " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Reads a GameCanvas field, private ones included. */
	static Object get(String name) throws Exception
	{
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(game);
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
}
