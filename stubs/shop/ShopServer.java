/*
 * Stand-in for the shop's servers (books.example, library.example, catalog.example, store.example),
 * which can't be had here. A small HTTP server on 127.0.0.1 that answers the app's
 * "/index?type=..." requests from a catalogue file, in the XML that bs.app.data.DataParser reads.
 * The app reaches it as the JVM's HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so
 * its URLs stay as they are.
 *
 * Paying by SMS is billing and is not rebuilt: every book is unpaid until a caller of its own hands
 * pay() the purchase SMS text that the app sent. The app never makes that call.
 *
 * Run on its own: java stubs/shop/ShopServer.java [port] [catalogue file]
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Handles each request by parsing its query into a map, then, under the object's lock, switching
 * on the type parameter to build an XML reply from the catalogue's top-level elements, or a solid
 * PNG for cover and a file's bytes for purchase; an unknown type, book or unpaid purchase gets an
 * empty 4xx reply, and any thrown error an empty 500. Registration hands out ids counting up from
 * 1 per server object, and only pay() fills the paid sets that purchase checks and that
 * synchronize, remove and removeAll read or change.
 */
public class ShopServer implements HttpHandler {
	private final Document catalog;
	private final HttpServer server;
	/** The books each user has paid for, by user id, in the order they were paid. */
	private final Map<String, Set<String>> paid = new HashMap<>();
	private int nextUserID = 1;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String file = args.length > 1 ? args[1] : "stubs/catalog.xml";
		start(port, file);
		System.out.println("Shop stand-in serving 127.0.0.1:" + port + " from " + file);
	}

	public static ShopServer start(int port, String catalogFile) throws Exception {
		return new ShopServer(port, catalogFile);
	}

	private ShopServer(int port, String catalogFile) throws Exception {
		System.setProperty("java.awt.headless", "true");
		catalog = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(catalogFile));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Marks a book paid from the purchase SMS text: "ODPBOOK<prefix> <user> <book> <device>".
	 */
	public synchronized void pay(String sms) {
		String[] words = sms.trim().split("\\s+");
		int n = words.length;
		paid.computeIfAbsent(words[n - 3], u -> new LinkedHashSet<>()).add(words[n - 2]);
	}

	public void handle(HttpExchange exchange) {
		try {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			synchronized (this) {
				answer(exchange, query);
			}
		} catch (Exception e) {
			// a client that went away before the answer is no fault of the server's
			if (!(e instanceof IOException))
				e.printStackTrace();
			try {
				send(exchange, 500, "text/plain", new byte[0]);
			} catch (Exception f) {
			}
		} finally {
			exchange.close();
		}
	}

	private void answer(HttpExchange exchange, Map<String, String> q) throws Exception {
		String type = q.getOrDefault("type", "");
		String user = q.get("idUser");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		switch (type) {
		case "genre":
			xml.append("<genres>");
			for (Element root : all("genre"))
				if (root.getAttribute("parent-id").equals("-1")) {
					xml.append(tag(root, "id", "parent-id", "title"));
					for (Element child : all("genre"))
						if (child.getAttribute("parent-id").equals(root.getAttribute("id")))
							xml.append(tag(child, "id", "parent-id", "title"));
				}
			xml.append("</genres>");
			break;
		case "author":
		case "sequence":
			xml.append("<list>");
			for (Element e : page(matching(all(type), "name", q.get("search")), q))
				xml.append(tag(e, "id", "name"));
			xml.append("</list>");
			break;
		case "book":
		case "fresh_books":
		case "bestsellers":
			List<Element> books = matching(all("book"), "title", q.get("search"));
			books.removeIf(b -> !has(b, "genres", q.get("idGenre")) || !has(b, "authors", q.get("idAuthor"))
					|| !has(b, "sequence", q.get("idSequence")));
			if (type.equals("fresh_books"))
				books.sort(Comparator.comparing((Element b) -> b.getAttribute("added")).reversed());
			if (type.equals("bestsellers"))
				books.sort(Comparator.comparing((Element b) -> Integer.parseInt(b.getAttribute("sales"))).reversed());
			xml.append("<books>");
			for (Element b : page(books, q))
				xml.append(tag(b, "id", "title"));
			xml.append("</books>");
			break;
		case "book_info":
			Element book = find("book", q.get("idBook"));
			if (book == null) {
				send(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			Element sequence = find("sequence", book.getAttribute("sequence"));
			String info = tag(book, "id", "size", "price", "file_id", "external_id", "title", "phone", "lang", "prefix");
			xml.append(info, 0, info.length() - 2).append(" sequence=\"")
					.append(sequence == null ? "" : escape(sequence.getAttribute("name"))).append("\">");
			for (String id : ids(book, "genres"))
				xml.append(tag(find("genre", id), "id", "parent-id", "title"));
			for (String id : ids(book, "authors"))
				xml.append(tag(find("author", id), "id", "name"));
			xml.append("<annotation>")
					.append(escape(book.getElementsByTagName("annotation").item(0).getTextContent()))
					.append("</annotation></book>");
			break;
		case "cover":
			int width = Integer.parseInt(q.getOrDefault("width", "100"));
			BufferedImage image = new BufferedImage(width, width * 3 / 2, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < image.getWidth(); x++)
				for (int y = 0; y < image.getHeight(); y++)
					image.setRGB(x, y, new Color(40, 90, 160).getRGB());
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			send(exchange, 200, "image/png", png.toByteArray());
			return;
		case "registration":
			xml.append("<user-id>").append(nextUserID++).append("</user-id>");
			break;
		case "purchase":
			Element bought = find("book", q.get("idBook"));
			if (bought == null || !paid.getOrDefault(user, Set.of()).contains(q.get("idBook"))) {
				send(exchange, 403, "text/plain", new byte[0]);
				return;
			}
			send(exchange, 200, "application/epub+zip", fileOf(bought));
			return;
		case "synchronize":
			xml.append("<books>");
			for (String id : paid.getOrDefault(user, Set.of()))
				xml.append(tag(find("book", id), "id", "title", "size"));
			xml.append("</books>");
			break;
		case "remove":
			paid.getOrDefault(user, new LinkedHashSet<>()).remove(q.get("idBook"));
			break;
		case "removeAll":
			paid.remove(user);
			break;
		default:
			send(exchange, 400, "text/plain", new byte[0]);
			return;
		}
		send(exchange, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The book's file: its record's text repeated up to its size in bytes. */
	private static byte[] fileOf(Element book) {
		byte[] record = (book.getAttribute("id") + " " + book.getAttribute("title") + "\n")
				.getBytes(StandardCharsets.UTF_8);
		byte[] file = new byte[Integer.parseInt(book.getAttribute("size"))];
		for (int i = 0; i < file.length; i++)
			file[i] = record[i % record.length];
		return file;
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws Exception {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private List<Element> all(String name) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = catalog.getDocumentElement().getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i).getParentNode() == catalog.getDocumentElement())
				list.add((Element) nodes.item(i));
		return list;
	}

	private Element find(String name, String id) {
		for (Element e : all(name))
			if (e.getAttribute("id").equals(id))
				return e;
		return null;
	}

	private static List<String> ids(Element e, String attribute) {
		return Arrays.asList(e.getAttribute(attribute).trim().split("\\s+"));
	}

	/** True when no id is asked for, or the element's attribute lists it. */
	private static boolean has(Element e, String attribute, String id) {
		return id == null || ids(e, attribute).contains(id);
	}

	private static List<Element> matching(List<Element> list, String attribute, String search) {
		if (search != null && !search.isEmpty())
			list.removeIf(e -> !e.getAttribute(attribute).toLowerCase().contains(search.toLowerCase()));
		return list;
	}

	private static List<Element> page(List<Element> list, Map<String, String> q) {
		int offset = Math.min(list.size(), Integer.parseInt(q.getOrDefault("offset", "0")));
		int limit = Integer.parseInt(q.getOrDefault("limit", "200"));
		return list.subList(offset, Math.min(list.size(), offset + limit));
	}

	private static String tag(Element e, String... attributes) {
		StringBuilder s = new StringBuilder("<").append(e.getTagName());
		for (String a : attributes)
			s.append(' ').append(a).append("=\"").append(escape(e.getAttribute(a))).append('"');
		return s.append("/>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
