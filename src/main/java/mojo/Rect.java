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
}
