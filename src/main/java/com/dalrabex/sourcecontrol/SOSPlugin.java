/*
 * Runs each file action as one soscmd process. soscmd() builds the command line from the client
 * path, the command, and the server, name, password and database settings. It adds the database
 * project, the file name and a working folder, then hands the list to the inherited run(). Diff
 * first gets the latest version into a new temporary folder and compares it with diff -u.
 */
package com.dalrabex.sourcecontrol;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * SourceOffSite through its command-line client soscmd, with the settings of the SOS page.
 */
public class SOSPlugin extends VSSPlugin
{
	public SOSPlugin()
	{
		// Makes m_settings the SOS page's settings instead of the VSS page's.
		super("SOS");
	}

	public void checkoutFile(String filePath, String comment) throws Exception
	{
		soscmd("CheckOutFile", filePath, folder(filePath), "-comment", comment);
	}

	public void checkinFile(String filePath, String comment) throws Exception
	{
		soscmd("CheckInFile", filePath, folder(filePath), "-comment", comment);
	}

	public void addFile(String filePath, String comment) throws Exception
	{
		soscmd("AddFile", filePath, folder(filePath), "-comment", comment);
	}

	public void undoCheckoutFile(String filePath) throws Exception
	{
		soscmd("UndoCheckOut", filePath, folder(filePath));
	}

	public String diffFile(String filePath) throws Exception
	{
		File latest = new File(Files.createTempDirectory(SourceControlPlugin.NAME).toFile(),
			new File(filePath).getName());
		soscmd("GetFile", filePath, latest.getParent());
		// diff exits with 1 when the files differ, so okExit 1 keeps a real difference from
		// counting as a failure.
		String diff = run(1, Arrays.asList("diff", "-u", latest.getPath(), filePath));
		latest.delete();
		// The folder can only be deleted after the file in it is gone.
		latest.getParentFile().delete();
		return diff;
	}

	public Vector historyFile(String filePath) throws Exception
	{
		return versions(soscmd("GetFileHistory", filePath, folder(filePath)));
	}

	public void getFile(String filePath, String savePath, String version) throws Exception
	{
		soscmd("GetFile", filePath, savePath.length() == 0 ? folder(filePath) : savePath,
			"-revision", version);
	}

	private String soscmd(String command, String filePath, String workdir, String... options)
		throws Exception
	{
		List<String> line = new ArrayList<String>(Arrays.asList(m_settings.getProperty("soscmd"),
			"-command", command));
		for (String name : new String[] {"server", "name", "password", "database"})
		{
			line.addAll(Arrays.asList('-' + name, m_settings.getProperty(name)));
		}
		// With project $/web and local folder work, work/c.txt becomes item $/web/c.txt, so
		// -project is $/web and -file is c.txt.
		line.addAll(Arrays.asList("-project", project(filePath), "-file", new File(filePath).getName(),
			"-workdir", workdir));
		line.addAll(Arrays.asList(options));
		return run(0, line);
	}
}
