/*
 * Test helpers that work the dialogs through Swing. Await polls every window until a showing
 * JDialog has the given title. Find walks the component tree depth first and returns the first
 * match. Click queues a button press and then waits on the event queue. Choose chains these to
 * pick a file in the "Open" chooser.
 */
package soldaVel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Drives the program's windows as a user does: waits for a dialog, clicks a button.
 */
class Gui {

	static JDialog Start(String... aArgs) throws Exception {
		mainDlg.main(aArgs);
		return Await("soldaVel");
	}

	static JDialog Await(String aTitle) throws Exception {
		// 300 tries 100 ms apart give about 30 seconds before the test fails.
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing()
						&& aTitle.equals(((JDialog) window).getTitle()))
					return (JDialog) window;
			Thread.sleep(100);
		}
		throw new AssertionError("No dialog " + aTitle);
	}

	static <T extends Component> T Find(Container aRoot, Class<T> aType,
			String aText) {
		for (Component child : aRoot.getComponents()) {
			// The cast to AbstractButton happens only when aText is not null, so a text match
			// needs a button type; with null, any type such as JTextField matches.
			if (aType.isInstance(child)
					&& (aText == null || aText.equals(((AbstractButton) child)
							.getText())))
				return aType.cast(child);
			if (child instanceof Container) {
				T found = Find((Container) child, aType, aText);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static AbstractButton Button(Container aRoot, String aText) {
		return Find(aRoot, AbstractButton.class, aText);
	}

	static void Click(Container aRoot, String aText) throws Exception {
		final AbstractButton button = Button(aRoot, aText);
		// invokeLater is used because a click that opens a modal dialog would block invokeAndWait
		// until that dialog closed; the caller then finds the dialog with Await.
		SwingUtilities.invokeLater(() -> button.doClick());
		Settle();
	}

	/**
	 * Returns once the event thread has handled what is queued, a modal dialog's loop aside.
	 */
	static void Settle() throws Exception {
		// The empty task runs only after every event queued before it.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	/**
	 * Browse, then picks aFile in the chooser.
	 */
	static JFileChooser Choose(JDialog aDialog, final File aFile)
			throws Exception {
		Click(aDialog, "Browse");
		final JFileChooser chooser = Find(Await("Open"), JFileChooser.class,
				null);
		SwingUtilities.invokeAndWait(() -> {
			// Setting the file and approving it in one event-thread task acts like a user typing
			// the name and pressing Open.
			chooser.setSelectedFile(aFile);
			chooser.approveSelection();
		});
		Settle();
		return chooser;
	}
}
