/**
 * Groups five SpriteFont references, each null until it is assigned.
 */
public class SpriteSet
{
	public SpriteFont baseSprite;
	public SpriteFont detailSprite;
	public SpriteFont effectSprite;
	public SpriteFont iconSprite;
	public SpriteFont overlaySprite;
}
