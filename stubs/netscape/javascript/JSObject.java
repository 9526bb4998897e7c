package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the Java Plug-in's bridge to the page's JavaScript, which nothing serves here. The
 * window of the applet's page prints the code it is asked to run.
 */
public abstract class JSObject {

	public static JSObject getWindow(Applet aApplet) {
		return new JSObject() {
			@Override
			public Object eval(String aCode) {
				// Prints the code and returns null instead of running it as the real eval does.
				System.out.println("page: " + aCode);
				return null;
			}
		};
	}

	public abstract Object eval(String aCode);
}
