package ri.core.panel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JWindow;

public class PanelUtil 
{
	public static final String FILESEP = System.getProperty("file.separator");
	public static final String PATHSEP = System.getProperty("path.separator");
	
	// -----------------------------------------------------------------------------------------
	// Static data
	// -----------------------------------------------------------------------------------------
	
	private static Robot _robot = null;

	// -----------------------------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------------------------
	
	/**
	 * Enables (or disables) every Component contained by panel c.
	 * 
	 * @param c
	 * @param enable
	 */
	public static void enableComponentsOf(Container c, boolean enable) 
	{
		if (c == null) return;
		Component co;
		
		// Recursion is depth-first and changes children before their containers; c itself is never
		// changed.
		int cnt = c.getComponentCount();
		for (int i=0; i<cnt; i++) {
			co = c.getComponent(i);
			if (co instanceof Container)
				enableComponentsOf((Container)co, enable);
			co.setEnabled(enable);
		}
	}

	
	/**
	 * Show (or hide) every Component contained by panel c.
	 * 
	 * @param c
	 * @param setVisible
	 */
	public static void showComponentsOf(Container c, boolean setVisible) 
	{
		if (c == null) return;
		Component co;
		
		// Same walk as enableComponentsOf; the container passed in keeps its own visibility.
		int cnt = c.getComponentCount();
		for (int i=0; i<cnt; i++) {
			co = c.getComponent(i);
			if (co instanceof Container)
				showComponentsOf((Container)co, setVisible);
			co.setVisible(setVisible);
		}
	}

	
	/**
	 * 'capture' is the screenshot of component 'Co'
	 * 
	 * @param robot
	 * @param co
	 * @return
	 */
	public static BufferedImage getCaptureForComponent(Robot robot, Component co) 
	{
		// The location is taken in screen coordinates, so the component must be showing.
		// Robot throws IllegalArgumentException for zero width or height.
		Point p = co.getLocationOnScreen();
		return robot.createScreenCapture(new Rectangle(p.x, p.y, co.getWidth(), co.getHeight()));
	}


	/**
	 * Write the image to <directory>/<filename>.<formatType> in the given format
	 * 
	 * @param directory
	 * @param filename
	 * @param formatType
	 * @param img
	 * @throws IOException
	 */
	public static void saveImageAsType(String directory, String filename, String formatType,
			BufferedImage img) throws IOException
	{        
		String pathname;
		
		// ---- Create output directory if necessary ----
		if (directory != null && directory.length() != 0) {
			File f = new File(directory);
			f.mkdirs();			
			// Example: ("out", "shot", "png") writes out/shot.png on a system whose separator is
			// "/".
			if (directory.endsWith("/") || directory.endsWith("\\"))
				 pathname = directory+filename;
			else pathname = directory+FILESEP+ filename;
		}
		else pathname = filename;
				
		pathname += "."+ formatType;		
		ImageIO.write(img, formatType, new File(pathname));			     
	}
	
	
	public static BufferedImage readImage(String filename) throws IOException 
	{
		return ImageIO.read(new File(filename));
	}

	
	public static void captureTo(String directory, Component co, String outputFilename) 
	{
		BufferedImage img = null;

		try {
			// The Robot is created once and cached. If creation fails (for example with no
			// display), _robot stays null and the next call tries again.
			if (_robot == null)
				_robot = new Robot();
		} catch (Exception e) {
			System.out.println("Unable to create awt.Robot(): "+e);
			return;
		}

		try { 
			img = getCaptureForComponent(_robot, co);
		} catch (IllegalArgumentException e) {  // ignore this
			return;
		} catch(Exception e) { 
			System.out.println("Unable to perform capture because: "+e); 
			return;
		}

		try { 
			saveImageAsType(directory, outputFilename, "png", img);
		} catch(Exception e) { 
			System.out.println("Unable to save screen capture ["+outputFilename+"]: "+e); 
		}
	}

	
	/**
	 * Sets location of window relative to a point
	 * 
	 * @param pos - if null, will set position relative to the parent
	 * @param window
	 * @param parent
	 */
	public static void setLocationRelativeTo(Point pos, Window window, Component parent) 
	{
		if (window == null) return;
		Point newLoc;
		
		if (pos != null) {
			// ---- Get the sizes ----
			Dimension sz = window.getSize();
			
			// ---- Where does parent think window location should be ----
			Point parentScrnLoc = (parent == null) ? new Point(0,0) : parent.getLocationOnScreen();
			
			// ---- Calculate size with respect to the parent ---
			int newX = parentScrnLoc.x + pos.x - sz.width/2;
			int newY = parentScrnLoc.y + pos.y - sz.height/2;
			// Margins are 10 on the left, right and top, and 80 at the bottom.
			newLoc = getLocation_ensureOnscreen(newX, newY, sz, 10, 10, 10, 80);
			window.setLocation(newLoc);
		}
		else {
			if (parent != null)
				 window.setLocationRelativeTo(parent);
			else window.setLocation(10,10);
		}	
	}


	/**
	 * Handles actionEvent where source is a child of 'parent'
	 */
	public static void setLocationRelativeTo(ActionEvent actionEvent, Window window, Component parent) 
	{
		if (window == null) return;
		Point newLoc;
		
		if (actionEvent != null) {
			Object ob = actionEvent.getSource();
			if (ob instanceof Component) {
				Component co = (Component) ob;
				
				// ---- Get position of component relative to parent ----
				Point pos = co.getLocation();
				
				// ---- Get the sizes ----
				Dimension sz = window.getSize();
				
				// ---- Where does parent think window location should be ----
				Point parentScrnLoc = (parent == null) ? new Point(0,0) : parent.getLocationOnScreen();
				
				// ---- Calculate size with respect to the parent ---
				int newX = parentScrnLoc.x + pos.x - sz.width/2;
				int newY = parentScrnLoc.y + pos.y - sz.height/2;
				newLoc = getLocation_ensureOnscreen(newX, newY, sz, 10, 10, 10, 80);
				window.setLocation(newLoc);
				return;
			}
		}

		// If we get here, couldn't find the component
		if (parent != null)
			 window.setLocationRelativeTo(parent);
		else window.setLocation(10,10);
	}

	
	/**
	 * xmax and ymax are distances from the right and bottom screen edges, not coordinates.
	 * Example: screen width 1920, window width 400, xmax 10 gives x at most 1510.
	 */
	public static Point getLocation_ensureOnscreen(int x, int y, Dimension sz, int xmin, int xmax, int ymin, int ymax) 
	{
		Dimension scrnSiz = Toolkit.getDefaultToolkit().getScreenSize();
		if (x < xmin) x = xmin;
		// The right and bottom limits are applied after the left and top ones. A window larger
		// than the screen therefore ends up at a negative x or y.
		if (x + sz.width > scrnSiz.width - xmax)
			x = scrnSiz.width - sz.width - xmax;
		if (y < ymin) y = ymin;
		if (y + sz.height > scrnSiz.height - ymax)
			y = scrnSiz.height - sz.height - ymax;
		return new Point(x, y);
	}
	
	
	public static void setTitleForEnclosingWindow(Component m, String newTitle) 
	{
		try {
			// ---- Frame ----
			getFrameFor(m).setTitle(newTitle);
			return;
		} catch(Exception e) { }

		try {
			// ---- Dialog ----
			getDialogFor(m).setTitle(newTitle);
		} catch(Exception e) { 
			System.out.println("Unable to set the title for ["+newTitle+"] for "+m); 
		}
	}

	
	/**
	 * Searches up to find parent window; returns null if can't find one
	 */
	public static Window getWindowFor(Component c) 
	{
		while (c != null) {
			if (c instanceof Window)
				return (Window) c;
			c = c.getParent();
		}
		return null;
	}

	
	/**
	 * Searches up to find parent JWindow; returns null if can't find one
	 */
	public static JWindow getJWindowFor(Component c) 
	{
		while (c != null) {
			if (c instanceof JWindow)
				return (JWindow) c;
			c = c.getParent();
		}
		return null;
	}

	
	/**
	 * Searches up to find parent frame; returns null if can't find one
	 */
	public static Frame getFrameFor(Component c) 
	{
		while (c != null) {
			if (c instanceof Frame)
				return (Frame) c;
			c = c.getParent();
		}
		return null;
	}

	
	/**
	 * Searches up to find parent JFrame; returns null if can't find one
	 */
	public static JFrame getJFrameFor(Component c) 
	{
		while (c != null) {
			if (c instanceof JFrame)
				return (JFrame) c;
			c = c.getParent();
		}
		return null;
	}

	
	public static Dialog getDialogFor(Component c) 
	{
		while (c != null) {
			if (c instanceof Dialog)
				return (Dialog) c;
			c = c.getParent();
		}
		return null;
	}

	
	public static JDialog getJDialogFor(Component c) 
	{
		while (c != null) {
			if (c instanceof JDialog)
				return (JDialog) c;
			c = c.getParent();
		}
		return null;
	}


	/**
	 * Finds the top most container that contains component 'c'
	 * 
	 * @param c
	 * @return
	 */
	public static Container getTopContainerFor(Component c) 
	{
		// Returns the outermost ancestor, or c itself when it is a Container with no parent.
		// Returns null for null, or for a non-Container with no parent.
		Container topLevel = null;
		while (c != null) {
			if (c instanceof Container)
				topLevel = (Container)c;
			c = c.getParent();
		}
		return topLevel;
	}

	
	/** 
	 * Fills list with the component's container, it's parent container, that parent's parent container, etc 
	 */
	public static ArrayList<Container> getContainersFor(Component c) 
	{
		// The list is ordered innermost first and includes c when c is a Container.
		ArrayList<Container> al = new ArrayList<Container>();
		while (c != null) {
			if (c instanceof Container)
				al.add((Container)c);
			c = c.getParent();
		}
		return al;
	}
}
