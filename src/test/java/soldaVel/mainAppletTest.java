/*
 * Shows the applet through BrowserHost with page parameters and checks that AppUtil took them,
 * with an absent scpiPort read as empty. It then captures standard output, where the JSObject here
 * prints "page: " and the code it is given.
 */
package soldaVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import standin.BrowserHost;

public class mainAppletTest {

	@Test
	public void RunsInThePageAndCallsIt() throws Exception {
		BrowserHost.main(new String[] { "ipAddress=127.0.0.1",
				"simulate=Yes" });
		assertEquals("127.0.0.1", AppUtil.eParam.P_IP_ADDRESS.GetValue());
		assertEquals("", AppUtil.eParam.P_SCPI_PORT.GetValue());
		assertTrue(AppUtil.IsSimulate());

		PrintStream out = System.out;
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		System.setOut(new PrintStream(page, true));
		try {
			AppUtil.execJSFunc("refreshAll()");
		} finally {
			// Restoring System.out in finally keeps the capture from swallowing later output.
			System.setOut(out);
		}
		assertEquals("page: refreshAll()", page.toString().trim());
	}
}
