/*
 * Loads a packed sprite or bitmap-font resource, decodes its palette-indexed module pixels into
 * 16-bit ARGB 4444 arrays and draws them through the Nokia DirectGraphics extension. load reads
 * the resource bytes, and loadData splits them into palettes, per-module size records, module
 * pixel data, frame records and animation rows. drawModule decodes one module per call unless a
 * decoded copy already sits in the slot cache held by Game. The text methods map characters to
 * module indices and take advance widths from the module records, while setAnimation and
 * drawAnimFrame pick a module through the frame records. Much state is static and shared by every
 * instance.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFont
{
	/**
	 * Per-module slot index into Game's shared pixel cache, or -1 when the module holds none.
	 */
	private int[] cacheSlot;
	/**
	 * True for a module whose decoded pixels were stored in the slot named by cacheSlot.
	 */
	private boolean[] isCached;
	public boolean cachingEnabled = false;
	/**
	 * Set only when Game.cacheAll was on at load; drawModule then also requires cacheAll and a
	 * non-negative slot before reading the cache.
	 */
	private boolean globalCache = false;
	/**
	 * Number of modules covered by isCached and cacheSlot; it stays 0 unless caching was enabled
	 * at load, and then clearCache and resetCacheFlags do nothing.
	 */
	private int cacheSize;
	public static int[] pixelBuffer = new int[9216];
	/**
	 * Selects the decoder in drawModule: 512, 1024, 5632 and 22018 hold 1, 2, 4 and 8 bits per
	 * palette index, and 9985 is run-length encoded.
	 */
	public short pixelFormat;
	/**
	 * Up to eight palettes of 16-bit ARGB 4444 colours, indexed by currentPalette.
	 */
	public int[][] palettes;
	public int paletteCount;
	public int currentPalette;
	/**
	 * Four bytes per module: unsigned width, unsigned height, signed x anchor and signed y anchor.
	 * For fonts, module 0 also supplies the space width, line height, letter spacing and baseline.
	 */
	public byte[] moduleData;
	/**
	 * Packed palette indices of each module, in the format named by pixelFormat.
	 */
	public byte[][] imageData;
	/**
	 * Four bytes per frame, with the module index at +0 and flip flags at +2, read by setAnimation
	 * and drawAnimFrame.
	 */
	public byte[] frameData;
	public byte[] rawData;
	/**
	 * Two values per animation; setAnimation uses the second as the index of the animation's first
	 * frame.
	 */
	public short[] animData;
	public boolean hasTransparency;
	public boolean resident;
	public boolean persistent;
	public boolean isFont;
	public boolean active;
	public Image image;
	public int cellWidth;
	public int cellHeight;
	/**
	 * Running sum of the widths of the modules before each one.
	 */
	public int[] moduleOffsets;
	/**
	 * Must be assigned before any draw, because drawModule fetches its DirectGraphics from it.
	 */
	public static Graphics graphics;
	public static DirectGraphics directGraphics = null;
	public static int animTime;
	public static int animFrame;
	public static int lastWidth;
	public static int lastHeight;
	public static int currentAnimation;
	public static int currentModule;
	public static int frameOffset;
	/**
	 * Flip code from 0 to 7, set by getFlip or passed in; bit 0 makes drawModule measure the x
	 * anchor from the right edge.
	 */
	public static int flip;
	/**
	 * Results of updateStringSize, shared by all instances and overwritten by every measurement.
	 */
	public static int textWidth;
	public static int textHeight;
	
	/**
	 * Returns text unchanged when it measures narrower than width. Otherwise it rebuilds the text
	 * word by word, with markerWidth holding the width of the current line, and replaces a word's
	 * leading space with dl once the line would exceed width. Text with no space after its first
	 * character is never split. dl is also appended at the end only when it is the same String
	 * object as the literal "\\".
	 */
	public String wrapText(String text, int width, String dl) {
		String wrappedText = "";
		int wordLength = 1;

		int textWidth = measureWidth(text);
		
		if (textWidth < width) {
			
			if (dl=="\\") {
				text +=dl;
			}			
			return text;
		}	
		
		int spaceIndex = text.indexOf(' ');
		
		if (spaceIndex > 0) {
			
			String markerText = text.substring(0, spaceIndex);
			int markerWidth = measureWidth(markerText);
			
			while (wordLength>0) {
				wrappedText += markerText;
				// markerText becomes the rest of the text from the current space, so when no later
				// space exists it already holds the final word with its space.
				markerText = text.substring(spaceIndex, text.length());
				
				String rest = markerText.substring(1, markerText.length());
				
				// length of the next word including its leading space, 0 if it is the last one
				wordLength = rest.indexOf(' ');
				wordLength++;
				
				if (wordLength > 0) {
					markerText = text.substring(spaceIndex, spaceIndex + wordLength);
				}
				markerWidth += measureWidth(markerText);

				// Example: with width 40, a line of 30 plus " cc" measuring 15 gives 45, so " cc"
				// becomes dl followed by "cc", and the new line width restarts from "cc" alone.
				if (markerWidth > width) {
					// replace the leading space with the line delimiter
					markerText = dl + markerText.substring(1, markerText.length());
					markerWidth = measureWidth(markerText.substring(1, markerText.length()));
				}
				// Only the last word is appended here, because the loop ends after it; earlier
				// words are appended at the top of the next pass.
				if (wordLength <= 0) {
					wrappedText +=markerText;
				}
				// Moves spaceIndex onto the next word's leading space.
				spaceIndex += wordLength;
			}
		}	else {
			wrappedText = text;
		}
		if (dl=="\\") {
			wrappedText+=dl;
		}
		return wrappedText;
	}

	/**
	 * Draws one module at cx, cy, and a negative index keeps the current selection. For fonts,
	 * rotation is used directly as the flip code. For sprites, a positive rotation overrides the
	 * selected frame's flip flags; otherwise getFlip derives the code from the frame record.
	 */
	public void drawAnimFrame(int index, int cx, int cy, int rotation)
	{
		if (isFont)
		{
			if (index >= 0)
				currentModule = index;
			flip = rotation;
			drawModule(currentModule, cx, cy, rotation);
		} else
		{
			// For sprites index is a frame within currentAnimation; for fonts it is a module index.
			if (index >= 0)
				setAnimation(currentAnimation, index);
			// Records the selected module's size in the shared lastWidth and lastHeight.
			lastWidth = moduleData[currentModule * 4] & 0xFF;
			lastHeight = moduleData[(currentModule * 4 + 1)] & 0xFF;
			if (rotation > 0)
			{
				flip = rotation;
			} else
			{
				getFlip(frameData[(frameOffset + 2)]);
			}
			drawModule(currentModule, cx, cy, flip);
		}
	}

	/**
	 * Draws s glyph by glyph from x, with y raised by the baseline stored in module 0; the bits of
	 * mode follow the Graphics anchor constants.
	 */
	public void drawString(Graphics g, String s, int x, int y, int mode)
	{
		int ly = y - moduleData[3];

		// 0x2B is HCENTER 1 + VCENTER 2 + RIGHT 8 + BOTTOM 32, so the string is measured only when
		// one of these anchors needs its size. Example: RIGHT with a 60-pixel string at x 100
		// starts drawing at 40.
		if ((mode & 0x2B) != 0)
		{
			updateStringSize(s);
			if ((mode & Graphics.RIGHT) != 0)
				x -= textWidth;
			else if ((mode & Graphics.HCENTER) != 0)
				x -= textWidth / 2;
			if ((mode & Graphics.BOTTOM) != 0)
				ly -= textHeight;
			else if ((mode & Graphics.VCENTER) != 0)
				ly -= textHeight / 2;
		}
		// With tight spacing each glyph advance below loses 3 pixels, and the start moves right by
		// one pixel per character.
		if (Game.tightSpacing)
			x += s.length();
		int lx = x;
		int ty = ly;
		// The colour codes below overwrite entry 1 of the current palette; restoring it after the
		// loop keeps their effect within this string.
		int savedColor = palettes[currentPalette][1];
		for (int i = 0; i < s.length(); i++)
		{
			int c = s.charAt(i);

			try
			{
				if (c == ' ')
				{
					// A space advances by module 0's width plus the letter spacing, with nothing
					// drawn.
					lx += moduleData[0] + moduleData[2];
				} else if (c == '\n')
				{
					// A newline returns to the start x and steps down by module 0's height.
					lx = x;
					ty += moduleData[1];
				} else if (c < ' ')
				{
					// control characters switch the text colour
					switch (c)
					{
					case 7: 
						setPaletteColor(1, -8947849);
						break;
					case 6: 
						setPaletteColor(1, -16777216);
						break;
					case 5: 
						setPaletteColor(1, -16733696);
						break;
					case 4: 
						setPaletteColor(1, -8925953);
						break;
					case 3: 
						setPaletteColor(1, -8913152);
						break;
					case 2: 
						setPaletteColor(1, -35072);
						break;
					case 1: 
						setPaletteColor(1, -1);
					}

				} else
				{
					// Lower-case ASCII letters share the upper-case glyphs. The listed Latin-1
					// letters in both cases map to modules 59 to 83, code 150 and '-' map to
					// module 13, and any other character maps to its code minus 32, so 'A' (65)
					// draws module 33.
					if ((c >= 97) && (c <= 122))
					{
						c = 65 + (c - 97);
					}
					if ((c == 193) || (c == 225))
						c = 59;
					else if ((c == 211) || (c == 243))
						c = 60;
					else if ((c == 205) || (c == 237))
						c = 61;
					else if ((c == 201) || (c == 233))
						c = 62;
					else if ((c == 218) || (c == 250))
						c = 63;
					else if ((c == 209) || (c == 241))
						c = 64;
					else if (c == 161)
						c = 65;
					else if (c == 191)
						c = 66;
					else if (c == 223)
						c = 67;
					else if ((c == 196) || (c == 228))
						c = 68;
					else if ((c == 214) || (c == 246))
						c = 69;
					else if ((c == 220) || (c == 252))
						c = 70;
					else if (c == 231)
						c = 71;
					else if ((c == 192) || (c == 224))
						c = 72;
					else if ((c == 210) || (c == 242))
						c = 73;
					else if ((c == 204) || (c == 236))
						c = 74;
					else if ((c == 200) || (c == 232))
						c = 75;
					else if ((c == 217) || (c == 249))
						c = 76;
					else if ((c == 194) || (c == 226))
						c = 77;
					else if ((c == 212) || (c == 244))
						c = 78;
					else if ((c == 206) || (c == 238))
						c = 79;
					else if ((c == 202) || (c == 234))
						c = 80;
					else if ((c == 219) || (c == 251))
						c = 81;
					else if ((c == 195) || (c == 227))
						c = 82;
					else if ((c == 213) || (c == 245))
						c = 83;
					else if ((c == 150) || (c == '-'))
						c = 13;
					else
						c -= 32;

					drawModule(c, lx, ty, 0);

					// The advance is glyph width minus its x anchor plus letter spacing: width 7,
					// anchor 1 and spacing 1 give 7.
					c *= 4;
					int chw = moduleData[c] & 0xFF;
					int chx = moduleData[(c + 2)];
					int advance = chw - chx + moduleData[2];

					if (Game.tightSpacing)
						advance -= 3;
					lx += advance;
				}
			} catch (Exception ex)
			{
				// A character whose module index lies beyond moduleData is reported here without
				// advancing lx, and drawing goes on with the next character.
				System.out.println("Exception drawing char: " + c + " Found in string: " + s + " at index: " + i);
			}

		}

		palettes[currentPalette][1] = savedColor;
	}

	/**
	 * Fonts report module 0's height as the line height, and sprites report the current module's
	 * height, read unsigned.
	 */
	public int getHeight() {
		return (isFont ? moduleData[1] : moduleData[(currentModule * 4 + 1)]) & 0xFF;
	}

	/**
	 * Returns the widest line of s and also overwrites the shared textWidth and textHeight.
	 */
	public int measureWidth(String s)
	{
		updateStringSize(s);
		return textWidth;
	}

	public int getWidth() {
		return (isFont ? moduleData[0] : moduleData[(currentModule * 4 + 0)]) & 0xFF;
	}

	/**
	 * Reads the resource named s plus ".bsprite" fully into memory and passes it to loadData. A
	 * missing resource or a read failure is printed and leaves every field except persistent as it
	 * was.
	 */
	public void load(String s, boolean persistent)
	{
		this.persistent = persistent;
		try
		{
			InputStream istream = getClass().getResourceAsStream(s + ".bsprite");

			int chunkSize = 56000;
			byte[] buf = new byte[chunkSize];
			// Reads until the stream ends, growing the buffer by 56000 bytes each time it fills.
			int nb = 0;
			for (int n; (n = istream.read(buf, nb, buf.length - nb)) > 0; )
			{
				nb += n;
				// Growing as soon as the buffer fills keeps the requested length above zero, so
				// the loop ends only when read reports the end of the stream.
				if (nb == buf.length)
				{
					byte[] more = new byte[nb + chunkSize];
					System.arraycopy(buf, 0, more, 0, nb);
					buf = more;
				}
			}
			// An exact-size copy means loadData sees no trailing unused bytes.
			byte[] bfile = new byte[nb];
			System.arraycopy(buf, 0, bfile, 0, nb);
			istream.close();

			buf = null;

			loadData(bfile, 0);
		} catch (Exception ex)
		{
			System.out.println(ex + ": can't load image " + s);
		}

		System.gc();
	}

	/**
	 * The flags are set after load, so the hasTransparency argument replaces the value that
	 * loadData derived from the palettes.
	 */
	public void loadSprite(String s, boolean hasTransparency, boolean b2, boolean resident)
	{
		load(s, b2);
		this.resident = resident;
		this.hasTransparency = hasTransparency;
	}

	/**
	 * This variant stores the cell size but leaves resident and hasTransparency as they were.
	 */
	public void loadFont(String s, int w, int h, boolean hasTransparency, boolean b2, boolean b3)
	{
		load(s, b2);
		isFont = true;
		cellWidth = w;
		cellHeight = h;
		System.gc();
	}

	/**
	 * The hasTransparency argument replaces the value loadData derived; cellWidth and cellHeight
	 * are not set here.
	 */
	public void loadFontWithFlags(String s, int w, int h, boolean hasTransparency, boolean b2, boolean resident)
	{
		load(s, b2);
		this.resident = resident;
		this.hasTransparency = hasTransparency;
		isFont = true;
		System.gc();
	}

	/**
	 * Parses the sprite bytes from idx onward. Every multi-byte value is 16-bit little-endian, low
	 * byte first, so the bytes 0x00 0x02 read as 512.
	 */
	public void loadData(byte[] a, int idx) {
		try
		{
			System.gc();
			pixelFormat = (short)((a[(idx++)] & 0xFF) + ((a[(idx++)] & 0xFF) << 8));
			// The flags word is read here only to move past it.
			short flags = (short)((a[(idx++)] & 0xFF) + ((a[(idx++)] & 0xFF) << 8));
			paletteCount = a[(idx++)] & 0xFF;
			int ncolours = a[(idx++)] & 0xFF;
			// There is room for eight palettes; a larger count throws, and the catch below ends
			// parsing.
			palettes = new int[8][];
			for (int i = 0; i < paletteCount; i++)
			{
				palettes[i] = new int[ncolours];
				for (int j = 0; j < ncolours; j++)
				{
					int rgb = (a[(idx++)] & 0xFF) + ((a[(idx++)] & 0xFF) << 8);
					palettes[i][j] = rgb;
					// any colour that is not fully opaque marks the sprite as transparent
					if ((rgb & 0xF000) != 61440)
						hasTransparency = true;
				}
			}
			// Module count; each module owns a four-byte record in moduleData and a
			// length-prefixed pixel block.
			int nmaps = (short)((a[(idx++)] & 0xFF) + ((a[(idx++)] & 0xFF) << 8));

			moduleOffsets = new int[nmaps];
			moduleData = new byte[nmaps * 4];
			System.arraycopy(a, idx, moduleData, 0, moduleData.length);

			idx += moduleData.length;
			imageData = new byte[nmaps][];
			int totalsz = 0;

			// Caching is enabled for sprites with fewer than 36 modules, or for every sprite when
			// Game.cacheAll is set; otherwise no cache arrays are created here.
			if ((nmaps < 36) || (Game.cacheAll))
			{
				cacheSize = nmaps;

				globalCache = false;
				if (Game.cacheAll)
					globalCache = true;

				isCached = new boolean[nmaps];
				cacheSlot = new int[nmaps];

				cachingEnabled = true;
			}

			for (int i = 0; i < nmaps; i++)
			{
				if (cachingEnabled)
				{
					// Every module starts out with no cache slot.
					isCached[i] = false;
					cacheSlot[i] = -1;
				}

				int imgsz = (short)((a[(idx++)] & 0xFF) + ((a[(idx++)] & 0xFF) << 8));
				imageData[i] = new byte[imgsz];
				System.arraycopy(a, idx, imageData[i], 0, imgsz);
				idx += imgsz;
				moduleOffsets[i] = totalsz;
				totalsz += moduleData[(i * 4)];
			}

			// Frame records follow; a count of zero leaves frameData unassigned.
			int nframeinfo = (short)((a[(idx++)] & 0xFF) + ((a[(idx++)] & 0xFF) << 8));
			if (nframeinfo > 0)
			{
				frameData = new byte[nframeinfo * 4];
				System.arraycopy(a, idx, frameData, 0, frameData.length);
				idx += frameData.length;
			}

			// Animation rows follow as pairs of 16-bit values; a count of zero leaves animData
			// unassigned.
			int nrows = (short)((a[(idx++)] & 0xFF) + ((a[(idx++)] & 0xFF) << 8));

			if (nrows > 0)
			{
				animData = new short[nrows * 2];

				for (int i = 0; i < nrows; i++)
				{
					animData[(i * 2 + 0)] = ((short)((a[(idx++)] & 0xFF) + ((a[(idx++)] & 0xFF) << 8)));
					animData[(i * 2 + 1)] = ((short)((a[(idx++)] & 0xFF) + ((a[(idx++)] & 0xFF) << 8)));
				}
			}

			// Any exception ends parsing, leaving the fields set so far.
			System.gc();
		} catch (Exception ex)
		{
			System.out.println(ex + ": can't load data");
		}
	}

	/**
	 * Maps a frame's flip flag byte to a flip code and also stores it in the static flip: 64 gives
	 * 3, 128 gives 2, 192 gives 1 and anything else gives 0.
	 */
	public static int getFlip(int flags)
	{
		switch (flags & 0xFF)
		{
		case 64: 
			flip = 3;
			break;
		case 128: 
			flip = 2;
			break;
		case 192: 
			flip = 1;
			break;
		default: 
			flip = 0;
		}

		return flip;
	}

	/**
	 * Draws module imageidx with its anchor at cx, cy. It returns without drawing when there is no
	 * module data, the index is out of range, the module is empty, or its rectangle lies wholly
	 * outside the clip. Cached pixels are used when present; otherwise the module is decoded
	 * through the current palette and, for some sprites, stored in the cache. Any exception is
	 * swallowed.
	 */
	public void drawModule(int imageidx, int cx, int cy, int flip)
	{
		directGraphics = DirectUtils.getDirectGraphics(graphics);

		graphics.translate(0, 0);

		try
		{
			if (moduleData == null)
				return;
			if ((imageidx < 0) || (imageidx >= moduleData.length / 4))
				return;

			int baseidx = imageidx * 4;

			int imgWidth = moduleData[(baseidx + 0)] & 0xFF;
			int imgHeight = moduleData[(baseidx + 1)] & 0xFF;

			if ((imgWidth <= 0) || (imgHeight <= 0))
			{
				return;
			}

			// With flip bit 0 set, the x anchor counts from the right edge: width 20 and anchor 4
			// put the left edge at cx - 16.
			int imgX = cx - ((flip & 0x1) != 0 ? imgWidth - moduleData[(baseidx + 2)] : moduleData[(baseidx + 2)]);
			int imgY = cy - moduleData[(baseidx + 3)];

			if ((imgX + imgWidth < graphics.getClipX()) || (imgY + imgHeight < graphics.getClipY()) || (imgX >= graphics.getClipX() + graphics.getClipWidth()) || (imgY >= graphics.getClipY() + graphics.getClipHeight())) {
				return;
			}

			// draw from the shared pixel cache when this module is already decoded there
			if ((((!globalCache) || ((globalCache) && (Game.cacheAll) && (cacheSlot[imageidx] >= 0))) && 
					(cachingEnabled) && 
					(isCached[imageidx]) && 
					(Game.pixelCache[cacheSlot[imageidx]] != null) && 
					(!Game.cacheSlotFree[cacheSlot[imageidx]]))) {
				// The transform values add FLIP_HORIZONTAL (8192) to a rotation in degrees, so
				// 8372 is 8192 + 180, and 4444 selects 16-bit ARGB 4444 pixels.
				int t = 0;
				
				// DirectGraphics flip and rotation flags
				switch (flip)
				{
				case 3: t = 180; break;
				case 7: t = 8282; break;
				case 6: t = 270; break; 
				case 5: t = 90; break;
				case 4: t = 8462; break;
				case 2: t = 8192; break; 
				case 1: t = 8372; break;				
				case 0: t = 0;
				}
				// The cached array is drawn at the size it was stored with.
				int w = Game.cacheWidth[cacheSlot[imageidx]];
				int h = Game.cacheHeight[cacheSlot[imageidx]];
				directGraphics.drawPixels(Game.pixelCache[cacheSlot[imageidx]], true, 0, w, imgX, imgY, w, h, t, 4444);

				return;
			}

			// Palette colours are narrowed to shorts so that decoded pixels can go straight to
			// drawPixels.
			short[] pels1 = new short[palettes[currentPalette].length];
			for (int i = 0; i < palettes[currentPalette].length; i++)
			{
				pels1[i] = ((short)palettes[currentPalette][i]);
			}

			// Rounds the pixel count past the next multiple of eight, as format 512 writes eight
			// pixels a byte: 10 pixels give 17 entries, 16 give 17.
			int j = imgWidth * imgHeight;

			while (j++ % 8 != 0);
			short[] pels2 = new short[j];
			short pi;
			// An unrecognised format leaves every pixel zero, and zero alpha draws nothing.
			if (pixelFormat == 512)
			{
				// One bit per pixel, high bit first, so only palette entries 0 and 1 are
				// reachable.
				byte[] bits = imageData[imageidx];
				int idx2 = 0;
				int idx1 = 0;

				while (idx1 < imgWidth * imgHeight)
				{
					pels2[(idx1++)] = pels1[(bits[idx2] >> 7 & 0x1)];
					pels2[(idx1++)] = pels1[(bits[idx2] >> 6 & 0x1)];
					pels2[(idx1++)] = pels1[(bits[idx2] >> 5 & 0x1)];
					pels2[(idx1++)] = pels1[(bits[idx2] >> 4 & 0x1)];
					pels2[(idx1++)] = pels1[(bits[idx2] >> 3 & 0x1)];
					pels2[(idx1++)] = pels1[(bits[idx2] >> 2 & 0x1)];
					pels2[(idx1++)] = pels1[(bits[idx2] >> 1 & 0x1)];
					pels2[(idx1++)] = pels1[(bits[idx2] & 0x1)];
					idx2++;
				}
			} else if (pixelFormat == 1024)
			{
				// Two bits per pixel, high pair first.
				byte[] bits = imageData[imageidx];
				int idx2 = 0;
				int idx1 = 0;

				while (idx1 < imgWidth * imgHeight)
				{
					pels2[(idx1++)] = pels1[(bits[idx2] >> 6 & 0x3)];
					pels2[(idx1++)] = pels1[(bits[idx2] >> 4 & 0x3)];
					pels2[(idx1++)] = pels1[(bits[idx2] >> 2 & 0x3)];
					pels2[(idx1++)] = pels1[(bits[idx2] & 0x3)];
					idx2++;
				}
			} else if (pixelFormat == 5632)
			{
				// Four bits per pixel, high nibble first.
				byte[] bits = imageData[imageidx];
				int idx2 = 0;
				int idx1 = 0;

				while (idx1 < imgWidth * imgHeight)
				{
					pi = (short)(bits[idx2] >> 4 & 0xF);
					pels2[(idx1++)] = pels1[pi];
					pi = (short)(bits[idx2] & 0xF);
					pels2[(idx1++)] = pels1[pi];
					idx2++;
				}
			} else if (pixelFormat == 22018)
			{
				// One byte per pixel, read unsigned.
				byte[] bits = imageData[imageidx];
				int idx1 = 0;

				while (idx1 < imgWidth * imgHeight)
				{
					pels2[idx1] = pels1[bits[idx1] & 0xFF];

					idx1++;
				}
			} else if (pixelFormat == 9985)
			{
				// run-length encoded: values above 127 give a repeat count followed by a palette index
				byte[] data = imageData[imageidx];

				int idx3 = 0;
				int from = 0;
				int to = from + imgWidth * imgHeight;
				while (from < to)
				{
					int val = data[(idx3++)] & 0xFF;
					if (val > 127)
					{
						// Example: the bytes 131, 5 write three pixels of palette entry 5, and a
						// single byte 7 writes one pixel of entry 7.
						int rep = val - 128;
						pi = (short)(data[(idx3++)] & 0xFF);
						pi = pels1[pi];
						while (rep-- > 0)
						{
							pels2[(from++)] = pi;
						}
					} else
					{
						pi = (short)val;
						pi = pels1[pi];
						pels2[(from++)] = pi;
					}
				}
			}

			int t1 = 0;
			
			switch (flip)
			{
			case 3: t1 = 180; break;
			case 7: t1 = 8282; break;
			case 6: t1 = 270; break; 
			case 5: t1 = 90; break;
			case 4: t1 = 8462; break;
			case 2: t1 = 8192; break; 
			case 1: t1 = 8372; break;				
			case 0: t1 = 0;
			}
			
			// The scan length equals the width because pels2 rows are packed with no gap.
			directGraphics.drawPixels(pels2, true, 0, imgWidth, imgX, imgY, imgWidth, imgHeight, t1, 4444);

			// only these sprites keep their decoded modules in the shared cache
			if (((this == Game.sprites[2]) || (this == Game.sprites[3]) || 
					(this == Game.sprites[6]) || (this == Game.sprites[7]) || 
					(this == Game.sprites[8]) || 
					(this == Game.fonts[5]) || (this == Game.menuSprite) || 
					(this == Game.symbolSprite) || (this == Game.cursorSprite) || (this == Game.arrowSprite) || 
					(this == Game.buttonSprite) || (this == Game.frameSprite) || 
					(this == Game.hud.panelSprite) || (this == Game.spriteSet.baseSprite) || (this == Game.extraSpriteSet.overlaySprite) || 
					(this == Game.spriteSet.detailSprite) || (this == Game.spriteSet.effectSprite) || (this == Game.spriteSet.iconSprite)) && 
					((Game.state == 5) || (Game.cacheAll)))
			{
				// Only modules covered by the cache arrays are stored. The search takes the first
				// free slot from 0 to 89, or from 90 to 99 when Game.extendedCache is set, and the
				// decoded array itself becomes the slot's contents; when every slot is taken, the
				// module is not cached.
				if ((cachingEnabled) && (imageidx < cacheSize))
				{
					try
					{
						int firstSlot = 0;
						int endSlot = 90;
						if (Game.extendedCache) {
							firstSlot = 90;
							endSlot = 100; }
								
						for (int i = firstSlot; i < endSlot; i++)
						{

							if (Game.cacheSlotFree[i])
							{
								isCached[imageidx] = true;
								cacheSlot[imageidx] = i;
								Game.cacheSlotFree[i] = false;
								Game.cacheWidth[i] = imgWidth;
								Game.cacheHeight[i] = imgHeight;
														
								Game.pixelCache[i] = pels2;
								return;
							}
						}
						return;
					} catch (Exception ex)
					{
						System.out.println("Error on caching..." + ex);
					}
				}
			}
		} catch (Exception ex)
		{
		}
	}

	/**
	 * Returns every slot this sprite holds to Game and clears that slot's pixels and size, so
	 * other sprites can claim it.
	 */
	public void clearCache() {
		for (int i = 0; i < cacheSize; i++)
		{
			isCached[i] = false;
			if (cacheSlot[i] < 0)
				continue;
			Game.cacheSlotFree[cacheSlot[i]] = true;

			Game.pixelCache[cacheSlot[i]] = null;
			Game.cacheWidth[cacheSlot[i]] = 0;
			Game.cacheHeight[cacheSlot[i]] = 0;
			cacheSlot[i] = -1;
		}
	}

	/**
	 * Clears only the per-module flags; cacheSlot and Game's slot bookkeeping stay as they are,
	 * and drawModule decodes these modules again rather than reading the cache.
	 */
	public void resetCacheFlags() {
		for (int i = 0; i < cacheSize; i++)
		{
			isCached[i] = false;
		}
	}

	/**
	 * The animation fields cleared here are static, so resetting one instance also resets the
	 * selection shared with every other instance.
	 */
	public void reset()
	{
		image = null;
		
		rawData = null;
		currentModule = currentAnimation = frameOffset = 0;
		animTime = animFrame = 0;
		active = false;
	}

	/**
	 * Example: the colour 0xFF336699 becomes 0xF369.
	 */
	public void setPaletteColor(int clut, int color) {
		// The palette holds 4444 colours: keep the top four bits of each 8-bit ARGB channel.
		palettes[currentPalette][clut] = color >> 16 & 0xF000 | color >> 12 & 0xF00 | color >> 8 & 0xF0 | color >> 4 & 0xF;
	}

	public SpriteFont()
	{
		reset();
	}

	/**
	 * w and h are not stored, because loadFontWithFlags leaves cellWidth and cellHeight untouched.
	 */
	public SpriteFont(String s, int w, int h, boolean hasTransparency, boolean b2, boolean resident)
	{
		reset();
		loadFontWithFlags(s, w, h, hasTransparency, b2, resident);
	}

	/**
	 * Example: if animation index's second value is 10, frame 2 gives frameOffset (10 + 2) * 4 =
	 * 48 and the module stored at frameData[48]. Fonts always select module 0.
	 */
	public void setAnimation(int index, int frame) {
		if (!isFont)
		{
			frameOffset = (animData[(index * 2 + 1)] + frame) * 4;
			currentModule = frameData[frameOffset];
		} else
		{
			frameOffset = 0;
			currentModule = 0;
		}
	}

	/**
	 * Measures str with the same glyph mapping and advances as drawString. The widest line becomes
	 * textWidth, and textHeight adds module 0's height for every line; control characters other
	 * than newline add no width.
	 */
	public void updateStringSize(String str) {
		textWidth = 0;
		textHeight = moduleData[1];

		int lineWidth = 0;
		for (int j = 0; j < str.length(); j++)
		{
			int chr = str.charAt(j);

			try
			{
				if (chr == 32)
				{
					lineWidth += moduleData[0] + moduleData[2];
				} else if (chr == 10)
				{
					if (lineWidth > textWidth)
						textWidth = lineWidth;
					lineWidth = 0;
					textHeight += moduleData[1];
				} else if (chr >= 32)
				{
					if ((chr >= 97) && (chr <= 122))
					{
						chr = 65 + (chr - 97);
					}
					if ((chr == 193) || (chr == 225))
						chr = 59;
					else if ((chr == 211) || (chr == 243))
						chr = 60;
					else if ((chr == 205) || (chr == 237))
						chr = 61;
					else if ((chr == 201) || (chr == 233))
						chr = 62;
					else if ((chr == 218) || (chr == 250))
						chr = 63;
					else if ((chr == 209) || (chr == 241))
						chr = 64;
					else if (chr == 161)
						chr = 65;
					else if (chr == 191)
						chr = 66;
					else if (chr == 223)
						chr = 67;
					else if ((chr == 196) || (chr == 228))
						chr = 68;
					else if ((chr == 214) || (chr == 246))
						chr = 69;
					else if ((chr == 220) || (chr == 252))
						chr = 70;
					else if (chr == 231)
						chr = 71;
					else if ((chr == 192) || (chr == 224))
						chr = 72;
					else if ((chr == 210) || (chr == 242))
						chr = 73;
					else if ((chr == 204) || (chr == 236))
						chr = 74;
					else if ((chr == 200) || (chr == 232))
						chr = 75;
					else if ((chr == 217) || (chr == 249))
						chr = 76;
					else if ((chr == 194) || (chr == 226))
						chr = 77;
					else if ((chr == 212) || (chr == 244))
						chr = 78;
					else if ((chr == 206) || (chr == 238))
						chr = 79;
					else if ((chr == 202) || (chr == 234))
						chr = 80;
					else if ((chr == 219) || (chr == 251))
						chr = 81;
					else if ((chr == 195) || (chr == 227))
						chr = 82;
					else if ((chr == 213) || (chr == 245))
						chr = 83;
					else if ((chr == 150) || (chr == '-'))
						chr = 13;
					else {
						chr -= 32;
					}
					chr *= 4;
					int chw = moduleData[(chr + 0)] & 0xFF;
					int chx = moduleData[(chr + 2)];
					lineWidth += chw - chx + moduleData[2];
				}
			} catch (Exception ex)
			{

				System.out.println("Exception updating char size: " + chr + " Found in string: " + str + " at index: " + j);
			}
		}

		if (lineWidth > textWidth)
			textWidth = lineWidth;
		// Removes the letter spacing after the last glyph: two glyphs advancing 7 each with
		// spacing 1 measure 13.
		if (textWidth > 0)
			textWidth -= moduleData[2];
	}
}
