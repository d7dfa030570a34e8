/*
 * URT server stand-in. This is not the URT server: the real one is a host that can't be had
 * here. It is a small working replacement for local runs and tests, bound to 127.0.0.1:
 *   GET  /URTServer...  answers "URT Server stand-in" (what the connection test looks for);
 *   POST /URTServer...  answers the SOAP 1.1 calls of the usage web service:
 *        handshake(customerID)                     opens a session and returns its id,
 *        logUsage(usageData, sessionID, email)     stores a zip with at least one entry as
 *                                                  <customer>_<session>.zip in the folder and
 *                                                  returns "success",
 *        closeSession(sessionID)                   ends the session.
 * Start: java stubs/URTServerStub.java <port> <folder>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class URTServerStub {

	private static final String SOAP_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";

	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** Open sessions: session id to customer ID. */
	private final Map<String, String> m_sessions = new ConcurrentHashMap<String, String>();

	private final File m_folder;

	private URTServerStub(File folder) {
		m_folder = folder;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("URT server stand-in listening on http://localhost:" + server.getAddress().getPort() + "/URTServer, storing reports in " + args[1]);
	}

	/**
	 * Starts the stand-in on 127.0.0.1 (port 0 takes a free port).
	 */
	public static HttpServer start(int port, File folder) throws IOException {
		folder.mkdirs();
		URTServerStub stub = new URTServerStub(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/URTServer", stub::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				reply(exchange, 200, "text/plain", "URT Server stand-in\n");
				return;
			}
			Element body = firstChild(parse(exchange).getDocumentElement(), "Body");
			Element operation = firstChild(body, null);
			List<String> arguments = new ArrayList<String>();
			for (Element argument = firstChild(operation, null); argument != null; argument = nextSibling(argument)) {
				arguments.add("true".equals(argument.getAttributeNS(XSI, "nil")) ? null : argument.getTextContent());
			}
			String name = operation.getLocalName();
			String result = call(name, arguments);
			String returnElement = result == null ? "" : "<" + name + "Return xsi:type=\"xsd:string\">" + escape(result) + "</" + name + "Return>";
			reply(exchange, 200, "text/xml; charset=utf-8", envelope("<ns1:" + name + "Response soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\""
					+ operation.getNamespaceURI() + "\">" + returnElement + "</ns1:" + name + "Response>"));
		}
		catch (Exception e) {
			System.out.println("Fault: " + e);
			reply(exchange, 500, "text/xml; charset=utf-8", envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>"
					+ escape(String.valueOf(e.getMessage())) + "</faultstring></soapenv:Fault>"));
		}
	}

	/**
	 * Runs one operation of the usage web service.
	 * @return the string reply, or null for an operation without one.
	 */
	private String call(String name, List<String> arguments) throws IOException {
		if ("handshake".equals(name)) {
			String sessionID = UUID.randomUUID().toString();
			m_sessions.put(sessionID, arguments.get(0));
			System.out.println("Session " + sessionID + " opened for customer " + arguments.get(0));
			return sessionID;
		}
		if ("logUsage".equals(name)) {
			String customerID = m_sessions.get(String.valueOf(arguments.get(1)));
			if (customerID == null) {
				return "invalid session";
			}
			byte[] usageData = Base64.getMimeDecoder().decode(arguments.get(0) == null ? "" : arguments.get(0));
			if (new ZipInputStream(new ByteArrayInputStream(usageData)).getNextEntry() == null) {
				return "invalid usage data";
			}
			File stored = new File(m_folder, customerID.replaceAll("[^A-Za-z0-9._-]", "_") + "_" + arguments.get(1) + ".zip");
			Files.write(stored.toPath(), usageData);
			System.out.println("Stored " + stored + ", confirmation to " + arguments.get(2));
			return "success";
		}
		if ("closeSession".equals(name)) {
			m_sessions.remove(String.valueOf(arguments.get(0)));
			return null;
		}
		throw new IllegalArgumentException("Unknown operation " + name);
	}

	private static org.w3c.dom.Document parse(HttpExchange exchange) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(exchange.getRequestBody());
	}

	/** First child element, of the given local name if one is given. */
	private static Element firstChild(Node parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
				return (Element)node;
			}
		}
		throw new IllegalArgumentException("No " + (localName == null ? "child" : localName) + " element in " + parent.getNodeName());
	}

	private static Element nextSibling(Element element) {
		for (Node node = element.getNextSibling(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				return (Element)node;
			}
		}
		return null;
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_ENVELOPE
				+ "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"" + XSI + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
