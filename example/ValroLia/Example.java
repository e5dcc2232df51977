package ValroLia;

import java.util.Hashtable;

/**
 * Runs each part of the library as a caller would and prints what came back.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		catalogue();
	}

	static void catalogue() {
		System.out.println("== Reckon table catalogue");
		for (String title : new String[] { "Items", "EmployeeStateTaxesDetail", "NoSuchTable" }) {
			Hashtable<String, String> p = ReckonTableDefinitions.getTableProperties(title);
			if (p == null) {
				System.out.println(title + ": not found");
				continue;
			}
			System.out.println(title + ": " + p.get("kind") + ", \"" + p.get("description") + "\""
					+ (p.containsKey("other:version") ? ", version " + p.get("other:version") : "")
					+ ", insert=" + p.get("other:isInsertable") + " update=" + p.get("other:isUpdateable")
					+ " delete=" + p.get("other:isDeletable"));
		}
	}
}
