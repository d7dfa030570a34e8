package com.lanveto.licensingUsage.server;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

/**
 * @Class GWUsageBeanServiceLocator.java
 * Axis service locator of the URT server's usage web service. The port it
 * returns makes SOAP 1.1 calls over HTTP to the endpoint address set here.
 * A SOAP fault or an HTTP error reaches the caller as a RemoteException.
 */
public class GWUsageBeanServiceLocator extends Service {

	/**
	 * Namespace of the operations of the usage web service.
	 */
	public final static String GW_USAGE_BEAN_NAMESPACE = "http://server.licensingUsage.lanveto.com";

	/**
	 * Address of the usage web service end point.
	 */
	private String m_strGWUsageBeanPortAddress = "http://localhost:8080/URTServer/services/GWUsageBean";

	public String getGWUsageBeanPortAddress() {
		return m_strGWUsageBeanPortAddress;
	}

	public void setGWUsageBeanPortEndpointAddress(String address) {
		m_strGWUsageBeanPortAddress = address;
	}

	/**
	 * Returns the usage web service port bound to the configured end point.
	 * @return The port used to call the URT server.
	 */
	public GWUsageBean getGWUsageBeanPort() {
		return new GWUsageBean() {
			public String handshake(String customerID) throws RemoteException {
				return (String)invoke("handshake", new Object[] {customerID});
			}

			public String logUsage(byte[] usageData, String sessionID, String confirmationEmail) throws RemoteException {
				return (String)invoke("logUsage", new Object[] {usageData, sessionID, confirmationEmail});
			}

			public void closeSession(String sessionID) throws RemoteException {
				// closeSession has no reply, so the returned value is ignored.
				invoke("closeSession", new Object[] {sessionID});
			}
		};
	}

	/**
	 * Calls one operation of the usage web service.
	 * @param operationName The name of the operation.
	 * @param arguments The arguments of the operation, in order.
	 * @return The value the server returned.
	 */
	private Object invoke(String operationName, Object[] arguments) throws RemoteException {
		try {
			// A new Call is made for every operation and the address is read at that moment, so
			// changing the end point address also affects ports already handed out.
			Call call = (Call)this.createCall();
			call.setTargetEndpointAddress(m_strGWUsageBeanPortAddress);
			call.setOperationName(new QName(GW_USAGE_BEAN_NAMESPACE, operationName));
			// The arguments go in the order of the interface's parameters.
			return call.invoke(arguments);
		}
		catch (javax.xml.rpc.ServiceException serviceException) {
			// A failure to create the call is wrapped, so callers only ever handle
			// RemoteException, as they do for SOAP faults.
			throw new RemoteException("Unable to create call to " + m_strGWUsageBeanPortAddress, serviceException);
		}
	}
}
