/*
 * Checks the standalone dialog started through mainDlg.main: that -name=value arguments reach
 * AppUtil, which buttons are enabled, and how the file chooser filters and handles a missing file.
 * Each test disposes its dialogs, because Gui.Await searches every showing window by title.
 */
package soldaVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.junit.Test;

public class mainDlgTest {

	@Test
	public void StartsWithItsParameters() throws Exception {
		JDialog dialog = Gui.Start("-ipAddress=127.0.0.1", "-scpiPort=5025",
				"-simulate=No");
		assertEquals("127.0.0.1", AppUtil.eParam.P_IP_ADDRESS.GetValue());
		assertEquals("5025", AppUtil.eParam.P_SCPI_PORT.GetValue());
		assertTrue(Gui.Button(dialog, "Browse").isShowing());
		// With simulation off and no file chosen, Install starts disabled.
		assertFalse(Gui.Button(dialog, "Install").isEnabled());
		dialog.dispose();

		dialog = Gui.Start("-simulate=YES");
		// With simulation on, Install is enabled at once; YES, yes and Yes across the tests all
		// count.
		assertTrue(Gui.Button(dialog, "Install").isEnabled());
		dialog.dispose();
	}

	@Test
	public void ParameterRules() throws Exception {
		// Only the first '=' splits a name from its value, so "a=b" stays whole.
		AppUtil.initParam(new String[] { "-scpiPort=5025", "-ipAddress=a=b" });
		assertEquals("a=b", AppUtil.eParam.P_IP_ADDRESS.GetValue());
		// A parameter not given reads as an empty string, and IsSimulate is then false.
		assertEquals("", AppUtil.eParam.P_SIMULATE.GetValue());
		assertFalse(AppUtil.IsSimulate());
		try {
			AppUtil.initParam(new String[0]);
			fail();
		} catch (Exception e) {
			assertEquals("Zero argument", e.getMessage());
		}
		// The failed call kept the values from the earlier call.
		assertEquals("5025", AppUtil.eParam.P_SCPI_PORT.GetValue());
	}

	@Test
	public void ChoosesACabinetFile() throws Exception {
		File cab = File.createTempFile("package", ".cab");
		cab.deleteOnExit();
		JDialog dialog = Gui.Start("-ipAddress=127.0.0.1", "-scpiPort=5025",
				"-simulate=No");
		JFileChooser chooser = Gui.Choose(dialog, cab);
		assertEquals("Cabinet files(*.cab)", chooser.getFileFilter()
				.getDescription());
		// The filter accepts directories so the user can move through folders, and rejects other
		// extensions.
		assertTrue(chooser.getFileFilter().accept(cab.getParentFile()));
		assertFalse(chooser.getFileFilter().accept(new File("notes.txt")));
		JTextField path = Gui.Find(dialog, JTextField.class, null);
		assertEquals(cab.getPath(), path.getText());
		assertTrue(Gui.Button(dialog, "Install").isEnabled());

		// Choosing a file that does not exist shows "File not exist", clears the path and disables
		// Install again.
		Gui.Choose(dialog, new File(cab.getParentFile(), "missing.cab"));
		Gui.Click(Gui.Await("File not exist"), "OK");
		assertEquals("", path.getText());
		assertFalse(Gui.Button(dialog, "Install").isEnabled());
		dialog.dispose();
	}
}
