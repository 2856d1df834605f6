// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only what SpriteFont calls.
package com.nokia.mid.ui;

public interface DirectGraphics
{
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
