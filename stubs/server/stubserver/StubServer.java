/*
 * Stands in for the resort's map tile server (TMS), its weather/ad file host and its e-commerce
 * SOAP product service, none of which can be had here. Listens on 127.0.0.1 only.
 * Run: java stubs/server/stubserver/StubServer.java <port> <data folder>; tests: StubServer.start(port, dataDir).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StubServer implements HttpHandler {
	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String NS = "http://pelmeno.com/ecommerce/";
	private final File dir;

	StubServer(File dir) {
		this.dir = dir;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("StubServer on http://localhost:" + args[0] + "/ serving " + args[1]);
	}

	/** Starts the server on 127.0.0.1:port; callers stop(0) it. */
	public static HttpServer start(int port, File dataDir) throws IOException {
		System.setProperty("java.awt.headless", "true");
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.createContext("/", new StubServer(dataDir));
		s.start();
		return s;
	}

	public void handle(HttpExchange x) throws IOException {
		String p = x.getRequestURI().getPath();
		String m = x.getRequestMethod();
		try {
			if (m.equals("POST") && p.equals("/ProductService.asmx")) {
				soap(x);
			} else if (!m.equals("GET")) {
				send(x, 404, "text/plain", "Not found");
			} else if (p.matches("/tiles/[^/]+/")) {
				// Every tile map name gets the same tilemap.xml, whereas a TMS server describes
				// each tile map separately.
				send(x, 200, "text/xml", Files.readAllBytes(new File(dir, "tilemap.xml").toPath()));
			} else if (p.matches("/tiles/[^/]+/\\d+/\\d+/\\d+\\.png")) {
				String[] s = p.split("/");
				// Each tile is drawn on request as a plain picture of its zoom/x/y path text, not
				// the map imagery a real tile server sends.
				send(x, 200, "image/png", tile(s[3] + "/" + s[4] + "/" + s[5].replace(".png", "")));
			} else {
				File f = new File(dir, p);
				if (p.contains("..") || !f.isFile()) {
					send(x, 404, "text/plain", "Not found");
				} else {
					String t = p.endsWith(".xml") ? "text/xml; charset=utf-8" : p.endsWith(".html") ? "text/html; charset=utf-8"
							: p.endsWith(".png") ? "image/png" : "application/octet-stream";
					send(x, 200, t, Files.readAllBytes(f.toPath()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain", e.toString());
		}
	}

	/** A PNG of the TileMap's tile size with the text drawn on a light background. */
	byte[] tile(String text) throws Exception {
		Element f = (Element) dom(Files.newInputStream(new File(dir, "tilemap.xml").toPath()))
				.getElementsByTagName("TileFormat").item(0);
		int w = Integer.parseInt(f.getAttribute("width"));
		int h = Integer.parseInt(f.getAttribute("height"));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xEEF3E8));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(0, 0, w - 1, h - 1);
		g.setColor(Color.DARK_GRAY);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
		g.drawString(text, 10, h / 2);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	void soap(HttpExchange x) throws IOException {
		String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body>";
		try {
			Node n = dom(x.getRequestBody()).getElementsByTagNameNS(SOAP, "Body").item(0).getFirstChild();
			while (n.getNodeType() != Node.ELEMENT_NODE) {
				n = n.getNextSibling();
			}
			String op = n.getLocalName();
			Element cat = dom(Files.newInputStream(new File(dir, "catalogue.xml").toPath())).getDocumentElement();
			StringBuilder r = new StringBuilder();
			if (op.equals("RetrievePrepaidAccessProducts")) {
				NodeList l = cat.getElementsByTagName("AccessProduct");
				for (int i = 0; i < l.getLength(); i++) {
					tag(r, (Element) l.item(i), "/>", "id", "name", "validFrom", "validTo");
				}
			} else {
				NodeList dl = ((Element) n).getElementsByTagNameNS(NS, "date");
				if (!op.equals("GetProducts") && !op.equals("GetRfidProducts")) {
					throw new IllegalArgumentException("Unknown operation: " + op);
				}
				if (dl.getLength() == 0) {
					throw new IllegalArgumentException("Missing date");
				}
				String d = LocalDate.parse(dl.item(0).getTextContent().trim()).toString();
				if (op.equals("GetRfidProducts")) {
					products(r, (Element) cat.getElementsByTagName("Rfid").item(0), d);
				} else {
					NodeList gl = cat.getElementsByTagName("ProductGroup");
					for (int i = 0; i < gl.getLength(); i++) {
						StringBuilder g = new StringBuilder();
						NodeList cl = ((Element) gl.item(i)).getElementsByTagName("ProductCategory");
						for (int j = 0; j < cl.getLength(); j++) {
							StringBuilder c = new StringBuilder();
							products(c, (Element) cl.item(j), d);
							if (c.length() > 0) {
								tag(g, (Element) cl.item(j), ">", "name");
								g.append(c).append("</ProductCategory>");
							}
						}
						if (g.length() > 0) {
							tag(r, (Element) gl.item(i), ">", "name");
							r.append(g).append("</ProductGroup>");
						}
					}
				}
			}
			send(x, 200, "text/xml; charset=utf-8", env + "<" + op + "Response xmlns=\"" + NS + "\"><" + op + "Result>"
					+ r + "</" + op + "Result></" + op + "Response></soap:Body></soap:Envelope>");
		} catch (Exception e) {
			send(x, 500, "text/xml; charset=utf-8", env + "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
					+ esc(e.toString()) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
		}
	}

	/** Appends the parent's Product children sold on date d (yyyy-MM-dd). */
	static void products(StringBuilder r, Element parent, String d) {
		NodeList l = parent.getElementsByTagName("Product");
		for (int i = 0; i < l.getLength(); i++) {
			Element p = (Element) l.item(i);
			if (d.compareTo(p.getAttribute("from")) >= 0 && d.compareTo(p.getAttribute("to")) <= 0) {
				tag(r, p, "/>", "id", "name", "price");
			}
		}
	}

	static void tag(StringBuilder r, Element e, String end, String... attrs) {
		r.append('<').append(e.getTagName());
		for (String a : attrs) {
			r.append(' ').append(a).append("=\"").append(esc(e.getAttribute(a))).append('"');
		}
		r.append(end);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Document dom(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		try {
			return f.newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}

	static void send(HttpExchange x, int code, String type, String body) throws IOException {
		send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}
}
