package ri.core.panel;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.LinkedList;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
	A border than has several borders, nested one inside the other, starting with the first and
	working inward to the last.  So the first border wraps all the others.
*/


public class MultiBorder extends AbstractBorder
{
	/**
	 * Index 0 is the outermost border. Null entries are allowed and are skipped when painting and
	 * when summing insets, so both stay in step.
	 */
	private LinkedList<Border>	_borders = new LinkedList<Border>();
	private Component	_owner;


	public MultiBorder(Component owner, Border... borders)
	{
		_owner = owner;

		for (Border b : borders)
			_borders.add(b);
	}


	/**
	 * The nested borders need not cover their whole area.
	 */
	@Override
	public boolean isBorderOpaque()
	{
		return false;
	}


	@Override
	public void paintBorder(Component owner, Graphics g, int x, int y, int width, int height)
	{
		int		px = x;
		int		py = y;
		int		pw = width;
		int		ph = height;
		
		Insets		nextInsets;
		
		// Each border paints inside the rectangle left by the insets of the borders before it. For
		// example, with an outer border of 5 px on every side, the next one is painted at x+5 and
		// width−10.
		for (Border border : _borders)	
		{
			if (border == null)			// this indicates a null border (means designer wants empty space) 
				continue;
			
			border.paintBorder(owner, g, px, py, pw, ph);
			nextInsets = border.getBorderInsets(owner);
			px += nextInsets.left;
			py += nextInsets.top;
			pw = pw - nextInsets.right - nextInsets.left;
			ph = ph - nextInsets.bottom - nextInsets.top;
		}
	}


	@Override
	public Insets getBorderInsets(Component owner, Insets insets)
	{
		// The caller's Insets is overwritten in place and returned, so it is zeroed before the
		// sums are added.
		insets.bottom = 0;
		insets.right = 0;
		insets.left = 0;
		insets.top = 0;

		for (Border border : _borders)
		{
			if (border == null)			// null indicates we want empty space 
				continue;

			Insets nextInsets = border.getBorderInsets(owner);
			insets.top += nextInsets.top;
			insets.left += nextInsets.left;
			insets.right += nextInsets.right;
			insets.bottom += nextInsets.bottom;
		}

		return insets;
	}
	

	public int getBorderCnt()
	{
		return _borders.size();
	}

	public Border getBorder(int n)
	{
		return _borders.get(n);
	}


	/**
		Add a new inner border, inside all other borders, ie, innermost border.
	*/

	public void addInner(Border border, boolean repaint)
	{
		_borders.add(border);
		// Invalidating makes layout pick up the new total insets before any repaint.
		_owner.invalidate();
		if (repaint)
			_owner.repaint();
	}
	
	/**
		Adds a new outermost border ie, wrapping all other borders.
	*/

	public void addOuter(Border border, boolean repaint)
	{
		_borders.addFirst(border);
		_owner.invalidate();
		if (repaint)
			_owner.repaint();
	}


	/**
		Sets the nominated border to the desired settings.  If null, the border will still be created, and the
		user will consider this to be a null border (meaning paint some empty space for this border).

		If a border already exists at this number, it will be overwritten.
	*/

	public void setBorder(int n, Border border, boolean repaint)
	{
		// For example, with one border and n=3, slots 1 and 2 become null before slot 3 is set.
		while (n >= _borders.size())
			_borders.add(null);			// fill slots with null until it's the right size to accept the requested border

		_borders.set(n, border);
		_owner.invalidate();
		if (repaint)
			_owner.repaint();
	}


	/**
		Remove the nth border, numbering borders starting from 0 as outermost border.
		If n < 0 or >= numberOfBorders, the last border will be removed.
	*/

	public void removeBorder(int n, boolean repaint)
	{
		// On an empty list n becomes −1, and LinkedList.remove then throws
		// IndexOutOfBoundsException, so the list must not be empty.
		if (n < 0 || n >= _borders.size())
			n = _borders.size() - 1;

		_borders.remove(n);
		_owner.invalidate();
		if (repaint)
			_owner.repaint();
	}
	
	public void clearBorders(boolean repaint)
	{
		_borders.clear();
		_owner.invalidate();
		if (repaint)
			_owner.repaint();
	}
	
	
	/**
		@return the minimum width of the title needed, using the default owner for calculating fw & ht
	*/

	public int getMinTitleWidth(Font font)
	{
		return getMinTitleWidth(font, _owner);
	}

	/**
		@return the minimum width of the title needed, using the owner passed
	*/

	public int getMinTitleWidth(Font font, Component owner)
	{
		// Only TitledBorder entries count, so with none the result is 0.
		double	widest = 0d;
		
		for (Border inBorder : _borders)
		{
			if (inBorder instanceof TitledBorder)
			{
				String		text = ((TitledBorder)inBorder).getTitle();

				double		wd;
				try {
					FontMetrics	fontMetrics = owner.getFontMetrics(font);
					wd = fontMetrics.stringWidth(text);
				} catch (Exception e) {
					// The fallback allows 8 px per character.
					wd = text.length() * 8;		// just a guess
					System.out.println("Error calculating title width for "+font+": "+e);
				}
	
				if (wd > widest)
					widest = wd;
			}
		}
		
		// Adds 20% and rounds, so a 100 px title gives 120.
		widest *= 1.2d;
		
		return (int)(widest + 0.5d);
	}
	
	
	@Override
	public String toString()
	{
		StringBuilder	sb = new StringBuilder();
		
		boolean	gotFirst = false;
		
		for (Border border : _borders)
		{
			if (gotFirst)
				sb.append(", ");
			gotFirst = true;
			
			if (border == null)
			{
				sb.append("null");
				continue;
			}
			
			String nm = border.getClass().getName();
			int p = nm.lastIndexOf('.');
			if (p >= 0)
				nm = nm.substring(p + 1);
	
			// The simple class name is cut at "Border". A TitledBorder titled "Name" prints as
			// "Titled(Name)", and a null entry prints as "null".
			p = nm.indexOf("Border");
			if (p >= 0)
				nm = nm.substring(0, p);
				
			if (border instanceof TitledBorder)
			{
				String title = ((TitledBorder)border).getTitle();
				nm = nm +"("+title+")";
			}
				
			sb.append(nm); 
		}
		
		return sb.toString();
	}
}
