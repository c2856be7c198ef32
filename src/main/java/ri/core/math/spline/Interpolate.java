package ri.core.math.spline;

/**
	Fits a straight line to points by least-squares linear regression.
*/

public class Interpolate 
{

	/**
	 * Determinants at or below this are treated as zero, and coefficients this small are left out
	 * of the printed function.
	 */
	static private final double	DBL_EPSILON = 1e-13;

	/**
	 * Running sums that the closed-form least-squares formulas use, so the points themselves are
	 * never kept.
	 */
	double	_sumX, _sumY, _sumXY, _sumX2, _sumY2;
	double	_coefD, _coefC;		// determination coeff, correlation coeff
	double	_stdError;
	
	/**
	 * _c[i] multiplies x^i.
	 */
	double[]	_c;
	int			_n;
	int			_degree = -1;

	public Interpolate(double[] x, double[] y, int degree)
	{
		_degree = degree;
		_c = new double[degree + 1];
		_sumY2 = _sumX2 = _sumXY = _sumY = _sumX = 0;
		_n = 0;
		sumIn(x, y);
		calculateCoefficients();
	}


	/**
		Calculate the linear regression coefficients.  (Called internally, should not need to be
		called manually by the user).
	*/

	public void calculateCoefficients() 
	{
		// This is n·Σx² − (Σx)². It is zero when there are no points, one point, or all x are
		// equal, and then every result is zeroed.
		double	denominator = _n * _sumX2 - _sumX * _sumX;
		if (Math.abs(denominator) <= DBL_EPSILON) 
		{
			_stdError = _coefC = _coefD = 0;
			for (int i = 0; i <= _degree; i++) 
				_c[i] = 0;
		} else 
		{
			// For x={1,2,3,4}, y={2,5,5,8}: denominator=20, slope=(236−200)/20=1.8 and
			// intercept=(20−18)/4=0.5.
			_c[1] = (_n * _sumXY - _sumY * _sumX) / denominator;
			_c[0] = (_sumY - _c[1] * _sumX) / _n;
			double explainedSS = _c[1] * (_sumXY - _sumX * _sumY / _n);
			double totalSS = _sumY2 - _sumY * _sumY / _n;
			
			
			double residualSS = totalSS - explainedSS;
			// In the same example explainedSS=16.2 and totalSS=18, so D=0.9 and C=√0.9≈0.949. C is a
			// square root, so it is never negative.
			_coefD = (Math.abs(totalSS) <= DBL_EPSILON) ? 0 : explainedSS / totalSS;
			_coefC = Math.sqrt(_coefD);
			// With two points the line passes through both, and n−2 would divide by zero.
			if (_n == 2)
				_stdError = 0;
			else
				_stdError = Math.sqrt(residualSS / (_n - 2));
		}
	}


	public double calcX(double y) 
	{
		// A zero slope gives no single x for a given y.
		if (_c[1] == 0)
			return 0;
		else
			return (y - _c[0]) / _c[1];
	}


	public double calcY(double x) 
	{
		if (_degree < 0)
			return 0;
		double y = 0;
		double xn = 1;
		// The last term is added after the loop so xn is not raised one extra time. With degree 1,
		// calcY(5)=0.5+1.8·5=9.5.
		for (int i = 0; i < _degree; i++) 
		{
			y += _c[i] * xn;
			xn *= x;
		}
		y += _c[_degree] * xn;
		return y;
	}

	public double getCorrellationCoeff() { return _coefC; }
	public double getDeterminationCoeff() { return _coefD; }


	/**
		Return a String description of the linear line resultant from the summed-in values.
	*/

	public String getFunctionDescription() 
	{
		if (_degree<0)
			return "Error";
		StringBuilder sb = new StringBuilder();
		sb.append("y = ");
		boolean firstTime = true;
		// Terms run from the highest power down, giving "y = 1.8X + 0.5". If every coefficient is
		// within epsilon, the result is just "y = ".
		for (int i = _degree; i >= 0; i--) 
		{
			if (Math.abs(_c[i]) > DBL_EPSILON) 
			{
				if (firstTime)
					firstTime = false;
				else
					sb.append(" + ");
				sb.append(Double.toString(_c[i]));
				if (i == 1)
					sb.append("X");
				else if (i > 1)
					sb.append("X^").append(Integer.toString(i));
			}
		}
		return sb.toString();
	}

	public double getStdError() { return _stdError; }


	// test
	public static void main(String[] args) 
	{
		double[] x = { 1, 2, 3, 4 };
		double[] y = { 2, 5, 5, 8 };
		double[] t = { 2, 5, 5.3, 8, 16 };

		Interpolate ip = new Interpolate(x,y,1);
		System.out.println("Interpolation Function: ["+ip.toString()+"]");
		for (int i=0; i<t.length; i++)
			System.out.println(Double.toString(t[i])+" \t=> "+ip.calcY(t[i]));
	}


	/**
		Add array of x and corresponding y values to the dataset.
	*/

	private void sumIn(double[] x, double[] y) 
	{

		if (x==null || y== null)
			return;

		int xlen = x.length;
		int ylen = y.length;
		
		if (xlen != ylen)
			System.out.println(this.getClass().getName()+".addIn(x,y): Unequal Length arrays input.");

		// Only pairs up to the shorter length are summed, and the extra values are ignored.
		int len = (xlen <= ylen) ? xlen : ylen;
		for (int i = 0; i < len; i++)
			sumIn(x[i], y[i]);
	}


	/**
		Add an (x,y) coord value to the dataSet.
	*/

	private final void sumIn(double xval, double yval) 
	{
	
		_n++;
		_sumX += xval;
		_sumY += yval;
		_sumX2 += xval * xval;
		_sumY2 += yval * yval;
		_sumXY += xval * yval;
	}



	@Override public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getFunctionDescription()).append(", CorrelationCoeff=").append(getCorrellationCoeff()).
				append(", StdErr=").append(getStdError());
		return sb.toString();
	}
}
