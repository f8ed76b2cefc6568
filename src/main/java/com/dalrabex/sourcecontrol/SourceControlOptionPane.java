/*
 * Builds the general settings pane for the source control plugin: a combo box of source control
 * types, a prompt-before-checkout checkbox and a default checkout comment field. _init fills each
 * control from the "options.sourcecontrol.*" properties and _save writes the current values back
 * to the same keys. Picking a type in the combo box makes actionPerformed ask
 * SourceControlInterfaceFactory for that type at once, so a type that cannot be loaded is reported
 * while the user is still in the dialog.
 */
package com.dalrabex.sourcecontrol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.gjt.sp.jedit.AbstractOptionPane;
import org.gjt.sp.jedit.GUIUtilities;
import org.gjt.sp.jedit.jEdit;
import org.gjt.sp.util.Log;

public class SourceControlOptionPane extends AbstractOptionPane implements ActionListener
{
	static final String NAME = ".name";
	static final String VALUE = ".value";

	private JComboBox           m_scType;
	private JCheckBox           m_promtBeforeCO;
	private JTextField          m_checkoutComment;

    public SourceControlOptionPane() 
    {
        super("General");
    }
    
    /**
     * Initialize this option pane.
     */
    public void _init() 
    {
    	// the available types are a comma separated list
    	m_scType = new JComboBox();
        String sctypes = jEdit.getProperty("options.sourcecontrol.sctypes");
        int start = 0;
        int end = 0;
        String type = null;
        // Splits the comma separated list by hand, adding each piece before a comma; for "VSS,SOS"
        // the loop adds "VSS", moves start to 4 and stops when no further comma is found.
        while ((end = sctypes.indexOf(',', start)) != -1)
        {
        	type = sctypes.substring(start, end);
        	m_scType.addItem(type);
        	start = end + 1;
        }
    	// The text after the last comma is added here, so a list without commas still yields one
    	// item, and an empty property yields a single empty item.
    	type = sctypes.substring(start, sctypes.length());
    	m_scType.addItem(type);
    	// The listener is attached only after the items are added, so filling the list does not
    	// trigger it, but the setSelectedItem call below does, which probes the stored type as the
    	// pane opens.
    	m_scType.addActionListener(this);
        addComponent(jEdit.getProperty("options.sourcecontrol.sctypelabel"), m_scType);
        m_scType.setSelectedItem(jEdit.getProperty("options.sourcecontrol.sctype"));

        m_promtBeforeCO = new JCheckBox("",
            Boolean.parseBoolean(jEdit.getProperty (
            "options.sourcecontrol.promptbeforecheckout")));

        m_checkoutComment = new JTextField (jEdit.getProperty (
            "options.sourcecontrol.checkoutcomment"));
        
        addComponent(jEdit.getProperty (
           "options.sourcecontrol.promptbeforecheckoutlabel"), m_promtBeforeCO);

        addComponent (jEdit.getProperty (
            "options.sourcecontrol.checkoutcommentlabel"), m_checkoutComment);
    }
    
    public void actionPerformed(ActionEvent evt) 
    {
    	Log.log(Log.DEBUG, SourceControlOptionPane.class, evt.getActionCommand());
    	Log.log(Log.DEBUG, SourceControlOptionPane.class, evt.toString());
    	Log.log(Log.DEBUG, SourceControlOptionPane.class, evt.getSource().toString());
    	// Only selection changes, whose action command is "comboBoxChanged", are checked; other
    	// combo box events are just logged.
    	if (evt.getActionCommand().indexOf("comboBoxChanged") != -1)
    	{
	    	String scType =  (String)m_scType.getSelectedItem();
	    	try
	    	{
	    		// The returned instance is thrown away; the call only tests whether the chosen
	    		// type can be created.
	    		SourceControlInterfaceFactory.getSourceControl(scType);
	    	}
			catch ( ClassNotFoundException ex )
			{
		    	// A missing class gets its own message key, separate from any other failure while
		    	// creating the type.
		    	String[] args = { ex.getMessage() };
		        GUIUtilities.message (null, "sourcecontrol.sctypeclass.error", args);
			}
			catch ( Exception ex )
			{
		    	String[] args = { ex.getMessage() };
		        GUIUtilities.message (null, "sourcecontrol.sctype.error", args);
			}
    	}
    }
    
    /**
     * Save whatever the user entered
     */
    public void _save() 
    {
        // The checkbox state is stored as "true" or "false", which Boolean.parseBoolean turns back
        // into a boolean in _init and in SourceControlPlugin.checkoutFile.
        jEdit.setProperty("options.sourcecontrol.sctype",
           (String)m_scType.getSelectedItem());

        jEdit.setProperty("options.sourcecontrol.promptbeforecheckout",
          String.valueOf(m_promtBeforeCO.isSelected()));
        
        jEdit.setProperty("options.sourcecontrol.checkoutcomment",
          m_checkoutComment.getText());
    }
}
// :indentSize=4:collapseFolds=1:lineSeparator=\r\n:noTabs=true:tabSize=4:folding=explicit:
