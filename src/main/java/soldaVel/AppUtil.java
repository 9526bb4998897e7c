/*
 * Holds the parameters and helpers that the install panel shares. initParam fills every eParam
 * constant from applet parameters or from "-name=value" command-line arguments, and this replaces
 * the built-in defaults. dumpParam prints the values and IsSimulate reads the simulate flag.
 * SendFile uploads a file by anonymous FTP to the configured IP address. The applet reference that
 * initParam stores is what later lets execJSFunc call into the hosting page.
 */
package soldaVel;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FileTransferClient;

import java.io.IOException;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

public class AppUtil {

	private AppUtil() {
	}

	/**
	 * Each constant keeps a mutable value that starts at its default and is replaced by one of the
	 * InitValue methods. The value is static state, so every caller sees the same one.
	 */
	public static enum eParam {
		P_IP_ADDRESS("ipAddress", "255.255.255.255"), P_SCPI_PORT("scpiPort",
				"9999"), P_SIMULATE("simulate", "No");

		private String mName;
		private String mValue;

		private eParam(String aName, String aDefaultVal) {
			mName = aName;
			mValue = aDefaultVal;
		}

		public String GetValue() {
			return mValue;
		}

		public String GetName() {
			return mName;
		}

		/**
		 * A missing applet parameter becomes an empty string, not the default, so GetValue does
		 * not return null after this runs.
		 */
		private void InitValueFromApplet() {
			mValue = mApplet.getParameter(mName);
			if (mValue == null)
				mValue = "";
		}

		/**
		 * Takes the first argument that starts with "-name=". For example, "-scpiPort=5025" gives
		 * "5025". With no match the value becomes empty rather than keeping the default.
		 */
		private void InitValueFromArgs() {
			int i, len;
			String param;
			String match;

			len = mArgs.length;

			for (i = 0; i < len; i++) {
				param = mArgs[i];
				match = "-" + mName + "=";
				if (param.startsWith(match)) {
					mValue = param.substring(match.length());
					return;
				}
			}
			mValue = "";
		}

		@Override
		public String toString() {
			return mName + "=" + mValue;
		}

	}

	private static JApplet mApplet = null;

	public static JApplet GetApplet() {
		return mApplet;
	}

	private static String[] mArgs = null;

	public static void initParam(JApplet aApplet) throws Exception {
		if (aApplet == null) {
			throw new Exception("applet parameter cannot be null");
		}

		mApplet = aApplet;

		for (eParam param : eParam.values()) {
			param.InitValueFromApplet();
		}
	}

	/**
	 * An empty array throws before any value is touched, so the defaults from the enum stay in
	 * place.
	 */
	public static void initParam(String[] aArgs) throws Exception {
		if (aArgs.length == 0)
			throw new Exception("Zero argument");

		mArgs = aArgs;
		for (eParam param : eParam.values()) {
			param.InitValueFromArgs();
		}
	}

	public static void dumpParam() {
		System.out.println("-----------------------------------------");
		System.out.println("APPLICATION PARAMETERS");
		System.out.println("-----------------------------------------");
		for (eParam param : eParam.values()) {
			System.out.println(param.toString());
		}
		System.out.println("-----------------------------------------");
	}

	public static void SendFile(String aLocalFileFullPath, String aRemoteFilePath)
			throws FTPException, IOException {

		FileTransferClient ftp = new FileTransferClient();
		try {
			ftp.setRemoteHost(eParam.P_IP_ADDRESS.GetValue());
			ftp.setUserName("anonymous");
			ftp.connect();
			System.out.println("Transfering " + aLocalFileFullPath + " -> "
					+ eParam.P_IP_ADDRESS.GetValue());
			ftp.uploadFile(aLocalFileFullPath, aRemoteFilePath);
			System.out.println("Transfer completed.");
		} finally {
			// Disconnects only if connect succeeded, so an exception from connect or upload still
			// reaches the caller.
			if (ftp.isConnected())
				ftp.disconnect();
		}

	}

	/**
	 * Does nothing unless initParam was called with an applet, so it has no effect when started
	 * from mainDlg.
	 */
	public static void execJSFunc(String aJsCode) {
		if (mApplet != null)
			JSObject.getWindow(mApplet).eval(aJsCode);
	}

	/**
	 * The comparison ignores case, so "YES" or "Yes" also enables simulation, while the default
	 * "No" and an empty value do not.
	 */
	public static boolean IsSimulate() {
		return eParam.P_SIMULATE.GetValue().equalsIgnoreCase("yes");
	}
}
