package com.dalrabex.sourcecontrol;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.gjt.sp.jedit.View;
import org.gjt.sp.jedit.jEdit;

/**
 * History dialog: lists the versions of a file; Get gets the selected version of the view's
 * current file.
 */
public class FileHistoryGraphPanel extends JDialog implements ActionListener
{
	private View                m_view;
	private String              m_savePath;
	private JList               m_versions;
	private JButton             m_get = new JButton(jEdit.getProperty("sourcecontrol.history.get"));

	/**
	 * Shows the dialog.
	 * @param view The View that owns it
	 * @param name The file name, its title
	 * @param history The versions, each starting with its version number
	 * @param savePath Where Get writes the file, empty for the file's own folder
	 */
	public FileHistoryGraphPanel(View view, String name, Vector history, String savePath)
	{
		super(view, name);
		m_view = view;
		m_savePath = savePath;
		m_versions = new JList(history);
		// Selects the first row, the newest version, so Get works before the user picks one.
		m_versions.setSelectedIndex(0);
		JButton close = new JButton(jEdit.getProperty("common.close"));
		JPanel buttons = new JPanel();
		buttons.add(m_get);
		buttons.add(close);
		m_get.addActionListener(this);
		close.addActionListener(this);
		getContentPane().add(new JScrollPane(m_versions));
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Packing before showing sizes the dialog to the list; the constructor itself opens it.
		pack();
		setLocationRelativeTo(view);
		setVisible(true);
	}

	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == m_get)
		{
			// Takes the text before the first space, so "2 User: bob ..." gives version "2".
			String version = ((String) m_versions.getSelectedValue()).split(" ")[0];
			SourceControlPlugin.getFile(m_view, m_view.getBuffer().getPath(), m_savePath, version);
		}
		else
		{
			// Only Close disposes; Get leaves the dialog open for further versions.
			dispose();
		}
	}
}
