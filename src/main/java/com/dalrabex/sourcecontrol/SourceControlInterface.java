package com.dalrabex.sourcecontrol;

import java.util.Vector;

/**
 * A source control system: the file actions of the plug-in run through it.
 * Each method fails with an Exception whose message tells the user why.
 */
public interface SourceControlInterface
{
	/** Checks out a file, with a comment. */
	void checkoutFile(String filePath, String comment) throws Exception;

	/** Checks in a file, with a comment. */
	void checkinFile(String filePath, String comment) throws Exception;

	/** Adds a file to source control, with a comment. */
	void addFile(String filePath, String comment) throws Exception;

	/** Undoes the check out of a file: its latest version comes back. */
	void undoCheckoutFile(String filePath) throws Exception;

	/** @return the differences between the latest version and the file, empty when equal */
	String diffFile(String filePath) throws Exception;

	/** @return one String per version, newest first, each starting with its version number */
	Vector historyFile(String filePath) throws Exception;

	/** Gets a version of a file into savePath, or into its own folder when savePath is empty. */
	void getFile(String filePath, String savePath, String version) throws Exception;
}
