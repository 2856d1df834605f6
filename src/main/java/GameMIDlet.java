import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	public Game game;

	public void startApp()
	{
		// A resume after pauseApp shows the same Game again, not a second one with its own thread.
		if (game == null)
			game = new Game();
		Display.getDisplay(this).setCurrent(game);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}
}
