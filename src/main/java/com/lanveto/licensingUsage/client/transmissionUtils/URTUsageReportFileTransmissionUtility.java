package com.lanveto.licensingUsage.client.transmissionUtils;

import com.lanveto.licensingUsage.client.configUtils.URTConfigReader;
import com.lanveto.licensingUsage.client.configUtils.URTLogger;
import com.lanveto.licensingUsage.client.configUtils.URTUsageReportFileUtil;
import com.lanveto.licensingUsage.server.GWUsageBean;
import com.lanveto.licensingUsage.server.GWUsageBeanServiceLocator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Utility for connecting to the usage webserver and transmitting the 
 * compressed usage report byte array(s) to it.
 *
 */
public class URTUsageReportFileTransmissionUtility 
{
	/** URT Configuration Reader */
	private URTConfigReader m_urtConfigReader	= null;
	
	/** URT Usage Report File Utility */
	private URTUsageReportFileUtil m_reportFileUtility	= null;
	
	/** Customer ID taken from the report file utility */
	private String m_strCustomerID;
	
	/** The session ID number */
	private String m_strSessionID;
	
	/** The web client Gateway Usage Service connection Bean */
	private GWUsageBean m_webClientGWBean	= null;
	
	/**
	 * Constructor for the connection transmission utility. 
	 * @param reader The configuration reader that the transmitter is using.
	 * @param reportFileUtil The report file utility that the transmitter is using.
	 */
	public URTUsageReportFileTransmissionUtility(URTConfigReader reader, URTUsageReportFileUtil reportFileUtil)
	{
		m_urtConfigReader				= reader;
		m_reportFileUtility				= reportFileUtil;
	}
	
	
	/**
	 * Tests the connection to the URT server. 
	 * The server must answer with HTTP code 200 and a line starting with "URT Server".
	 * On failure, connection diagnostics are logged.
	 * 
	 * @param wsdlURL - URL of the Gateway servlet (not used)
	 * @param alasURL - URL of the URT server
	 * @param bExitOnError - not used
	 * @return TRUE if the server could be reached
	 */
	public boolean testConnection(String wsdlURL, String alasURL, boolean bExitOnError)
	{
		boolean returnVal	= false;
		
		try
		{
			URL url					= new URL(alasURL);

			m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Testing connection to " + alasURL);

			HttpURLConnection conn_Client = (HttpURLConnection) url.openConnection();
			
			// getResponseCode sends the request; any response other than 200 counts as failure
			// without reading the body.
			if (conn_Client.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				// a valid server answers with a line starting with "URT Server"
				
				boolean bIsConnected		= false;
				
				String line					= null;
				String output				= "";
				BufferedReader clientBR		= new BufferedReader(new InputStreamReader(conn_Client.getInputStream()));
     
				m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Reading HTTP output");
				
				// Lines are joined without separators, so the logged output runs lines together;
				// reading stops at the first line starting with "URT Server".
				while ((line = clientBR.readLine()) != null) 
				{
					output	+= line;
					
					if(line.startsWith("URT Server"))
					{
						m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Connection to " + alasURL + " validated.");
						bIsConnected			= true;
						break;
					}
				}
				
				if (bIsConnected == false)
				{
					m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "Connection to " + alasURL + " failed during GET.");
					m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "HTTP output: " + output);
				}
				else
				{
					returnVal			= true;
				}
			}
			else
			{
				m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_TEST_CONNECTION + " Connection to " + alasURL + " failed.");
				m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "HTTP response: " + conn_Client.getResponseMessage());
				
				returnVal = false;
			}
		}
		catch (Exception e) 
		{
			// any errors equates to connection failure
			m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "Exception thrown while testing connection to URT Server: " + e.toString());
			m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_TEST_CONNECTION + " Connection to " + alasURL + " failed.");
			returnVal				= false;
		}
		
		// Diagnostics run only after a failure and never change the return value; each check has
		// its own catch so one failing check does not skip the rest.
		if (returnVal == false)//Try to log detailed info to help with troubleshooting
		{
			//Log server info and check that we can reach a site outside of the firewall
			m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Running connection diagnostics");
			
			// The scheme, and then any port or path, are stripped so that only the host is resolved.
			String hostName				= alasURL.replace("http://","");
			hostName					= hostName.replace("https://","");
			hostName					= hostName.replace("HTTP://","");
			hostName					= hostName.replace("HTTPS://","");
			hostName					= hostName.replace("/URTServer","");
			hostName					= hostName.split("[:/]")[0];
			
			m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Resolving server address: "+hostName);
			
			try
			{
				InetAddress ia				= InetAddress.getByName(hostName);
				
				m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, hostName + " resolves to: "+ia.getHostAddress());
			}
			catch (UnknownHostException e) 
			{
				m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "Exception thrown during DNS resolution: " + e.toString());
			}			
			
			// Reaching a public host tells a blocked network apart from a server-side fault.
			String strUrlToTest				= "www.google.com";
			String strFullAddress			= "http://"+strUrlToTest;
			
			m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Testing connection to "+strFullAddress);
			
			m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Resolving address of "+strUrlToTest);
			
			try
			{
				InetAddress ia				= InetAddress.getByName(strUrlToTest);
				m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, strUrlToTest + " resolves to: "+ia.getHostAddress());
			}
			catch (UnknownHostException e) 
			{
				m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "Exception thrown during DNS resolution: " + e.toString());
			}					
			
			try
			{
				URL url						= new URL(strFullAddress);
				HttpURLConnection conn		= (HttpURLConnection) url.openConnection();
				
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Connection to " + strFullAddress + " validated.");
				}
				else
				{
					m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "Connection to " + strFullAddress + " failed.");
					m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "HTTP response: " + conn.getResponseMessage());					
				}				
			}
			catch (Exception e) 
			{
				m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "Exception thrown while checking outside connectivity: " + e.toString());
			}			
			
			//Test if proxy server set
			try
			{
				String strProxyHost		= null;
				String strProxyFull		= null;
				
				// The HTTP proxy setting wins when both are set; with neither, the proxy check is
				// skipped.
				if(m_urtConfigReader.getConfigValue(URTConfigReader.HTTP_PROXYHOST) != null)
				{
					strProxyHost		= m_urtConfigReader.getConfigValue(URTConfigReader.HTTP_PROXYHOST);
					strProxyFull		= "http://" + strProxyHost;
				}
				else if(m_urtConfigReader.getConfigValue(URTConfigReader.HTTPS_PROXYHOST) != null)
				{
					strProxyHost		= m_urtConfigReader.getConfigValue(URTConfigReader.HTTPS_PROXYHOST);
					strProxyFull		= "https://" + strProxyHost;
				}

				if (strProxyHost != null)//proxy set so check connection
				{
					m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Resolving address of proxy host");
					
					// A proxy host that does not resolve throws here, which skips the connection
					// test and logs through the outer catch.
					InetAddress ia				= InetAddress.getByName(strProxyHost);
					
					m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, strProxyHost + " resolves to: " + ia.getHostAddress());
					
					URL url						= new URL(strProxyFull);

					m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Testing connection to proxy host");
					
					HttpURLConnection conn		= (HttpURLConnection) url.openConnection();
					
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Connection to " + strProxyHost + " validated.");
					}
					else
					{
						m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "Connection to " + strProxyHost + " failed.");
						m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "HTTP response: " + conn.getResponseMessage());					
					}
				}				
			}
			catch (Exception e) 
			{
				m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "Exception thrown while checking proxy: " + e.toString());
			}			
		}
		
		return returnVal;
	}
	
	/**
	 * Calls the methods that connect to the usage webserver and sends the compressed usage
	 * report files to the server. Usage report files marked sending failed are queued
	 * for sending again.
	 * If isSingleSend is TRUE the connection is checked and the files are transmitted; 
	 * if they cannot be sent for any reason, they are flagged for retransmission.
	 * If isSingleSend is FALSE the files are only marked as awaiting send.
	 * @param isSingleSend  TRUE to transmit the files now.
	 * @param bExitOnError  Passed on to the connection test.
	 * @return TRUE if sending the files was successful. 
	 * FALSE if sending was not successful.
	 */
	public boolean sendUsageReportFiles(boolean isSingleSend, boolean bExitOnError)
	{
		boolean returnVal						= true;
		boolean bIsDataToTransfer				= true;
		int transferCount						= 0;
		String strOutputFileName				= "";				
		
		// One timestamp per call, so every archive in this run shares the same date prefix.
		Date dateSession						= Calendar.getInstance().getTime();
		SimpleDateFormat sdf					= new SimpleDateFormat("yyyyMMddHHmmss");
		String strSessionDate					= sdf.format(dateSession);
		
		// queue files that failed earlier for sending again
		m_reportFileUtility.changeUsageReportFileType(URTUsageReportFileUtil.UNDELIVERABLE_LOG_FILE_TYPE, URTUsageReportFileUtil.PENDING_LOG_FILE_TYPE);
		
		// The loop ends only when a compression call returns null or an empty array; every other
		// outcome, including failure, goes round again and reads the pending files once more.
		while(bIsDataToTransfer == true)
		{
			try
			{
				// Unattended runs get a distinct archive name per pass, session timestamp plus
				// counter, e.g. "20240101120000_0" and then "_1"; single sends pass an empty name.
				if(isSingleSend == false)
				{
					strOutputFileName			= strSessionDate + "_" + String.valueOf(transferCount);
				}				
				
				transferCount++;
				
				//Compress the pending (not exported) report files
				byte[] compressedUsageReportByteArray	= m_reportFileUtility.getCompressedUsageReports(URTUsageReportFileUtil.PENDING_LOG_FILE_TYPE, strOutputFileName);
				
				// getCompressedUsageReports sets m_sizeRestriction when only part of the pending
				// files fit in one archive; the loop then compresses again at once, so the partial
				// array is never sent here and transferCount still advances.
				if(m_reportFileUtility.m_sizeRestriction == true)//only a fraction of the files zipped so keep going
				{
					continue;
				}
				
				if(compressedUsageReportByteArray != null && compressedUsageReportByteArray.length > 0)
				{
					//Have some data to transfer
					if(isSingleSend == true)
					{
						//Check config, handshake and sending
						if(testConnection(m_urtConfigReader.getConfigValue(URTConfigReader.WSDL_URL),
								m_urtConfigReader.getConfigValue(URTConfigReader.ALAS_URL), bExitOnError) == true)
						{						
							//Get web client connection and session
							GWUsageBeanServiceLocator gwBeanService = new GWUsageBeanServiceLocator();
							// The endpoint is pointed at the configured WSDL_URL before the port
							// is fetched, so the bean talks to that address instead of the
							// locator's built-in one.
							gwBeanService.setGWUsageBeanPortEndpointAddress(m_urtConfigReader.getConfigValue(URTConfigReader.WSDL_URL));
							m_webClientGWBean	= gwBeanService.getGWUsageBeanPort();
							
							m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Using transmission endpoint: "+gwBeanService.getGWUsageBeanPortAddress());						
							
							m_strCustomerID				= m_reportFileUtility.getCustomerID();
							// Every archive opens its own session via handshake; null means a
							// RemoteException was caught in getSessionIDFromServer.
							m_strSessionID				= getSessionIDFromServer(m_strCustomerID);
							
							if(m_strSessionID != null)
							{
								//Connection established so transmit usage reports
								String transmitResults		= transmitUsageReport(m_strSessionID, compressedUsageReportByteArray);
								
								// equalsIgnoreCase accepts "SUCCESS" or "Success" from the server
								// as well.
								if(transmitResults != null && transmitResults.equalsIgnoreCase("success"))
								{
									//Server accepted the data, close the session
									m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "Server has accepted usage file");									
									m_webClientGWBean.closeSession(m_strSessionID);										
								
									//Successful transfer, mark files as completed
									m_reportFileUtility.changeUsageReportFileType(URTUsageReportFileUtil.PENDING_LOG_FILE_TYPE, URTUsageReportFileUtil.SENT_LOG_FILE_TYPE);								
								}
								else 
								{
									// Any reply other than "success", including null or "error
									// sending data", is routed through the catch block so the
									// files are marked for retransmission.
									throw new Exception("transmission failed");
								}							
								
								// A later failed pass sets returnVal to false, so the method
								// reports true only when no pass failed.
								returnVal			= true;
							}
							else 
							{
								m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_SESSION_HANDSHAKE + " Unable to establish session with server.");
								
								//Connection failed, mark files for retransmission
								m_reportFileUtility.changeUsageReportFileType(URTUsageReportFileUtil.PENDING_LOG_FILE_TYPE, URTUsageReportFileUtil.UNDELIVERABLE_LOG_FILE_TYPE);
								
								returnVal			= false;
							}
						}
						else
						{
							m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_TRANSMISSION_FAILED + " Transmission of pending files failed.");
							
							//Connection failed, mark files for retransmission
							m_reportFileUtility.changeUsageReportFileType(URTUsageReportFileUtil.PENDING_LOG_FILE_TYPE, URTUsageReportFileUtil.UNDELIVERABLE_LOG_FILE_TYPE);

							returnVal					= false;
						}
					}
					else
					{
						// Without a single send the pending files are only moved to the manual type and
						// nothing is transmitted in this pass.
						m_reportFileUtility.changeUsageReportFileType(URTUsageReportFileUtil.PENDING_LOG_FILE_TYPE, URTUsageReportFileUtil.MANUAL_LOG_FILE_TYPE);
					}

					// Scratch folders are emptied after each archive is handled, whatever its
					// outcome, so the next compression starts from a clean state.
					m_reportFileUtility.cleanupScratchFolders();	// get set for next time we open the connection to server
				}
				else
				{
					m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_MESSAGE, "No more data to transfer.");
					bIsDataToTransfer = false;					
				}
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "Exception thrown: " + e.toString());
				
				// Since we had an error mark the pending files for retransmission
				m_reportFileUtility.changeUsageReportFileType(URTUsageReportFileUtil.PENDING_LOG_FILE_TYPE, URTUsageReportFileUtil.UNDELIVERABLE_LOG_FILE_TYPE);
				
				m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_TRANSMISSION_FAILED + " Transmission of pending files failed.");
				m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_TRANSMISSION_FAILED + " Transmission exception message: " + e.getMessage());
				
				returnVal				= false;
			}
		}
        return returnVal;
	}	
		
	/**
	 * Connects to the webserver web client and gets the session ID number
	 * @param strCustID The customer ID
	 * @return Session ID number, or null if no session could be established
	 */
	private String getSessionIDFromServer(String strCustID)
	{
		String strReturnValue				= null;
		
		try
		{
			// Whatever handshake returns, including null, is passed through unchanged; only a
			// RemoteException is turned into null here.
			strReturnValue					= m_webClientGWBean.handshake(strCustID);
		}
		catch (RemoteException e) 
		{
			// Session error, report failure
			strReturnValue					= null;
			m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_SESSION_HANDSHAKE + " Unable to establish session with Altair server. ");
			m_urtConfigReader.getLoggerBean().logMessage(URTLogger.LOG_TYPE_ERROR, "CODE: " + URTLogger.ERROR_CODE_SESSION_HANDSHAKE + " Session error message: " + e.toString());
		}
		
		return strReturnValue;
	}
	
	/**
	 * Connects to the webserver web client and sends the byte array that 
	 * contains the compressed usage report file.
	 * @param strSessionID The session ID number as obtained from the server
	 * @param usageData The byte array of the compressed usage report file
	 * @return The server's reply ("success" when accepted), or
	 * "error sending data" on a remote error
	 */
	private String transmitUsageReport(String strSessionID, byte[] usageData)
	{
		String returnVal					= null;
		String confirmationEmail			= null;

		try
		{
			// A failing config lookup leaves the confirmation email null, and the upload still
			// goes ahead without it.
			confirmationEmail				= m_urtConfigReader.getConfigValue(URTConfigReader.REPORT_CONFIRMATION_EMAIL);
		}
		catch(Exception e) 
		{
			//nothing to do
		}

		try
		{
			// Connect to the webserver web client & send compressed file
			returnVal						= m_webClientGWBean.logUsage(usageData, strSessionID, confirmationEmail);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			// This fixed text never equals "success", so the caller treats it as a failed
			// transmission.
			returnVal						= "error sending data";
		}
		
		return returnVal;
	}
}
