package com.dalrabex.sourcecontrol;

/**
 * SOS settings page: the VSS page's form with SourceOffSite's settings.
 */
public class SOSPluginOptionPane extends VSSPluginOptionPane
{
	public SOSPluginOptionPane()
	{
		// Field order; soscmd reads server, name, password and database by these names.
		super("SOS", new String[] {"soscmd", "server", "name", "password", "database", "project", "folder"});
	}
}
