package com.lanveto.licensingUsage.client;

import com.lanveto.licensingUsage.client.configUtils.URTConfigReader;
import com.lanveto.licensingUsage.client.configUtils.URTLogger;
import com.lanveto.licensingUsage.client.configUtils.URTUsageReportFileUtil;
import com.lanveto.licensingUsage.client.transmissionUtils.URTUsageReportFileTransmissionUtility;

/**
 * @Class URTApplication.java
 * Provides public static main method to the URT application.
 * The URT application uses configuration files as input and attempt
 * to initiate a handshake with the URT server.
 * If the handshake is successful, then it also checks for existence of URT
 * files. Then the URT application attempts to ZIP these files and send them
 * to the URT server.
 * If the URT files are found invalid, or are not files, they are moved to 
 * a backup directory. Similarly, if the zipped files are not successfully
 * transmitted, they are again moved to a backup directory for subsequent
 * retry at the next URT application run.   
 */
public class URTApplication {
	public final static String URT_BUILD_NUMBER = "URT 11.0 02082011_1233";

	/**
	 * Used to transmit local folders containing URT files.
	 */
	public URTUsageReportFileTransmissionUtility m_URTUsageReportFileTransmissionUtility;
	
	/**
	 * Used to provide configuration settings used in configuring the URT
	 * Application and also provides URT Server connection settings.
	 */
	public URTConfigReader m_URTConfigReader; 

	/**
	 * Contain methods to store provide URT file handling operations.
	 */
	public URTUsageReportFileUtil m_URTUsageReportFileUtil;
	
	/**
	 * Constructor
	 */
	public URTApplication() {
		this.initApplication();
	}
	
	public static void main(String args[]) {
		// With exactly one argument the code runs a test or manual mode. Any other single
		// argument, including -H, prints the help text. Zero or several arguments fall through to
		// the unattended run at the bottom.
		if (args != null && args.length == 1) {  
			if (args[0].equals("-T")) {
				//No need to exit. Used to test server connection.
				new URTApplication().testConnection();
			}
			else if (args[0].equals("-M")) {
				// Manual mode passes isCron=false and does not call System.exit, so the JVM's exit
				// status does not carry phoneHome's return code.
				new URTApplication().phoneHome(false,false);
			}
			else {
				//All other combinations result in displaying the help document
				System.out.println(URT_BUILD_NUMBER);
				System.out.println("");
				System.out.println("urt.sh/urt.bat [] [-T] [-H] ");
				System.out.println("");
				System.out.println("[]\t\tNo arguments. Will transfer URT files to URT Server.");
				System.out.println("-T\t\tTests the connection the URT server.");
				System.out.println("-H\t\tDisplays help about URT usage.");
				System.out.println("-M      Manual transmission of compressed report files.");
				System.out.println("");
				System.out.println("Error Codes:");
				System.out.println("");
				System.out.println(URTLogger.ERROR_CODE_ZIP_LOCATION + "\t\tZip Location Error         : Zip location is invalid. Please confirm that packaged zip location exists.");
				System.out.println(URTLogger.ERROR_CODE_FILE_COPY + "\t\tFile Copy Error            : Unable to copy files to a directory. Please check if configured directories are writable.");
				System.out.println(URTLogger.ERROR_CODE_PENDING_DIR_INVALID + "\t\tPending directory Error    : Pending directory is invalid. Please check if configured pending directory is writable and exists.");
				System.out.println(URTLogger.ERROR_CODE_COMPRESSION + "\t\tCompression Error          : Unable to compress files in pending directory. Please confirm packaged compression utity is executable.");
				System.out.println(URTLogger.ERROR_CODE_INVALID_URT_FILE + "\t\tInvalid URT File Error     : URT file is invalid. Unable to transmit.");
				System.out.println(URTLogger.ERROR_CODE_TIMEOUT_COMPRESSION + "\t\tCompression timeout Error  : Timeout during compression operation. Please test packaged compression utity is executable.");
				System.out.println(URTLogger.ERROR_CODE_READ_FILE_AS_BYTES + "\t\tFile read Error            : Unable to read contents of file.");
				System.out.println(URTLogger.ERROR_CODE_TEST_CONNECTION + "\t\tURT Server Connection Error: Unable to connect to URT Server. Please check connection settings. Verify proxy server configurations.");
				System.out.println(URTLogger.ERROR_CODE_SESSION_HANDSHAKE + "\t\tSession Error              : Unable to establish session with URT Server. Please contact Altair Support.");
				System.out.println(URTLogger.ERROR_CODE_TRANSMISSION_FAILED + "\t\tURT Transmission Error     : Unable to transmit URT files. Please test connection.");
				System.out.println(URTLogger.ERROR_CODE_DIRECTORY_INVALID + "\t\tURT Folder Config Error    : Some configured directories are invalid. Please check configuration file.");
			}
		}
		else {
			// The default path covers no arguments, two or more arguments, and a null args array.
			// Only this path passes isCron=true.
			URTApplication application = new URTApplication();
			// The process exit status is phoneHome's result: 0 means sent, 1 means the
			// transmission failed, and 2 means closing the log failed.
			System.exit(application.phoneHome(true,false));
		}
	}
	
