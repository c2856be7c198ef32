package ri.core.math.spline;

/**
	Natural cubic spline through a set of points whose x values strictly increase.
*/

public class CSpline
{
	private final double[] _x;
	private final double[] _y;
	/** second derivatives at the points (0 at both ends: natural spline) */
	private final double[] _m;

	/**
	 * @throws IllegalArgumentException when the lengths differ, there are fewer than 2 points, or
	 *         the x values do not strictly increase.
	 */
	public CSpline(double[] x, double[] y)
	{
		if (x == null || y == null || x.length != y.length)
			throw new IllegalArgumentException("x and y must have the same length");
		int n = x.length;
		if (n < 2)
			throw new IllegalArgumentException("need at least 2 points");
		for (int i = 1; i < n; i++)
		{
			if (!(x[i] > x[i-1]))
				throw new IllegalArgumentException("x values must strictly increase (x[" + i + "]=" + x[i] + ")");
		}
		_x = x.clone();
		_y = y.clone();
		_m = new double[n];

		// tridiagonal system for the inner second derivatives (Thomas algorithm)
		double[] c = new double[n];
		double[] d = new double[n];
		for (int i = 1; i < n-1; i++)
		{
			double h0 = _x[i] - _x[i-1];
			double h1 = _x[i+1] - _x[i];
			double a = h0;
			double b = 2 * (h0 + h1);
			double r = 6 * ((_y[i+1] - _y[i]) / h1 - (_y[i] - _y[i-1]) / h0);
			double denom = b - a * c[i-1];
			c[i] = h1 / denom;
			d[i] = (r - a * d[i-1]) / denom;
		}
		for (int i = n-2; i >= 1; i--)
			_m[i] = d[i] - c[i] * _m[i+1];
	}

	/** @throws IllegalArgumentException when x is outside [x0, xn]. */
	private double eval(double x)
	{
		int n = _x.length;
		if (x < _x[0] || x > _x[n-1])
			throw new IllegalArgumentException("x=" + x + " outside [" + _x[0] + ", " + _x[n-1] + "]");
		int i = 0;
		while (i < n-2 && x > _x[i+1])
			i++;
		double h = _x[i+1] - _x[i];
		double a = (_x[i+1] - x) / h;
		double b = (x - _x[i]) / h;
		return a * _y[i] + b * _y[i+1] + ((a*a*a - a) * _m[i] + (b*b*b - b) * _m[i+1]) * h * h / 6;
	}

	/** y at x, rounded (round true) or truncated; throws IllegalArgumentException outside the range. */
	public int evalToInt(int x, boolean round)
	{
		double y = eval(x);
		return round ? (int)Math.round(y) : (int)y;
	}
}
