package com.lanveto.licensingUsage.client.configUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Provides read only access to URT configuration properties.
 * The ordinal location and their respective constants should 
 * have ordinal mapping to their respective properties.
 */
public class URTConfigReader {
	/**
	 *  Holds the Value for the URT Service End Point
	 */
	public static int WSDL_URL = 0;
	
	/**
	 *  Holds the Value for the URT Server URL
	 */
	public static int ALAS_URL = 1;
	
	/**
	 *  Holds the Value for the URT Outgoing files directory. These are outgoing zipped files.
	 */
	public static int PENDING_DIRECTORY = 2;
	
	/**
	 *  Holds the Value for the URT Successful files directory. These are outgoing zipped files, successfully transmitted
	 */
	public static int SENT_DIRECTORY = 3;
	
	/**
	 *  Holds the Value for the URT Invalid files directory. These are outgoing zipped files, which are invalid.
	 */
	public static int INVALID_DIRECTORY = 4;
	
	/**
	 *  Holds the Value for the URT undeliverable files directory. These are outgoing zipped files, which were not successfully transmitted.
	 *  This suggests that either the URT file is invalid or unable to reach the URT Service End Point.
	 */
	public static int UNDELIVERABLE_DIRECTORY = 5;

	/**
	 *  Holds the Value for the URT scratch zip directory. This directory us used for temporary storage as scratch area for ZIP files.
	 */
	public static int SCRATCH_DIRECTORY = 6;

	/**
	 *  Holds the Value for maximum number of undeliverable zip files.
	 */
	public static int UNDELIVERABLE_COUNT = 7;

	/**
	 *  Holds the Value for Undeliverable DB File Path.
	 */
	public static int UNDELIVERABLE_DB_FILE_PATH = 8;

	/**
	 * Each index constant is a position in m_PropertyNames. A new key needs both a constant and an
	 * array entry at the same position, otherwise getConfigValue reads the wrong key or goes past
	 * the end of the array.
	 */
	public static int LOGGER_DIRECTORY = 9;

	public static int SSL_TRUSTSTORE = 10;

	public static int SSL_PASSWORD = 11;

	public static int HTTP_PROXYHOST = 12;
	
	public static int HTTP_PROXYPORT = 13;
	
	public static int HTTPS_PROXYHOST = 14;
	
	public static int HTTPS_PROXYPORT = 15;
	
	public static int HTTP_PROXY_USER = 16;

	public static int HTTP_PROXY_PASS = 17;
	
	public static int HTTPS_PROXY_USER = 18;
	
	public static int HTTPS_PROXY_PASS = 19;
	
	public static int MANUAL_DIRECTORY = 20;

	public static int REPORT_CONFIRMATION_EMAIL = 21;

	private URTLogger m_URTLogger;
	
	/**
	 * Entries are matched to the index constants by position only. For example, index 11 resolves
	 * to "ALUS_SSL_PASSWORD".
	 */
	private String[] m_PropertyNames = new String[] {
		"ALUS_WSDL_URL",
		"ALUS_ALAS_URL",
		"ALUS_PENDING_DIRECTORY",
		"ALUS_SENT_DIRECTORY",
		"ALUS_INVALID_DIRECTORY",
		"ALUS_UNDELIVERABLE_DIRECTORY",
		"ALUS_SCRATCH_DIRECTORY",
		"ALUS_UNDELIVERABLE_COUNT",
		"ALUS_UNDELIVERABLE_DB_FILE_PATH",
		"ALUS_LOGGER_DIRECTORY",
		"ALUS_SSL_TRUSTSTORE",
		"ALUS_SSL_PASSWORD",
		"ALUS_HTTP_PROXYHOST",
		"ALUS_HTTP_PROXYPORT",
		"ALUS_HTTPS_PROXYHOST",
		"ALUS_HTTPS_PROXYPORT",
		"ALUS_HTTP_PROXY_USER",
		"ALUS_HTTP_PROXY_PASSWORD",
		"ALUS_HTTPS_PROXY_USER",
		"ALUS_HTTPS_PROXY_PASSWORD",
		"ALUS_MANUAL_DIRECTORY",
		"REPORT_CONFIRMATION_EMAIL"
	};
	
	/**
	 * Map to hold properties of URT Configuration file.
	 */
	private HashMap<String, String> m_configMap;

