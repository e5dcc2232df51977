/*
 * Each test gets a new server and an adapter pointed at its URL, so items added in one test are
 * gone in the next. Helpers build QbxmlData from name, value pairs, run one adapter operation and
 * return its first output row. lines and names flatten those rows into strings, so whole results
 * compare with one assertEquals. The tests cover add, update, get, getByName and list, number
 * formatting, how update finds a line item, and the errors returned.
 */
package ValroLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The item adapter's operations run as a caller runs them, against the QuickBooks stand-in;
 * then the rules they rest on.
 */
class ItemQbxmlAdapterTest
{
	private QbxmlServerStub quickBooks;
	private ItemQbxmlAdapter adapter;

	@BeforeEach
	void start() throws Exception
	{
		quickBooks = new QbxmlServerStub();
		adapter = new ItemQbxmlAdapter();
		adapter.setConnectorUrl(quickBooks.getUrl());
	}

	@AfterEach
	void stop()
	{
		quickBooks.close();
	}

	// inputs as name, value pairs
	private static QbxmlData in(String... pairs)
	{
		QbxmlData data = new QbxmlData();
		// Pairs must come in an even count, as pairs[i + 1] is read for every name.
		for (int i = 0; i < pairs.length; i += 2)
			data.setInput(pairs[i], pairs[i + 1]);
		return data;
	}

	private Map<String, String> add(String... pairs) throws QbxmlException
	{
		QbxmlData data = in(pairs);
		adapter.add(data);
		// One item added must give exactly one row.
		assertEquals(1, data.getRows().size());
		return data.getRows().get(0);
	}

	private String addId(String type, String name) throws QbxmlException
	{
		return add("type", type, "name", name).get("id");
	}

	// adds a Service for each name, then a Group "G" with them as its line items
	private Map<String, String> group(String... names) throws QbxmlException
	{
		// For group("A", "B") the inputs are type Group, name G, lineitemname#1 A and
		// lineitemname#2 B. Each name is added as a Service first so that the names resolve.
		List<String> pairs = new ArrayList<String>(List.of("type", "Group", "name", "G"));
		for (int i = 0; i < names.length; i++)
		{
			addId("Service", names[i]);
			pairs.addAll(List.of("lineitemname#" + (i + 1), names[i]));
		}
		return add(pairs.toArray(new String[0]));
	}

	private Map<String, String> update(String id, String... pairs) throws QbxmlException
	{
		QbxmlData data = in(pairs);
		adapter.update(data, id);
		// Unlike add, the row count is not checked.
		return data.getRows().get(0);
	}

	// the item's one row as get reads it
	private Map<String, String> read(String id) throws QbxmlException
	{
		QbxmlData data = new QbxmlData();
		adapter.get(data, id);
		return data.getRows().get(0);
	}

	// "name" or "name quantity" of each line or group item of a one-row output
	private static List<String> lines(Map<String, String> row)
	{
		List<String> lines = new ArrayList<String>();
		// Counting stops at the first missing index, and trim drops the space left when there is
		// no quantity, so a tax line reads just State.
		for (int n = 1; row.containsKey("lineitemname#" + n); n++)
			lines.add((row.get("lineitemname#" + n) + " " + row.getOrDefault("lineitemquantity#" + n, "")).trim());
		return lines;
	}

	private List<String> names(String activeStatus) throws QbxmlException
	{
		QbxmlData data = new QbxmlData();
		adapter.list(data, activeStatus);
		List<String> names = new ArrayList<String>();
		for (Map<String, String> row : data.getRows())
			names.add(row.get("fullname"));
		return names;
	}

