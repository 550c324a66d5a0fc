package com.mid;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The program's start: creates the game canvas, starts its thread and shows it.
 */
public final class Midlet extends MIDlet
{
	public static Midlet app;
	public GameCanvas game;

	protected void startApp()
	{
		// startApp runs again after every resume from a pause, so the null check keeps one canvas
		// and one game thread for the whole run.
		if (this.game == null)
		{
			app = this;
			this.game = new GameCanvas();
			this.game.running = true;
			this.game.checkSaveExists();
			this.game.startThread();
		}
		Display.getDisplay(this).setCurrent(this.game);
	}

	protected void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}
}
