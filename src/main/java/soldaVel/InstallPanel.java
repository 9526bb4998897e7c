/*
 * Provides a one-row panel for choosing a .cab file and installing it on an instrument, then swaps
 * the row for a progress bar while a background worker runs. Browse enables Install once an
 * existing file is picked. Install asks for confirmation, calls ShowProgressBar and starts
 * ProgressUpdateTask. Outside simulation the worker uploads the file with AppUtil.SendFile and
 * sends an install command over SCPI_IO. It then polls the instrument until a connection fails and
 * later succeeds again, which it treats as a completed install. The bar's value is elapsed
 * milliseconds against a 180 s maximum, and done() reports the outcome.
 */
package soldaVel;

import com.enterprisedt.net.ftp.FTPException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

public class InstallPanel extends javax.swing.JPanel {
	private final int mPANEL_WIDTH = 480;
	private final int mCTRL_HEIGHT = 23;
    private final int mCTRL_WIDTH = 70;
	private final int mGAP_WIDTH = 4;

	/**
	 * Holds the name only, without the directory. The install command refers to the file by this
	 * name after it is uploaded under \webupdate\.
	 */
	private String mFilename;

	private javax.swing.JTextField mTxtFilePath;
	private javax.swing.JButton mBtnBrowse;
	private javax.swing.JButton mBtnInstall;
	private javax.swing.JProgressBar mProgressBar;
	/**
	 * One strut instance is added twice in each layout group to separate the three controls.
	 */
	private Component mGap = Box.createHorizontalStrut(mGAP_WIDTH);
	private GroupLayout mGrpLayout;

	private final Font mDfltFont = new Font("Tahoma", Font.PLAIN, 11);

	/**
	 * Serves as owner for the error dialogs. The constructor dereferences it, so it must not be
	 * null.
	 */
	private Component mParentComp = null;

	public InstallPanel(Component aParentComp) {
		this.setBackground(Color.white);
		InitComponents();
		LayoutControls();
		mParentComp = aParentComp;
		System.out.println("Parent:" + mParentComp.getClass().getName());
	}

	private void InitComponents() {
		this.setPreferredSize(new Dimension(mPANEL_WIDTH, mCTRL_HEIGHT));

		// Width left for the path field: 480 - 2*70 - 2*4 = 332 pixels.
		int txtFilePathWidth = mPANEL_WIDTH - mCTRL_WIDTH * 2 - mGAP_WIDTH * 2;

		mGrpLayout = new GroupLayout(this);
		this.setLayout(mGrpLayout);

		mTxtFilePath = new javax.swing.JTextField("");
		mTxtFilePath.setPreferredSize(new Dimension(txtFilePathWidth,
				mCTRL_HEIGHT));
		mTxtFilePath.setFont(mDfltFont);
		mTxtFilePath.setEditable(false);

		mBtnBrowse = new javax.swing.JButton("Browse");
		mBtnBrowse.setPreferredSize(new Dimension(mCTRL_WIDTH, mCTRL_HEIGHT));
		mBtnBrowse.setFont(mDfltFont);
		mBtnBrowse.addActionListener(new btnBrowseActionListener());

		mBtnInstall = new javax.swing.JButton("Install");
		mBtnInstall.setPreferredSize(new Dimension(mCTRL_WIDTH, mCTRL_HEIGHT));
		mBtnInstall.setFont(mDfltFont);
		mBtnInstall.setEnabled(false);
		mBtnInstall.addActionListener(new btnInstallActionListener());

		// The 0 to 100 range set here does not last, because doInBackground sets the maximum to
		// mInstallTime before any progress is shown.
		mProgressBar = new javax.swing.JProgressBar(0, 0, 100);
		mProgressBar.setStringPainted(true);
		mProgressBar.setPreferredSize(this.getPreferredSize());
		mProgressBar.setValue(0);
		mProgressBar.setMinimum(0);
		mProgressBar.setMaximum(100);

		// Overrides the disable above. In simulate mode Install works without a chosen file, since
		// no upload happens.
		mBtnInstall.setEnabled(AppUtil.IsSimulate());
	}

