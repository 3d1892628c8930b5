// Stub of the buddy web service that CallSoap talks to (the real one can't be reached from here).
// It answers SOAP 1.1 in namespace http://tempuri.org/ for sendUndReceiveAndroid and androidRunner.
// Accounts come from a text file, one "name,password,key" a line; reports are kept in memory.
// Start: java -cp target/classes stubserver.BuddyWebService PORT ACCOUNTS_FILE
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class BuddyWebService {

	static final String NS = "http://tempuri.org/";
	static final long ONLINE_MS = 5 * 60 * 1000;

	static class Account {
		String password, key, lon = "", lat = "", info = "", plat = "", lastSeen = "";
		long seenAt = -1;
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();

	public BuddyWebService(File accountsFile) throws IOException {
		for (String line : Files.readAllLines(accountsFile.toPath())) {
			String[] f = line.trim().split(",");
			if (f.length != 3) continue;
			Account a = new Account();
			a.password = f[1];
			a.key = f[2];
			accounts.put(f[0], a);
		}
	}

	public static HttpServer start(int port, File accountsFile) throws IOException {
		final BuddyWebService service = new BuddyWebService(accountsFile);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> service.handle(exchange));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Buddy web service stub at http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	synchronized String sendUndReceiveAndroid(String comboStr, String plat) {
		String[] f = comboStr.split(",", 5);
		Account me = accounts.get(f[0]);
		if (f.length != 5 || me == null || !me.password.equals(f[1])) return "error";
		me.lon = f[2];
		me.lat = f[3];
		me.info = f[4].replace(",", " ");
		me.plat = plat;
		me.seenAt = System.currentTimeMillis();
		me.lastSeen = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(me.seenAt));
		List<String> others = new ArrayList<String>();
		for (String name : accounts.keySet()) {
			if (!name.equals(f[0]) && accounts.get(name).seenAt >= 0) others.add(record(name));
		}
		return String.join("[xx]", others);
	}

	synchronized String androidRunner(String opStr) {
		Account a = accounts.get(opStr);
		return a == null || a.seenAt < 0 ? "" : record(opStr);
	}

	// name^key,info,lon,lat,lastSeen,onLine,plat
	private String record(String name) {
		Account a = accounts.get(name);
		int onLine = System.currentTimeMillis() - a.seenAt < ONLINE_MS ? 1 : 0;
		return name + "^" + a.key + "," + a.info + "," + a.lon + "," + a.lat + "," + a.lastSeen + "," + onLine + "," + a.plat;
	}

	void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element soapBody = (Element) f.newDocumentBuilder().parse(exchange.getRequestBody())
					.getElementsByTagNameNS("*", "Body").item(0);
			Element op = firstElement(soapBody);
			Map<String, String> params = new LinkedHashMap<String, String>();
			for (Element p = firstElement(op); p != null; p = nextElement(p)) params.put(p.getLocalName(), p.getTextContent());
			String name = op.getLocalName();
			String result;
			if (name.equals("sendUndReceiveAndroid")) {
				result = sendUndReceiveAndroid(params.get("comboStr"), params.get("plat"));
			} else if (name.equals("androidRunner")) {
				result = androidRunner(params.get("opStr"));
			} else {
				throw new IllegalArgumentException("unknown operation " + name);
			}
			body = "<" + name + "Response xmlns=\"" + NS + "\"><" + name + "Result>" + escape(result) + "</" + name + "Result></" + name + "Response>";
		} catch (Exception e) {
			status = 500;
			body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>";
		}
		byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Element firstElement(Node parent) {
		Node n = parent.getFirstChild();
		while (n != null && !(n instanceof Element)) n = n.getNextSibling();
		return (Element) n;
	}

	private static Element nextElement(Node node) {
		Node n = node.getNextSibling();
		while (n != null && !(n instanceof Element)) n = n.getNextSibling();
		return (Element) n;
	}
}
