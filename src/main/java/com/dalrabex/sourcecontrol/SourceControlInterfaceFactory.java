package com.dalrabex.sourcecontrol;

import org.gjt.sp.jedit.jEdit;

/**
 * Creates the source control system of a type.
 */
public class SourceControlInterfaceFactory
{
	/**
	 * @return the source control system of the type chosen on the General options page
	 */
	public static SourceControlInterface getSourceControl() throws Exception
	{
		// Each call makes a new instance, which reads its settings then, so saved settings apply
		// to the next call.
		return getSourceControl(jEdit.getProperty(SourceControlPlugin.OPTION_PREFIX + "sctype"));
	}

	/**
	 * @param scType A type of options.sourcecontrol.sctypes
	 * @return a new instance of the class named by options.sourcecontrol.&lt;type&gt;.class
	 * @exception ClassNotFoundException when that class can't be loaded
	 */
	public static SourceControlInterface getSourceControl(String scType) throws Exception
	{
		// Needs a public no-argument constructor; a class not implementing SourceControlInterface
		// fails here with ClassCastException.
		return (SourceControlInterface) Class.forName(jEdit.getProperty(
			SourceControlPlugin.OPTION_PREFIX + scType + ".class")).newInstance();
	}
}
