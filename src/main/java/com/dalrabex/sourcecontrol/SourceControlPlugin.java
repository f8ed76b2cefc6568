/*
 * Acts as the jEdit plugin entry point and turns editor actions on the current buffer into source
 * control operations. Each action reads the buffer's path, often asks the user for a comment, gets
 * a SourceControlInterface from SourceControlInterfaceFactory, calls it and then reloads the
 * buffer. Failures are logged and shown through a message whose key is chosen per action, with the
 * exception text as its argument. Diff output goes to a temporary file that is opened in the view,
 * and history versions are handed to FileHistoryGraphPanel. Settings are read from the same
 * "options.sourcecontrol.*" keys that SourceControlOptionPane saves, and the option group is built
 * in createOptionPanes.
 */
package com.dalrabex.sourcecontrol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.gjt.sp.jedit.Buffer;
import org.gjt.sp.jedit.EditPlugin;
import org.gjt.sp.jedit.GUIUtilities;
import org.gjt.sp.jedit.OptionGroup;
import org.gjt.sp.jedit.View;
import org.gjt.sp.jedit.gui.OptionsDialog;
import org.gjt.sp.jedit.jEdit;
import org.gjt.sp.util.Log;

/**
 * The SourceControl Plugin.
 */
public class SourceControlPlugin extends EditPlugin {

	//{{{ +start() : void
	/** 
	 * On Plugin Start.
	 */
    public void start() {
        // init has an empty body, so starting the plugin sets up no state.
        init();
    }
    //}}}
   
    //{{{ -init() : void
	/** 
	 * Initialize the Plugin.
	 */
	private void init() {
    }
    //}}}
    
	//{{{ +stop() : void
	/** 
	 * On Plugin Stop.
	 */
	public void stop() {
    }
    //}}}

	//{{{ public static final String NAME
	/**
	 * The Plugin name.
	 */
	public static final String NAME = "sourcecontrol";
	//}}}

	//{{{ public static final String MENU
	/**
	 * The Plugin menu.
	 */
	public static final String MENU = "sourcecontrol.menu";
	//}}}

	//{{{ public static final String PROPERTY_PREFIX                                                  
	/**
	 * The Plugin property prefix.
	 */
	public static final String PROPERTY_PREFIX = "plugin." + NAME + '.';
	//}}}
                                                                                                  
	//{{{ public static final String OPTION_PREFIX
	/**
	 * The Option property prefix.
	 */
	public static final String OPTION_PREFIX = "options." + NAME + '.';
	//}}}                                                                                           
    
	//{{{ s_projects : static List
	/** 
	 * The projects.
	 */
	private static List s_projects = null;
	//}}}

	//{{{ +getGlobalProperties() : Properties
	/**
	 * Get the global Plugin properties
	 * @return The Properties object
	 */
	public static Properties getGlobalProperties() {
		// Reads numbered name and value pairs starting at 1 and stops at the first missing name,
		// so with entries 1, 2 and 4 only 1 and 2 are loaded.
		Properties properties = new Properties();
		String name = null;
		for(int nCounter = 1; (name = jEdit.getProperty("VSSIntegration.property."
			+ nCounter + ".name")) != null; ++nCounter) {
			// Properties does not accept null values, so a name whose matching value entry is
			// missing makes put throw NullPointerException.
			properties.put(name, jEdit.getProperty("VSSIntegration.property."
				+ nCounter + ".value"));
		}
		return properties;
	}
	//}}}

	//{{{ +getGlobalProperties() : Properties
	/**
	 * Get the global Plugin properties of a sourcecontrol type
	 * @return The Properties object
	 */
	public static Properties getGlobalProperties(String sourceControlType) {
		Properties properties = new Properties();
		if (sourceControlType != null && sourceControlType.length() > 0)
		{
			String name = null;
			// The counter is added straight after the type with no separator, so for type "vss"
			// the first key read is "vss1.name".
			for(int nCounter = 1; (name = jEdit.getProperty(sourceControlType
			+ nCounter + ".name")) != null; ++nCounter) {
				properties.put(name, jEdit.getProperty(sourceControlType + nCounter + ".value"));
			}
		}
		else
		{
			// A null or empty type is rejected before any property is read.
			throw new IllegalArgumentException(
			"Invalid source control system selected");
		}
		return properties;
	}
	//}}}

	//{{{ +createOptionPanes() : void
    /** 
     * Creates the option panes.
     */
    public void createOptionPanes(OptionsDialog dialog) {
		// Adds the general pane first and then the two system-specific panes, all under one
		// "sourcecontrol" group.
		OptionGroup grp = new OptionGroup("sourcecontrol");
		grp.addOptionPane(new SourceControlOptionPane());
		grp.addOptionPane(new VSSPluginOptionPane());
		grp.addOptionPane(new SOSPluginOptionPane());
		dialog.addOptionGroup(grp);
    }
    //}}}

	//{{{ +checkoutFile() : void
	/**
     * Check out a file.
	 * @param view The View
     */
	public static void checkoutFile(View view) {
    	// The placeholder is overwritten with the exception message before it is shown.
    	String[] args = {"filename"};

    	Log.log(Log.DEBUG, SourceControlPlugin.class, "start checkoutFile");
        Buffer buff = view.getBuffer();
        String filePath = buff.getPath();
        String comment = null;
                
        // Reads the flag saved by the option pane; a missing property parses as false, so no
        // prompt is shown.
        boolean prompt = Boolean.parseBoolean(jEdit.getProperty (
           "options.sourcecontrol.promptbeforecheckout"));
        
        comment = jEdit.getProperty(
           "options.sourcecontrol.checkoutcomment");
        if (prompt)
        {    
	        // The saved comment is offered as the default; cancelling returns null, which skips
	        // the checkout below.
	        comment = GUIUtilities.input(view,
	           "sourcecontrol.checkout.comment", comment);
        }    
        try {
            if (comment != null)
            {
            	Log.log(Log.DEBUG, SourceControlPlugin.class, 
            		"About to checkout file: " + filePath); 
            	SourceControlInterface sc = SourceControlInterfaceFactory.getSourceControl();
            	sc.checkoutFile(filePath, comment);
           	  	// Reloads the buffer from disk so the editor shows the file as the checkout left
           	  	// it.
           	  	buff.reload( view);
            }
            
        } catch (Exception ex) {
			Log.log(Log.ERROR, SourceControlPlugin.class, ex);
        	args[0] = ex.getMessage();
            GUIUtilities.message (view, "sourcecontrol.checkout.error", args);
            
        }
	}
	//}}}

	//{{{ +checkinFile() : void
	/**
     * Checkin a file.
	 * @param view The View
     */
	public static void checkinFile(View view) {
    	String[] args = {"filename"};
        Buffer buff = view.getBuffer();
        String filePath = buff.getPath();
                        
        // The check-in prompt is pre-filled with the same saved checkout comment.
        String defaultcomment = jEdit.getProperty(
           "options.sourcecontrol.checkoutcomment");
        
        String comment = GUIUtilities.input(view,
          "sourcecontrol.checkin.comment", defaultcomment);
        try {
            if (comment != null)
            {
            	Log.log(Log.DEBUG, SourceControlPlugin.class, 
            		"About to checkin file: " + filePath); 
            	SourceControlInterface sc = SourceControlInterfaceFactory.getSourceControl();
            	sc.checkinFile(filePath, comment);
           	  	buff.reload( view);
            }
            
        } catch (Exception ex) {
			Log.log(Log.ERROR, SourceControlPlugin.class, ex);
        	args[0] = ex.getMessage();
            GUIUtilities.message (view, "sourcecontrol.checkin.error", args);
            
        }
	}
	//}}}

	//{{{ +addFile() : void
	/**
     * Add a file.
	 * @param view The View
     */
	public static void addFile(View view) {
    	String[] args = {"filename"};
        Buffer buff = view.getBuffer();
        String file = buff.getPath();
        // Only the parent folder is logged; the full file path is what gets passed to addFile.
        String folderPath = buff.getVFS().getParentOfPath(buff.getPath());
        // Starts with an empty comment; a cancelled prompt returns null and nothing is added.
        String comment = GUIUtilities.input(view,
          "sourcecontrol.add.comment", "");
        try {
            if (comment != null)
            {
            	Log.log(Log.DEBUG, SourceControlPlugin.class, 
            		"About to add file: " + folderPath); 
            	SourceControlInterface sc = SourceControlInterfaceFactory.getSourceControl();
            	sc.addFile(file, comment);
           	  	buff.reload( view);
            }
            
        } catch (Exception ex) {
			Log.log(Log.ERROR, SourceControlPlugin.class, ex);
        	args[0] = ex.getMessage();
            GUIUtilities.message (view, "sourcecontrol.add.error", args);
            
        }
	}
	//}}}

	//{{{ +undocheckoutFile() : void
	/**
     * UnDoCheckout a file.
	 * @param view The View
     */
	public static void undocheckoutFile(View view) {
	    // Only an explicit yes goes ahead; answering no or closing the dialog leaves the file
	    // untouched.
	    int result = GUIUtilities.confirm(view,
	        "sourcecontrol.undocheckout.areyousure", null, 
	        JOptionPane.YES_NO_OPTION,
	        JOptionPane.INFORMATION_MESSAGE);
	    if(result == JOptionPane.YES_OPTION)
	    {
			String[] args = {"filename"};
	        Buffer buff = view.getBuffer();
	        String filePath = buff.getPath();
	        
	        try {
				Log.log(Log.DEBUG, SourceControlPlugin.class, 
					"About to undocheckout file: " + filePath); 
				SourceControlInterface sc = SourceControlInterfaceFactory.getSourceControl();
				sc.undoCheckoutFile(filePath);
				buff.reload(view);
	        } catch (Exception ex) {
				Log.log(Log.ERROR, SourceControlPlugin.class, ex);
				args[0] = ex.getMessage();
	            GUIUtilities.message (view, "sourcecontrol.undocheckout.error", args);
	        }
	    }
	}
	//}}}

