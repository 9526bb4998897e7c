/*
 * Runs the install against an Instrument on loopback, created fresh for each test in a temp folder
 * with SCPI on 5025 and a 3-second restart. Before each test a RepaintManager records the class of
 * each component repainted off the event thread. After each test the instrument stops, the dialog
 * closes and that record must be empty. Each test must set mDialog, since the After step disposes
 * it.
 */
package soldaVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Instrument;

/**
 * The install job against the instrument stand-in on loopback (FTP on port 21, so run as root).
 */
public class InstallTest {
	private File mFolder;
	private Instrument mInstrument;
	private JDialog mDialog;
	/**
	 * A concurrent set, because repaints are recorded from any thread and read in StopInstrument.
	 */
	private final Set<String> mOffEventThread = new CopyOnWriteArraySet<>();

	@Before
	public void StartInstrument() throws Exception {
		// Records each kind of component repainted from a thread other than the event thread.
		RepaintManager.setCurrentManager(new RepaintManager() {
			@Override
			public void addDirtyRegion(JComponent aComp, int aX, int aY,
					int aW, int aH) {
				if (!SwingUtilities.isEventDispatchThread())
					mOffEventThread.add(aComp.getClass().getSimpleName());
				super.addDirtyRegion(aComp, aX, aY, aW, aH);
			}
		});
		mFolder = Files.createTempDirectory("instrument").toFile();
		mInstrument = new Instrument(mFolder, 5025, 3);
		mInstrument.Start();
	}

	@After
	public void StopInstrument() throws Exception {
		mInstrument.Stop();
		mDialog.dispose();
		// An empty set prints as [], so any repaint off the event thread fails the test and names
		// the component classes.
		assertEquals("[]", mOffEventThread.toString());
	}

	private File Cabinet(String aContent) throws Exception {
		File cab = File.createTempFile("package", ".cab");
		cab.deleteOnExit();
		Files.write(cab.toPath(), aContent.getBytes("US-ASCII"));
		return cab;
	}

	private File Uploaded(File aCab) {
		// The FTP home is mFolder, so an upload to webupdate/ lands here under the same name.
		return new File(mFolder, "webupdate/" + aCab.getName());
	}

	private void Install(String aAnswer) throws Exception {
		Gui.Click(mDialog, "Install");
		Gui.Click(Gui.Await("Are you sure?"), aAnswer);
	}

	private String FinalText() throws Exception {
		JProgressBar bar = Gui.Find(mDialog, JProgressBar.class, null);
		// Polls up to 600 times, 100 ms apart, about a minute; on timeout it returns the current
		// text and the assertion fails.
		for (int i = 0; i < 600 && !bar.getString().startsWith("Installation"); i++)
			Thread.sleep(100);
		return bar.getString();
	}

	/**
	 * Answers an error dialog and waits for the row of controls to come back.
	 */
	private void AnswerError(String aTitle) throws Exception {
		Gui.Click(Gui.Await(aTitle), "OK");
		// Waits up to 5 seconds for Install to show again.
		for (int i = 0; i < 50 && !Gui.Button(mDialog, "Install").isVisible(); i++)
			Thread.sleep(100);
		assertTrue(Gui.Button(mDialog, "Install").isEnabled());
	}

	@Test
	public void InstallsACabinetFile() throws Exception {
		// The content starts with MSCF, the head Instrument.IsCabinet checks, so the install is
		// accepted and the instrument restarts.
		File cab = Cabinet("MSCF cabinet");
		mDialog = Gui.Start("-ipAddress=127.0.0.1", "-scpiPort=5025",
				"-simulate=No");
		Gui.Choose(mDialog, cab);
		Install("Yes");
		assertEquals("Installation completed.", FinalText());
		assertArrayEquals(Files.readAllBytes(cab.toPath()),
				Files.readAllBytes(Uploaded(cab).toPath()));
	}

	@Test
	public void SimulatesAnInstall() throws Exception {
		mDialog = Gui.Start("-ipAddress=127.0.0.1", "-scpiPort=5025",
				"-simulate=yes");
		Install("Yes");
		Thread.sleep(1500);
		// Instrument restarts only after a real install, so this test calls Restart itself to make
		// the SCPI port drop for 3 seconds.
		mInstrument.Restart();
		assertEquals("Installation completed.", FinalText());
		// With simulation on, nothing reaches webupdate/.
		assertEquals(0, new File(mFolder, "webupdate").list().length);
	}

	@Test
	public void ShowsEachErrorAndRestoresTheRow() throws Exception {
		// The file gets uploaded but lacks the MSCF head, so Instrument queues -256 for it; the
		// test expects "Installation Error".
		File cab = Cabinet("not a cabinet");
		mDialog = Gui.Start("-ipAddress=127.0.0.1", "-scpiPort=5025",
				"-simulate=No");
		Gui.Choose(mDialog, cab);
		Install("No");
		assertFalse(Uploaded(cab).exists());
		assertTrue(Gui.Button(mDialog, "Install").isVisible());

		Install("Yes");
		AnswerError("Installation Error");
		assertTrue(Uploaded(cab).exists());

		AppUtil.initParam(new String[] { "-ipAddress=127.0.0.1",
				"-scpiPort=5026" });
		// Nothing listens on 5026, which the test expects to end in "Error".
		Install("Yes");
		AnswerError("Error");

		// The .invalid domain is reserved and never resolves, so an unknown host is certain.
		AppUtil.initParam(new String[] { "-ipAddress=no-such-host.invalid" });
		Install("Yes");
		AnswerError("Unknown Host Error");

		mInstrument.Stop();
		AppUtil.initParam(new String[] { "-ipAddress=127.0.0.1" });
		Install("Yes");
		AnswerError("Connection Error");
	}
}
