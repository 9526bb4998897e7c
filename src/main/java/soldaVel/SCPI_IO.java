/*
 * Holds one TCP connection to an SCPI instrument. The address and port are set first, then Connect
 * opens the socket plus an ASCII line reader and a raw writer that the other calls share.
 * SetTimeout, SendCommand, IsSystError and Close all use fields that only Connect sets, so they
 * must come after it.
 */
package soldaVel;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * SCPI over a TCP socket to ipAddress:scpiPort, one command a line.
 */
public class SCPI_IO {
	private String mIpAddress;
	private int mPort;
	private Socket mSocket = null;
	private BufferedReader mReader;
	private OutputStream mWriter;

	public void SetIpAddress(String aIpAddress) {
		mIpAddress = aIpAddress;
	}

	public void SetPort(int aPort) {
		mPort = aPort;
	}

	/**
	 * UnknownHostException and ConnectException are passed on to the caller.
	 */
	public void Connect() throws IOException {
		mSocket = new Socket(mIpAddress, mPort);
		mReader = new BufferedReader(new InputStreamReader(
				mSocket.getInputStream(), "US-ASCII"));
		mWriter = mSocket.getOutputStream();
	}

	public void SetTimeout(int aMillis) throws SocketException {
		// The timeout bounds readLine in IsSystError; when it elapses, java.net throws
		// SocketTimeoutException.
		mSocket.setSoTimeout(aMillis);
	}

	public void SendCommand(String aCommand) throws IOException {
		// Every command ends with a newline and is flushed at once.
		mWriter.write((aCommand + "\n").getBytes("US-ASCII"));
		mWriter.flush();
	}

	public void ClearSystError() throws IOException {
		SendCommand("*CLS");
	}

	/**
	 * Reads the oldest queued error, such as 0,"No error"; any number but 0 is an error. A socket
	 * error is thrown, since its message tells a restart from a failure.
	 */
	public boolean IsSystError() throws IOException {
		SendCommand("SYSTem:ERRor?");
		String reply = mReader.readLine();
		if (reply == null)
			throw new EOFException("No reply from " + mIpAddress);
		// The code before the first comma is parsed, so -113,"Undefined header" gives -113 and
		// true; a reply with no leading number throws NumberFormatException.
		return Integer.parseInt(reply.split(",")[0].trim()) != 0;
	}

	public boolean IsConnected() {
		// isConnected stays true once a socket has connected, so the isClosed check is what turns
		// this false after Close.
		return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
	}

	public void Close() throws IOException {
		mSocket.close();
	}
}
