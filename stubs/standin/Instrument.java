package standin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in for the instrument, a device that is not here. On 127.0.0.1 it serves FTP on port 21 to
 * an anonymous user whose home is the given folder, and SCPI on the given port, one command a
 * line: *CLS, SYSTem:ERRor? and SYSTem:INTernal:INSTall "name". Installing a cabinet file from
 * webupdate/ resets the connection and restarts: the SCPI port is closed for restartSeconds.
 *
 * java -cp "target/classes:target/lib/*" standin.Instrument folder scpiPort [restartSeconds]
 */
public class Instrument {
	/**
	 * Matches only SYSTem:ERRor? and not SYSTem:ERRor:NEXT?, which SCPI defines as the same query.
	 */
	private static final Pattern mERROR = Pattern
			.compile("(?i)SYST(EM)?:ERR(OR)?\\?");
	private static final Pattern mINSTALL = Pattern
			.compile("(?i)SYST(EM)?:INT(ERNAL)?:INST(ALL)?\\s+\"(.*)\"");

	private final File mFolder;
	private final int mScpiPort;
	private final int mRestartSeconds;
	private final Queue<String> mErrors = new ConcurrentLinkedQueue<String>();
	private FtpServer mFtp;
	private ServerSocket mListener;
	private boolean mStopped = false;

	public Instrument(File aFolder, int aScpiPort, int aRestartSeconds) {
		mFolder = aFolder;
		mScpiPort = aScpiPort;
		mRestartSeconds = aRestartSeconds;
	}

	public static void main(String[] args) throws Exception {
		new Instrument(new File(args[0]), Integer.parseInt(args[1]),
				args.length > 2 ? Integer.parseInt(args[2]) : 5).Start();
	}

	public void Start() throws Exception {
		new File(mFolder, "webupdate").mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("anonymous");
		user.setHomeDirectory(mFolder.getAbsolutePath());
		user.setAuthorities(Collections
				.<Authority> singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		mFtp = factory.createServer();
		mFtp.start();
		Listen();
	}

	public synchronized void Stop() throws IOException {
		mStopped = true;
		mFtp.stop();
		mListener.close();
	}

	/**
	 * Drops off the network for restartSeconds, then listens again.
	 */
	public synchronized void Restart() throws IOException {
		System.out.println("Restarting for " + mRestartSeconds + "s");
		mListener.close();
		new Thread(() -> {
			try {
				Thread.sleep(mRestartSeconds * 1000L);
				Listen();
			} catch (Exception e) {
				System.out.println(e);
			}
		}).start();
	}

	private synchronized void Listen() throws IOException {
		if (mStopped)
			return;
		final ServerSocket listener = new ServerSocket(mScpiPort, 50,
				InetAddress.getByName("127.0.0.1"));
		mListener = listener;
		System.out.println("SCPI on 127.0.0.1:" + mScpiPort);
		new Thread(() -> {
			try {
				while (true) {
					final Socket socket = listener.accept();
					new Thread(() -> Serve(socket)).start();
				}
			} catch (IOException e) {
				// closed by Stop or Restart
			}
		}).start();
	}

	private void Serve(Socket aSocket) {
		try (Socket socket = aSocket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					socket.getInputStream(), "US-ASCII"));
			OutputStream out = socket.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				Matcher install = mINSTALL.matcher(line);
				if (line.equalsIgnoreCase("*CLS")) {
					// Only empties the error queue, while *CLS under IEEE 488.2 also clears the
					// status event registers.
					mErrors.clear();
				} else if (mERROR.matcher(line).matches()) {
					String error = mErrors.poll();
					out.write(((error == null ? "0,\"No error\"" : error) + "\n")
							.getBytes("US-ASCII"));
					out.flush();
				} else if (!install.matches()) {
					// Any other command, *IDN? included, only queues -113 and gets no reply,
					// though IEEE 488.2 requires an answer to *IDN?.
					mErrors.add("-113,\"Undefined header\"");
				} else if (IsCabinet(new File(mFolder, "webupdate/"
						+ install.group(4)))) {
					System.out.println("Installed " + install.group(4));
					socket.setSoLinger(true, 0);
					socket.close();
					Restart();
					return;
				} else {
					mErrors.add("-256,\"File name not found\"");
				}
			}
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	private static boolean IsCabinet(File aFile) {
		byte[] head = new byte[4];
		try (DataInputStream in = new DataInputStream(new FileInputStream(
				aFile))) {
			in.readFully(head);
			return new String(head, "US-ASCII").equals("MSCF");
		} catch (IOException e) {
			return false;
		}
	}
}
