package com.lanveto.licensingUsage.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * @Class GWUsageBean.java
 * Remote interface of the URT server's usage web service. A session is
 * opened for one customer, the compressed usage reports are logged under
 * that session, and the session is then closed.
 */
public interface GWUsageBean extends Remote {

	/**
	 * Opens a session for the customer.
	 * @param customerID The customer ID read from the usage report files.
	 * @return The session ID given by the server.
	 */
	public String handshake(String customerID) throws RemoteException;

	/**
	 * Sends one compressed usage report to the server.
	 * @param usageData The zip file bytes.
	 * @param sessionID The session ID returned by handshake.
	 * @param confirmationEmail The address the server confirms the report to.
	 * @return "success" when the server accepted the report.
	 */
	public String logUsage(byte[] usageData, String sessionID, String confirmationEmail) throws RemoteException;

	/**
	 * Ends the session.
	 * @param sessionID The session ID returned by handshake.
	 */
	public void closeSession(String sessionID) throws RemoteException;
}
