package standin;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import soldaVel.mainApplet;

/**
 * Stand-in for the web browser with the Java Plug-in that shows the applet in the instrument's
 * page. Each name=value argument stands for one of the page's param tags.
 *
 * java --limit-modules java.se -cp "target/classes:target/lib/*" standin.BrowserHost name=value...
 */
public class BrowserHost {

	public static void main(String[] args) {
		final Map<String, String> params = new HashMap<String, String>();
		for (String arg : args) {
			int i = arg.indexOf('=');
			params.put(arg.substring(0, i), arg.substring(i + 1));
		}

		mainApplet applet = new mainApplet();
		applet.setStub(new AppletStub() {
			public String getParameter(String aName) {
				return params.get(aName);
			}

			public boolean isActive() {
				return true;
			}

			// Returns null, where a browser's plug-in gives the page URL; the code base and applet
			// context are null too.
			public URL getDocumentBase() {
				return null;
			}

			public URL getCodeBase() {
				return null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int aWidth, int aHeight) {
			}
		});
		applet.init();
		applet.start();

		JFrame frame = new JFrame("soldaVel");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.pack();
		frame.setVisible(true);
	}
}