	@Test
	void addsItemsAndReadsThemBack() throws Exception
	{
		Map<String, String> service = add("type", "Service", "name", "Design", "price", "40", "taxcode", "NON",
				"description", "Layout work");
		assertFalse(service.get("id").isEmpty());
		assertEquals("Design", service.get("fullname"));
		assertEquals("Service", service.get("type"));
		// Numbers come back with five decimals, so 40 reads 40.00000.
		assertEquals("40.00000", service.get("price"));
		assertEquals("NON", service.get("taxcode"));
		assertEquals("Layout work", service.get("description"));
		assertEquals("true", service.get("isactive"));
		assertEquals("0", service.get("sublevel"));
		assertFalse(service.get("editsequence").isEmpty());
		assertFalse(service.get("timecreated").isEmpty());
		// parentname makes the new item a child, and its full name joins the two with a colon.
		assertEquals("Design:Logo", add("type", "Service", "name", "Logo", "parentname", "Design").get("fullname"));

		String printing = addId("Service", "Printing");
		Map<String, String> group = add("type", "Group", "name", "Brochure", "IsPrintItemsInGroup", "true",
				"lineitemname#1", "Design", "lineitemquantity#1", "1", "lineitemid#2", printing, "lineitemquantity#2", "500");
		assertEquals("Group", group.get("type"));
		assertEquals("true", group.get("IsPrintItemsInGroup"));
		assertEquals("2", group.get("itemcount"));
		assertEquals(List.of("Design 1.00000", "Printing 500.00000"), lines(group));
		assertEquals(service.get("id"), group.get("lineitemid#1"));

		String state = addId("SalesTax", "State");
		addId("SalesTax", "City");
		Map<String, String> taxes = add("type", "SalesTaxGroup", "name", "Local", "lineitemid#1", state,
				"lineitemname#2", "City");
		assertEquals("SalesTaxGroup", taxes.get("type"));
		assertEquals(List.of("State", "City"), lines(taxes));
	}

	@Test
	void updatesFieldsAndLineItems() throws Exception
	{
		String design = addId("Service", "Design");
		addId("Service", "Printing");
		addId("Service", "Binding");
		Map<String, String> group = add("type", "Group", "name", "Brochure", "description", "Old",
				"lineitemname#1", "Design", "lineitemname#2", "Printing", "lineitemquantity#2", "500");

		Map<String, String> updated = update(group.get("id"), "description", "New",
				"lineitemid#1", design, "item_behavior#1", "DELETE",
				"lineitemnumber#2", "2", "lineitemquantity#2", "700", "item_behavior#2", "UPDATE",
				"lineitemname#3", "Binding", "lineitemquantity#3", "3", "item_behavior#3", "ADD");
		assertEquals("New", updated.get("description"));
		assertEquals(List.of("Printing 700.00000", "Binding 3.00000"), lines(updated));
		// A successful update raises the edit sequence.
		assertTrue(Integer.parseInt(updated.get("editsequence")) > Integer.parseInt(group.get("editsequence")));

		// An id that was never added fails with code 500.
		QbxmlException unknown = assertThrows(QbxmlException.class, () -> update("80000999-1", "description", "x"));
		assertEquals(500, unknown.getCode());
	}

	@Test
	void getsByIdOrNameAndListsByActiveStatus() throws Exception
	{
		String design = addId("Service", "Design");
		add("type", "Service", "name", "Retired", "isactive", "false");
		String group = add("type", "Group", "name", "Brochure", "lineitemname#1", "Design",
				"lineitemname#2", "Retired").get("id");

		assertEquals("Design", read(design).get("name"));
		QbxmlData byName = new QbxmlData();
		adapter.getByName(byName, "Design");
		assertEquals(design, byName.getRows().get(0).get("id"));

		// list filters on isactive and keeps the order in which items were added.
		assertEquals(List.of("Design", "Brochure"), names("ActiveOnly"));
		assertEquals(List.of("Retired"), names("InactiveOnly"));
		assertEquals(List.of("Design", "Retired", "Brochure"), names("All"));

		// With outputitem set to lineitem, get returns one row per line item, each giving its own
		// position as lineitemnumber#1 and an empty rows@next.
		QbxmlData rows = in("outputitem", "lineitem");
		adapter.get(rows, group);
		assertEquals(2, rows.getRows().size());
		for (int i = 0; i < 2; i++)
		{
			Map<String, String> row = rows.getRows().get(i);
			assertEquals("Brochure", row.get("fullname"));
			assertEquals("" + (i + 1), row.get("lineitemnumber#1"));
			assertEquals(i == 0 ? "Design" : "Retired", row.get("lineitemname#1"));
			assertEquals("", row.get("rows@next"));
		}
		assertEquals(500, assertThrows(QbxmlException.class, () -> adapter.getByName(new QbxmlData(), "None")).getCode());
	}

