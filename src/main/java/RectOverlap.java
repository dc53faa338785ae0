/**
 * Tests whether two rectangles, each given as position and size, strictly overlap; touching edges
 * do not count.
 */
public final class RectOverlap {
	public static final boolean overlaps( int _x, int _y, int _w, int _h, int _xt, int _yt, int _wt, int _ht )
	{
		if( _y + _h > _yt && _y < _yt + _ht &&
			_x + _w > _xt && _x < _xt + _wt )
			return true;
		
		return false;
	}
}
