package mojo;

public final class Rect extends ComparableBase
{
	public int left;
	public int top;
	public int right;
	public int bottom;
	
	public final void set(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		if (!(obj instanceof Rect)) return false;
		Rect other = (Rect) obj;
		// instanceof rejects null. Equality requires all four edges to match.
		return this == other ||
			left == other.left && top == other.top &&
			right == other.right && bottom == other.bottom;
	}
	
	public final void offset(int dx, int dy)
	{
		left += dx;
		top += dy;
	}
	
	/**
	 * True when r, held as left, top, width (right) and height (bottom), overlaps the box
	 * left..right, top..bottom. Edges count, as in IntRect.overlaps.
	 */
	public static boolean intersects(Rect r, int left, int top, int right, int bottom)
	{
		return r.left <= right && r.left + r.right >= left && r.top <= bottom && r.top + r.bottom >= top;
	}
}
