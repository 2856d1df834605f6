/*
 * Shows a canvas with a line of sprite-font text and a looping sprite animation, and holds the
 * static module cache and sprite tables that other code shares. The constructor loads fonts[0] and
 * sprites[2], sets state to 5 and starts a thread. The thread's run loop advances frame every 250
 * ms and repaints, and paint draws the text and the current frame from those two objects.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Game extends Canvas implements Runnable
{
	public static boolean tightSpacing;
	public static boolean cacheAll;
	public static boolean extendedCache;
	// 5 is playing, the state in which sprites keep their decoded modules in the shared cache
	public static int state;
	// the shared module cache: slots 0 to 89, and 90 to 99 with extendedCache
	public static short[][] pixelCache = new short[100][];
	public static boolean[] cacheSlotFree = new boolean[100];
	public static int[] cacheWidth = new int[100];
	public static int[] cacheHeight = new int[100];
	public static SpriteFont[] sprites = new SpriteFont[9];
	public static SpriteFont[] fonts = new SpriteFont[6];
	public static SpriteFont menuSprite;
	public static SpriteFont symbolSprite;
	public static SpriteFont cursorSprite;
	public static SpriteFont arrowSprite;
	public static SpriteFont buttonSprite;
	public static SpriteFont frameSprite;
	public static Hud hud = new Hud();
	public static SpriteSet spriteSet = new SpriteSet();
	public static SpriteSet extraSpriteSet = new SpriteSet();
	public int frame;

	static
	{
		// Java fills a new boolean array with false, so this loop is what marks all 100 slots free
		// when the class loads.
		for (int i = 0; i < cacheSlotFree.length; i++)
			cacheSlotFree[i] = true;
	}

	public Game()
	{
		fonts[0] = new SpriteFont("/font", 0, 0, true, false, false);
		sprites[2] = new SpriteFont();
		sprites[2].loadSprite("/sprite", true, false, false);
		state = 5;
		new Thread(this).start();
	}

	protected void paint(Graphics g)
	{
		// Set before any drawing, so SpriteFont calls that draw through the static graphics field
		// reach this paint's Graphics.
		SpriteFont.graphics = g;
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The text is wrapped to the canvas width with "\n" breaks, then centred on x = width / 2
		// at y = 8.
		fonts[0].drawString(g, fonts[0].wrapText("SPRITE FONT", getWidth(), "\n"), getWidth() / 2, 8, Graphics.HCENTER);
		sprites[2].drawAnimFrame(frame, getWidth() / 2, getHeight() / 2, 0);
	}

	public void run()
	{
		while (true)
		{
			// Wraps at the first animation's frame count: with animData {3, 0}, frame cycles 0, 1,
			// 2, 0.
			frame = (frame + 1) % sprites[2].animData[0];
			repaint();
			try
			{
				Thread.sleep(250);
			} catch (InterruptedException ex)
			{
			}
		}
	}
}
