/*
 * Starts jEdit once, from a temporary settings folder holding the built plug-in jar, and drives
 * the plug-in's jobs as a user would. run() queues each job on the event thread and, until the job
 * ends, answers each option-pane dialog in turn and records its title and message. Tests share the
 * view, the work folder and the jEdit properties earlier tests set. The VSS tests c0 to c8
 * therefore build one file's history step by step, and d1 repeats the jobs for SOS through the
 * menu.
 */
package com.dalrabex.sourcecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.gjt.sp.jedit.AbstractOptionPane;
import org.gjt.sp.jedit.BeanShell;
import org.gjt.sp.jedit.Buffer;
import org.gjt.sp.jedit.View;
import org.gjt.sp.jedit.io.VFSManager;
import org.gjt.sp.jedit.jEdit;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs in real jEdit, started once with the packaged jar, on the stand-ins in stubs/.
 * The tests run in name order, each VSS job going on from the one before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SourceControlPluginTest
{
	/**
	 * Prefix of the plug-in's properties, such as the menu and option-group lists that a1 reads.
	 */
	private static final String PLUGIN = "plugin." + SourceControlPlugin.class.getName();
	private static File s_work;
	private static View s_view;

	@BeforeClass
	public static void startJEdit() throws Exception
	{
		s_work = Files.createTempDirectory("sourcecontrol").toFile();
		File jars = new File(s_work, "settings/jars");
		jars.mkdirs();
		// A jar in settings/jars is loaded by jEdit at startup like an installed plug-in.
		Files.copy(new File("target/SourceControl.jar").toPath(), new File(jars, "SourceControl.jar").toPath());
		jEdit.main(new String[] {"-noserver", "-nosplash", "-nostartupscripts", "-settings=" + s_work + "/settings"});
		// jEdit.main returns before startup ends, so this polls until startup is done and a view
		// exists for the jobs.
		while (!jEdit.isStartupDone() || jEdit.getActiveView() == null)
		{
			Thread.sleep(100);
		}
		s_view = jEdit.getActiveView();
	}

	/** Runs a job on the event thread, answers its dialogs in turn (null cancels) and returns what they showed. */
	private static List<String> run(Runnable job, String... answers) throws Exception
	{
		List<String> shown = new ArrayList<String>();
		CountDownLatch done = new CountDownLatch(1);
		// invokeLater keeps this thread free: a job that opens a modal dialog blocks the event
		// thread until the loop below answers it. The finally counts down even when the job
		// throws, so the loop ends.
		SwingUtilities.invokeLater(() -> { try { job.run(); } finally { done.countDown(); } });
		while (!done.await(100, TimeUnit.MILLISECONDS))
		{
			// Every 100 ms the windows are scanned on the event thread, where Swing components may
			// be touched.
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows())
				{
					if (!window.isShowing())
						continue;
					for (JOptionPane pane : find(window, JOptionPane.class))
					{
						shown.add(((JDialog) window).getTitle() + ": " + pane.getMessage());
						// Answers go by the order dialogs appear: with answers {first}, the first
						// dialog gets first and any later one an empty string.
						String answer = shown.size() <= answers.length ? answers[shown.size() - 1] : "";
						pane.setInputValue(answer);
						// A null answer picks Cancel and anything else OK; setting the value lets
						// the blocked job go on.
						pane.setValue(answer == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
					}
				}
			});
		}
		// Queued file-system requests, such as a buffer save, finish before the caller checks
		// files or buffers.
		SwingUtilities.invokeAndWait(VFSManager::waitForRequests);
		return shown;
	}

	/**
	 * Depth-first: a match's own children are searched too, and results keep component order,
	 * which callers index into.
	 */
	private static <T> List<T> find(Container container, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component))
				found.add(type.cast(component));
			if (component instanceof Container)
				found.addAll(find((Container) component, type));
		}
		return found;
	}

	/** @return a dialog's title and text as run() records them */
	private static String dialog(String name, String arg)
	{
		// Formats the message property with arg, so a test can compare it with what run()
		// recorded.
		return jEdit.getProperty(name + ".title") + ": " + jEdit.getProperty(name + ".message", new Object[] {arg});
	}

	/** Fills an options page's text fields in order and saves it. */
	private static void save(AbstractOptionPane pane, String... values) throws Exception
	{
		run(() -> {
			// init builds the fields, so values line up with the page's key order, e.g. ss, SSDIR,
			// SSUSER, SSPWD, project, folder for VSS.
			pane.init();
			for (int i = 0; i < values.length; ++i)
				find(pane, JTextField.class).get(i).setText(values[i]);
			pane.save();
		});
	}

	/** Makes the current buffer show a file, with the text given when it doesn't exist yet. */
	private static Buffer open(String path, String text) throws Exception
	{
		File file = new File(s_work, path);
		// An existing file is left alone, so later tests open it with null text and see what
		// earlier ones stored.
		if (!file.exists())
		{
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), text.getBytes());
		}
		run(() -> jEdit.openFile(s_view, file.getPath()));
		return s_view.getBuffer();
	}

	/** Appends a line to the current buffer and saves it. */
	private static void edit(String line) throws Exception
	{
		Buffer buffer = s_view.getBuffer();
		// Saving after the append makes the change reach the file that the tools read.
		run(() -> { buffer.insert(buffer.getLength(), line); buffer.save(s_view, null); });
	}

	private static List<?> history() throws Exception
	{
		// Goes through the factory, so it uses whichever type the sctype property names now.
		return SourceControlInterfaceFactory.getSourceControl().historyFile(s_view.getBuffer().getPath());
	}

	/** Runs a History job and returns the dialog it opened. */
	private static JDialog historyDialog(Runnable job) throws Exception
	{
		run(job);
		for (Window window : Window.getWindows())
		{
			// The history dialog is found by its title, the buffer's file name.
			if (window.isShowing() && window instanceof JDialog
				&& ((JDialog) window).getTitle().equals(s_view.getBuffer().getName()))
				return (JDialog) window;
		}
		throw new AssertionError("no history dialog");
	}

	/** Gets the version in a history dialog's row and closes the dialog. */
	private static List<String> get(JDialog dialog, int row) throws Exception
	{
		List<String> shown = run(() -> {
			find(dialog, JList.class).get(0).setSelectedIndex(row);
			// Clicking Get inside run() means any error dialog it shows is answered and recorded.
			find(dialog, JButton.class).stream().filter(b -> b.getText().equals("Get")).findFirst().get().doClick();
		});
		// The dialog stays open after Get, so it is closed here to keep later window scans from
		// finding it.
		dialog.dispose();
		return shown;
	}

	private static Runnable menu(String action)
	{
		return () -> jEdit.getAction(action).invoke(s_view);
	}

	private static String stub(String name)
	{
		return new File("stubs", name).getAbsolutePath();
	}

	@Test
	public void a1PluginLoadsWithMenuAndOptionPages() throws Exception
	{
		assertEquals(SourceControlPlugin.class.getName(),
			jEdit.getPlugin(SourceControlPlugin.class.getName()).getClass().getName());
		List<String> menu = new ArrayList<String>();
		for (String action : jEdit.getProperty(PLUGIN + ".menu").split(" "))
			menu.add(jEdit.getAction(action).getLabel());
		assertEquals(Arrays.asList("Check Out", "Check In", "Add", "Undo Check Out", "Diff", "History"), menu);
		List<String> pages = new ArrayList<String>();
		// Each page is built by evaluating its code property with BeanShell, then its label and
		// class are checked.
		for (String page : jEdit.getProperty(PLUGIN + ".option-group").split(" "))
			pages.add(jEdit.getProperty("options." + page + ".label") + " " + BeanShell.eval(s_view,
				BeanShell.getNameSpace(), jEdit.getProperty("options." + page + ".code")).getClass().getSimpleName());
		assertEquals(Arrays.asList("General SourceControlOptionPane", "VSS VSSPluginOptionPane",
			"SOS SOSPluginOptionPane"), pages);
	}

	@Test
	public void b1GeneralPageShowsWhatItSaved() throws Exception
	{
		SourceControlOptionPane saved = new SourceControlOptionPane();
		run(() -> {
			saved.init();
			find(saved, JComboBox.class).get(0).setSelectedItem("SOS");
			find(saved, JCheckBox.class).get(0).setSelected(true);
			find(saved, JTextField.class).get(0).setText("fixing");
			saved.save();
		});
		SourceControlOptionPane reopened = new SourceControlOptionPane();
		// Initialising the reopened page must show no dialog.
		assertEquals(Arrays.asList(), run(reopened::init));
		assertEquals("SOS", find(reopened, JComboBox.class).get(0).getSelectedItem());
		assertTrue(find(reopened, JCheckBox.class).get(0).isSelected());
		assertEquals("fixing", find(reopened, JTextField.class).get(0).getText());
	}

	@Test
	public void b2TypeThatCannotBeUsedIsReported() throws Exception
	{
		// CVSPlugin can't be loaded, while Object loads but isn't a source control system, giving
		// the two kinds of error.
		jEdit.setProperty("options.sourcecontrol.sctypes", "VSS,SOS,CVS,Object");
		jEdit.setProperty("options.sourcecontrol.CVS.class", "com.dalrabex.sourcecontrol.CVSPlugin");
		jEdit.setProperty("options.sourcecontrol.Object.class", "java.lang.Object");
		SourceControlOptionPane pane = new SourceControlOptionPane();
		List<String> shown = run(() -> {
			pane.init();
			find(pane, JComboBox.class).get(0).setSelectedItem("CVS");
			find(pane, JComboBox.class).get(0).setSelectedItem("Object");
		});
		// The type list is restored before the assertions, so a failing assertion leaves no extra
		// types for later tests.
		jEdit.setProperty("options.sourcecontrol.sctypes", "VSS,SOS");
		assertEquals(2, shown.size());
		assertEquals(dialog("sourcecontrol.sctypeclass.error", "com.dalrabex.sourcecontrol.CVSPlugin"), shown.get(0));
		// Only the title is compared for the second error.
		assertTrue(shown.get(1).startsWith(jEdit.getProperty("sourcecontrol.sctype.error.title")));
	}

	@Test
	public void c0VSSPageSettingsComeBackFromGetGlobalProperties() throws Exception
	{
		jEdit.setProperty("options.sourcecontrol.sctype", "VSS");
		// No prompt and an empty default comment, so checkout asks nothing in the VSS tests.
		jEdit.setProperty("options.sourcecontrol.promptbeforecheckout", "false");
		jEdit.setProperty("options.sourcecontrol.checkoutcomment", "");
		new File(s_work, "vss").mkdirs();
		save(new VSSPluginOptionPane(), stub("ss"), s_work + "/vss", "ann", "", "$/demo", s_work + "/work");
		Properties settings = SourceControlPlugin.getGlobalProperties("options.sourcecontrol.VSS.");
		// The empty password still counts among the six settings.
		assertEquals(6, settings.size());
		assertEquals(stub("ss"), settings.getProperty("ss"));
		assertEquals("", settings.getProperty("SSPWD"));
	}

	@Test
	public void c1AddGivesVersionOne() throws Exception
	{
		open("work/src/a.txt", "one\n");
		// Add shows one dialog, answered with the comment first.
		assertEquals(1, run(() -> SourceControlPlugin.addFile(s_view), "first").size());
		assertTrue(history().toString().matches("\\[1 User: ann .* Created Comment: first\\]"));
	}

	@Test
	public void c2CheckoutShowsTheDatabaseText() throws Exception
	{
		Buffer buffer = open("work/src/a.txt", null);
		// The file on disk is changed and reloaded, so the check below shows checkout bringing
		// back the database text.
		Files.write(new File(buffer.getPath()).toPath(), "stale\n".getBytes());
		run(() -> buffer.reload(s_view));
		// With the prompt off, checkout shows no dialog.
		assertEquals(Arrays.asList(), run(() -> SourceControlPlugin.checkoutFile(s_view)));
		assertEquals("one\n", buffer.getText());
	}

	@Test
	public void c3DiffOpensTheChange() throws Exception
	{
		Buffer buffer = open("work/src/a.txt", null);
		edit("two\n");
		run(() -> SourceControlPlugin.diffFile(s_view));
		// Diff shows its output in a new buffer, not the edited one.
		assertTrue(s_view.getBuffer() != buffer);
		assertTrue(s_view.getBuffer().getText().contains("\n one\n+two\n"));
	}

	@Test
	public void c4CheckinGivesVersionTwoWithItsComment() throws Exception
	{
		open("work/src/a.txt", null);
		assertEquals(1, run(() -> SourceControlPlugin.checkinFile(s_view), "second").size());
		// Versions come newest first, so version 2 leads and version 1 follows.
		assertTrue(history().toString().matches("\\[2 User: ann .* Comment: second, 1 .*\\]"));
	}

	@Test
	public void c5UndoCheckoutRestoresTheLatestText() throws Exception
	{
		Buffer buffer = open("work/src/a.txt", null);
		run(() -> SourceControlPlugin.checkoutFile(s_view));
		edit("three\n");
		// The one dialog asks for confirmation; afterwards the buffer is back at version 2,
		// without three.
		assertEquals(1, run(() -> SourceControlPlugin.undocheckoutFile(s_view), "yes").size());
		assertEquals("one\ntwo\n", buffer.getText());
	}

	@Test
	public void c6HistoryListsVersionsAndGetsOne() throws Exception
	{
		Buffer buffer = open("work/src/a.txt", null);
		JDialog dialog = historyDialog(() -> SourceControlPlugin.historyFile(s_view));
		assertEquals(2, find(dialog, JList.class).get(0).getModel().getSize());
		// Row 1 is version 1, since history lists newest first; the get shows no dialog.
		assertEquals(Arrays.asList(), get(dialog, 1));
		assertEquals("one\n", new String(Files.readAllBytes(new File(buffer.getPath()).toPath())));
	}

	@Test
	public void c7CheckoutOfAFileNotInTheDatabaseShowsTheError() throws Exception
	{
		open("work/src/b.txt", "b\n");
		// b.txt was never added, so the error dialog carries the tool's output as its message.
		assertEquals(Arrays.asList(dialog("sourcecontrol.checkout.error",
			"$/demo/src/b.txt is not an existing filename or project\n")),
			run(() -> SourceControlPlugin.checkoutFile(s_view)));
	}

	@Test
	public void c8CancelledCheckinChecksNothingIn() throws Exception
	{
		// Reopening a.txt matters: the view still shows b.txt from c7.
		open("work/src/a.txt", null);
		run(() -> SourceControlPlugin.checkoutFile(s_view));
		edit("four\n");
		// Answering null cancels the comment dialog, so the history keeps two versions.
		assertEquals(1, run(() -> SourceControlPlugin.checkinFile(s_view), (String) null).size());
		assertEquals(2, history().size());
	}

	@Test
	public void d1SOSRunsTheFileJobsFromTheMenu() throws Exception
	{
		jEdit.setProperty("options.sourcecontrol.sctype", "SOS");
		// With the prompt on, checkout asks for a comment, answered editing below.
		jEdit.setProperty("options.sourcecontrol.promptbeforecheckout", "true");
		new File(s_work, "sos").mkdirs();
		// Values follow the SOS page's key order: soscmd, server, name, password, database,
		// project, folder.
		save(new SOSPluginOptionPane(), stub("soscmd"), "localhost:8888", "bob", "", s_work + "/sos/srcsafe.ini",
			"$/web", s_work + "/work");
		// c.txt sits at the root of the work folder, so its item is $/web/c.txt.
		Buffer buffer = open("work/c.txt", "one\n");
		assertEquals(1, run(menu("sourcecontrol.add"), "first").size());
		assertEquals(1, run(menu("sourcecontrol.checkout"), "editing").size());
		edit("two\n");
		run(menu("sourcecontrol.diff"));
		assertTrue(s_view.getBuffer().getText().contains("\n one\n+two\n"));
		// Diff left its own buffer in front, so c.txt is opened again before checking in.
		open("work/c.txt", null);
		assertEquals(1, run(menu("sourcecontrol.checkin"), "second").size());
		JDialog dialog = historyDialog(menu("sourcecontrol.history"));
		JList versions = find(dialog, JList.class).get(0);
		assertEquals(2, versions.getModel().getSize());
		assertTrue(versions.getModel().getElementAt(0).toString().matches("2 User: bob .* Comment: second"));
		// Row 1 is version 1; getting it puts one back in the file.
		assertEquals(Arrays.asList(), get(dialog, 1));
		assertEquals("one\n", new String(Files.readAllBytes(new File(buffer.getPath()).toPath())));
	}
}
