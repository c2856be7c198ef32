/*
 * Checks the degree-1 least-squares fit of Interpolate: the forward and inverse values on an exact
 * line, the equation text and the correlation, a noisy fit, and input whose x values are all
 * equal.
 */
package ri.core.math.spline;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class InterpolateTest
{
	@Test
	void fitsLeastSquaresLine()
	{
		Interpolate fit = new Interpolate(new double[] {1, 2, 3, 4}, new double[] {3, 5, 7, 9}, 1);
		assertEquals(11.0, fit.calcY(5), 1e-9);
		assertEquals(2.5, fit.calcX(6), 1e-9);
		assertEquals("y = 2.0X + 1.0", fit.getFunctionDescription());
		assertEquals(1.0, fit.getCorrellationCoeff(), 1e-9);

		fit = new Interpolate(new double[] {1, 2, 3, 4, 5}, new double[] {2, 4, 5, 8, 10}, 1);
		// Mean x is 3 and mean y is 5.8, so the slope is 20 / 10 = 2 and the intercept is -0.2,
		// which gives y(6) = 12 - 0.2 = 11.8.
		assertEquals(11.8, fit.calcY(6), 1e-9);
		assertTrue(fit.getCorrellationCoeff() > 0.98 && fit.getCorrellationCoeff() < 1.0);

		// all x equal: no line
		fit = new Interpolate(new double[] {2, 2}, new double[] {1, 5}, 1);
		assertEquals(0.0, fit.calcX(3), 0.0);
	}
}
