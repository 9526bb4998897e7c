package com.enterprisedt.net.ftp;

import java.io.IOException;

/**
 * Stand-in for the FileTransferClient that no served edtFTPj version has: only the members that
 * AppUtil.SendFile calls, handing the work on to edtFTPj's FTPClient on FTP's port 21.
 */
public class FileTransferClient {

	private FTPClient mClient = new FTPClient();
	private String mRemoteHost;
	private String mUserName;

	public void setRemoteHost(String aRemoteHost) {
		mRemoteHost = aRemoteHost;
	}

	public void setUserName(String aUserName) {
		mUserName = aUserName;
	}

	public void connect() throws FTPException, IOException {
		mClient.setRemoteHost(mRemoteHost);
		mClient.connect();
		// Logs in with an empty password every time; the real FileTransferClient uses the one
		// given to setPassword.
		mClient.login(mUserName, "");
		mClient.setType(FTPTransferType.BINARY);
	}

	public void uploadFile(String aLocalPath, String aRemotePath)
			throws FTPException, IOException {
		mClient.put(aLocalPath, aRemotePath);
	}

	public boolean isConnected() {
		return mClient.connected();
	}

	public void disconnect() throws FTPException, IOException {
		mClient.quit();
	}
}
