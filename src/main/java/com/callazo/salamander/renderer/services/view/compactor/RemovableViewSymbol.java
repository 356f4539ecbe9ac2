/*
 * Holds one symbol entry: a path, the x and y step between repeated copies, and a direction, none
 * of which change after construction. matches accepts the path either as written or with each
 * space encoded as %20.
 */
package com.callazo.salamander.renderer.services.view.compactor;

public class RemovableViewSymbol
{
	private String path;
    // escaped path will have %20 instead of spaces
    private String pathWithPercentTwenties;
	private int moveByX;
	private int moveByY;
	private SymbolDirection direction;

	public enum SymbolDirection
	{
		Horizontal, Vertical
	}

	RemovableViewSymbol(String path, int moveByX, int moveByY, SymbolDirection direction)
	{
		this.path = path;
		this.moveByX = moveByX;
		this.moveByY = moveByY;
		this.direction = direction;
        pathWithPercentTwenties = path == null ? null : path.replaceAll(" ", "%20");
	}

	public String getPath()
	{
		return path;
	}

	public int getMoveByX()
	{
		return moveByX;
	}

	public int getMoveByY()
	{
		return moveByY;
	}

	public SymbolDirection getDirection()
	{
		return direction;
	}

    public boolean matches(String otherPath)
    {
        // For path "a b.png", both "a b.png" and "a%20b.png" match; a null path matches nothing.
        return path != null && (path.equals(otherPath) || pathWithPercentTwenties.equals(otherPath));
    }
}
