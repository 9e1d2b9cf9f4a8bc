/*
 * Tests the database transfer program through its window. Each test starts it as its own main
 * does, then clicks buttons, fills the file chooser and answers option dialogs the way a user
 * would. Fixture files go into the working directory, which is the new installation, and into a
 * sibling folder named old, which is the prior one. Each file holds its folder name and relative
 * path, so whole-tree snapshots show exactly what a transfer copied or left alone. Dialogs are
 * found by polling the open windows. The exit behaviour runs in a child JVM that reruns this
 * class's main.
 */
package dbupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class dbUpdateTest {

	// Surefire's working directory, target/work: the new installation the program writes.
	private static final File WORK = new File("").getAbsoluteFile();
	/**
	 * A sibling of the working directory, so clearing WORK never touches the prior installation.
	 */
	private static final File OLD = new File(WORK.getParentFile(), "old");

	/**
	 * A fresh window for each test, found by started() and disposed after it.
	 */
	private dbUpdateFrame frame;

	@Before
	public void start() throws Exception {
		// clear deletes everything below WORK, so the test stops unless the working directory sits
		// inside a folder named target.
		assertEquals("target", WORK.getParentFile().getName());
		clear(WORK.toPath());
		clear(OLD.toPath());
		frame = started();
	}

	@After
	public void close() {
		// Disposing stops the window showing, so the next test's started() cannot pick it up,
		// since that returns the first showing dbUpdateFrame.
		frame.dispose();
	}

	@Test
	public void startOpensTheWindowWithItsIconHeaderAndTexts() {
		assertEquals("Transfer Database", frame.getTitle());
		assertEquals(16, new ImageIcon(frame.getIconImage()).getIconWidth());
		List<String> texts = new ArrayList<>();
		for (JLabel l : all(frame, JLabel.class)) {
			texts.add(l.getText());
			if (l.getText().equals(text("hint"))) assertEquals(Color.red, l.getForeground());
		}
		for (AbstractButton b : all(frame, AbstractButton.class)) texts.add(b.getText());
		for (String key : new String[] {"Name", "Please_select_the", "hint", "select", "update", "cancel"})
			assertTrue(key, texts.contains(text(key)));
		assertFalse(path().isEditable());
	}

	@Test
	public void selectShowsOnlyTheUsersConfigAndFoldersAndFillsThePath() throws Exception {
		File config = write(OLD, "users-config.xml");
		// invokeLater, because the chooser is modal and doClick blocks until it closes;
		// invokeAndWait here would stall the test thread.
		SwingUtilities.invokeLater(button(frame, text("select"))::doClick);
		JFileChooser chooser = dialog(JFileChooser.class);
		FileFilter filter = chooser.getFileFilter();
		// The filter accepts users-config.xml and folders but rejects any other file, such as
		// users.
		assertTrue(filter.accept(config));
		assertTrue(filter.accept(OLD));
		assertFalse(filter.accept(write(OLD, "users")));
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(config);
			chooser.approveSelection();
		});
		// This empty task runs after the events queued by the approval, so the path field is
		// filled before it is read.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(config.getAbsolutePath(), path().getText());
	}

	@Test
	public void updateRefusesTheSameFolderARunningServerAndAFolderWithoutDds() throws Exception {
		// Nothing chosen yet: Update does nothing, and throws nothing.
		SwingUtilities.invokeAndWait(button(frame, text("update"))::doClick);
		installation(WORK);
		installation(OLD);
		// Choosing the working directory itself is refused, with both installations present.
		assertRefused(WORK, "Coincidence", "Path_check");
		// A lock.dat in the working directory makes the next update report a running server.
		write(WORK, "lock.dat");
		assertRefused(OLD, "Server_is_currently", "Please_stop_the");
		new File(WORK, "lock.dat").delete();
		// An old installation without a DDS folder is refused as having no database.
		clear(new File(OLD, "DDS").toPath());
		new File(OLD, "DDS").delete();
		assertRefused(OLD, "Database_was_NOT", "Please_select_another");
	}

	@Test
	public void warningNoKeepsTheDataAndOkReplacesItWithTheChosenOne() throws Exception {
		installation(OLD);
		write(WORK, "DDS/Tables/mine/Packages/p.xml");
		write(WORK, "Archive/DDS/Tables/mine/m.xml");
		write(WORK, "DDS/Tables/notes.txt");
		Map<String, String> before = tree(WORK);
		assertEquals(text("During_update_you") + text("Would_you_like_to"), update(OLD));
		// Button 1 of the warning declines, and the working directory stays as it was.
		assertEquals(text("Warning"), answer(1).getTitle());
		assertEquals(before, tree(WORK));
		update(OLD);
		JDialog warning = (JDialog) SwingUtilities.getWindowAncestor(dialog(JOptionPane.class));
		// Closing the warning without answering also changes nothing.
		SwingUtilities.invokeAndWait(() -> warning.dispatchEvent(new WindowEvent(warning, WindowEvent.WINDOW_CLOSING)));
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(before, tree(WORK));
		update(OLD);
		// The first press accepts the warning and the second dismisses the result message; the
		// working directory's own tables, archive and notes are then replaced.
		answer(0);
		answer(0);
		assertEquals(transferred(), tree(WORK));
	}

	@Test
	public void updateTransfersTablesArchiveAndUsers() throws Exception {
		installation(OLD);
		// The working directory's own users file must end up holding old's content.
		write(WORK, "users");
		assertEquals(text("Update_is") + text("Now_you_can_run_the"), update(OLD));
		assertEquals(text("Message"), answer(0).getTitle());
		assertEquals(transferred(), tree(WORK));
		// A chosen installation without users: the update says so instead of success.
		clear(WORK.toPath());
		new File(OLD, "users").delete();
		assertEquals(text("Files_were_NOT") + text("Please_select_another"), update(OLD));
		assertEquals(text("Error"), answer(0).getTitle());
	}

	@Test
	public void cancelAndClosingTheWindowEndTheProgramWithStatusZero() throws Exception {
		// The program ends the JVM on Cancel or close, so it runs in a child process to keep the
		// test runner alive.
		String java = System.getProperty("java.home") + "/bin/java";
		for (String how : new String[] {"cancel", "close"}) {
			Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				dbUpdateTest.class.getName(), how).inheritIO().start();
			boolean ended = p.waitFor(60, TimeUnit.SECONDS);
			// Kills a child that hung past the 60 seconds, before the assertions report it.
			p.destroy();
			assertTrue(how, ended);
			assertEquals(how, 0, p.exitValue());
		}
	}

	// The child JVM of the exit test: starts the program, then presses Cancel or closes the window.
	public static void main(String[] args) throws Exception {
		dbUpdateFrame f = started();
		// invokeLater lets main return; the child then lives on the event thread until the program
		// exits.
		SwingUtilities.invokeLater(args[0].equals("cancel") ? button(f, text("cancel"))::doClick
			: () -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
	}

	private void assertRefused(File chosen, String first, String second) throws Exception {
		// Snapshots of both trees, to prove a refused update writes nothing.
		List<Map<String, String>> before = List.of(tree(OLD), tree(WORK));
		assertEquals(text(first) + text(second), update(chosen));
		assertEquals(text("Error"), answer(0).getTitle());
		assertEquals(before, List.of(tree(OLD), tree(WORK)));
	}

	// Starts the program as its users do and returns its window.
	private static dbUpdateFrame started() {
		// main builds and shows the frame on the calling thread, so the window is already showing
		// when it returns.
		dbUpdate.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f instanceof dbUpdateFrame) return (dbUpdateFrame) f;
		throw new AssertionError("no window");
	}

	private static String text(String key) {
		// Texts come from the frame's own bundle, so the checks hold in whatever locale it loaded.
		return dbUpdateFrame.res.getString(key);
	}

	private JTextField path() {
		// The path field is the first text field in component order.
		return all(frame, JTextField.class).get(0);
	}

	/**
	 * Depth first, parent before children, and c itself included.
	 */
	private static <T> List<T> all(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c)) found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) found.addAll(all(child, type));
		return found;
	}

	private static void clear(Path dir) throws Exception {
		// Reverse order puts each path after its parent, as in a/b before a, so folders are empty
		// when deleted; dir itself is kept.
		if (Files.exists(dir))
			Files.walk(dir).sorted((a, b) -> b.compareTo(a)).filter(p -> !p.equals(dir))
				.forEach(p -> p.toFile().delete());
	}

	// Chooses the installation's users-config.xml, presses Update and returns the message shown.
	private String update(File installation) throws Exception {
		// Setting the field directly skips the chooser, which has its own test.
		path().setText(new File(installation, "users-config.xml").getAbsolutePath());
		SwingUtilities.invokeLater(button(frame, text("update"))::doClick);
		return (String) dialog(JOptionPane.class).getMessage();
	}

	// Presses the showing dialog's button at the index, as a user does, and returns the dialog.
	private static JDialog answer(int index) throws Exception {
		JOptionPane pane = dialog(JOptionPane.class);
		JDialog shown = (JDialog) SwingUtilities.getWindowAncestor(pane);
		// index counts the pane's buttons in component order; the tests use 0 to accept and 1 to
		// decline.
		SwingUtilities.invokeAndWait(all(pane, JButton.class).get(index)::doClick);
		SwingUtilities.invokeAndWait(() -> { });
		return shown;
	}

	private static <T> T dialog(Class<T> type) throws Exception {
		// 200 scans with 50 ms sleeps between them wait roughly ten seconds in all.
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !all(w, type).isEmpty()) return all(w, type).get(0);
		throw new AssertionError("no dialog with a " + type.getSimpleName());
	}

	private static AbstractButton button(Component c, String label) {
		for (AbstractButton b : all(c, AbstractButton.class)) if (label.equals(b.getText())) return b;
		throw new AssertionError("no button " + label);
	}

	// A prior installation in dir: each file holds its own path and the installation's name.
	private static void installation(File dir) throws Exception {
		// The same layout is written twice, for the live database and its archive copy.
		for (String db : new String[] {"DDS/", "Archive/DDS/"}) {
			write(dir, db + "System.xml");
			write(dir, db + "Classifications/c.xml");
			write(dir, db + "Tables/Table_Index.xml");
			for (String table : new String[] {"t1", "t2"}) {
				write(dir, db + "Tables/" + table + "/data.xml");
				write(dir, db + "Tables/" + table + "/Packages/p.xml");
			}
		}
		write(dir, "users");
		write(dir, "users-config.xml");
	}

	// What the working directory holds after a transfer from OLD: its tables, users and
	// users-config.xml, with empty Classifications.
	private static Map<String, String> transferred() throws Exception {
		Map<String, String> expected = tree(OLD);
		// Drops System.xml and Classifications/c.xml in both databases; their folders stay, so
		// Classifications arrive empty.
		expected.keySet().removeIf(k -> k.endsWith("System.xml") || k.endsWith("c.xml"));
		return expected;
	}

	private static File write(File dir, String name) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		// Content such as old:users differs between the two folders for the same relative path.
		Files.writeString(f.toPath(), dir.getName() + ":" + name);
		return f;
	}

	// Every folder and file below dir, by relative path, with the files' contents.
	private static Map<String, String> tree(File dir) throws Exception {
		Map<String, String> found = new TreeMap<>();
		for (Path p : (Iterable<Path>) Files.walk(dir.toPath())::iterator)
			found.put(dir.toPath().relativize(p).toString(), Files.isDirectory(p) ? "/" : Files.readString(p));
		return found;
	}
}