	@Test
	void sendsAndReadsBackCustomFields() throws Exception
	{
		Map<String, String> added = add("type", "Service", "name", "Design", "customfield_name#1", "Color",
				"customfield_value#1", "Red", "customfield_name#2", "Size", "customfield_value#2", "L");
		assertEquals("Color", added.get("customfield_name#1"));
		assertEquals("Red", added.get("customfield_value#1"));
		assertEquals("L", added.get("customfield_value#2"));

		// Only Color is sent; Size keeps its value, so custom fields are matched by name rather
		// than replaced as a set.
		update(added.get("id"), "customfield_name#1", "Color", "customfield_value#1", "Blue");
		Map<String, String> row = read(added.get("id"));
		assertEquals("Blue", row.get("customfield_value#1"));
		assertEquals("Size", row.get("customfield_name#2"));
		assertEquals("L", row.get("customfield_value#2"));
	}

	@Test
	void typeCodesMapBothWays() throws Exception
	{
		String[] types = { "Service", "Inventory", "NonInventory", "Payment", "Discount", "SalesTax", "SubTotal",
				"OtherCharge", "InventoryAssembly", "Group", "SalesTaxGroup", "FixedAsset" };
		// Types given in upper case come back in their mixed-case spelling.
		for (String type : types)
			assertEquals(type, add("type", type.toUpperCase(), "name", "Item " + type).get("type"));
	}

	@Test
	void formatsDecimalPlaces() throws Exception
	{
		Map<String, String> item = add("type", "Inventory", "name", "Paper", "price", "12.345678",
				"pricepercent", "2.5", "quantityonhand", "3", "reorderpoint", "0.000004");
		// Values are rounded to five places: 12.345678 becomes 12.34568 and 0.000004 becomes
		// 0.00000.
		assertEquals("12.34568", item.get("price"));
		assertEquals("2.50000", item.get("pricepercent"));
		assertEquals("3.00000", item.get("quantityonhand"));
		assertEquals("0.00000", item.get("reorderpoint"));
		assertEquals("7.25000", add("type", "SalesTax", "name", "State", "taxrate", "7.25").get("taxrate"));
		assertEquals(List.of("Paper 1.50000"), lines(add("type", "Group", "name", "Pack",
				"lineitemname#1", "Paper", "lineitemquantity#1", "1.5")));
	}

	@Test
	void resolvesLineItemsByIdNumberOrRowPosition() throws Exception
	{
		Map<String, String> group = group("A", "B", "C");
		// row 1 by id (C), row 2 with neither id nor number at its own position (B), row 3 by number (A)
		Map<String, String> updated = update(group.get("id"),
				"lineitemid#1", group.get("lineitemid#3"), "lineitemquantity#1", "9", "item_behavior#1", "UPDATE",
				"lineitemquantity#2", "4", "item_behavior#2", "UPDATE",
				"lineitemnumber#3", "1", "lineitemquantity#3", "5", "item_behavior#3", "UPDATE");
		assertEquals(List.of("A 5.00000", "B 4.00000", "C 9.00000"), lines(updated));
	}

