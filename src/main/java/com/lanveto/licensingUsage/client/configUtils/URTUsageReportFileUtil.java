package com.lanveto.licensingUsage.client.configUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.axis.utils.ByteArray;

/**
 * Moves usage report files between the pending, sent, invalid, undeliverable and manual
 * directories, and bundles pending files into one zip. Instances keep state between calls: the
 * customer ID of the current pending batch, the batch and the zip path.
 */
public class URTUsageReportFileUtil {

	private URTConfigReader m_ConfigReader = null; 
	
	private String m_customerID = null;
	
	public URTUsageReportFileUtil(URTConfigReader configReader)
	{
		m_ConfigReader = configReader;
		initReportFileUtility(m_ConfigReader);
	}

	/**
	 * 
	 * Configures and initializes all the configuration parameters required for
	 * copying usage report files for various stages of delivery. 
	 * Creates the undeliverable database file if it does not exist.
	 * 
	 * @param configReader - handler to configuration parameter
	 */
	private void initReportFileUtility(URTConfigReader configReader)
	{
		try
		{
			// Keys are the *_LOG_FILE_TYPE constants boxed as Integer, so every lookup must wrap
			// the type the same way. A key whose config value is missing is left as null, and the
			// caller gets a null directory.
			m_hshLogFileDirectories = new Hashtable();
			m_hshLogFileDirectories.put(new Integer(PENDING_LOG_FILE_TYPE), configReader.getConfigValue(URTConfigReader.PENDING_DIRECTORY));
			m_hshLogFileDirectories.put(new Integer(SENT_LOG_FILE_TYPE), configReader.getConfigValue(URTConfigReader.SENT_DIRECTORY));
			m_hshLogFileDirectories.put(new Integer(INVALID_LOG_FILE_TYPE), configReader.getConfigValue(URTConfigReader.INVALID_DIRECTORY));
			m_hshLogFileDirectories.put(new Integer(UNDELIVERABLE_LOG_FILE_TYPE), configReader.getConfigValue(URTConfigReader.UNDELIVERABLE_DIRECTORY));
			m_hshLogFileDirectories.put(new Integer(MANUAL_LOG_FILE_TYPE), configReader.getConfigValue(URTConfigReader.MANUAL_DIRECTORY));
			
			// Any failure here is printed and swallowed. If it happens before this line, the
			// directory map stays partly filled; if it happens here, the DB file stays null and
			// the attempt count stays 0.
			m_fleUndeliverableDBFile = new File(configReader.getConfigValue(URTConfigReader.UNDELIVERABLE_DB_FILE_PATH));
			if(m_fleUndeliverableDBFile.exists() == false)
			{
				// create this file
				m_fleUndeliverableDBFile.createNewFile();
			}
			// Throws NumberFormatException if the value is not an integer; the catch below then
			// leaves the count at 0.
			m_undeliverableMaxAttemptCount = Integer.valueOf(configReader.getConfigValue(URTConfigReader.UNDELIVERABLE_COUNT)).intValue();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 
	 * Changes the report file type from one directory to another.
	 * 
	 * @param fromLogFileType - directory to copy from
	 * @param toLogFileType - destination directory
	 * 
	 * @return - always false
	 */
	public boolean changeUsageReportFileType(int fromLogFileType, int toLogFileType) 
	{
		// if status is pending, then gather files in pending directory 

		if (fromLogFileType == PENDING_LOG_FILE_TYPE)
		{
			
			// The files are deleted only after the zip made by getCompressedUsageReports has been
			// copied. That call must come first, because it sets the zip path and the batch
			// vector, which are otherwise null.
			if (toLogFileType == SENT_LOG_FILE_TYPE || toLogFileType == MANUAL_LOG_FILE_TYPE)
			{
				// copy zipped file to this location
				if (copyFile(new File(m_strCompressedPendingReportsFilePath), (String)(m_hshLogFileDirectories.get(new Integer(toLogFileType))))==true)
				{
					// delete all files after copying was successful 
					Enumeration enmFileSet = m_vctPendingFilesSet.elements();
					// Walks the batch chosen when the zip was built, not the current directory
					// listing, so files that arrived after the zip was built stay pending.
					while(enmFileSet.hasMoreElements())
					{
						String folderLabel = "sent";
						switch (toLogFileType) {
						case MANUAL_LOG_FILE_TYPE:
							folderLabel = "manual";
							break;
						default:
							break;
						}
						UsageReportFileEntity fleEntity = (UsageReportFileEntity) enmFileSet.nextElement();
						// copyFile already deletes the zip source, not these originals, so each
						// batch file is removed here.
						fleEntity.getUsageReportFile().delete();
						m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Moving pending file " + fleEntity.getUsageReportFile().getAbsolutePath() 
								+ " to " + folderLabel + " folder " + (String)(m_hshLogFileDirectories.get(new Integer(toLogFileType))));
					}
				} else {
					// error copying file
					m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_FILE_COPY + " Error copying file");					
				}
			} else if (toLogFileType == UNDELIVERABLE_LOG_FILE_TYPE){
				// copy all the individual files from pending directory to the to-be undelivered directory 
				Enumeration enmFileSet = m_vctPendingFilesSet.elements();
				// Each file goes through the per-file overload, which also removes its entry from
				// the undeliverable DB file.
				while(enmFileSet.hasMoreElements())
				{
					changeUsageReportFileType((UsageReportFileEntity) enmFileSet.nextElement(), UNDELIVERABLE_LOG_FILE_TYPE);
				}				
				
			} else {
				// there is no rule to move from pending to some other type
				m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_FILE_COPY + " Not able to change the status of the report file.");
			}
				
		} else 
			if (fromLogFileType == UNDELIVERABLE_LOG_FILE_TYPE)
		{
			// read from directory
			
			if (toLogFileType == PENDING_LOG_FILE_TYPE) 
			{
				// read all files from the folder.
				// and then move them to **this.m_hshLogFileDirectories.get(toLogFileType)**
				// skip directories.
				String strFromDir = (String)(m_hshLogFileDirectories.get(new Integer(fromLogFileType)));
				String strToDir = (String)(m_hshLogFileDirectories.get(new Integer(toLogFileType)));
				File fldFrom = new File(strFromDir);
				// listFiles returns null if the directory is missing or unreadable; nothing is moved then.
				File[] fleFiles = fldFrom.listFiles();
				if (fleFiles != null && fleFiles.length > 0)
				{
					for (int i=0; i< fleFiles.length; i++)
					{
						File flCurrent = fleFiles[i];
						if (flCurrent.isDirectory()==false)
						{
							// The source is deleted only after a successful copy.
							if (copyFile(flCurrent, strToDir))
								flCurrent.delete();
						}
					}
				}
				
			}
			
		}
		// Callers get false whatever the outcome, so the return value cannot be used to detect
		// failure.
		return false;
	}

	/**
	 * The type is the destination. Types other than pending, invalid and undeliverable do nothing,
	 * and the method still returns true.
	 */
	protected boolean changeUsageReportFileType(UsageReportFileEntity fleLogFile, int logFileType)
	{
		// move the existing file to the specified directory
		if (logFileType == PENDING_LOG_FILE_TYPE) // pending
		{
			if (copyFile(fleLogFile.getUsageReportFile(), (String)(m_hshLogFileDirectories.get(new Integer(PENDING_LOG_FILE_TYPE)))))
				fleLogFile.getUsageReportFile().delete(); // delete original file
			// The path logged is the source path, which a successful copy has deleted by now.
			m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Transferring " + fleLogFile.getUsageReportFile().getAbsolutePath() 
					+ " to " + (String)(m_hshLogFileDirectories.get(new Integer(PENDING_LOG_FILE_TYPE))));
		} else if (logFileType == INVALID_LOG_FILE_TYPE) // invalid
		{
			if (copyFile(fleLogFile.getUsageReportFile(), (String)(m_hshLogFileDirectories.get(new Integer(INVALID_LOG_FILE_TYPE)))))
				fleLogFile.getUsageReportFile().delete(); // delete original file
			m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_INVALID_URT_FILE + " URT file " + fleLogFile.getUsageReportFile().getAbsolutePath() 
					+ " is invalid. Moving to " + (String)(m_hshLogFileDirectories.get(new Integer(INVALID_LOG_FILE_TYPE))));
		} else if (logFileType == UNDELIVERABLE_LOG_FILE_TYPE) // undeliverable
		{
			// update the undeliverable DB file
			// get all existing files entries
			Properties prpDBFileHandle = new Properties();
			try {
				// Properties are loaded from and saved to the DB file, each time through a stream
				// that is closed after use. The key is the bare file name, so two files with the same
				// name in different directories share one entry.
				FileInputStream inDBFile = new FileInputStream(m_fleUndeliverableDBFile);
				prpDBFileHandle.load(inDBFile);
				inDBFile.close();
				try
				{
					// move the existing file to the specified directory
					copyFile(fleLogFile.getUsageReportFile(), (String)(m_hshLogFileDirectories.get(new Integer(UNDELIVERABLE_LOG_FILE_TYPE))));
					fleLogFile.getUsageReportFile().delete(); // delete original file
					// Removes this file's entry, so its tracked state ends once it reaches the
					// undeliverable folder.
					prpDBFileHandle.remove(fleLogFile.getUsageReportFile().getName());
					m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_WARNING, "File " + fleLogFile.getUsageReportFile().getAbsolutePath() 
							+ " reached maximum count for delivery. Moving to folder " + (String)(m_hshLogFileDirectories.get(new Integer(UNDELIVERABLE_LOG_FILE_TYPE))));
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				// store the entry now
				FileOutputStream outDBFile = new FileOutputStream(m_fleUndeliverableDBFile);
				prpDBFileHandle.store(outDBFile, null);
				outDBFile.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		return true;
	}

	public byte[] getCompressedUsageReports(int iLogFileType)
	{
		return getCompressedUsageReports(iLogFileType, "");
	}
	
	/**
	 * Only the pending type is handled; any other type returns null. It returns the zip bytes, or
	 * null when there is nothing to send, the zip is too large, or an error occurs.
	 */
	public byte[] getCompressedUsageReports(int iLogFileType, String strCompressedFileName)
	{
		// Reset on every call; callers read it after a null return to tell a size
		// rejection apart from other nulls.
		m_sizeRestriction=false;
		try {
		if (iLogFileType == PENDING_LOG_FILE_TYPE) // only pending files are handled
		{
			
			m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Searching for Pending files in " + (String)(m_hshLogFileDirectories.get(new Integer(PENDING_LOG_FILE_TYPE))));
			
			// Replaces the batch that the type-change method later deletes, so a new call drops
			// any batch not yet handled.
			m_vctPendingFilesSet = new Vector();
			String strPendingDir = (String)(m_hshLogFileDirectories.get(new Integer(PENDING_LOG_FILE_TYPE)));
			File fldPendingDir = new File(strPendingDir);
			
			// A batch ends at 50,000,000 bytes of raw input or 50 files, whichever comes first.
			long lngMaxFileSize = 50000000; // 50 MB 
			long lngCurrFileSize = 0;
			
			int iCurrFileCount = 0;
			int iMaxFileCount = 50;
			String strTmpCustomerID = null;
			if (fldPendingDir.exists() )
			{
				File[] fldPendingFiles = fldPendingDir.listFiles();
				if (fldPendingFiles.length > 0)
				{
					for (int i = 0; i < fldPendingFiles.length; i++) {
						File fldCurrPendingFile = fldPendingFiles[i];
						
						// Empty .dat files go to invalid without being validated.
						if (fldCurrPendingFile.getName().endsWith(".dat") && fldCurrPendingFile.length() == 0)
						{
						// move the file category to invalid
						  changeUsageReportFileType(new UsageReportFileEntity(this, fldCurrPendingFile), URTUsageReportFileUtil.INVALID_LOG_FILE_TYPE);  
						} else
						{
							if (fldCurrPendingFile.isDirectory()==false &&
							fldCurrPendingFile.getName().endsWith(".dat"))
								{
								UsageReportFileEntity entCurrFileEntity = new UsageReportFileEntity(this, fldCurrPendingFile);
								if (validateUsageReportFile(entCurrFileEntity))
								{
									// Takes the customer ID from the first valid file, as set by
									// validateUsageReportFile. Later files must match it to join
									// this zip.
									if (strTmpCustomerID==null)
									{
										strTmpCustomerID = m_customerID;
									} 
									// The first file is always taken, whatever its size. Example:
									// with 40,000,000 bytes batched, a 15,000,000-byte file would
									// reach 55,000,000, so scanning stops.
									if (iCurrFileCount == 0 || (((lngCurrFileSize + entCurrFileEntity.getUsageReportFile().length()) < lngMaxFileSize) && iCurrFileCount < iMaxFileCount))
									{
										//in order to compress into a single ZIP file, all customer id must be the same
										if (m_vctMasterPendingFileSet.contains(entCurrFileEntity)==false)
										{
											// getCustomerID ignores its argument and returns the
											// ID from the validation just run, so this compares
											// this file's ID with the first file's ID.
											if (getCustomerID(entCurrFileEntity).equals(strTmpCustomerID))
											{
												m_vctPendingFilesSet.add(entCurrFileEntity);
												lngCurrFileSize+=entCurrFileEntity.getUsageReportFile().length();
												iCurrFileCount++;
											} else {
												m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "File " + entCurrFileEntity.getUsageReportFile().getAbsolutePath() + " has different id. Skipping.");
											}
										} else {
											m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "File already been processed: " + entCurrFileEntity.getUsageReportFile().getAbsolutePath());
										}
									} 
									else
									{
										if ((lngCurrFileSize + entCurrFileEntity.getUsageReportFile().length()) > lngMaxFileSize )
										{
											m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Reached maximum byte size of " + lngMaxFileSize);											
										} else if (iCurrFileCount >= iMaxFileCount)
													{
														m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Reached maximum number of files to compress");														
													} else m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Reached maximum limit for pending files");																	
										// Stops at the first file that does not fit; the rest stay
										// pending for a later call.
										break;
									}
								} else
								{
									// move the file category to invalid
									  changeUsageReportFileType(entCurrFileEntity, URTUsageReportFileUtil.INVALID_LOG_FILE_TYPE);  
								}
									
								}
						}					
					}
				} else 
				{
					m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "No files in pending directory");
				}
			} else {
				// directory does not exist
				m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_PENDING_DIR_INVALID + " Pending directory " + strPendingDir + " is invalid");
			}
			
			if (m_vctPendingFilesSet.size() > 0){
				try{
					// The batch is sent under the customer ID of its first file, not that of the
					// last file validated.
					m_customerID = strTmpCustomerID;
					//compress this list to compressed file
					String strPendingFiles = "";
					for (int i=0; i < m_vctPendingFilesSet.size(); i++)
					{
						// Every path ends with a trailing comma. String.split drops the empty
						// trailing element, so createZipFile never gets an empty name.
						strPendingFiles += this.getFromFilePathList(i, m_vctPendingFilesSet) + ',';
					}
					m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Compressing pending files: " + strPendingFiles);
					if ("".equals(strCompressedFileName))
					{
						// compressed file name will be based on current date / time.
						Date d = Calendar.getInstance().getTime();
						// With the default name, two batches built in the same second share a zip
						// path and the second one overwrites the first.
						SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss"); 
						strCompressedFileName = fmt.format(d);
					}
					m_strCompressedPendingReportsFilePath = this.m_ConfigReader.getConfigValue(URTConfigReader.SCRATCH_DIRECTORY) + "/" + strCompressedFileName + ".zip";
					// On failure, the whole batch is moved to undeliverable, not just the file
					// that was too large.
					if (this.createZipFile(m_strCompressedPendingReportsFilePath, new File((String)(m_hshLogFileDirectories.get(new Integer(PENDING_LOG_FILE_TYPE)))), strPendingFiles)==-1)
					{
						// compression failed or zip exceeded the size limit,
						// so move the files to undeliverable category
						changeUsageReportFileType(PENDING_LOG_FILE_TYPE, UNDELIVERABLE_LOG_FILE_TYPE);
						
						this.m_sizeRestriction=true;
						return null;
					}
					m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Compressed file path is: " + m_strCompressedPendingReportsFilePath);
					return getFileContentsAsBytes(new File(m_strCompressedPendingReportsFilePath));

				} catch (Exception e)
				{
					e.printStackTrace();
					m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_COMPRESSION + " Unable to compress pending files. Please consult administrator.");
					return null;                    
				}

			} 
		}
		} catch (Exception e){
			e.printStackTrace();
			m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_READ_FILE_AS_BYTES + " Unable to read file contents of pending folder. Please consult administrator.");
			return null;	
		}
		return null;
	}
	
	private String m_strCompressedPendingReportsFilePath = null;


	private String getFromFilePathList(int fromIndex,Vector vctFileEntities )
	{
		if (vctFileEntities != null){
				UsageReportFileEntity entFleEnt = (UsageReportFileEntity)vctFileEntities.get(fromIndex);
				return entFleEnt.getUsageReportFile().getAbsolutePath();	
		}else{
			
			return "";
		}
		
			

	}

	/**
	 * 
	 * Validates the file by looking for a license id line and keeps the customer ID found there.
	 * 
	 * @param fleUsageReportFileEntity - usage report entity
	 * 
	 * @return - true / false - valid or invalid file
	 */
	private boolean validateUsageReportFile(UsageReportFileEntity fleUsageReportFileEntity)
	{
		try {
			FileReader frdBuff = new FileReader(fleUsageReportFileEntity.getUsageReportFile());
			BufferedReader brdBuff = new BufferedReader(frdBuff);
			
			// Only the first line is checked for the old format. An empty file gives null here and
			// throws NullPointerException, which is not caught.
			String strLine = brdBuff.readLine();
			// Matched anywhere in the line, but the ID is taken at the token's length from the
			// start of the line, so the token is expected at column 0. The ID must not be blank.
			String strLicIdToken = "License Id:     , ";
			boolean blnIsValid = false;
			// old style validation. One client ip, one customer ID 
			if (strLine.indexOf(strLicIdToken) > -1 && strLine.substring(strLicIdToken.length()).trim().length()> 0)
			{
				blnIsValid = true;
				// get customer ID
				
				m_customerID = strLine.substring(strLicIdToken.length()).trim();
				
			} else
			{
				// new style of showing usage. one client ip, multiple customer IDs
				strLicIdToken = "License Id(s)   , ";
				// read all lines to get the Licence Token
				while(strLine!=null)
				{
					if (strLine.indexOf(strLicIdToken) > -1 && strLine.substring(strLicIdToken.length()).trim().length()> 0)
					{
						blnIsValid = true;
						// get customer ID
						m_customerID = strLine.substring(strLicIdToken.length()).trim();
						break;
					}
					strLine = brdBuff.readLine();
				}
				
			} // new validation method
			
			brdBuff.close();
			if (blnIsValid == false)
			{
				m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_INVALID_URT_FILE + " File " + fleUsageReportFileEntity.getUsageReportFile().getAbsolutePath() + " NOT valid.");						
				return false;
			} else
			{
				// take the text before the first comma as customer ID
				int iFirstCommaPos =-1;
				if ((iFirstCommaPos = m_customerID.indexOf(','))!=-1)
				{
					// Example: "C123,C456" keeps "C123".
					m_customerID = m_customerID.substring(0, iFirstCommaPos);
				}
				m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "File " + fleUsageReportFileEntity.getUsageReportFile().getAbsolutePath() + " validated. File size is " + fleUsageReportFileEntity.getUsageReportFile().length());						
				return true;
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_INVALID_URT_FILE + "File " + fleUsageReportFileEntity.getUsageReportFile().getAbsolutePath() + " NOT valid.");						
		return false;
	}
	public boolean cleanupScratchFolders()
	{
		try {
			m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Cleaning up scratch folder " + m_ConfigReader.getConfigValue(URTConfigReader.SCRATCH_DIRECTORY));			
			// Deletes only the last zip, not the whole scratch directory. A null path throws,
			// which makes the method return false.
			new File(m_strCompressedPendingReportsFilePath).delete();
		return true;	
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
		
	}

	private String getCustomerID(UsageReportFileEntity fleUsageReportFileEntity)
	{
		return m_customerID;
	}
	
	public String getCustomerID()
	{
		return m_customerID;
	}
	
	public boolean copyFile(File fleFrom, String strToLocation)
	{
		try {
			// mkdir creates only the last directory level; parent directories must already exist.
			new File(strToLocation).mkdir();
			String strCopiedFileName = fleFrom.getName();
			try (FileInputStream inFrom = new FileInputStream(fleFrom);
				FileOutputStream outDestination = new FileOutputStream(new File(strToLocation + "/" + strCopiedFileName)))
			{
				FileChannel cnlFrom = inFrom.getChannel();
				FileChannel cnlTo = outDestination.getChannel();
				// One transferTo call may copy fewer bytes than the size on some channels, and the
				// rest is never copied.
				cnlFrom.transferTo(0, cnlFrom.size(), cnlTo);
			}
			
			// A successful copy deletes the source, which turns every copy here into a move.
			// Callers that also delete the source get false from that second delete.
			fleFrom.delete();
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
	           m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_WARNING, "Unable to use default copy method. Trying with other method.");
			// try for absolutely other way of copying files             
			byte buffer[] = new byte[1024];
	        // The fallback never deletes the source, so after it the file exists in both places.
	        try {
				FileInputStream inx = new FileInputStream(fleFrom);
				FileOutputStream outx = new FileOutputStream(strToLocation+"/"+fleFrom.getName());
				int len;
				while ((len = inx.read(buffer)) != -1)
					outx.write(buffer, 0, len);
				inx.close();
				outx.close();
			}
			catch (Exception e2) {
		           m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_WARNING, "Other file copy method unsuccessful.");
				return false;
			}
			
			m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_WARNING, "Other file copy method successful.");
	        
	        return true;
		}
		
	}
	
    protected int createZipFile(String strZipFileName, File fleDir, String strFilePath) {
        try
        {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(strZipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte[] data = new byte[BUFFER];

            // The file list is comma-separated, so paths that contain commas break into wrong
            // names.
            String files[] = strFilePath.split(",");

            for (int i = 0; i < files.length; i++) {
                System.out.println("Adding: " + files[i]);
                FileInputStream fi = new FileInputStream(files[i]);

                origin = new BufferedInputStream(fi, BUFFER);

                int charLocation = 0;
                // The entry name is the text after the last '/', or after the last '\' when there
                // is no '/'.
                if (files[i].contains("/"))
                {
                    charLocation = files[i].lastIndexOf('/')+1;
                }
                else if (files[i].contains("\\"))
                {
                    charLocation = files[i].lastIndexOf('\\')+1;
                }

                ZipEntry entry = new ZipEntry(files[i].substring(charLocation));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            // size limit in bytes for the resulting zip file
            int iMaxCompressedFileSize = 40000000;
            
            // The zip is finished and flushed first, so the size counts the whole file. On the -1
            // result, the oversized zip is left in scratch.
            out.finish();
            out.flush();
            if (dest.getChannel().size() > iMaxCompressedFileSize)
            {
            	m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_COMPRESSION + " Resulting zip file exceeded limit of " + iMaxCompressedFileSize + " bytes. Please send file manually");
            	out.close();
            	return -1;
            }
            out.close();
        }
        catch (Exception e)
        {
        	m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_COMPRESSION + " Compression operation error.");
            e.printStackTrace();
            return -1;
        }
    	return 0;
    }


	protected String getFileContentsAsString(File fleUsageReportFile)
	{
		try {
			FileReader frdBuff = new FileReader(fleUsageReportFile);
			BufferedReader brdBuff = new BufferedReader(frdBuff);
			
			String strLine = "";
			StringBuffer strBuffTxt = new StringBuffer();
			while ((strLine = brdBuff.readLine()) != null)
			{
				// Line endings are rewritten to "\n", and a final newline is always added.
				strBuffTxt.append(strLine + "\n");
			}
			brdBuff.close();
			return strBuffTxt.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return "";
	}

	
	protected byte[] getFileContentsAsBytes(File fleUsageReportFile)
	{

		BufferedInputStream bin = null;
		
		try {
			// If opening fails, bin stays null. The read loop then throws NullPointerException,
			// which is logged, and an empty array is returned.
			bin = new  BufferedInputStream  (new  FileInputStream      (fleUsageReportFile.getAbsolutePath()));
		} 
		catch(Exception e){e.printStackTrace();}
		ByteArray data  = new  ByteArray ( );
		byte buffer[] = new byte[BUFFER];
		int bytesRead;

		try {
			while ((bytesRead = bin.read(buffer)) != -1)
			{
				data.write(buffer, 0, bytesRead);
			}
		} catch (Exception e2){
			m_ConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_READ_FILE_AS_BYTES + " Error copying file: "+e2);
		} finally
		{
			if (bin!=null)
			{
				try {
					bin.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}

		try {
			return data.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private Hashtable m_hshLogFileDirectories;
	private File m_fleUndeliverableDBFile; // tracks the usage report files that could not be delivered
	private int m_undeliverableMaxAttemptCount;

	public static final int PENDING_LOG_FILE_TYPE = 0;
	public static final int SENT_LOG_FILE_TYPE = 1;
	public static final int INVALID_LOG_FILE_TYPE = 2;
	public static final int UNDELIVERABLE_LOG_FILE_TYPE = 3;
	public static final int MANUAL_LOG_FILE_TYPE = 4;
	
	private Vector m_vctPendingFilesSet = null;
    private static final int BUFFER = 2048;
    public boolean m_sizeRestriction = false;

    private Vector m_vctMasterPendingFileSet = new Vector();
    
}