	//{{{ +diffFile() : void
	/**
     * diff a file.
	 * @param view The View
     */
	public static void diffFile(View view) {
    	String[] args = {"filename"};
        Buffer buff = view.getBuffer();
        String filePath = buff.getPath();
                                
        try {
       		Log.log(Log.DEBUG, SourceControlPlugin.class, 
            	"About to diff file: " + filePath); 
			SourceControlInterface sc = SourceControlInterfaceFactory.getSourceControl();
            String diffStuff = sc.diffFile(filePath);
            // A null or empty diff opens nothing and shows no message.
            if (diffStuff != null && !diffStuff.equals(""))
            {
	        	// A null suffix gives the temporary file the default ".tmp" ending, and it is
	        	// opened as an ordinary buffer afterwards.
	        	File tempFile = File.createTempFile("jEditSourceControlDiff", null); 
				
				// The text is turned into bytes with the platform default charset.
				setFileData(tempFile, diffStuff.getBytes());
				Log.log(Log.DEBUG, SourceControlPlugin.class, "about to open file: " + tempFile.getAbsolutePath());
            	
				jEdit.openFile(view, tempFile.getAbsolutePath());
            }
        } catch (Exception ex) {
			Log.log(Log.ERROR, SourceControlPlugin.class, ex);
        	args[0] = ex.getMessage();
            GUIUtilities.message (view, "sourcecontrol.diff.error", args);
        }
	}
	//}}}

	//{{{ +historyFile() : String
	/**
     * History of a file.
	 * @param view The View
     */
	public static String historyFile(View view)
	{
        Buffer buff = view.getBuffer();
        String filePath = buff.getPath();
        String selectedVersion = "1";
        
        try {
           	Log.log(Log.DEBUG, SourceControlPlugin.class, 
            	"About to History file: " + filePath); 
			SourceControlInterface sc = SourceControlInterfaceFactory.getSourceControl();
           	Vector hs = sc.historyFile(filePath);
            // A non-empty history opens the graph panel, and an empty one shows the history error
            // with "No versions!" as its text.
            if (hs.size() > 0)
            {
            	new FileHistoryGraphPanel(view, buff.getName(), hs, "");
            }
            else
            {
				String[] args1 = {"No versions!"};
	            GUIUtilities.message(view, "sourcecontrol.history.error", args1);
            }
        } catch (Exception ex) {
			Log.log(Log.ERROR, SourceControlPlugin.class, ex);
        	String[] args1 = {ex.getMessage()};
            GUIUtilities.message (view, "sourcecontrol.history.error", args1);
        }
		// The value returned is always the initial "1", whatever happens in the history panel.
		return selectedVersion;
	}
	//}}}

	//{{{ +getFile() : void
	/**
     * Get a file.
	 * @param view The View
	 * @param filePath The filePath
	 * @param savePath The savePath
	 * @param version The version
     */
	public static void getFile(View view, String filePath, String savePath, String version)
	{
    
        try {
           	Log.log(Log.DEBUG, SourceControlPlugin.class, 
            	"About to getting file: " + filePath); 
			SourceControlInterface sc = SourceControlInterfaceFactory.getSourceControl();
           	// Passes the arguments straight through; errors are reported in the given view rather
           	// than thrown to the caller.
           	sc.getFile(filePath, savePath, version);
        } catch (Exception ex) {
			Log.log(Log.ERROR, SourceControlPlugin.class, ex);
        	String[] args = {ex.getMessage()};
            GUIUtilities.message (view, "sourcecontrol.get.error", args);
        }
	}
	//}}}

	//{{{ +setFileData() : void
	/**
     * Set the data of a file.
	 * @param file The File
	 * @param data The byte array
	 * @exception java.io.IOException
     */
	public static void setFileData(File file, byte data[])
			throws IOException {
		FileOutputStream out = null;
		try {
			Log.log(Log.DEBUG, SourceControlPlugin.class, "creating file " + file.getPath());
			out = new FileOutputStream(file);

			Log.log(Log.DEBUG, SourceControlPlugin.class, "number of bytes to write: " + data.length);
			// The whole array is written in one call, and the stream is closed on success.
			out.write(data);
			out.close();
			Log.log(Log.DEBUG, SourceControlPlugin.class, "written bytes successfully");
		} 
		catch (IOException ex) {
			// On a write failure the stream is closed if it was opened, and a new IOException
			// carrying the first error's message is thrown.
			try {
				if (out != null) {
					out.close();
				}
			} 
			catch (IOException ex1) {
				// If closing also fails, the exception thrown still carries the message of the
				// first error, not the one from closing.
				throw new IOException("Error closing outputstream: " +
									  ex.getMessage());
			}
			throw new IOException("Error closing outputstream: " +
								  ex.getMessage());
		}
	}
	//}}}


 }
// :indentSize=4:collapseFolds=1:lineSeparator=\r\n:noTabs=true:tabSize=4:folding=explicit:
