/*
 * Checks that ReckonTableDefinitions.getTableProperties finds a table and a view by title. It
 * returns their properties as strings keyed by name, with booleans given as "true" or "false",
 * whatever order the entry lists them in.
 */
package ValroLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class ReckonTableDefinitionsTest {

	@Test
	void looksUpTablesAndViewsByTitle() {
		Hashtable<String, String> items = ReckonTableDefinitions.getTableProperties("Items");
		assertEquals("TABLE", items.get("kind"));
		assertEquals("Create, update, delete, and query Reckon Items.", items.get("description"));
		assertEquals("true", items.get("other:isUpdateable"));

		// other:version stands before the description in this entry
		Hashtable<String, String> view = ReckonTableDefinitions.getTableProperties("EmployeeStateTaxesDetail");
		assertEquals("VIEW", view.get("kind"));
		assertEquals("20", view.get("other:version"));
		assertEquals("Returns information of employee state taxes detail report.", view.get("description"));
		assertEquals("false", view.get("other:isInsertable"));

		// An unknown title gives null rather than an empty table.
		assertNull(ReckonTableDefinitions.getTableProperties("NoSuchTable"));
	}
}
