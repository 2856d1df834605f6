import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteFontTest
{
	static final int BG = 0x888888, RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;
	static Image image;

	@BeforeClass
	public static void device()
	{
		org.microemu.app.Headless.main(new String[0]);
	}

	static Graphics canvas(int w, int h)
	{
		image = Image.createImage(w, h);
		SpriteFont.graphics = image.getGraphics();
		SpriteFont.graphics.setColor(BG);
		SpriteFont.graphics.fillRect(0, 0, w, h);
		return SpriteFont.graphics;
	}

	static int rgb(int x, int y)
	{
		int[] p = new int[1];
		image.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0] & 0xFFFFFF;
	}

	static void le(ByteArrayOutputStream out, int v)
	{
		out.write(v);
		out.write(v >> 8);
	}

	// modules {width, height, x anchor, y anchor}, frames {module, flags}, animations {frame count, first frame}
	static byte[] bsprite(int format, int[][] palettes, int[][] modules, byte[][] pixels, int[][] frames, int[][] anims)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		le(out, format);
		le(out, 0);
		out.write(palettes.length);
		out.write(palettes[0].length);
		for (int[] palette : palettes)
			for (int c : palette)
				le(out, c);
		le(out, modules.length);
		for (int[] m : modules)
			for (int b : m)
				out.write(b);
		for (byte[] p : pixels)
		{
			le(out, p.length);
			out.write(p, 0, p.length);
		}
		le(out, frames.length);
		for (int[] f : frames)
			out.write(new byte[] {(byte) f[0], 0, (byte) f[1], 0}, 0, 4);
		le(out, anims.length);
		for (int[] a : anims)
		{
			le(out, a[0]);
			le(out, a[1]);
		}
		return out.toByteArray();
	}

	static SpriteFont sprite(int format, int[][] palettes, int[][] modules, byte[][] pixels, int[][] frames, int[][] anims)
	{
		SpriteFont s = new SpriteFont();
		s.loadData(bsprite(format, palettes, modules, pixels, frames, anims), 0);
		return s;
	}

	// modules 0 (space 4, line 10, spacing 1) to 'C' (35), 5x8 but 'B' 6x8, one byte a pixel of ink 1
	static SpriteFont font()
	{
		int[][] modules = new int[36][];
		byte[][] pixels = new byte[36][];
		for (int i = 0; i < 36; i++)
		{
			modules[i] = i == 0 ? new int[] {4, 10, 1, 0} : new int[] {i == 34 ? 6 : 5, 8, 0, 0};
			pixels[i] = new byte[modules[i][0] * modules[i][1]];
			Arrays.fill(pixels[i], (byte) 1);
		}
		SpriteFont f = sprite(22018, new int[][] {{0, 0xFFFF}}, modules, pixels, new int[0][], new int[0][]);
		f.isFont = true;
		return f;
	}

	// module 0 two pixels red, green; 1 blue 3x2; 2 green 4x3; frame 1 flagged 128 (mirrored)
	static SpriteFont animated()
	{
		return sprite(22018, new int[][] {{0, 0xFF00, 0xF0F0, 0xF00F}, {0, 0xF00F, 0xFF00, 0xF0F0}},
				new int[][] {{2, 1, 0, 0}, {3, 2, 0, 0}, {4, 3, 0, 0}},
				new byte[][] {{1, 2}, {3, 3, 3, 3, 3, 3}, {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}},
				new int[][] {{0, 0}, {0, 128}, {1, 0}, {2, 0}}, new int[][] {{2, 0}, {1, 3}});
	}

	@Test
	public void gameShowsTextAndSprite()
	{
		Game game = new Game();
		int w = game.getWidth();
		Graphics g = canvas(w, game.getHeight());
		game.paint(g);
		// "SPRITE FONT" is 74 pixels wide, centred at the top
		assertEquals(0, rgb(1, 1));
		assertEquals(WHITE, rgb(w / 2 - 37, 9));
		assertEquals(WHITE, rgb(w / 2 + 36, 9));
		assertEquals(0, rgb(w / 2 + 37, 9));
		assertEquals(RED, rgb(w / 2, game.getHeight() / 2));
	}

	@Test
	public void loadsResourcesAndSurvivesMissingOnes() throws Exception
	{
		SpriteFont f = new SpriteFont("/font", 0, 0, true, false, false);
		assertTrue(f.isFont);
		assertEquals(512, f.pixelFormat);
		assertArrayEquals(new int[] {0, 0xFFFF}, f.palettes[0]);
		assertEquals(84 * 4, f.moduleData.length);
		assertEquals(6, f.imageData[33].length);
		SpriteFont s = new SpriteFont();
		s.loadSprite("/sprite", true, false, false);
		assertEquals(12, s.frameData.length);
		assertArrayEquals(new short[] {3, 0}, s.animData);

		SpriteFont missing = new SpriteFont();
		missing.loadSprite("/missing", true, false, false);
		assertNull(missing.moduleData);

		// a stream that hands out 100 bytes a read, as a jar's can, still loads whole, as does a file over 56000 bytes
		byte[] big = bsprite(22018, new int[][] {{0, 0xFF00}}, new int[][] {{160, 180, 0, 0}, {160, 180, 0, 0}},
				new byte[][] {new byte[160 * 180], new byte[160 * 180]},
				new int[][] {{0, 0}}, new int[][] {{1, 0}});
		ClassLoader loader = new ClassLoader(getClass().getClassLoader())
		{
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				if (!name.equals("SpriteFont"))
					return super.loadClass(name, resolve);
				Class<?> c = findLoadedClass(name);
				if (c != null)
					return c;
				try
				{
					byte[] b = Files.readAllBytes(Paths.get("target/classes/SpriteFont.class"));
					return defineClass(name, b, 0, b.length);
				} catch (IOException ex)
				{
					throw new ClassNotFoundException(name, ex);
				}
			}

			public InputStream getResourceAsStream(String name)
			{
				return new FilterInputStream(name.equals("big.bsprite") ? new ByteArrayInputStream(big) : super.getResourceAsStream(name))
				{
					public int read(byte[] b, int off, int len) throws IOException
					{
						return super.read(b, off, Math.min(len, 100));
					}
				};
			}
		};
		Class<?> c = loader.loadClass("SpriteFont");
		Object chunked = c.newInstance();
		c.getMethod("load", String.class, boolean.class).invoke(chunked, "/sprite", false);
		assertArrayEquals(new short[] {3, 0}, (short[]) c.getField("animData").get(chunked));
		c.getMethod("load", String.class, boolean.class).invoke(chunked, "/big", false);
		assertArrayEquals(new short[] {1, 0}, (short[]) c.getField("animData").get(chunked));
	}

	@Test
	public void drawsTextAtItsAdvancesAndAnchors()
	{
		SpriteFont f = font();
		canvas(120, 40);
		f.drawString(null, "AB", 10, 10, 0);
		assertEquals(WHITE, rgb(14, 10));
		assertEquals(BG, rgb(15, 10));
		assertEquals(WHITE, rgb(16, 17));
		assertEquals(BG, rgb(22, 10));
		// 12 wide: HCENTER moves it 6 left, RIGHT 12
		f.drawString(null, "AB", 50, 20, Graphics.HCENTER);
		assertEquals(BG, rgb(43, 20));
		assertEquals(WHITE, rgb(44, 20));
		f.drawString(null, "AB", 100, 30, Graphics.RIGHT);
		assertEquals(BG, rgb(87, 30));
		assertEquals(WHITE, rgb(99, 30));
		assertEquals(BG, rgb(100, 30));

		f.palettes[0][1] = 0xF00F;
		canvas(40, 10);
		// 6 switches to opaque black
		f.drawString(null, "A\u0001A\u0006A", 0, 0, 0);
		assertEquals(BLUE, rgb(0, 0));
		assertEquals(WHITE, rgb(6, 0));
		assertEquals(0, rgb(12, 0));
		assertEquals(0xF00F, f.palettes[0][1]);
	}

	@Test
	public void measuresTextAndFont()
	{
		SpriteFont f = font();
		assertEquals(12, f.measureWidth("AB"));
		assertEquals(4, f.getWidth());
		assertEquals(10, f.getHeight());
	}

	@Test
	public void wrapsTextAtTheWidth()
	{
		SpriteFont f = font();
		assertEquals("AAA BBB\nCCC", f.wrapText("AAA BBB CCC", 45, "\n"));
		assertEquals("AAA", f.wrapText("AAA", 45, "\n"));
	}

	@Test
	public void drawsAnimationFrames()
	{
		SpriteFont s = animated();
		canvas(40, 10);
		s.drawAnimFrame(0, 10, 5, 0);
		assertEquals(RED, rgb(10, 5));
		assertEquals(GREEN, rgb(11, 5));
		// the frame's flag 128 mirrors its module
		s.drawAnimFrame(1, 20, 5, 0);
		assertEquals(GREEN, rgb(20, 5));
		assertEquals(RED, rgb(21, 5));
		// animation 1 starts at frame 3, module 2
		SpriteFont.currentAnimation = 1;
		s.drawAnimFrame(0, 30, 5, 0);
		SpriteFont.currentAnimation = 0;
		assertEquals(GREEN, rgb(33, 7));
		assertEquals(4, SpriteFont.lastWidth);
		assertEquals(3, SpriteFont.lastHeight);
	}

	@Test
	public void decodesEachPixelFormat()
	{
		int[] palette = new int[201];
		Arrays.fill(palette, 0xF000);
		palette[0] = 0;
		palette[1] = 0xFF00;
		palette[2] = 0xF0F0;
		palette[3] = 0xF00F;
		palette[200] = 0xFFFF;
		// format, width, height, pixels, the colours of the first row
		Object[][] cases = {
			{512, 5, 7, new byte[] {(byte) 0xA0, 0, 0, 0, 0}, new int[] {RED, BG, RED, BG}},
			{1024, 4, 1, new byte[] {0x1B}, new int[] {BG, RED, GREEN, BLUE}},
			{5632, 4, 1, new byte[] {0x01, 0x23}, new int[] {BG, RED, GREEN, BLUE}},
			{22018, 4, 1, new byte[] {0, 1, 3, (byte) 200}, new int[] {BG, RED, BLUE, WHITE}},
			{9985, 4, 1, new byte[] {0, (byte) 0x82, 2, 3}, new int[] {BG, GREEN, GREEN, BLUE}},
		};
		for (Object[] t : cases)
		{
			SpriteFont s = sprite((Integer) t[0], new int[][] {palette}, new int[][] {{(Integer) t[1], (Integer) t[2], 0, 0}},
					new byte[][] {(byte[]) t[3]}, new int[0][], new int[0][]);
			canvas(8, 8);
			s.drawModule(0, 0, 0, 0);
			int[] expected = (int[]) t[4];
			for (int x = 0; x < expected.length; x++)
				assertEquals("format " + t[0] + " pixel " + x, expected[x], rgb(x, 0));
		}
	}

	static int freeSlots()
	{
		int n = 0;
		for (boolean free : Game.cacheSlotFree)
			n += free ? 1 : 0;
		return n;
	}

	@Test
	public void cachesModulesOfGameSprites()
	{
		SpriteFont s = animated();
		Game.sprites[2] = s;
		Game.state = 5;
		int free = freeSlots();
		canvas(20, 10);
		s.drawModule(1, 0, 0, 0);
		assertEquals(free - 1, freeSlots());
		// the cached pixels keep the palette they were decoded with
		s.currentPalette = 1;
		s.drawModule(1, 10, 0, 0);
		assertEquals(BLUE, rgb(10, 0));
		s.clearCache();
		assertEquals(free, freeSlots());
		s.drawModule(1, 10, 0, 0);
		assertEquals(GREEN, rgb(10, 0));
		s.clearCache();
	}

	@Test
	public void drawsInTheCurrentPalette()
	{
		SpriteFont s = animated();
		canvas(10, 10);
		s.drawModule(0, 0, 0, 0);
		s.currentPalette = 1;
		s.drawModule(0, 0, 1, 0);
		assertEquals(RED, rgb(0, 0));
		assertEquals(BLUE, rgb(0, 1));
	}
}
