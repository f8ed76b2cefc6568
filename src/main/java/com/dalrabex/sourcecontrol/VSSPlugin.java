package com.dalrabex.sourcecontrol;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.gjt.sp.util.Log;

/**
 * Visual SourceSafe through its command-line client ss, with the settings of the VSS page.
 */
public class VSSPlugin implements SourceControlInterface
{
	/** The settings of the type's options page. */
	protected Properties        m_settings;

	public VSSPlugin()
	{
		this("VSS");
	}

	/**
	 * @param scType The source control type whose settings are used
	 */
	protected VSSPlugin(String scType)
	{
		m_settings = SourceControlPlugin.getGlobalProperties(
			SourceControlPlugin.OPTION_PREFIX + scType + '.');
	}

	public void checkoutFile(String filePath, String comment) throws Exception
	{
		// -GL is the local folder the file goes to; -I-Y answers yes, so the command doesn't stop
		// at a prompt.
		ss("Checkout", item(filePath), "-GL" + folder(filePath), "-C" + comment, "-I-Y");
	}

	public void checkinFile(String filePath, String comment) throws Exception
	{
		ss("Checkin", item(filePath), "-GL" + folder(filePath), "-C" + comment, "-I-Y");
	}

	public void addFile(String filePath, String comment) throws Exception
	{
		// Makes the file's project current first, because Add is given only the local path.
		ss("CP", project(filePath));
		ss("Add", filePath, "-C" + comment, "-I-Y");
	}

	public void undoCheckoutFile(String filePath) throws Exception
	{
		ss("Undocheckout", item(filePath), "-GL" + folder(filePath), "-I-Y");
	}

	public String diffFile(String filePath) throws Exception
	{
		return ss("Diff", item(filePath), filePath);
	}

	public Vector historyFile(String filePath) throws Exception
	{
		return versions(ss("History", item(filePath)));
	}

	public void getFile(String filePath, String savePath, String version) throws Exception
	{
		ss("Get", item(filePath), "-V" + version,
			"-GL" + (savePath.length() == 0 ? folder(filePath) : savePath), "-I-Y");
	}

	/**
	 * @return the path in the database of a local file: the project, then its path below the
	 * local folder
	 */
	protected String item(String filePath)
	{
		// Example: folder /w/work, file /w/work/src/a.txt and project $/demo give
		// $/demo/src/a.txt. The folder must exist, since File.toURI ends a directory's URI with
		// '/' only then, and relativize needs that '/'.
		return m_settings.getProperty("project") + '/' + new File(m_settings.getProperty("folder"))
			.toURI().relativize(new File(filePath).toURI()).getPath();
	}

	/**
	 * @return the project in the database that holds a local file
	 */
	protected String project(String filePath)
	{
		String item = item(filePath);
		// "$/demo/src/a.txt" gives "$/demo/src"; item always holds a '/'.
		return item.substring(0, item.lastIndexOf('/'));
	}

	/**
	 * @return the folder of a local file
	 */
	protected static String folder(String filePath)
	{
		return new File(filePath).getParent();
	}

	/**
	 * Runs a command, with SSDIR, SSUSER and SSPWD of the settings in its environment.
	 * @param okExit The highest exit value that is no failure
	 * @return its output
	 * @exception Exception with the output as its message, when the command fails
	 */
	protected String run(int okExit, List<String> command) throws Exception
	{
		Log.log(Log.DEBUG, VSSPlugin.class, command);
		// Error text joins the output, so it becomes the exception's message.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		for (String name : new String[] {"SSDIR", "SSUSER", "SSPWD"})
		{
			// An empty setting is still put; a missing one leaves the inherited value.
			if (m_settings.containsKey(name))
			{
				builder.environment().put(name, m_settings.getProperty(name));
			}
		}
		Process process = builder.start();
		// Reading all output before waitFor keeps the command from blocking on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() > okExit)
		{
			throw new Exception(output);
		}
		return output;
	}

	/**
	 * @return the versions that a history, as ss History prints it, lists
	 */
	protected static Vector versions(String history)
	{
		Vector versions = new Vector();
		String[] blocks = history.split("\\*+ +Version +");
		// Starts at 1: the text before the first version marker is dropped, and output with no
		// marker gives an empty Vector.
		for (int i = 1; i < blocks.length; ++i)
		{
			// Example: "***** Version 2 *****\nUser: ann ..." becomes "2 User: ann ...".
			versions.add(blocks[i].replaceFirst(" +\\*+", "").trim().replaceAll("\\s+", " "));
		}
		return versions;
	}

	private String ss(String... args) throws Exception
	{
		List<String> command = new ArrayList<String>(Arrays.asList(args));
		command.add(0, m_settings.getProperty("ss"));
		return run(0, command);
	}
}
