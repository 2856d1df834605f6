// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only what SpriteFont calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	/**
	 * Draws ARGB 4444 pixels on g: manipulation is FLIP_HORIZONTAL (8192) and FLIP_VERTICAL
	 * (16384) plus a counter-clockwise rotation in degrees, mirrored first, then rotated.
	 */
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
			{
				int rotation = manipulation & 8191;
				int w = (rotation == 90 || rotation == 270) ? height : width;
				int[] rgb = new int[width * height];
				for (int sy = 0; sy < height; sy++)
				{
					for (int sx = 0; sx < width; sx++)
					{
						int p = pixels[offset + sy * scanlength + sx];
						// each 4-bit channel n widens to n * 0x11
						int argb = transparency ? 0 : 0xFF000000;
						for (int k = 0; k < 16; k += 4)
							argb |= ((p >> k) & 0xF) * 0x11 << (k * 2);
						int mx = (manipulation & 8192) != 0 ? width - 1 - sx : sx;
						int my = (manipulation & 16384) != 0 ? height - 1 - sy : sy;
						if (rotation == 90)
							rgb[(width - 1 - mx) * w + my] = argb;
						else if (rotation == 180)
							rgb[(height - 1 - my) * w + width - 1 - mx] = argb;
						else if (rotation == 270)
							rgb[mx * w + height - 1 - my] = argb;
						else
							rgb[my * w + mx] = argb;
					}
				}
				g.drawImage(Image.createRGBImage(rgb, w, width * height / w, true), x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
