package com.lanveto.licensingUsage.client.configUtils;

import com.lanveto.licensingUsage.client.URTApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Provides logging capabilities to the URT Application. 
 */
public class URTLogger {
	private boolean m_boolErrorInTransmission = false;
	
	private boolean m_boolWarningInTransmission = false;

	/**
	 * This formatter is shared and static. SimpleDateFormat is not thread-safe, so logging relies
	 * on being called from one thread only.
	 */
	private static SimpleDateFormat m_static_DateFormatter = new SimpleDateFormat( "MMM-dd HH:mm:ss" );
	
	/**
	 * These codes appear in log lines as "CODE: nnn" and in the help text printed by
	 * URTApplication.
	 */
	public final static String ERROR_CODE_ZIP_LOCATION = "100";
	
	public final static String ERROR_CODE_FILE_COPY = "101";
	
	public final static String ERROR_CODE_PENDING_DIR_INVALID = "102";
	
	public final static String ERROR_CODE_COMPRESSION = "103";
	
	public final static String ERROR_CODE_INVALID_URT_FILE = "104";

	public final static String ERROR_CODE_TIMEOUT_COMPRESSION = "105";
	
	public final static String ERROR_CODE_READ_FILE_AS_BYTES = "106";
	
	public final static String ERROR_CODE_TEST_CONNECTION = "107";
	
	public final static String ERROR_CODE_SESSION_HANDSHAKE = "108";
	
	public final static String ERROR_CODE_TRANSMISSION_FAILED = "109";
	
	public final static String ERROR_CODE_DIRECTORY_INVALID = "110";
	
	public static int LOG_TYPE_ERROR = 0;
	
	public static int LOG_TYPE_MESSAGE = 1;
	
	public static int LOG_TYPE_WARNING = 2;
	
	/**
	 * Used to store all events that occur during the transmission attempt.
	 */
	private File m_fleLogFile = null;
	
	/**
	 * Prints to the log file named by m_fleLogFile
	 * While no log file could be created, it discards what it gets, and messages reach sysout only.
	 */
	private PrintWriter m_LogWriter = new PrintWriter(Writer.nullWriter());
	
	public URTLogger(String directory) {
		/**
		 * Initialize the log bean used to log URT output.
		 */
		this.initLogger(directory);		
	}
	
	/**
	 * At the end of the transmission attempt, before the handle to the logger bean
	 * is lost, we flush the contents of the logger file and close the handle.
	 */
	@Override
	public void finalize() throws Throwable {
		// The summary reports errors ahead of warnings. The flags only ever go from false to true,
		// so they reflect the whole run.
		if (m_boolErrorInTransmission) {
			System.out.println("Errors found. Please refer to log file " + m_fleLogFile.getAbsolutePath());
		}
		else if (m_boolWarningInTransmission) {
			System.out.println("Warnings found. Please refer to log file " + m_fleLogFile.getAbsolutePath());
		}
		else {
			System.out.println("Log file written to " + m_fleLogFile.getAbsolutePath());
		}
		// After close, any later logMessage call writes to a closed PrintWriter. PrintWriter does
		// not throw when this happens, so the text is silently lost.
		m_LogWriter.flush();
		m_LogWriter.close();
	}

	/**
	 * Logs the specified message to the URT log file, and also echos the message
	 * to sysout. The logging format is as follows:
	 * LOG LEVEL   Month-Date TIME  Message
	 * @param level 0 - ERROR, 1 - INFO, 2 - WARNING
	 * @param message The message to be logged.
	 */
	public void logMessage(int level, String message) {
		// The timestamp has no year. The log file name carries the full date instead.
		String timeStamp = m_static_DateFormatter.format(new Date());
		if (level == URTLogger.LOG_TYPE_ERROR) {
			m_LogWriter.println("ERROR  : " + timeStamp + " : " + message);
			System.out.println("ERROR  : " + timeStamp + " : " + message);
			m_boolErrorInTransmission = true;
		}
		else if (level == URTLogger.LOG_TYPE_WARNING) {
			m_LogWriter.println("WARNING: " + timeStamp + " : " + message);
			System.out.println("WARNING: " + timeStamp + " : " + message);
			m_boolWarningInTransmission = true;
		}
		else {
			System.out.println("INFO   : " + timeStamp + " : " + message);
			m_LogWriter.println("INFO   : " + timeStamp + " : " + message);
		}
		// Flushing after each entry keeps the log file complete even if the process exits without
		// calling finalize.
		m_LogWriter.flush();
	}
	
	/**
	 * Creates a file to store log information. Outputs the current version to
	 * the log file.
	 * 
	 * @param loggerDirectory The directory in which the log file is created.
	 * @return true if the log file was created; failures are also reported on the console.
	 */
	protected boolean initLogger(String loggerDirectory) {
		Calendar fileStampCal = Calendar.getInstance();
		Date fileStampDate = fileStampCal.getTime();
		String timeStampFormat = "yyyyMMddHHmmss";
		String timeStamp = new SimpleDateFormat(timeStampFormat).format(fileStampDate);
		try {
			// The file name comes from the launch time in seconds, for example 20110208123300.log.
			// Two runs within the same second write to the same file, and the later run truncates
			// it.
			m_fleLogFile = new File(loggerDirectory+"/"+timeStamp+".log");
			// If this fails, m_LogWriter keeps discarding, and messages reach sysout only.
			m_LogWriter = new PrintWriter(new FileWriter(m_fleLogFile.getAbsolutePath()));
			this.logMessage(LOG_TYPE_MESSAGE,URTApplication.URT_BUILD_NUMBER);
		}
		catch (FileNotFoundException nfException) {
			System.out.println("ERROR: Unable to create logger in directory: " + loggerDirectory);
			nfException.printStackTrace();
			return false;
		}
		catch (IOException ioException) {
			System.out.println("ERROR: Unable to create logger in directory: " + loggerDirectory);
			ioException.printStackTrace();
			return false;
		}
		return true;
	}
}
