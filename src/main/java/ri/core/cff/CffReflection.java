package ri.core.cff;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.io.StringReader;

import ri.core.util.ClipboardUtil;

/**
 * Class for saving and restoring objects that implement CffStreamOut / CffStreamIn.
 * Writes a class name, then the object data.
 * 
 * Meant for copying and pasting the contents of simple objects through the clipboard.
 */
public class CffReflection {
//----------------------------------------------------------------------------------------------

	private CffReflection() {}  // Make no sense to have these

//----------------------------------------------------------------------------------------------
	
    /**
     *  Clipboard owner used by copyToClipboard when none is given.
     */
    private static ClipboardOwner defaultClipboardOwner = new ClipboardOwner() {
        // Loss of ownership needs no action.
        @Override
        public void lostOwnership(Clipboard clipb, Transferable content) {
        }
    };
    
//----------------------------------------------------------------------------------------------
	
	public static String copyToClipboard (CffStreamOut cfs, ClipboardOwner cOwner) {
		// Clipboard text is the class name on one line, then the CffWriter text. Returns that
		// text, or "" for null input or an IOException. getSystemClipboard throws
		// HeadlessException in a headless environment, and it is not caught here.
		if (cfs == null) {return "";}
	    try {
			StringBuilder msg;
			msg = new StringBuilder(cfs.getClass().getName());
			msg.append("\n");
			msg.append(CffWriter.getStringFrom(cfs));
		    Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
		    String s = msg.toString();
            StringSelection contents = new StringSelection(s);
		    if(cOwner == null) {cOwner = defaultClipboardOwner;}
            clip.setContents(contents, cOwner);
            return s;
	    } catch (IOException e) {
	    	System.out.println("Error copying to clipboard: " + e.getMessage());
	    }
	    return "";
	}

//----------------------------------------------------------------------------------------------
	
    /**
     * Usage pattern: createFrom(din, null); // Read from input stream, using the
     * classname typed on the first line of the stream.
     * <br/>
     * Or the pattern: createFrom(din, "com.foo.MyClass"); // Force instantiation
     * of the specified class from the given input stream.
     * @param din
     *            A reader/input stream. The className will be read as the first line if it is null.
     * @param className the name of the class to be instantiated
     *
     * @return The newly-instantiated object, or null if no class name was found, the class
     *         named on the first line of the stream does not implement CffStreamIn, or the
     *         object could not be constructed.
     *
     * @throws ClassNotFoundException if the specified name is not found
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws IOException
     */
	public static Object createFrom(CffReader din, String className)
														throws	ClassNotFoundException, 
																InstantiationException, 
																IllegalAccessException, 
																IOException {
        Object theObject = null;
        boolean nameFromStream = false;
        // The first content line names the class. If the stream starts with an item line, the name
        // is null and null is returned.
        if(className == null) {
            className = getClassNameFrom(din);
            nameFromStream = true;
        }
        if(className != null) {
           // Loaded without initializing, so the interface check runs before any static code. A
           // name read from the stream must implement CffStreamIn, while an explicit name may be
           // any class.
           Class<?> theClass = Class.forName(className, false, CffReflection.class.getClassLoader());
           if(nameFromStream && !CffStreamIn.class.isAssignableFrom(theClass)) {
               return null;
           }
		   // Needs a public no-argument constructor. A failure is printed and null is returned.
		   try {theObject = theClass.getConstructor().newInstance();
		   } catch (Exception e) {
			   System.out.println(
					   "Error Constructing an object of type '" + className + "': " + e);
			   e.printStackTrace();
		   }
           // The Boolean result of cffStreamIn is ignored.
           if(theObject instanceof CffStreamIn) {
               ((CffStreamIn)theObject).cffStreamIn(din);
           }
        }
        return theObject;
	}

//----------------------------------------------------------------------------------------------
	
    public static Object createFromClipboard() throws	ClassNotFoundException, 
    													InstantiationException, 
    													IllegalAccessException, 
    													IOException {
    	String s = ClipboardUtil.getClipboardAsString(null);
    	if(s == null) {return null;}
        // A blank clipboard gives null rather than a lookup of an empty class name.
        if(s.trim().length() == 0) {return null;}
        return createFrom(new CffReader(new StringReader(s)), null);
	}
	
//----------------------------------------------------------------------------------------------
	
    private static String getClassNameFrom(CffReader din) {
    	if(din == null) {return null;}
        String theName = null;
        // An IOException leaves the name null.
        try {theName = din.getNextLineAsString();} catch(IOException ioex) {}
        return theName;
	}

//----------------------------------------------------------------------------------------------
	
	public static String getFirstLineFromClipboard() {
	    String s = ClipboardUtil.getClipboardAsString(null);
	    if(s == null) {return null;}
	    CffReader din = new CffReader(new StringReader(s));
	    try{return din.getNextLineAsString();} 
	    catch(IOException ioex) {return null;}
	    finally {try{din.close();} catch(Exception e){}}
	}

//----------------------------------------------------------------------------------------------
	
	public static void main(String[] args) {
		
        System.out.println("First Line: [" + getFirstLineFromClipboard() + "]");
        try {
	        Object ob = createFromClipboard();
	        if(ob == null) {
	        	System.out.println("Got Nothing");
	        } else {
	        	System.out.println("Got an Object of type " + ob.getClass().getName() + ": [" + ob + "]");
	        }
        } catch(Exception e) {
        	System.out.println("Error Creating Object: " + e);
        }
	
        System.exit(0);
	}
	
//----------------------------------------------------------------------------------------------
}