	/**Test the URT connection to URT Server.
	 * 
	 */
	private void testConnection() {
		try {
			// The final true is passed through to the transmission utility's connection test
			// unchanged.
			m_URTUsageReportFileTransmissionUtility.testConnection(m_URTConfigReader.getConfigValue(URTConfigReader.WSDL_URL), m_URTConfigReader.getConfigValue(URTConfigReader.ALAS_URL),true);
		}
		catch (Exception e) {
			e.printStackTrace();
			// No space separates the error code from the text, so the log line reads "CODE:
			// 107Test Connection failed".
			m_URTConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_TEST_CONNECTION + "Test Connection failed");
		}
		try {
			// This call closes the log writer, so nothing can be logged after it. Any Throwable it
			// throws is swallowed, which means test mode reports nothing about a failed close.
			m_URTConfigReader.getLoggerBean().finalize();
		}
		catch (Throwable throwable) {}
	}

	/**
	 * Initiates transmission of URT files to the URT server.
	 * @return the exit code of the URT Application.
	 * 0 indicates success:
	 * 1 indicates files were not sent successfully sent to URT Server.
	 * 2 indicates errors in releasing resources.
	 */
	public int phoneHome(boolean isCron, boolean isTest) {
		// The value is overwritten on every path below. Later steps only need it to be 0, 1 or 2.
		int returnCode = 0;
		if (m_URTUsageReportFileTransmissionUtility.sendUsageReportFiles(isCron,isTest)) {
			m_URTConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "URT transmission successful");
			returnCode = 0;
		}
		else {
			m_URTConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "URT transmission failed");
			returnCode = 1;
		}
		try {
			// Closing the logger after the send result is logged makes the outcome line the last
			// entry in the file. A close failure overrides a send result of 0 or 1 with 2.
			m_URTConfigReader.getLoggerBean().finalize();
		}
		catch (Throwable throwable) {
			returnCode=2;
		}
		return returnCode;
	}
	
	/**
	 * Initializes the URT application using the configuration settings
	 * provided in the URT Config file.
	 */
	private void initApplication() {
		// Order matters here. The config reader must exist before the file utility, and both
		// before the transmission utility, because each constructor is handed the objects built
		// before it.
		m_URTConfigReader = new URTConfigReader();
		m_URTUsageReportFileUtil = new URTUsageReportFileUtil(m_URTConfigReader);
		m_URTUsageReportFileTransmissionUtility = new URTUsageReportFileTransmissionUtility(m_URTConfigReader, m_URTUsageReportFileUtil);
	}
}