	/**
	 * ShowError also calls this to bring the row back after a failure, replacing the progress-bar
	 * groups that ShowProgressBar set.
	 */
	private void LayoutControls() {
		mTxtFilePath.setVisible(true);
		mBtnBrowse.setVisible(true);
		mBtnInstall.setVisible(true);

		mGrpLayout
				.setHorizontalGroup(mGrpLayout
						.createSequentialGroup()
						.addComponent(mTxtFilePath,
								javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(mGap, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addComponent(mBtnBrowse,
								javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(mGap, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addComponent(mBtnInstall,
								javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.PREFERRED_SIZE));
		mGrpLayout
				.setVerticalGroup(mGrpLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(mTxtFilePath,
								javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(mGap, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addComponent(mBtnBrowse,
								javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(mGap, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addComponent(mBtnInstall,
								javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.PREFERRED_SIZE));

		mProgressBar.setVisible(false);
	}

	/**
	 * Replaces both layout groups so the bar alone fills the panel, then hides the row controls.
	 * LayoutControls undoes this.
	 */
	private void ShowProgressBar() {
		mProgressBar.setVisible(true);

		mGrpLayout.setHorizontalGroup(mGrpLayout.createSequentialGroup()
				.addComponent(mProgressBar,
						javax.swing.GroupLayout.PREFERRED_SIZE,
						javax.swing.GroupLayout.DEFAULT_SIZE,
						javax.swing.GroupLayout.PREFERRED_SIZE));
		mGrpLayout.setVerticalGroup(mGrpLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(mProgressBar,
						javax.swing.GroupLayout.PREFERRED_SIZE,
						javax.swing.GroupLayout.DEFAULT_SIZE,
						javax.swing.GroupLayout.PREFERRED_SIZE));

		mTxtFilePath.setVisible(false);
		mBtnBrowse.setVisible(false);
		mBtnInstall.setVisible(false);
	}

	class btnBrowseActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {

			JFileChooser chooser = new JFileChooser();
			chooser.setFileFilter(new FileFilter() {
				public boolean accept(File f) {
					if (f.isDirectory()) {
						return true;
					} else {
						return f.getName().toLowerCase().endsWith(".cab");
					}
				}

				public String getDescription() {
					return "Cabinet files(*.cab)";
				}
			});

			// Directories still pass the filter so the user can navigate, but only files can be
			// approved.
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.setMultiSelectionEnabled(false);

			if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
				String filePath = chooser.getSelectedFile().getPath();
				File file = new File(filePath);
				// A name typed into the dialog need not exist, so it is checked before Install is
				// enabled. If it is missing, the path and Install are reset.
				if (file.exists()) {
					mTxtFilePath.setText(filePath);
					mFilename = file.getName();
					mBtnInstall.setEnabled(true);
				} else {
					String msg = "File " + filePath + " does not exist.";
					JOptionPane.showMessageDialog(mParentComp, msg,
							"File not exist", JOptionPane.ERROR_MESSAGE);
					mTxtFilePath.setText("");
					mBtnInstall.setEnabled(false);
				}
			}
		}
	}

	class btnInstallActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			int n = JOptionPane
					.showConfirmDialog(
							null,
							"Are you sure you want to install this software?\n(If you click Yes, you will not have access to the instrument for a few minutes)",
							"Are you sure?", JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
			if (n != JOptionPane.YES_OPTION)
				return;

			// The bar is shown here on the event thread before the worker starts, so the worker
			// only changes its value and text.
			ShowProgressBar();
			new ProgressUpdateTask().execute();
		}

	}

	/**
	 * Runs the upload, install and wait steps off the event thread. Fields that done() reads are
	 * written in doInBackground before it returns.
	 */
	class ProgressUpdateTask extends SwingWorker<Integer, Object> {
		/**
		 * Set only by the polling loop, and decides which message done() shows.
		 */
		private boolean mInstallSuccess = false;
		private SCPI_IO mSCPI = new SCPI_IO();
		boolean mIsSystemError = false;
		/**
		 * Set once the install command was sent, so a later connection reset counts as the
		 * instrument going down to install rather than as an error.
		 */
		boolean mIsWaitSystemReply = false;
		long mTimeStart = 0;
		int mInstallTime = 180 * 1000;// 180s

		/**
		 * Also refreshes the bar value, so the text and the elapsed time stay in step.
		 */
		private void SetProgressString(String aStr) {
			SwingUtilities.invokeLater(() -> mProgressBar.setString(aStr));
			UpdateProgress();
		}

		/**
		 * Shows the error on the event thread and, once it is closed, restores the row of controls.
		 */
		private void ShowError(Object aMsg, String aTitle) throws Exception {
			SwingUtilities.invokeAndWait(() -> {
				JOptionPane.showMessageDialog(mParentComp, aMsg, aTitle,
						JOptionPane.ERROR_MESSAGE);
				LayoutControls();
			});
		}

		/**
		 * Returns milliseconds elapsed since mTimeStart and shows them on the bar.
		 */
		private int UpdateProgress() {
			int timeElapsed;

			// The elapsed time fits easily in an int for the 180000 ms install window.
			timeElapsed = (int) (Calendar.getInstance().getTimeInMillis() - mTimeStart);
			SwingUtilities.invokeLater(() -> mProgressBar.setValue(timeElapsed));

			return timeElapsed;
		}

		private void StartInstall() throws SocketException, IOException,
				InterruptedException {

			mSCPI.SetIpAddress(AppUtil.eParam.P_IP_ADDRESS.GetValue());
			mSCPI.SetPort(Integer.parseInt(AppUtil.eParam.P_SCPI_PORT
					.GetValue()));
			try {
				mSCPI.Connect();
				// A long reply timeout, because IsSystError waits for the instrument after the
				// install command.
				mSCPI.SetTimeout(80000);

				System.out.print("Starting installation...");
				// Clears old errors first so that IsSystError reflects only this install command.
				mSCPI.ClearSystError();
				mSCPI.SendCommand("SYSTem:INTernal:INSTall \"" + mFilename
						+ "\"");

				mIsWaitSystemReply = true;
				// If the connection resets while waiting here, the SocketException handler in
				// doInBackground ignores it, because the wait flag is already set.
				mIsSystemError = mSCPI.IsSystError();

			} finally {
				// Logs how long the install command took, in milliseconds since mTimeStart.
				System.out.print(Calendar.getInstance().getTimeInMillis()
						- mTimeStart);
				System.out.println();

				if (mSCPI.IsConnected()) {
					mSCPI.Close();
				}
			}
		}

		@Override
		protected Integer doInBackground() throws Exception {
			SCPI_IO io = new SCPI_IO();
			int timeElapsed;
			int sleepTime;
			int stepTime;
			boolean reset;
			String filePath;
			String errMsg;

			// Pause between connection probes, about one second.
			sleepTime = 1018;
			timeElapsed = 0;
			reset = false;
			filePath = mTxtFilePath.getText();
			// A simulated install counts from here; a real one starts the count again below.
			mTimeStart = Calendar.getInstance().getTimeInMillis();

			// The bar, its dialogs and the layout are changed on the event thread only.
			SwingUtilities.invokeLater(() -> {
				mProgressBar.setMaximum(mInstallTime);
				mProgressBar.setIndeterminate(true);
				mProgressBar.setForeground(new Color(0x336699));
			});

			// In simulate mode the upload and install are skipped and only the completion wait
			// runs.
			if (!AppUtil.IsSimulate()) {
				// Sending file
				try {
					SetProgressString("Uploading file...");
					AppUtil.SendFile(filePath, "\\webupdate\\" + mFilename);
					// Starts empty so that the check after StartInstall sees no error unless a
					// catch block sets one.
					errMsg = "";
				} catch (FTPException ftpEx) {
					System.out.println(ftpEx);
					ShowError(ftpEx.getMessage(), "File Upload Error");
					return 0;
				} catch (UnknownHostException uhostEx) {
					System.out.println(uhostEx);
					ShowError("Unknown host:" + uhostEx.getMessage(),
							"Unknown Host Error");
					return 0;
				} catch (java.net.ConnectException connectEx) {
					System.out.println(connectEx);
					ShowError(connectEx.getMessage(), "Connection Error");
					return 0;
				} catch (IOException ioEx) {
					System.out.println(ioEx);
					ShowError(ioEx, "IO Error");
					return 0;
				}

				// starting install
				try {
					// Restarts the clock so the bar measures install time, not upload time.
					mTimeStart = Calendar.getInstance().getTimeInMillis();
					SetProgressString("Starting installation...");

					StartInstall();
				} catch (SocketException socketEx) {
					System.out.println(socketEx);
					errMsg = socketEx.getMessage();
					// A reset after the command was sent is expected and is cleared. A reset
					// before that point is reported as a real error.
					if (errMsg.contains("Connection reset")
							&& mIsWaitSystemReply)
						errMsg = "";
				} catch (IOException ioEx) {
					System.out.println(ioEx);
					errMsg = ioEx.getMessage();
				} catch (InterruptedException interEx) {
					System.out.println(interEx);
					errMsg = interEx.getMessage();
				} finally {
					// An error reported by the instrument takes priority over any socket message.
					// Either way ShowError brings the controls back and done() shows failure.
					if (mIsSystemError) {
						errMsg = "Error: The file did not load correctly.";
						System.out.println(errMsg);
						ShowError(errMsg, "Installation Error");
						return 0;
					} else if (errMsg.length() > 0) {
						ShowError(errMsg, "Error");
						return 0;
					}
				}
			}

			// check install completion
			io.SetIpAddress(AppUtil.eParam.P_IP_ADDRESS.GetValue());
			io.SetPort(Integer.parseInt(AppUtil.eParam.P_SCPI_PORT.GetValue()));
			System.out.println("Waiting installation to complete...");
			// A null string makes the bar paint its percentage instead of a label.
			SetProgressString(null);
			SwingUtilities.invokeLater(() -> mProgressBar.setIndeterminate(false));
			timeElapsed = UpdateProgress();

			// Polls until 180 s pass or success is set. Each round probes with a connect and
			// close. A failed probe sets reset, and the first successful probe after that counts
			// as completion. If the device never refuses a connection, the loop runs the full 180
			// s and done() reports failure.
			while (timeElapsed < mInstallTime && !mInstallSuccess) {
				try {
					UpdateProgress();
					Thread.sleep(sleepTime);
					io.Connect();
					io.Close();

					if (reset)
						mInstallSuccess = true;
				} catch (IOException e) {
					// happen after a connection reset, mean install completed.
					reset = true;
				} catch (InterruptedException e) {
					// An interrupted sleep is treated like a refused connection.
					reset = true;
				} finally {
					// Once success is set, the elapsed time is left as it is so the fill steps
					// below start from it.
					if (!mInstallSuccess)
						timeElapsed = UpdateProgress();
				}
			}

			if (mInstallSuccess) {
				// fill the rest of the bar in steps
				stepTime = (mInstallTime - timeElapsed) / 18;

				// Example: with 90000 ms elapsed, stepTime is 90000/18 = 5000, so 18 steps of 400
				// ms reach 180000 in about 7.2 s.
				while (timeElapsed < mInstallTime) {
					timeElapsed += stepTime;
					// Copied to a final local so the lambda captures this step's value.
					final int value = timeElapsed;
					SwingUtilities.invokeLater(() -> mProgressBar.setValue(value));
					Thread.sleep(400);
				}
			}

			return 0;
		}

		@Override
		protected void done() {
			// done() runs on the event thread, so the bar is updated directly here.
			super.done();

			// Both outcomes fill the bar, and only the colour and text differ. After an earlier
			// ShowError the bar is already hidden by LayoutControls.
			if (mInstallSuccess) {
				mProgressBar.setValue(mInstallTime);
				mProgressBar.setString("Installation completed.");
				System.out.println("Installation completed.");

				// Lets the hosting page reload its data. It has no effect when not running as an
				// applet.
				AppUtil.execJSFunc("refreshAll()");
			} else {
				mProgressBar.setValue(mInstallTime);
				mProgressBar.setForeground(Color.red);
				mProgressBar.setString("Installation failed!!!");
				System.out.println("Installation failed!!!");
			}

		}
	}

}
