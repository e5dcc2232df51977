/*
 * Holds one qbXML item as a field map with line, group and custom-field lists, and converts it to
 * and from DOM elements. appendRequest writes a query or an Add/Mod request named from TYPES by
 * the type code, appendDataExt writes one custom-field request per entry, and read builds a
 * message from a returned Item*Ret element. Field names pass through PATHS going out and NAMES
 * coming back, and the BOOLEANS fields swap between 1/0 and true/false.
 */
package ValroLia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One item as a request to QuickBooks or as returned by it: its type, fields, line items, group
 * items and custom fields, and its qbXML form. Fields are kept by name; a name that differs from
 * its qbXML element is mapped through PATHS (references become XRef/FullName and XRef/ListID).
 */
public class QbxmlMessage
{
	// qbXML element prefix by type code (the codes of ItemQbxmlAdapter.buildRequest)
	static final List<String> TYPES = Arrays.asList("Item", "ItemService", "ItemInventory", "ItemNonInventory",
			"ItemPayment", "ItemDiscount", "ItemSalesTax", "ItemSubtotal", "ItemOtherCharge", "ItemInventoryAssembly",
			"ItemGroup", "ItemSalesTaxGroup", "ItemFixedAsset");
	/**
	 * Field name to element path under the item element, parts split on '/' or '.'; a name without
	 * an entry is used as the element name itself.
	 */
	private static final Map<String, String> PATHS = new HashMap<String, String>();
	/**
	 * Reverse of PATHS, element path to field name, used by read; the PATHS values are all
	 * distinct, so no entry is lost.
	 */
	private static final Map<String, String> NAMES = new HashMap<String, String>();
	// booleans are "true"/"false" in qbXML and "1"/"0" in a message
	private static final Set<String> BOOLEANS = Set.of("IsActive", "TaxIncluded", "IsPrintItemsInGroup");
	/**
	 * Parallel lists for swap: an index in one gives the same index in the other, so "true"
	 * becomes "1" and "0" becomes "false".
	 */
	private static final List<String> WIRE = Arrays.asList("false", "true"), FLAGS = Arrays.asList("0", "1");

	static
	{
		// "Field=Element": FieldName and FieldId are ElementRef/FullName and ElementRef/ListID
		for (String s : ("Parent,Account,TaxCode=SalesTaxCode,PurchaseTaxCode,ExpenseAccount,PrefVendor,COGSAccount,"
				+ "AssetAccount,PaymentMethod,TaxVendor,UnitOfMeasure=UnitOfMeasureSet,ClassRef=Class").split(","))
		{
			// Appending "=s" puts the target at p[1] whether or not the entry has one:
			// "TaxCode=SalesTaxCode" gives TaxCodeName to SalesTaxCodeRef/FullName, while "Parent"
			// gives Parent twice.
			String[] p = (s + "=" + s).split("=");
			PATHS.put(p[0] + "Name", p[1] + "Ref/FullName");
			PATHS.put(p[0] + "Id", p[1] + "Ref/ListID");
		}
		PATHS.put("TaxIncluded", "IsTaxIncluded");
		PATHS.put("PartNumber", "ManufacturerPartNumber");
		PATHS.put("InventoryAverageCost", "AverageCost");
		PATHS.put("InventoryQuantityOnOrder", "QuantityOnOrder");
		PATHS.put("InventoryQuantityOnSalesOrder", "QuantityOnSalesOrder");
		for (Map.Entry<String, String> e : PATHS.entrySet())
			NAMES.put(e.getValue(), e.getKey());
	}

