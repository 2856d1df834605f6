/**
 * Holds a single panel SpriteFont reference, which starts out null.
 */
public class Hud
{
	public SpriteFont panelSprite;
}
