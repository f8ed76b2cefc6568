package com.dalrabex.sourcecontrol;

import java.util.Properties;

import javax.swing.JTextField;

import org.gjt.sp.jedit.AbstractOptionPane;
import org.gjt.sp.jedit.jEdit;

/**
 * VSS settings page: one text field per setting, saved as numbered name/value pairs that
 * SourceControlPlugin.getGlobalProperties reads back.
 */
public class VSSPluginOptionPane extends AbstractOptionPane
{
	private String              m_prefix;
	private String[]            m_keys;
	private JTextField[]        m_fields;

	public VSSPluginOptionPane()
	{
		this("VSS", new String[] {"ss", "SSDIR", "SSUSER", "SSPWD", "project", "folder"});
	}

	/**
	 * @param scType The source control type whose settings the page holds
	 * @param keys The names of its settings
	 */
	protected VSSPluginOptionPane(String scType, String[] keys)
	{
		super(SourceControlPlugin.NAME + '.' + scType);
		m_prefix = SourceControlPlugin.OPTION_PREFIX + scType + '.';
		// The order of keys is the order of the fields and of the saved pairs.
		m_keys = keys;
	}

	protected void _init()
	{
		Properties settings = SourceControlPlugin.getGlobalProperties(m_prefix);
		m_fields = new JTextField[m_keys.length];
		for (int i = 0; i < m_keys.length; ++i)
		{
			// A setting never saved shows as an empty field.
			m_fields[i] = new JTextField(settings.getProperty(m_keys[i]));
			// Labels are looked up by key alone, so pages sharing a key share its label.
			addComponent(jEdit.getProperty(SourceControlPlugin.OPTION_PREFIX + m_keys[i] + ".label"),
				m_fields[i]);
		}
	}

	protected void _save()
	{
		for (int i = 0; i < m_keys.length; ++i)
		{
			// Pairs are numbered from 1 in key order; the first key's name goes under m_prefix +
			// "1" + NAME.
			jEdit.setProperty(m_prefix + (i + 1) + SourceControlOptionPane.NAME, m_keys[i]);
			jEdit.setProperty(m_prefix + (i + 1) + SourceControlOptionPane.VALUE, m_fields[i].getText());
		}
	}
}
