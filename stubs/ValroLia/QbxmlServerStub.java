/*
 * Handles one HTTP exchange at a time, since handle is synchronized, and keeps items as elements
 * of one in-memory Document that lasts until close.
 */
package ValroLia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for QuickBooks, not QuickBooks: a small HTTP server on 127.0.0.1 that takes qbXML
 * item requests (Item*AddRq, Item*ModRq, ItemQueryRq, DataExtAddRq) posted to getUrl() and keeps
 * the items in memory. Each item gets a ListID, EditSequence, TimeCreated/TimeModified, FullName
 * and Sublevel; item references in lines are resolved to ListID and FullName; answers carry
 * statusCode/statusMessage, with an error status for an unknown ListID or name, a stale
 * EditSequence or a request it does not know. For tests and the example only.
 */
public class QbxmlServerStub implements AutoCloseable
{
	private final HttpServer server;
	private final Document store;
	private final List<Element> items = new ArrayList<Element>();
	private int sequence;

	// a refused request: its statusCode and statusMessage
	private static class Fault extends Exception
	{
		final int code;

		Fault(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	public QbxmlServerStub() throws Exception
	{
		store = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/qbxml", this::handle);
		server.start();
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/qbxml";
	}

	public void close()
	{
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		byte[] body;
		try {
			Element rqs = children(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(exchange.getRequestBody()).getDocumentElement()).get(0);
			Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element msgs = (Element) out.appendChild(out.createElement("QBXML")).appendChild(out.createElement("QBXMLMsgsRs"));
			for (Element rq : children(rqs))
			{
				Element rs = (Element) msgs.appendChild(out.createElement(rq.getTagName().replaceFirst("Rq$", "Rs")));
				try {
					for (Element ret : answer(rq))
						rs.appendChild(out.importNode(ret, true));
					status(rs, 0, "Info", "Status OK");
				} catch (Fault f) {
					// onError="stopOnError": the requests after a failed one are not run
					status(rs, f.code, "Error", f.getMessage());
					break;
				}
			}
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(out), new StreamResult(xml));
			body = xml.toByteArray();
			exchange.sendResponseHeaders(200, body.length);
		} catch (Exception e) {
			body = e.toString().getBytes();
			exchange.sendResponseHeaders(500, body.length);
		}
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static void status(Element rs, int code, String severity, String message)
	{
		rs.setAttribute("statusCode", "" + code);
		rs.setAttribute("statusSeverity", severity);
		rs.setAttribute("statusMessage", message);
	}

	private List<Element> answer(Element rq) throws Fault
	{
		String name = rq.getTagName();
		List<Element> found = new ArrayList<Element>();
		if (name.equals("ItemQueryRq"))
		{
			for (Element key : children(rq))
				if (key.getTagName().equals("ListID") || key.getTagName().equals("FullName"))
				{
					Element item = find(key.getTagName(), key.getTextContent());
					if (item == null)
						throw new Fault(500, "The query request has not been fully completed. There was a required"
								+ " element (\"" + key.getTextContent() + "\") that could not be found in QuickBooks.");
					found.add(item);
				}
			if (found.isEmpty())
			{
				// Queries here honour only ListID, FullName and ActiveStatus. QuickBooks also
				// applies filters such as NameFilter, MaxReturned and FromModifiedDate, which this
				// stub ignores, so it returns every item of the asked status.
				String status = text(rq, "ActiveStatus");
				for (Element item : items)
					if (status.equals("All") || "false".equals(text(item, "IsActive")) == status.equals("InactiveOnly"))
						found.add(item);
			}
		}
		else if (name.equals("DataExtAddRq") || name.equals("DataExtModRq"))
			return List.of(dataExt(children(rq).get(0)));
		else if (name.matches("Item\\w+AddRq"))
			found.add(add(children(rq).get(0)));
		else if (name.matches("Item\\w+ModRq"))
			found.add(mod(children(rq).get(0)));
		else
			throw new Fault(3, "The request " + name + " is not supported.");
		List<Element> rets = new ArrayList<Element>();
		for (Element item : found)
			rets.add(ret(item, rq));
		return rets;
	}

	// a copy of the item as returned for rq: DataExtRet only when an OwnerID is asked for, and
	// only the IncludeRetElement elements when any are named
	private static Element ret(Element item, Element rq)
	{
		Set<String> include = new HashSet<String>();
		for (Element e : children(rq))
			if (e.getTagName().equals("IncludeRetElement"))
				include.add(e.getTextContent());
		Element copy = (Element) item.cloneNode(true);
		for (Element e : children(copy))
			if (!include.isEmpty() ? !include.contains(e.getTagName())
					: e.getTagName().equals("DataExtRet") && text(rq, "OwnerID").isEmpty())
				copy.removeChild(e);
		return copy;
	}

	private Element add(Element body) throws Fault
	{
		Element item = store.createElement(body.getTagName().replaceFirst("Add$", "Ret"));
		String now = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
		set(item, "ListID", String.format("%X-%d", 0x80000001L + items.size(), System.currentTimeMillis() / 1000));
		set(item, "TimeCreated", now);
		set(item, "TimeModified", now);
		set(item, "EditSequence", "" + ++sequence);
		set(item, "IsActive", "true");
		apply(body, item);
		if (item.getTagName().startsWith("ItemInventory"))
		{
			set(item, "QuantityOnOrder", "0");
			set(item, "QuantityOnSalesOrder", "0");
			set(item, "AverageCost", text(item, "PurchaseCost").isEmpty() ? "0" : text(item, "PurchaseCost"));
		}
		items.add(item);
		return item;
	}

	private Element mod(Element body) throws Fault
	{
		Element item = find("ListID", text(body, "ListID"));
		if (item == null)
			throw new Fault(3120, "Object \"" + text(body, "ListID") + "\" specified in the request cannot be found.");
		if (!text(item, "EditSequence").equals(text(body, "EditSequence")))
			throw new Fault(3200, "The provided edit sequence \"" + text(body, "EditSequence") + "\" is out-of-date.");
		apply(body, item);
		set(item, "EditSequence", "" + ++sequence);
		set(item, "TimeModified", OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
		return item;
	}

	// Copies the fields of an Add or Mod into the item; lines sent replace the item's lines, a Clear
	// element removes them.
	private void apply(Element body, Element item) throws Fault
	{
		Set<String> replaced = new HashSet<String>();
		for (Element f : children(body))
		{
			String name = f.getTagName();
			if (name.equals("ListID") || name.equals("EditSequence"))
				continue;
			if (name.equals("BarCode"))
			{
				set(item, "BarCodeValue", text(f, "BarCodeValue"));
				continue;
			}
			if (name.startsWith("Clear"))
			{
				// ClearItemLines or ClearItemsInGroup: the item keeps none of its lines
				for (Element old : children(item))
					if (old.getTagName().endsWith("Line") && "true".equals(f.getTextContent()))
						item.removeChild(old);
				continue;
			}
			Element copy = (Element) store.importNode(f, true);
			if (name.endsWith("Line") || name.equals("ItemSalesTaxRef"))
			{
				resolve(name.endsWith("Line") ? children(copy).get(0) : copy);
				if (replaced.add(name))
					for (Element old : children(item))
						if (old.getTagName().equals(name))
							item.removeChild(old);
				item.appendChild(copy);
			}
			else if (child(item, name) != null)
				item.replaceChild(copy, child(item, name));
			else
				item.appendChild(copy);
		}
		Element parent = null;
		for (Element ref : children(item))
			if (ref.getTagName().equals("ParentRef"))
				parent = resolve(ref);
		set(item, "FullName", (parent == null ? "" : text(parent, "FullName") + ":") + text(item, "Name"));
		set(item, "Sublevel", parent == null ? "0" : "" + (Integer.parseInt(text(parent, "Sublevel")) + 1));
	}

	// Fills a reference to an item with both its ListID and FullName.
	private Element resolve(Element ref) throws Fault
	{
		boolean byId = !text(ref, "ListID").isEmpty();
		String key = text(ref, byId ? "ListID" : "FullName");
		Element item = find(byId ? "ListID" : "FullName", key);
		if (item == null)
			throw new Fault(3140, "There is an invalid reference to QuickBooks Item \"" + key + "\" in the request.");
		set(ref, "ListID", text(item, "ListID"));
		set(ref, "FullName", text(item, "FullName"));
		return item;
	}

	private Element dataExt(Element ext) throws Fault
	{
		Element item = resolve(child(ext, "ListObjRef"));
		Element ret = null;
		for (Element old : children(item))
			if (old.getTagName().equals("DataExtRet") && text(old, "DataExtName").equals(text(ext, "DataExtName")))
				ret = old;
		if (ret == null)
		{
			// A missing DataExtRet is made on the spot with type STR255TYPE. QuickBooks instead
			// requires a DataExtDef for the name to exist first and takes the type from it.
			ret = (Element) item.appendChild(store.createElement("DataExtRet"));
			set(ret, "OwnerID", text(ext, "OwnerID"));
			set(ret, "DataExtName", text(ext, "DataExtName"));
			set(ret, "DataExtType", "STR255TYPE");
		}
		set(ret, "DataExtValue", text(ext, "DataExtValue"));
		return ret;
	}

	private Element find(String field, String key)
	{
		for (Element item : items)
			if (text(item, field).equals(key))
				return item;
		return null;
	}

	// Sets the text of the child of that name (made when there is none); gives the child.
	private static Element set(Element parent, String name, String value)
	{
		Element e = child(parent, name);
		if (e == null)
			e = (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
		if (value != null)
			e.setTextContent(value);
		return e;
	}

	private static Element child(Element parent, String name)
	{
		for (Element e : children(parent))
			if (e.getTagName().equals(name))
				return e;
		return null;
	}

	private static String text(Element parent, String name)
	{
		Element e = child(parent, name);
		return e == null ? "" : e.getTextContent();
	}

	private static List<Element> children(Element parent)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}
}
