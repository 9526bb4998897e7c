/*
 * Applet entry point: it loads the page's parameters into AppUtil, prints any failure and the
 * values, then shows an InstallPanel.
 */
package soldaVel;

import javax.swing.JApplet;

public class mainApplet extends JApplet {

	@Override
	public void init() {
		try {
			AppUtil.initParam(this);
		} catch (Exception e) {
			System.err.println(e.toString());
		}
		AppUtil.dumpParam();

		getContentPane().add(new InstallPanel(this));
	}

}