	private int type;
	/**
	 * Insertion order is kept, so appendRequest creates the item's child elements in the order the
	 * fields were first set.
	 */
	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	// line item: id, name, quantity, unit of measure; group item: id, name
	private List<String[]> lineItems = new ArrayList<String[]>();
	private List<String[]> groupItems = new ArrayList<String[]>();
	/**
	 * Read directly by the adapter to add the customfield_name# and customfield_value# columns to
	 * output rows.
	 */
	final Map<String, String> customFields = new LinkedHashMap<String, String>();
	/**
	 * filterKey and activeStatus are used only by a Query; includeRetKey names the item in
	 * appendDataExt.
	 */
	private String filterKey, activeStatus, includeRetKey;
	// the filter key is a FullName rather than a ListID
	boolean keyIsName;
	private QbxmlMessage request;

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }

	/**
	 * Absent fields read as "", never null, so callers can compare or test isEmpty without a null
	 * check.
	 */
	private String get(String name)
	{
		String v = fields.get(name);
		return v != null ? v : "";
	}

	/**
	 * "Name=Value" sets a field and "Name" reads it ("" when absent). "LineItems[n].UnitOfMeasure"
	 * is the unit of measure of line item n.
	 */
	public String field(String field)
	{
		// The first '=' splits name from value, so "Name=a=b" stores "a=b".
		int eq = field.indexOf('=');
		String name = eq < 0 ? field : field.substring(0, eq);
		if (name.startsWith("LineItems["))
		{
			String[] line = lineItems.get(Integer.parseInt(name.substring(10, name.indexOf(']'))));
			if (eq >= 0)
				line[3] = field.substring(eq + 1);
			return line[3];
		}
		if (eq >= 0)
			fields.put(name, field.substring(eq + 1));
		return get(name);
	}

	public String getId() { return get("ListID"); }
	public String getName() { return get("Name"); }
	public void setName(String v) { fields.put("Name", v); }
	public String getDescription() { return get("SalesDesc"); }
	public void setDescription(String v) { fields.put("SalesDesc", v); }
	/**
	 * ParentName and ParentId both map to ParentRef, so when both are set appendRequest writes
	 * FullName and ListID inside one ParentRef element.
	 */
	public String getParentName() { return get("ParentName"); }
	public void setParentName(String v) { fields.put("ParentName", v); }
	public String getParentId() { return get("ParentId"); }
	public void setParentId(String v) { fields.put("ParentId", v); }
	public String getAccountName() { return get("AccountName"); }
	public void setAccountName(String v) { fields.put("AccountName", v); }
	public String getAccountId() { return get("AccountId"); }
	public void setAccountId(String v) { fields.put("AccountId", v); }
	public String getDateSold() { return get("DateSold"); }
	public void setDateSold(String v) { fields.put("DateSold", v); }
	public String getPrice() { return get("SalesPrice"); }
	public void setPrice(String v) { fields.put("SalesPrice", v); }
	public String getPricePercent() { return get("PricePercent"); }
	public void setPricePercent(String v) { fields.put("PricePercent", v); }
	public String getTaxCode() { return get("TaxCodeName"); }
	public void setTaxCodeName(String v) { fields.put("TaxCodeName", v); }
	public String getTaxCodeId() { return get("TaxCodeId"); }
	public void setTaxCodeId(String v) { fields.put("TaxCodeId", v); }
	public String getPurchaseCost() { return get("PurchaseCost"); }
	public void setPurchaseCost(String v) { fields.put("PurchaseCost", v); }
	public String getPurchaseDate() { return get("PurchaseDate"); }
	public void setPurchaseDate(String v) { fields.put("PurchaseDate", v); }
	public String getPurchaseDescription() { return get("PurchaseDesc"); }
	public void setPurchaseDescription(String v) { fields.put("PurchaseDesc", v); }
	public String getExpenseAccount() { return get("ExpenseAccountName"); }
	public void setExpenseAccountName(String v) { fields.put("ExpenseAccountName", v); }
	public String getExpenseAccountId() { return get("ExpenseAccountId"); }
	public void setExpenseAccountId(String v) { fields.put("ExpenseAccountId", v); }
	public String getPreferredVendor() { return get("PrefVendorName"); }
	public void setPreferredVendorName(String v) { fields.put("PrefVendorName", v); }
	public String getPreferredVendorId() { return get("PrefVendorId"); }
	public void setPreferredVendorId(String v) { fields.put("PrefVendorId", v); }
	public String getCogsAccount() { return get("COGSAccountName"); }
	public void setCogsAccountName(String v) { fields.put("COGSAccountName", v); }
	public String getCogsAccountId() { return get("COGSAccountId"); }
	public void setCogsAccountId(String v) { fields.put("COGSAccountId", v); }
	public String getAssetAccount() { return get("AssetAccountName"); }
	public void setAssetAccountName(String v) { fields.put("AssetAccountName", v); }
	public String getAssetAccountId() { return get("AssetAccountId"); }
	public void setAssetAccountId(String v) { fields.put("AssetAccountId", v); }
	public String getQuantityOnHand() { return get("QuantityOnHand"); }
	public void setQuantityOnHand(String v) { fields.put("QuantityOnHand", v); }
	public String getReorderPoint() { return get("ReorderPoint"); }
	public void setReorderPoint(String v) { fields.put("ReorderPoint", v); }
	public void setTotalValue(String v) { fields.put("TotalValue", v); }

	/**
	 * On a message made by toMod this list is the one of the item read back, so clearing it here
	 * clears that one too.
	 */
	public void startLineItems() { lineItems.clear(); }
	/**
	 * New lines start as four empty strings (id, name, quantity, unit), which appendRequest treats
	 * as absent.
	 */
	public void addLineItem() { lineItems.add(new String[] { "", "", "", "" }); }
	public int getLineItemCount() { return lineItems.size(); }
	public String getLineItemId(int i) { return lineItems.get(i)[0]; }
	public void setLineItemId(int i, String v) { lineItems.get(i)[0] = v; }
	public String getLineItemName(int i) { return lineItems.get(i)[1]; }
	// a name set on a line is what is sent: it drops the line's id (ref sends an id first)
	public void setLineItemName(int i, String v) { lineItems.get(i)[0] = ""; lineItems.get(i)[1] = v; }
	public String getLineItemQuantity(int i) { return lineItems.get(i)[2]; }
	public void setLineItemQuantity(int i, String v) { lineItems.get(i)[2] = v; }
	public void removeLineItem(int i) { lineItems.remove(i); }

	public void startGroupItems() { groupItems.clear(); }
	public void addGroupItem() { groupItems.add(new String[] { "", "" }); }
	public int getGroupItemCount() { return groupItems.size(); }
	public String getGroupItemId(int i) { return groupItems.get(i)[0]; }
	public void setGroupItemId(int i, String v) { groupItems.get(i)[0] = v; }
	public String getGroupItemName(int i) { return groupItems.get(i)[1]; }
	public void setGroupItemName(int i, String v) { groupItems.get(i)[0] = ""; groupItems.get(i)[1] = v; }
	public void removeGroupItem(int i) { groupItems.remove(i); }

	public void addCustomField(String name, String value) { customFields.put(name, value); }
	public void setActiveFilter() { activeStatus = "ActiveOnly"; }
	public void setNonActiveFilter() { activeStatus = "InactiveOnly"; }
	public void setAllFilter() { activeStatus = "All"; }
	public void setFilterKey(String key) { filterKey = key; }
	// the ListID the custom fields (DataExt) and returned elements belong to
	public void setIncludeRetElementsKey(String key) { includeRetKey = key; }

	// the request this returned item answers
	public QbxmlMessage getRequest() { return request; }

	/**
	 * A message to modify this returned item: its ListID, EditSequence, type, line items and
	 * group items, which the adapter then changes.
	 */
	QbxmlMessage toMod()
	{
		// Only ListID and EditSequence are copied as fields; the type keeps the Mod request's
		// element name, and the line and group lists are the same objects.
		QbxmlMessage m = new QbxmlMessage();
		m.type = type;
		m.fields.put("ListID", getId());
		m.fields.put("EditSequence", get("EditSequence"));
		m.lineItems = lineItems;
		m.groupItems = groupItems;
		return m;
	}

	// Appends this message to QBXMLMsgsRq as an ItemQueryRq (op "Query") or an Item*AddRq/ModRq.
	void appendRequest(Element rqs, String op)
	{
		if (op.equals("Query"))
		{
			// The type is not used here; with keyIsName a key such as Parts:Bolt goes in a
			// FullName element, otherwise in a ListID element.
			Element rq = add(rqs, "ItemQueryRq", null);
			if (filterKey != null)
				add(rq, keyIsName ? "FullName" : "ListID", filterKey);
			else if (activeStatus != null)
				add(rq, "ActiveStatus", activeStatus);
			if (fields.containsKey("OwnerID"))
				add(rq, "OwnerID", get("OwnerID"));
			return;
		}
		// For type 1 and op Add this makes ItemServiceAddRq with an ItemServiceAdd inside; a type
		// outside TYPES throws.
		String kind = TYPES.get(type);
		Element rq = add(rqs, kind + op + "Rq", null);
		Element item = add(rq, kind + op, null);
		for (Map.Entry<String, String> f : fields.entrySet())
		{
			String name = f.getKey();
			// These two are request settings, not item data: IncludeRetElements is written after
			// the item below, and OwnerID only by Query and appendDataExt.
			if (name.equals("IncludeRetElements") || name.equals("OwnerID"))
				continue;
			Element e = item;
			// child reuses an existing element, so fields sharing a prefix nest together;
			// TaxCodeId walks SalesTaxCodeRef then ListID.
			for (String s : PATHS.getOrDefault(name, name).split("[/.]"))
				e = child(e, s);
			// Only the BOOLEANS names are translated, "1" to "true"; any other value passes
			// through as given.
			e.setTextContent(BOOLEANS.contains(name) ? swap(f.getValue(), FLAGS, WIRE) : f.getValue());
		}
		for (String[] line : lineItems)
		{
			// Type 9 gets assembly lines with ItemInventoryRef; every other type, not only groups,
			// gets ItemGroupLine with ItemRef.
			Element e = add(item, type == 9 ? "ItemInventoryAssemblyLine" : "ItemGroupLine", null);
			ref(add(e, type == 9 ? "ItemInventoryRef" : "ItemRef", null), line[0], line[1]);
			if (!line[2].isEmpty())
				add(e, "Quantity", line[2]);
			if (!line[3].isEmpty())
				add(e, "UnitOfMeasure", line[3]);
		}
		for (String[] g : groupItems)
			ref(add(item, "ItemSalesTaxRef", null), g[0], g[1]);
		// a Mod that leaves a group or an assembly no lines says so, or QuickBooks keeps the old ones
		if (op.equals("Mod") && lineItems.isEmpty() && (type == 9 || type == 10))
			add(item, type == 9 ? "ClearItemLines" : "ClearItemsInGroup", "true");
		// Each comma-separated name becomes its own IncludeRetElement under the request, after the
		// item: "ListID,Name" gives two.
		if (fields.containsKey("IncludeRetElements"))
			for (String s : get("IncludeRetElements").split(","))
				add(rq, "IncludeRetElement", s);
	}

	// Appends one DataExtAddRq per custom field, for the item named by the include-return key.
	void appendDataExt(Element rqs)
	{
		// The adapter's save appends these ahead of its Query in the same QBXMLMsgsRq.
		for (Map.Entry<String, String> f : customFields.entrySet())
		{
			Element ext = add(add(rqs, "DataExtAddRq", null), "DataExtAdd", null);
			add(ext, "OwnerID", fields.containsKey("OwnerID") ? get("OwnerID") : "0");
			add(ext, "DataExtName", f.getKey());
			add(ext, "ListDataExtType", "Item");
			// includeRetKey must be set first; when it is null the ListID element gets no text.
			add(add(ext, "ListObjRef", null), "ListID", includeRetKey);
			add(ext, "DataExtValue", f.getValue());
		}
	}

	// Reads an Item*Ret element returned for request.
	static QbxmlMessage read(Element ret, QbxmlMessage request)
	{
		QbxmlMessage m = new QbxmlMessage();
		m.request = request;
		// "ItemServiceRet" loses its Ret suffix and gives type 1; a tag not in TYPES gives -1,
		// clamped to 0.
		m.type = Math.max(0, TYPES.indexOf(ret.getTagName().replaceFirst("Ret$", "")));
		for (Element e : children(ret))
		{
			String n = e.getTagName();
			// Any child ending in Line is a line item whose first element child is taken as the
			// item reference; one with no element child throws.
			if (n.endsWith("Line"))
			{
				Element ref = children(e).get(0);
				m.lineItems.add(new String[] { text(ref, "ListID"), text(ref, "FullName"), text(e, "Quantity"),
						text(e, "UnitOfMeasure") });
			}
			else if (n.equals("ItemSalesTaxRef"))
				m.groupItems.add(new String[] { text(e, "ListID"), text(e, "FullName") });
			else if (n.equals("DataExtRet"))
				m.customFields.put(text(e, "DataExtName"), text(e, "DataExtValue"));
			else
			{
				// Other children are flattened one level: a leaf keeps its tag, and each child of
				// a compound element is named Tag/Child and mapped back through NAMES, so
				// ParentRef/ListID becomes ParentId.
				List<Element> leaves = children(e);
				for (Element leaf : leaves.isEmpty() ? List.of(e) : leaves)
				{
					String path = leaf == e ? n : n + "/" + leaf.getTagName();
					String name = NAMES.getOrDefault(path, path);
					String v = leaf.getTextContent();
					m.fields.put(name, BOOLEANS.contains(name) ? swap(v, WIRE, FLAGS) : v);
				}
			}
		}
		return m;
	}

	private static String swap(String v, List<String> from, List<String> to)
	{
		int i = from.indexOf(v);
		return i < 0 ? v : to.get(i);
	}

	private static void ref(Element ref, String id, String name)
	{
		if (!id.isEmpty())
			add(ref, "ListID", id);
		else
			add(ref, "FullName", name);
	}

	private static Element add(Element parent, String name, String text)
	{
		Element e = parent.getOwnerDocument().createElement(name);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	// the child element of that name, made when there is none
	private static Element child(Element parent, String name)
	{
		for (Element e : children(parent))
			if (e.getTagName().equals(name))
				return e;
		return add(parent, name, null);
	}

	/**
	 * Only element nodes, in document order; whitespace text and other nodes between them are
	 * skipped. The adapter also uses it to walk the response.
	 */
	static List<Element> children(Element parent)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	/**
	 * The first child element of that name, or "" when none, so read fills absent parts of a line
	 * with empty strings.
	 */
	private static String text(Element parent, String name)
	{
		for (Element e : children(parent))
			if (e.getTagName().equals(name))
				return e.getTextContent();
		return "";
	}
}
