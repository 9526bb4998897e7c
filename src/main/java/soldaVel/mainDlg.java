/*
 * Starts the installer as a standalone program. It reads parameters from the command line, prints
 * them, then builds a dialog holding an InstallPanel on the event thread.
 */
package soldaVel;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class mainDlg {

	public mainDlg() {

	}

	public static void main(String[] args) {
		try {
			// A failure is only logged, so with no arguments the enum defaults are kept and the
			// dialog still opens.
			AppUtil.initParam(args);
		} catch (Exception e) {
			System.err.println(e.toString());
		}
		AppUtil.dumpParam();

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager
							.getSystemLookAndFeelClassName());
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}

				JDialog dialog = new JDialog();
				dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				dialog.setTitle("soldaVel");

				// The dialog becomes the parent for the panel's error messages.
				InstallPanel panel = new InstallPanel(dialog);
				dialog.getContentPane().add(panel);
				dialog.pack();
				dialog.setVisible(true);
			}
		});
	}

}