	@Test
	void updateRenamesLinesAndClearsEveryLine() throws Exception
	{
		for (String name : List.of("Ohio Tax", "Franklin Tax", "Transit Tax", "Oak Tax"))
			addId("SalesTax", name);
		String taxes = add("type", "SalesTaxGroup", "name", "Ohio", "lineitemname#1", "Ohio Tax",
				"lineitemname#2", "Franklin Tax", "lineitemname#3", "Transit Tax").get("id");
		update(taxes, "lineitemnumber#1", "2", "item_behavior#1", "UPDATE", "lineitemname#1", "Oak Tax");
		assertEquals(List.of("Ohio Tax", "Oak Tax", "Transit Tax"), lines(read(taxes)));

		addId("Inventory", "Treble String");
		addId("Inventory", "Bass String");
		String peg = addId("Inventory", "Peg");
		String kit = add("type", "InventoryAssembly", "name", "Kit", "lineitemname#1", "Treble String",
				"lineitemquantity#1", "1", "lineitemid#2", peg, "lineitemquantity#2", "2").get("id");
		// an id and a name on one row: the id finds the line, the name replaces its item
		update(kit, "lineitemid#1", peg, "lineitemname#1", "Bass String", "lineitemquantity#1", "3",
				"item_behavior#1", "UPDATE");
		assertEquals(List.of("Treble String 1.00000", "Bass String 3.00000"), lines(read(kit)));

		// Deleting every line leaves none, for an assembly and for a group alike.
		update(kit, "lineitemnumber#1", "1", "item_behavior#1", "DELETE", "lineitemnumber#2", "2", "item_behavior#2", "DELETE");
		assertEquals(List.of(), lines(read(kit)));
		String group = group("A", "B").get("id");
		update(group, "lineitemnumber#1", "1", "item_behavior#1", "DELETE", "lineitemnumber#2", "2", "item_behavior#2", "DELETE");
		assertEquals(List.of(), lines(read(group)));
	}

	@Test
	void removesQueuedLineItemsHighestIndexFirst() throws Exception
	{
		Map<String, String> updated = update(group("A", "B", "C", "D").get("id"), "lineitemnumber#1", "1", "item_behavior#1", "DELETE",
				"lineitemnumber#2", "3", "item_behavior#2", "DELETE");
		assertEquals(List.of("B", "D"), lines(updated));
	}

	@Test
	void findsGroupItemsByIdAmongGroupItems() throws Exception
	{
		String[] ids = new String[4];
		for (int i = 0; i < 4; i++)
			ids[i] = addId("SalesTax", "T" + (i + 1));
		// T2 is updated with nothing to change, T3 is deleted and T4 is added, leaving T1, T2 and
		// T4.
		String group = add("type", "SalesTaxGroup", "name", "G", "lineitemid#1", ids[0], "lineitemid#2", ids[1],
				"lineitemid#3", ids[2]).get("id");
		// the group has no line items: the lookups by id must search its group items
		Map<String, String> updated = update(group, "lineitemid#1", ids[1], "item_behavior#1", "UPDATE",
				"lineitemid#2", ids[2], "item_behavior#2", "DELETE",
				"lineitemid#3", ids[3], "item_behavior#3", "ADD");
		assertEquals(List.of("T1", "T2", "T4"), lines(updated));
	}

	@Test
	void refusesUnitOfMeasureOnAssemblyLineItems() throws Exception
	{
		addId("Inventory", "Part");
		// A unit of measure on an assembly line is refused with a runtime exception whose cause
		// holds the code and the SQL category.
		QbxmlRuntimeException e = assertThrows(QbxmlRuntimeException.class, () -> add("type", "InventoryAssembly",
				"name", "Kit", "lineitemname#1", "Part", "lineitemunitofmeasure#1", "Each"));
		QbxmlException cause = (QbxmlException) e.getCause();
		assertEquals(393220, cause.getCode());
		assertEquals(ErrorCategory.SQL, cause.getCategory());
		// Only Part is listed, so the refused assembly was never added.
		assertEquals(List.of("Part"), names("All"));

		// The same unit of measure is accepted on a group line.
		Map<String, String> group = add("type", "Group", "name", "Pack", "lineitemname#1", "Part",
				"lineitemunitofmeasure#1", "Each");
		assertEquals("Each", group.get("lineitemunitofmeasure#1"));
	}
}