	private Properties m_URTProperties = null;
	
	/**
	 * System property holding the path of the URT configuration file,
	 * set via -D parameter when launching the JVM.
	 */
	private final static String URT_PROPERTIES_FILE_PATH = "urt.properties.file.path";
	private final static String URT_HOME = "urt.home";

	/**
	 * Constructor
	 */
	public URTConfigReader() {
		// The configuration is loaded and validated at construction time. After that the map
		// changes only when the UNDELIVERABLE_COUNT default is filled in.
		this.initConfigSetting();
	}

	@Override
	public void finalize() throws Throwable {
	}

	/**
	 * Verifies that the directory exists if it is initially set. If the
	 * directory does not exist, then an attempt to create this directory
	 * will be made. An error logged if the directory could not be created.
	 * 
	 * @param index
	 *            The index of the property to be checked such as
	 *            URTConfigReader.PENDING_DIRECTORY
	 * @param propertyName
	 *            The name of the property.
	 * @param shouldLog
	 *            Whether to write the outcome to the URT logger.
	 * @throws Exception
	 */
	private void validateDirectory(int index, String propertyName, boolean shouldLog) throws Exception {
		// A key that is missing from the file yields null, and null takes the "not configured"
		// branch. A key with an empty value never reaches here, because the parser drops lines
		// that have nothing after '='.
		String dirValue = this.getConfigValue(index);
		if (dirValue != null) {
			File dirFile = new File(dirValue);
			// An existing path is accepted without checking that it is a directory or that it is
			// writable.
			if (!dirFile.exists()) {
				// mkdirs also creates any missing parent directories. It returns false only when
				// nothing could be created, and then the whole validation run stops.
				if (!dirFile.mkdirs()) {
					if (shouldLog) {
						m_URTLogger.logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_DIRECTORY_INVALID + " " + propertyName + " directory could not be created: " + dirValue);
					}
					throw new Exception("ERROR: " + propertyName + " could not be created: " + dirValue);
				}
				else {
					if (shouldLog) {
						m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Successfully created " + propertyName + " directory: : " + dirValue);
					}
					System.out.println("Successfully created " + propertyName + " directory: : " + dirValue);
				}
			}
		}
		else {
			if (shouldLog) {
				// This message says "could not be created" and prints a null path, even though
				// this branch means the key was missing.
				m_URTLogger.logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_DIRECTORY_INVALID + " " + propertyName + " directory could not be created: " + dirValue);
			}
			throw new Exception("ERROR: " + propertyName + " not configured");
		}
	}

	/**
	 * Retrieve the URT configuration metadata.
	 */
	private void initConfigSetting() {
		m_configMap = new HashMap<String, String>();
		//Get the path of the URT configuration file that was set via the -D java option.
		String configFilePath = System.getProperty(URTConfigReader.URT_PROPERTIES_FILE_PATH);
 
        try {
        	FileReader fileReader = new FileReader(configFilePath.trim());
        	BufferedReader buffReader = new BufferedReader(fileReader);
        	String oneLinetxt = null;
        	while ((oneLinetxt = buffReader.readLine()) != null) {
        		// Only a '#' in the very first column marks a comment. An indented '#' line is
        		// parsed like a normal line.
        		if (oneLinetxt.length()>0 && oneLinetxt.charAt(0) == '#') {
        			continue;
        		}
		        // The line is cut at its first '=' only, so "K=a=b" stores "a=b". "K=" leaves an
		        // empty value, and the line is skipped.
		        String propertyAndValue[] = oneLinetxt.split("=", 2);
		        if (propertyAndValue.length > 1 && propertyAndValue[1].length() > 0) {
			        // Keys and values are not trimmed, so "KEY = v" is stored under "KEY " with
			        // the value " v". Duplicate keys keep the last value read.
			        m_configMap.put(propertyAndValue[0],propertyAndValue[1]);
		        }
        	}
        	buffReader.close();
        }
        catch (FileNotFoundException fileNotFoundException) {
			fileNotFoundException.printStackTrace();
		}
		catch (IOException exception) {
			exception.printStackTrace();
		}

		try {
			System.out.println("URT Configuration file validated: " + configFilePath);
			// The logger directory is validated first and without logging, because m_URTLogger
			// does not exist yet. Every later call can log.
			this.validateDirectory(URTConfigReader.LOGGER_DIRECTORY, "LOGGER",false);
			// If anything before this line fails, m_URTLogger stays null, and getLoggerBean
			// returns null to every caller.
			m_URTLogger = new URTLogger(this.getConfigValue(URTConfigReader.LOGGER_DIRECTORY));
			m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Configured LOGGER directory is: " + this.getConfigValue(URTConfigReader.LOGGER_DIRECTORY));
			this.validateDirectory(URTConfigReader.PENDING_DIRECTORY, "PENDING",true);
			m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Configured PENDING directory is: " + this.getConfigValue(URTConfigReader.PENDING_DIRECTORY));
			this.validateDirectory(URTConfigReader.SENT_DIRECTORY, "SENT",true);
			m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Configured SENT directory is: " + this.getConfigValue(URTConfigReader.SENT_DIRECTORY));
			this.validateDirectory(URTConfigReader.INVALID_DIRECTORY, "INVALID",true);
			m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Configured INVALID directory is: " + this.getConfigValue(URTConfigReader.INVALID_DIRECTORY));
			this.validateDirectory(URTConfigReader.SCRATCH_DIRECTORY, "SCRATCH",true);
			m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Configured SCRATCH directory is: " + this.getConfigValue(URTConfigReader.SCRATCH_DIRECTORY));
			this.validateDirectory(URTConfigReader.UNDELIVERABLE_DIRECTORY, "UNDELIVERABLE",true);
			m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Configured UNDELIVERABLE directory is: " + this.getConfigValue(URTConfigReader.UNDELIVERABLE_DIRECTORY));
			// A missing UNDELIVERABLE_COUNT defaults to the string "7". Any value that is present
			// is kept as given, with no numeric check.
			if (this.getConfigValue(URTConfigReader.UNDELIVERABLE_COUNT) == null) {
				m_configMap.put(m_PropertyNames[URTConfigReader.UNDELIVERABLE_COUNT],"7");
			}
			m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Configured UNDELIVERABLE count is: " + this.getConfigValue(URTConfigReader.UNDELIVERABLE_COUNT));
			m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Configured UNDELIVERABLE DB FILE is: " + this.getConfigValue(URTConfigReader.UNDELIVERABLE_DB_FILE_PATH));
			// MANUAL is validated last, so a missing MANUAL key aborts the remaining steps. In
			// that case none of the SSL or proxy system properties are set.
			this.validateDirectory(URTConfigReader.MANUAL_DIRECTORY, "MANUAL",true);
			m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Configured MANUAL directory is: " + this.getConfigValue(URTConfigReader.MANUAL_DIRECTORY));
			m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Configured URT SERVER is: " + this.getConfigValue(URTConfigReader.ALAS_URL));
			m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Configured URT ENDPOINT is: " + this.getConfigValue(URTConfigReader.WSDL_URL));
			//Set the truststore if it is set.
			if (this.getConfigValue(URTConfigReader.SSL_TRUSTSTORE) != null) {
				m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Using SSL to communicate to server.");
				m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "SSL Truststore is " + this.getConfigValue(URTConfigReader.SSL_TRUSTSTORE)+".");
				m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "SSL password is " + (this.getConfigValue(URTConfigReader.SSL_PASSWORD) != null ? "********" : "null")+".");
				System.setProperty("javax.net.ssl.trustStore", this.getConfigValue(URTConfigReader.SSL_TRUSTSTORE));
				// If the truststore is set but the password is not, System.setProperty throws a
				// NullPointerException on the null value. The generic handler catches it, and the
				// proxy settings are then skipped.
				System.setProperty("javax.net.ssl.trustStorePassword", this.getConfigValue(URTConfigReader.SSL_PASSWORD));
			}
			if (this.getConfigValue(URTConfigReader.HTTP_PROXYHOST) != null) {
				m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Using Proxy to communicate to server.");
				m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Proxy Host is " + this.getConfigValue(URTConfigReader.HTTP_PROXYHOST)+".");
				m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Proxy port is " + this.getConfigValue(URTConfigReader.HTTP_PROXYPORT)+".");
				System.setProperty("http.proxyHost", this.getConfigValue(URTConfigReader.HTTP_PROXYHOST));
				// HTTP_PROXYPORT must also be present when HTTP_PROXYHOST is set, because a null
				// value here throws.
				System.setProperty("http.proxyPort", this.getConfigValue(URTConfigReader.HTTP_PROXYPORT));
				if (this.getConfigValue(URTConfigReader.HTTP_PROXY_USER)!=null) {
					m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Proxy Username is " + this.getConfigValue(URTConfigReader.HTTP_PROXY_USER)+".");
					System.setProperty("http.proxyUser",this.getConfigValue(URTConfigReader.HTTP_PROXY_USER));
					// The password must be configured whenever the user is. Otherwise this throws,
					// and the HTTPS proxy block never runs.
					System.setProperty("http.proxyPassword", this.getConfigValue(URTConfigReader.HTTP_PROXY_PASS));
				}
			}
			if (this.getConfigValue(URTConfigReader.HTTPS_PROXYHOST) != null) {
				m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "Using SSL Proxy to communicate to server.");
				m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "SSL Proxy Host is " + this.getConfigValue(URTConfigReader.HTTPS_PROXYHOST)+".");
				m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "SSL Proxy port is " + this.getConfigValue(URTConfigReader.HTTPS_PROXYPORT)+".");
				System.setProperty("https.proxyHost", this.getConfigValue(URTConfigReader.HTTPS_PROXYHOST));
				// The same rule applies here: HTTPS_PROXYPORT, and HTTPS_PROXY_PASS whenever a
				// user is set, must not be null.
				System.setProperty("https.proxyPort", this.getConfigValue(URTConfigReader.HTTPS_PROXYPORT));
				if (this.getConfigValue(URTConfigReader.HTTPS_PROXY_USER)!=null) {
					m_URTLogger.logMessage(URTLogger.LOG_TYPE_MESSAGE, "SSL Proxy Username is " + this.getConfigValue(URTConfigReader.HTTPS_PROXY_USER)+".");
					System.setProperty("https.proxyUser", this.getConfigValue(URTConfigReader.HTTPS_PROXY_USER));
					System.setProperty("https.proxyPassword", this.getConfigValue(URTConfigReader.HTTPS_PROXY_PASS));
				}
			}
		}
		catch (FileNotFoundException fileNotFoundException) {
			System.out.println("URT Configuration file does not exist: " + configFilePath);
			fileNotFoundException.printStackTrace();
		}
		catch (IOException ioException) {
			System.out.println("Unable to open URT Configuration file: " + configFilePath);
			ioException.printStackTrace();
		}
		catch (Exception exception) {
			System.out.println("ERROR: Message is: " + exception.getMessage());
			exception.printStackTrace();
		}
	}

	/**
	 * Retrieves the property value at the specified index. The index should be
	 * one of constants defined in this class.
	 * 
	 * @param ordinal
	 *            The index of the configuration property to access.
	 * @return The string value of the property.
	 */
	public String getConfigValue(int ordinal) throws Exception {
		// A key the file never defined returns null. An index outside 0 to 21 throws
		// ArrayIndexOutOfBoundsException.
		return this.m_configMap.get(m_PropertyNames[ordinal]);
	}

	/**
	 * Retrieves the logger that was initialized based on the URT configuration
	 * settings.
	 * 
	 * @return The URTLogger instance that was initialized at the beginning of
	 *         the URT Application run.
	 */
	public URTLogger getLoggerBean() {
		return this.m_URTLogger;
	}

	/**
	 * Returns the path to the zip executable for the specific operating system.
	 * 
	 * @return The zipping executable path.
	 */
	public String getZipUtilPath() {
		// The JVM must be started with -Durt.home, otherwise this throws a NullPointerException.
		// Backslashes are normalised so the forward-slash suffixes below join cleanly.
		String zipCommand = System.getProperty(URT_HOME).replace('\\','/');
		zipCommand += "/utils/izip/bin/";
			
		// Any os.name containing "Windows" selects the bundled zip.exe. Every other OS uses the
		// "zip" binary in the same bin folder.
		if (System.getProperty("os.name").trim().indexOf("Windows") != -1) {
			zipCommand += "WIN32/zip.exe";
		}
		else {
			zipCommand += "zip";
		}
		return zipCommand;
	}

}
