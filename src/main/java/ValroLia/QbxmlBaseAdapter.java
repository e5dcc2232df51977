package ValroLia;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs an operation on QuickBooks items: it builds the request through the adapter's hooks,
 * sends it as qbXML over HTTP to the connector URL and hands each returned item to
 * parseResponse. The output rows are in the QbxmlData passed in.
 */
public abstract class QbxmlBaseAdapter
{
	/**
	 * Columns every adapter adds: '#' is the 1-based custom field number that output assigns, so a
	 * second field gives customfield_name#2.
	 */
	public static String outputSpecTail =
		 "<output name=customfield_name#        desc='Name of a custom field (DataExt) of the item.'/>"
		+"<output name=customfield_value#       desc='Value of the custom field of the same number.'/>"
		+"<output name=rows@next                desc='The position of the next page of rows, if any.'/>";

	private final HttpClient http = HttpClient.newHttpClient();
	private String connectorUrl;
	/**
	 * Set by each operation before any hook runs, so hooks can read which one called them; -1
	 * before the first.
	 */
	private int action = -1;

	// The address that takes qbXML requests for QuickBooks, e.g. http://127.0.0.1:8080/qbxml.
	public void setConnectorUrl(String url)
	{
		connectorUrl = url;
	}

	// 0 add, 1 update, 2 get
	protected int getAction()
	{
		return action;
	}

	public void add(QbxmlData data) throws QbxmlException
	{
		action = 0;
		QbxmlMessage msg = new QbxmlMessage();
		buildRequest(data, msg);
		// Custom fields are only collected here; save writes them once the item exists and has a
		// ListID.
		applyCustomFields(data, msg);
		Element rqs = newRequest();
		msg.appendRequest(rqs, "Add");
		// The new ListID comes from the first item of the Add answer.
		save(data, msg, post(rqs, msg).get(0).getId());
	}

	// Loads the item with that ListID, changes it by the inputs and saves it.
	public void update(QbxmlData data, String id) throws QbxmlException
	{
		action = 1;
		QbxmlMessage query = new QbxmlMessage();
		applyFilterKey(data, query, id);
		Element rqs = newRequest();
		query.appendRequest(rqs, "Query");
		// The current item is read first so the Mod carries its ListID, EditSequence and existing
		// lines for buildRequest to change.
		QbxmlMessage msg = post(rqs, query).get(0).toMod();
		buildRequest(data, msg);
		applyCustomFields(data, msg);
		rqs = newRequest();
		msg.appendRequest(rqs, "Mod");
		post(rqs, msg);
		save(data, msg, id);
	}

	public void get(QbxmlData data, String id) throws QbxmlException
	{
		getByKey(data, id, false);
	}

	public void getByName(QbxmlData data, String fullName) throws QbxmlException
	{
		getByKey(data, fullName, true);
	}

	private void getByKey(QbxmlData data, String key, boolean byName) throws QbxmlException
	{
		action = 2;
		QbxmlMessage query = new QbxmlMessage();
		query.keyIsName = byName;
		applyFilterKey(data, query, key);
		output(data, query);
	}

	// activeStatus: "ActiveOnly", "InactiveOnly" or "All"
	public void list(QbxmlData data, String activeStatus) throws QbxmlException
	{
		action = 2;
		QbxmlMessage query = new QbxmlMessage();
		// Anything other than the two named values lists all items.
		if (activeStatus.equals("ActiveOnly"))
			applyActiveFilter(data, query);
		else if (activeStatus.equals("InactiveOnly"))
			applyNonActiveFilter(data, query);
		else
			applyAllFilter(data, query);
		output(data, query);
	}

	// Writes the custom fields of the saved item, then reads the whole item back.
	private void save(QbxmlData data, QbxmlMessage msg, String id) throws QbxmlException
	{
		QbxmlMessage query = new QbxmlMessage();
		applyFilterKey(data, query, id);
		// Must come before appendDataExt, which puts this ListID in each DataExtAddRq.
		msg.setIncludeRetElementsKey(id);
		Element rqs = newRequest();
		msg.appendDataExt(rqs);
		// The DataExt requests come before the query in one document, so the item read back
		// already has the new values; with stopOnError a failing one also stops the query.
		query.appendRequest(rqs, "Query");
		output(data, query, rqs);
	}

	private void output(QbxmlData data, QbxmlMessage query) throws QbxmlException
	{
		Element rqs = newRequest();
		query.appendRequest(rqs, "Query");
		output(data, query, rqs);
	}

	// Sends the requests and gives each returned item to parseResponse; its custom fields go to its rows.
	private void output(QbxmlData data, QbxmlMessage query, Element rqs) throws QbxmlException
	{
		for (QbxmlMessage item : post(rqs, query))
		{
			List<Map<String, String>> rows = data.getRows();
			int first = rows.size();
			// Only the rows this item completes (index first onward) get its custom fields; an
			// open row not yet passed to nextRow gets none.
			parseResponse(data, item);
			for (Map<String, String> row : rows.subList(first, rows.size()))
			{
				int n = 0;
				for (Map.Entry<String, String> f : item.customFields.entrySet())
				{
					// Numbered from 1 in map order: two fields give customfield_name#1 and
					// customfield_name#2.
					row.put("customfield_name#" + ++n, f.getKey());
					row.put("customfield_value#" + n, f.getValue());
				}
			}
		}
	}

	// the QBXMLMsgsRq element of a new qbXML document, for the requests to go in
	private static Element newRequest()
	{
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(doc.createProcessingInstruction("qbxml", "version=\"13.0\""));
			Element rqs = doc.createElement("QBXMLMsgsRq");
			// After a failed request QuickBooks processes none of the later ones in this message.
			rqs.setAttribute("onError", "stopOnError");
			doc.appendChild(doc.createElement("QBXML")).appendChild(rqs);
			return rqs;
		} catch (Exception e) {
			// Wrapped because this method declares no checked exception.
			throw new QbxmlRuntimeException(e);
		}
	}

	// Posts the requests; gives the returned items, or the first error status as an exception.
	private List<QbxmlMessage> post(Element rqs, QbxmlMessage request) throws QbxmlException
	{
		Element rs;
		try {
			StringWriter xml = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(rqs.getOwnerDocument()),
					new StreamResult(xml));
			HttpResponse<java.io.InputStream> resp = http.send(HttpRequest.newBuilder(URI.create(connectorUrl))
					.header("Content-Type", "application/xml").POST(HttpRequest.BodyPublishers.ofString(xml.toString()))
					.build(), HttpResponse.BodyHandlers.ofInputStream());
			rs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(resp.body()).getDocumentElement();
		} catch (Exception e) {
			throw new QbxmlRuntimeException(e);
		}
		List<QbxmlMessage> items = new ArrayList<QbxmlMessage>();
		// The root's first element child holds the response elements, one per request.
		for (Element r : QbxmlMessage.children(QbxmlMessage.children(rs).get(0)))
		{
			// Any status other than "0" aborts, dropping items already read; a code that is not a
			// number becomes -1.
			if (!r.getAttribute("statusCode").equals("0"))
				throw QbxmlErrors.create(StringUtil.toInt(r.getAttribute("statusCode"), -1), ErrorCategory.SERVER,
						r.getAttribute("statusMessage"));
			for (Element ret : QbxmlMessage.children(r))
				if (ret.getTagName().startsWith("Item"))
					items.add(QbxmlMessage.read(ret, request));
		}
		return items;
	}

	// value rounded half up to that many decimal places; empty stays empty
	protected String formatDecimal(String value, int places)
	{
		if (StringUtil.isEmpty(value))
			return value;
		// For example "2.345" at 2 places gives "2.35" and "7" gives "7.00"; text that is not a
		// number throws NumberFormatException.
		return new BigDecimal(value.trim()).setScale(places, RoundingMode.HALF_UP).toPlainString();
	}

	// Opens the first output row the adapter writes to; an open row is kept. columns is not used.
	protected void prepareOutput(QbxmlData data, String[] columns, QbxmlMessage request)
	{
		if (data.row == null)
			data.row = new LinkedHashMap<String, String>();
	}

	protected abstract void buildRequest(QbxmlData data, QbxmlMessage msg) throws QbxmlException;

	protected abstract void applyCustomFields(QbxmlData data, QbxmlMessage request) throws QbxmlException;

	protected abstract void parseResponse(QbxmlData data, QbxmlMessage response) throws QbxmlException;

	protected abstract void applyFilterKey(QbxmlData data, QbxmlMessage request, String key) throws QbxmlException;

	protected abstract void applyActiveFilter(QbxmlData data, QbxmlMessage request) throws QbxmlException;

	protected abstract void applyNonActiveFilter(QbxmlData data, QbxmlMessage request) throws QbxmlException;

	protected abstract void applyAllFilter(QbxmlData data, QbxmlMessage request) throws QbxmlException;
}
