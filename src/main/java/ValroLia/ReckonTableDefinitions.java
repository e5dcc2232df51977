/*
 * Builds a fixed in-memory catalogue of the Reckon tables and views, once per class load, and
 * answers lookups by title. The static initializer has addTableDefinitions fill a list of flat
 * string arrays. Each array holds a kind followed by name/value pairs, and the initializer turns
 * it into its own Hashtable of properties filed under its "title" value in the shared
 * tableProperties map. getTableProperties is the only public method and only reads that map, so
 * the catalogue is complete before any caller can reach it, and this class writes nothing to it
 * afterwards.
 */
package ValroLia;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Has no instance fields or instance methods; every member is static, so one catalogue is shared
 * by all code that loads this class.
 */
public class ReckonTableDefinitions {
	
	
	/**
	 * Table Properties Hash Table
	 */
	private static Hashtable<String, Hashtable<String, String>> tableProperties = new Hashtable<String, Hashtable<String, String>>();

	static {
		// The list is local to the initializer and is dropped after the loop; only the per-row
		// Hashtables built from it stay reachable, through tableProperties.
		List<String[]> tableDefinitions = new ArrayList<String[]>();
		// Must come before the loop, which sees only the rows this call appends. The field
		// initializer for tableProperties appears above this block, so the map already exists when
		// the loop starts putting into it.
		addTableDefinitions(tableDefinitions);
		// Rows are handled in the order they were added. Because the map is keyed by title, order
		// would matter only if two rows shared a title: the later put would replace the earlier
		// one. Each title in addTableDefinitions appears once, so every row survives.
		for (String[] definition : tableDefinitions) {
			// A fresh Hashtable is created for each row, so no two titles share a property map,
			// and a change to one row's map does not leak into another.
			Hashtable<String, String> properties = new Hashtable<String, String>();
			// Index 0 is the bare kind, not a name/value pair, which is why the pair loop below
			// starts at 1. If a row also carried its own "kind" pair, the loop would overwrite
			// this value with it.
			properties.put("kind", definition[0]);
			// Pairs sit at odd/even index positions (1,2), (3,4) and so on. For the Accounts row,
			// with 11 elements, i takes the values 1, 3, 5, 7 and 9, giving title, description and
			// the three flags; i = 11 fails the test, so the map holds 6 entries including kind.
			// An odd trailing element with no partner is skipped rather than read past the end. A
			// repeated name keeps the later value.
			for (int i = 1; i + 1 < definition.length; i += 2)
				properties.put(definition[i], definition[i + 1]);
			// Hashtable rejects null keys and values with NullPointerException. A row without a
			// "title" pair, or with a null element, would therefore fail the static initializer,
			// and the class would then be unusable for the rest of the run. A duplicate title
			// would silently replace the earlier row's map.
			tableProperties.put(properties.get("title"), properties);
		}
	}

	/**
	 * Properties of a table or view: "kind" (TABLE or VIEW) and its name/value pairs.
	 * @param title the table or view title
	 * @return the properties, or null for a title that is not in the catalogue
	 */
	public static Hashtable<String, String> getTableProperties(String title) {
		// The null guard is needed because Hashtable.get throws NullPointerException for a null
		// key. The match is exact and case-sensitive, so "accounts" does not find "Accounts". The
		// map returned is the stored instance itself, not a copy, so a caller that changes it
		// alters what later lookups return.
		return title == null ? null : tableProperties.get(title);
	}
	
	/**
	 * Add all of the Reckon Table Definitions
	 * @param tableDefinitions list that receives one definition array per table or view
	 */
	private static void addTableDefinitions(List<String[]> tableDefinitions) {
		//table/view, param1, param1value, param2, param2value...

		tableDefinitions.add(new String[] { "TABLE", "title", "Accounts", "description", "Create, update, delete, and query Reckon Accounts.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		// VIEW rows in this list, like this one, carry all three flags as "false". Values are
		// stored as the text "true" or "false", not as Boolean objects, so any reader has to
		// compare or parse the string.
		tableDefinitions.add(new String[] { "VIEW", "title", "BalanceSheetDetail", "description", "Balance Sheet Detail Report.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		tableDefinitions.add(new String[] { "VIEW", "title", "BalanceSheetStandard", "description", "Balance Sheet Standard Report.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		tableDefinitions.add(new String[] { "VIEW", "title", "BalanceSheetSummary", "description", "Balance Sheet Summary Report.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		// TABLE rows with full access set all three flags to "true". The kind and the flags are
		// separate keys, and nothing here derives one from the other.
		tableDefinitions.add(new String[] { "TABLE", "title", "BillExpenseItems", "description", "Create, update, delete, and query Reckon Bill Expense Line Items.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		// Any version requirement for this view lives only inside the description text. The row
		// has no separate key for it, so code reading the map cannot see it without parsing that
		// sentence.
		tableDefinitions.add(new String[] { "VIEW", "title", "BillingRate", "description", "Query Reckon Billing Rate. Requires QBXML Version 6.0 or higher.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		// The row keeps the same pair order as the others: title, description, then the three
		// flags. Pair order inside an array has no effect on the map, since every pair is stored
		// by name.
		tableDefinitions.add(new String[] { "TABLE", "title", "BillLineItems", "description", "Create, update, delete, and query Reckon Bill Line Items.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "VIEW", "title", "BillLinkedTransactions", "description", "Query Reckon Bill Linked Transactions.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		// Note that the value for "title" is the only part of a row used as a map key; the
		// description is stored but never consulted by this class.
		tableDefinitions.add(new String[] { "TABLE", "title", "BillPaymentChecks", "description", "Create, update, delete, and query Reckon Bill Payment Checks.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "BillPaymentChecksAppliedTo", "description", "Create, update, delete, and query Reckon Bill Payment AppliedTo aggregates. In a Bill Payment, each AppliedTo aggregate represents the Bill transaction to which this part of the payment is being applied.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });		
		
		// A TABLE whose "other:isUpdateable" is "false" while insert and delete stay "true". Each
		// flag has to be read on its own, because TABLE does not imply full access.
		tableDefinitions.add(new String[] { "TABLE", "title", "BillPaymentCreditCards", "description", "Create, update, delete, and query Reckon Bill Payments.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });

		tableDefinitions.add(new String[] { "TABLE", "title", "BillPaymentCreditCardsAppliedTo", "description", "Create, update, delete, and query Reckon Bill Payment AppliedTo aggregates. In a Bill Payment, each AppliedTo aggregate represents the Bill transaction to which this part of the payment is being applied.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "Bills", "description", "Create, update, delete, and query Reckon Bills.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		// Insertable and deletable, but not updateable. The flags are taken literally as written
		// in the row, whatever the description sentence says.
		tableDefinitions.add(new String[] { "TABLE", "title", "BuildAssemblies", "description", "Delete and query Reckon Build Assembly transactions.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });
		
		// Only "other:isInsertable" is "true" here. This line row differs from its parent row
		// above in the delete flag.
		tableDefinitions.add(new String[] { "TABLE", "title", "BuildAssemblyLineItems", "description", "Create and query Reckon Build Assembly transactions.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "CheckExpenseItems", "description", "Create, update, delete, and query Reckon Check Expense Line Items.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "CheckLineItems", "description", "Create, update, delete, and query Reckon Check Line Items.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "Checks", "description", "Create, update, delete, and query Reckon Checks.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		// Same flag pattern as BuildAssemblies: insert and delete "true", update "false".
		tableDefinitions.add(new String[] { "TABLE", "title", "Class", "description", "Create, delete, and query Reckon Classes.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });
		
		// A VIEW with all flags "false", like every VIEW row except those that add a
		// supportgetdeleted pair.
		tableDefinitions.add(new String[] { "VIEW", "title", "CompanyInfo", "description", "Query the company information from Reckon.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "CreditCardChargeExpenseItems", "description", "Create, update, delete, and query Reckon Credit Card Charge Expense Line Items.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "CreditCardChargeLineItems", "description", "Create, update, delete, and query Reckon Credit Card Charge Line Items.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "CreditCardCharges", "description", "Create, update, delete, and query Reckon Credit Card Charges.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "CreditCardCreditExpenseItems", "description", "Create, update, delete, and query Reckon Credit Card Credit Expense Line Items.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "CreditCardCreditLineItems", "description", "Create, update, delete, and query Reckon Credit Card Credit Line Items.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });		
		
		tableDefinitions.add(new String[] { "TABLE", "title", "CreditCardCredits", "description", "Create, update, delete, and query Reckon Credit Card Credits.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		// The first row with an "other:supportgetdeleted" pair, which makes the array 13 elements
		// long and the map 7 entries. Rows without this pair simply lack the key, so a lookup of
		// it returns null for them rather than "false".
		tableDefinitions.add(new String[] { "TABLE", "title", "CreditCardRefunds", "description", "Query and Insert Reckon AR Credit Card Refund transactions.", "other:supportgetdeleted", "true", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "CreditMemoLineItems", "description", "Create, update, delete, and query Reckon Credit Memo Line Items.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "VIEW", "title", "CreditMemoLinkedTransactions", "description", "Query Reckon Credit Memo Linked Transactions.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "CreditMemos", "description", "Create, update, delete, and query Reckon Credit Memos.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });	
		
		// Combines "other:supportgetdeleted" with all three access flags set to "true". The extra
		// pair is placed before the flags, but its position does not change the result.
		tableDefinitions.add(new String[] { "TABLE", "title", "Currency", "description", "Create, update, delete, and query Reckon Currencies. This table requires QBXML version 8.0 or higher, and you will need to enable multiple Currencies in your Reckon company file to use it.", "other:supportgetdeleted", "true", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });		
		
		// The description keeps its trailing space; values are stored exactly as written, with no
		// trimming.
		tableDefinitions.add(new String[] { "VIEW", "title", "CustomColumns", "description", "Query Reckon Custom Columns. ", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		// Carries the supportgetdeleted pair as well as full access, like Currency above.
		tableDefinitions.add(new String[] { "TABLE", "title", "CustomerContacts", "description", "Create, update, delete, and query Reckon Customer Contacts. This table requires QBXML version 12.0 or higher, and is only available in Reckon editions 2016 and above.", "other:supportgetdeleted", "true", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "CustomerMessages", "description", "Create, delete, and query Customer Messages.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });
		
		// Updateable but not deletable, with supportgetdeleted set. This is one of several TABLE
		// rows whose "other:isDeletable" is "false".
		tableDefinitions.add(new String[] { "TABLE", "title", "CustomerNotes", "description", "Create, update, and query Reckon Customer Notes. This table requires QBXML version 12.0 or higher.", "other:supportgetdeleted", "true", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "false" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "Customers", "description", "Create, update, delete, and query Reckon Customers.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });	
		
		// Same flag set as CustomerNotes: supportgetdeleted, insert and update "true", delete
		// "false".
		tableDefinitions.add(new String[] { "TABLE", "title", "CustomerShippingAddresses", "description", "Create, update, delete, and query Reckon Customer Shipping Addresses. Multiple Customer Shipping Addresses are supported in only Reckon 2013 and higher. Additionally, this table requires QBXML version 12.0 or higher.", "other:supportgetdeleted", "true", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "false" });
		
		// Insert and delete "true", update "false".
		tableDefinitions.add(new String[] { "TABLE", "title", "CustomerTypes", "description", "Create, update, delete, and query Reckon Customer Types.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });		
		
		tableDefinitions.add(new String[] { "TABLE", "title", "DateDrivenTerms", "description","Create, delete, and query Reckon Date Driven Terms.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });		
		
		// A VIEW with no supportgetdeleted pair; the map holds only kind, title, description and
		// the three flags.
		tableDefinitions.add(new String[] { "VIEW", "title", "DeletedEntities", "description", "Query deleted Entities.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		tableDefinitions.add(new String[] { "VIEW", "title", "DeletedTransactions", "description", "Query deleted Transactions.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		// The line rows and their parent row share the same three flag values.
		tableDefinitions.add(new String[] { "TABLE", "title", "DepositLineItems", "description", "Create, update, delete, and query Reckon Deposit Line Items.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });	
		
		tableDefinitions.add(new String[] { "TABLE", "title", "Deposits", "description", "Create, update, delete, and query Reckon Deposits.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });			
		
		tableDefinitions.add(new String[] { "TABLE", "title", "EmployeeEarnings", "description", "Create, update, delete, and query Reckon Employee Earnings.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });		
		
		tableDefinitions.add(new String[] { "TABLE", "title", "Employees", "description", "Create, update, delete, and query Reckon Employees.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });				

		// The "other:version" pair sits before "description" rather than after it. Since pairs are
		// stored by name, this placement is harmless. The value is kept as the string "20", not a
		// number.
		tableDefinitions.add(new String[] { "VIEW", "title", "EmployeeStateTaxesDetail", "other:version", "20", "description", "Returns information of employee state taxes detail report.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "EstimateLineItems", "description", "Create, update, delete, and query Reckon Estimate Line Items.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });		
		
		tableDefinitions.add(new String[] { "VIEW", "title", "EstimateLinkedTransactions", "description", "Query Reckon Estimate Linked transactions.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });		
		
		tableDefinitions.add(new String[] { "TABLE", "title", "Estimates", "description", "Create, update, delete, and query Reckon Estimates.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });		
		
		// An ordinary read-only VIEW row with six map entries.
		tableDefinitions.add(new String[] { "VIEW", "title", "Host", "description", "Query the Reckon host process. The Host represents information about the Reckon process currently being executed.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });	
		
		// Insert and delete "true", update "false", the same pattern as InventoryAdjustments
		// below.
		tableDefinitions.add(new String[] { "TABLE", "title", "InventoryAdjustmentLineItems", "description", "Create and query Reckon Inventory Adjustment Line Items.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "InventoryAdjustments", "description", "Create, query, and delete Reckon Inventory Adjustments.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });
		
		// Combines supportgetdeleted with all three access flags "true".
		tableDefinitions.add(new String[] { "TABLE", "title", "InventorySites", "description", "Create, update, delete, and query Reckon Inventory Sites. Inventory Sites are only available in Reckon Enterprise 2010 and above, and only with the Advanced Inventory add-on.", "other:supportgetdeleted", "true", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });		
		
		tableDefinitions.add(new String[] { "TABLE", "title", "InvoiceLineItems", "description", "Create, update, delete, and query Reckon Invoice Line Items.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "VIEW", "title", "InvoiceLinkedTransactions", "description", "Query Reckon Invoice Linked Transactions.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });	
		
		tableDefinitions.add(new String[] { "TABLE", "title", "Invoices", "description", "Create, update, delete, and query Reckon Invoices.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });	
		
		// Full access, with no supportgetdeleted pair.
		tableDefinitions.add(new String[] { "TABLE", "title", "ItemLineItems", "description", "Create, update, delete, and query Reckon Item Line Items.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "ItemReceiptExpenseItems", "description", "Create, update, delete, and query Reckon Item Receipt Expense Line Items.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "ItemReceiptLineItems", "description", "Create, update, delete, and query Reckon Item Receipt Line Items.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		// Read-only VIEW, like the other linked-transaction rows.
		tableDefinitions.add(new String[] { "VIEW", "title", "ItemReceiptLinkedTransactions", "description", "Query Reckon Item Receipt Linked Transactions.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });		
		
		tableDefinitions.add(new String[] { "TABLE", "title", "ItemReceipts", "description", "Create, update, delete, and query Reckon Item Receipts.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
			
		tableDefinitions.add(new String[] { "TABLE", "title", "Items", "description", "Create, update, delete, and query Reckon Items.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		// A VIEW that still carries "other:supportgetdeleted" = "true" with every access flag
		// "false". Kind, support flag and access flags are independent keys.
		tableDefinitions.add(new String[] { "VIEW", "title", "ItemSites", "description", "Create, update, delete, and query Reckon Item Sites. Item sites are only available in Reckon Enterprise 2010 and above, and only with the Advanced Inventory add-on. This table requires a minimum of QBXML version 10.0.", "other:supportgetdeleted", "true", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });		
		
		// supportgetdeleted plus insert and delete; "other:isUpdateable" is "false".
		tableDefinitions.add(new String[] { "TABLE", "title", "JobTypes", "description", "Create and query Reckon JobTypes.", "other:supportgetdeleted", "true", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });		
		
		// This row and the next share an identical description and flags and differ only in title,
		// so they remain two separate entries in the map.
		tableDefinitions.add(new String[] { "TABLE", "title", "JournalEntries", "description", "Create, update, delete, and query Reckon Journal Entries. Note that while Journal Entry Lines can be created with a new Journal Entry, they cannot be added or removed from an existing Journal Entry.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });	
		// Its own map is built from this array alone; nothing is copied from the JournalEntries
		// row above.
		tableDefinitions.add(new String[] { "TABLE", "title", "JournalEntryLines", "description", "Create, update, delete, and query Reckon Journal Entries. Note that while Journal Entry Lines can be created with a new Journal Entry, they cannot be added or removed from an existing Journal Entry.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });	
		
		tableDefinitions.add(new String[] { "TABLE", "title", "OtherNames", "description", "Create, update, delete, and query Reckon Other Name entities.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });		
		
		tableDefinitions.add(new String[] { "TABLE", "title", "PaymentMethods", "description", "Create, update, delete, and query Reckon Payment Methods.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });			
		
		// Another row with an "other:version" pair of "20" placed ahead of the description.
		tableDefinitions.add(new String[] { "VIEW", "title", "PayrollItemDetail", "other:version", "20", "description", "Returns information of Payroll item detail report (lists the payroll transactions on which each payroll item appears).", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		tableDefinitions.add(new String[] { "VIEW", "title", "PayrollNonWageItems", "description", "Query Reckon Non-Wage Payroll Items.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		// Same layout as PayrollItemDetail: version pair first, then description and three "false"
		// flags.
		tableDefinitions.add(new String[] { "VIEW", "title", "PayrollReviewDetail", "other:version", "20", "description", "Returns information of Payroll detail review report (provides detailed information about how Reckon calculates tax amounts on employee paychecks and in year-to-date transactions).", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		// Version pair "20" ahead of the description, as in the payroll rows around it.
		tableDefinitions.add(new String[] { "VIEW", "title", "PayrollTransactionDetail", "other:version", "20", "description", "Returns information of Payroll transaction detail report (shows the line-item detail that appears on each payroll transaction).", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		// The doubled space between literals is only source formatting and adds no element to the
		// array.
		tableDefinitions.add(new String[] { "VIEW", "title", "PayrollTransactionsByPayee", "other:version", "20",  "description", "Payroll transactions by payee report (lists payroll transactions, grouping them by payee).", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		// Only insertable: update and delete are both "false".
		tableDefinitions.add(new String[] { "TABLE", "title", "PayrollWageItems", "description", "Create and query Reckon Wage Payroll Items.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "false" });		
		
		
		// Read-only VIEW; six map entries.
		tableDefinitions.add(new String[] { "VIEW", "title", "Preferences", "description", "Query information about many of the preferences the Reckon user has set in the company file.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		// Insert and update "true", delete "false". Lookups return the description string exactly
		// as written, trailing space included.
		tableDefinitions.add(new String[] { "TABLE", "title", "PriceLevelPerItem", "description", "Create and query Reckon Price Levels Per Item. Only Reckon Premier and Enterprise support Per-Item Price Levels. Note that while Price Levels can be added from this table, you may only add Per-Item Price Levels from this table. Price Levels may be deleted from the PriceLevels table. ", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "false" });
		
		// Unlike the PriceLevelPerItem row, all three flags are "true" here.
		tableDefinitions.add(new String[] { "TABLE", "title", "PriceLevels", "description", "Create, delete, and query Reckon Price Levels. Note that while Price Levels can be added and deleted from this table, you may add only fixed-percentage Price Levels from this table. Per-Item Price Levels may be added via the PriceLevelPerItem table. ", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });

		// Read-only report VIEW. Its map has the same six keys as the balance sheet rows.
		tableDefinitions.add(new String[] { "VIEW", "title", "ProfitAndLossDetail", "description", "Profit & Loss Prev Year Comparison Report.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
		
		tableDefinitions.add(new String[] { "VIEW", "title", "ProfitAndLossStandard", "description", "Profit & Loss YTD Comparison Report.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });		
		
		// The comma placed before "other:isInsertable" is just formatting; the array still has 11
		// elements.
		tableDefinitions.add(new String[] { "TABLE", "title", "PurchaseOrderLineItems", "description", "Create, update, delete, and query Reckon Purchase Order Line Items." ,"other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "VIEW", "title", "PurchaseOrderLinkedTransactions", "description", "Query Reckon Purchase Order Linked Transactions.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });		
		
		tableDefinitions.add(new String[] { "TABLE", "title", "PurchaseOrders", "description", "Create, update, delete, and query Reckon Purchase Orders.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "ReceivePayments", "description", "Create, update, delete, and query Reckon Receive Payment transactions.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });		
		
		// Full access flags with no supportgetdeleted pair.
		tableDefinitions.add(new String[] { "TABLE", "title", "ReceivePaymentsAppliedTo", "description", "Create, update, and query Reckon Receive Payment AppliedTo aggregates. In a Receive Payment, each AppliedTo aggregate represents the transaction to which this part of the payment is being applied.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });	
		
		// Read-only VIEW with six map entries.
		tableDefinitions.add(new String[] { "VIEW", "title", "ReceivePaymentToDeposit", "description", "Returns information about payments that have been received and are ready to deposit.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });		
		
		
		tableDefinitions.add(new String[] { "TABLE", "title", "SalesOrderLineItems", "description", "Create, update, delete, and query Reckon Sales Order Line Items." ,"other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "VIEW", "title", "SalesOrderLinkedTransactions", "description", "Query Reckon Sales Order Linked Transactions.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });		
		
		tableDefinitions.add(new String[] { "TABLE", "title", "SalesOrders", "description", "Create, update, delete, and query Reckon Sales Orders.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });	
		
		// Same comma-first formatting as the purchase and sales order line rows; the pairing is
		// unaffected.
		tableDefinitions.add(new String[] { "TABLE", "title", "SalesReceiptLineItems", "description", "Create, update, delete, and query Reckon Sales Receipt Line Items." ,"other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });

		tableDefinitions.add(new String[] { "TABLE", "title", "SalesReceipts", "description", "Create, update, delete, and query Reckon Sales Receipts.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "TABLE", "title", "SalesReps", "description", "Create, update, delete, and query Reckon Sales Rep entities.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });	

		// Insert and delete "true", update "false".
		tableDefinitions.add(new String[] { "TABLE", "title", "SalesTaxCodes", "description", "Create, update, delete, and query Reckon Sales Tax Codes.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });	

		tableDefinitions.add(new String[] { "TABLE", "title", "SalesTaxItems", "description", "Create, update, delete, and query Reckon Sales Tax Items.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });

		tableDefinitions.add(new String[] { "TABLE", "title", "ShippingMethods", "description", "Create, update, delete, and query Reckon Shipping Methods.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });	

		// Same flag pattern as SalesTaxCodes.
		tableDefinitions.add(new String[] { "TABLE", "title", "StandardTerms", "description", "Create, update, delete, and query Reckon Standard Terms.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });	
		
		tableDefinitions.add(new String[] { "VIEW", "title", "StatementChargeLinkedTransactions", "description", "Query Reckon Statement Charge Linked Transactions.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });	
		
		tableDefinitions.add(new String[] { "TABLE", "title", "StatementCharges", "description", "Create, update, delete, and query Reckon Statement Charges.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });			
		
		tableDefinitions.add(new String[] { "VIEW", "title", "Templates", "description", "Query Reckon templates.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });	
		
		tableDefinitions.add(new String[] { "TABLE", "title", "TimeTracking", "description", "Create, update, delete, and query Reckon Time Tracking events.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });	
		
		tableDefinitions.add(new String[] { "TABLE", "title", "ToDo", "description", "Create, update, delete, and query Reckon To Do entries.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });	
		
		// Read-only VIEW; the search fields it names are description text only and are not stored
		// as separate keys.
		tableDefinitions.add(new String[] { "VIEW", "title", "Transactions", "description", "Query Reckon transactions. You may search the Transactions using a number of values including Type, Entity, Account, ReferenceNumber, Item, Class, Date, and TimeModified.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });	
		
		// A TABLE with "other:isInsertable" "false" and only delete "true". It is the only TABLE
		// row here that is not insertable, which shows again that the kind says nothing about the
		// flags.
		tableDefinitions.add(new String[] { "TABLE", "title", "TransferInventory", "description", "Query and delete Reckon Transfer Inventory transactions. Transfer Inventory is available in only Reckon Enterprise 2010 and above, and only with the Advanced Inventory add-on.", "other:supportgetdeleted", "true", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "true" });	
		
		// The line row flips its parent's insert and delete flags: insertable "true", deletable
		// "false".
		tableDefinitions.add(new String[] { "TABLE", "title", "TransferInventoryLineItems", "description", "Create and query Reckon Transfer Inventory Line Items. Transfer Inventory is available in only Reckon Enterprise 2010 and above, and only with the Advanced Inventory add-on.", "other:supportgetdeleted", "true", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "false" });	
		
		// supportgetdeleted with insert and update; delete is "false".
		tableDefinitions.add(new String[] { "TABLE", "title", "Transfers", "description", "Create, update, and query Reckon transfers. Requires QBXML version 12.0 or higher.", "other:supportgetdeleted", "true", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "false" });	
		
		// supportgetdeleted with all three access flags "true"; the two unit rows that follow keep
		// only insert.
		tableDefinitions.add(new String[] { "TABLE", "title", "UnitOfMeasure", "description", "Create, update, delete, and query Reckon units of measure. Reckon requires QBXML version 7.0 or higher to use this table.", "other:supportgetdeleted", "true", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });			
		
		//Default Units of Measure
		tableDefinitions.add(new String[] { "TABLE", "title", "UnitOfMeasureDefaultUnits", "description", "Create and query Reckon unit-of-measure default units. Reckon requires QBXML version 7.0 or higher to use this table.", "other:supportgetdeleted", "true", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "false" });			
		
		//Related Units of Measure
		tableDefinitions.add(new String[] { "TABLE", "title", "UnitOfMeasureRelatedUnits", "description", "Create and query Reckon unit-of-measure related units. Reckon requires QBXML version 7.0 or higher to use this table.", "other:supportgetdeleted", "true", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "false" });			
		
			
		// Insert and delete "true", update "false", with no supportgetdeleted pair.
		tableDefinitions.add(new String[] { "TABLE", "title", "VehicleMileage", "description", "Create, update, delete, and query Reckon Vehicle Mileage entities.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });			
		
		tableDefinitions.add(new String[] { "TABLE", "title", "VendorCreditExpenseItems", "description", "Create, update, delete, and query Reckon Vendor Credit Expense Line Items.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });		
		
		// Unlike VendorCreditExpenseItems above, this row sets "other:isUpdateable" to "false".
		tableDefinitions.add(new String[] { "TABLE", "title", "VendorCreditLineItems", "description", "Create, update, delete, and query Reckon Vendor Credit Line Items.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });
		
		tableDefinitions.add(new String[] { "VIEW", "title", "VendorCreditLinkedTransactions", "description", "Query Reckon Vendor Credit Linked Transactions.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });		
		
		// Insert and delete "true", update "false", the same as VendorCreditLineItems.
		tableDefinitions.add(new String[] { "TABLE", "title", "VendorCredits", "description", "Create, update, delete, and query Reckon Vendor Credits.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "true" });	
		
		tableDefinitions.add(new String[] { "TABLE", "title", "Vendors", "description", "Create, update, delete, and query Reckon Vendors.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });	
		
		tableDefinitions.add(new String[] { "TABLE", "title", "VendorTypes", "description", "Create, update, delete, and query Reckon Vendor Types.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });			
		
		// A VIEW with supportgetdeleted set and no access, like ItemSites.
		tableDefinitions.add(new String[] { "VIEW", "title", "WorkersCompCodeLines", "description", "Query Reckon Workers Comp Code entries by line. Requires QBXML Version 7.0 or higher.", "other:supportgetdeleted", "true", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });	
		
		// The last row added. Once addTableDefinitions returns, the static initializer turns every
		// row, including this one, into a map in tableProperties.
		tableDefinitions.add(new String[] { "VIEW", "title", "WorkersCompCodes", "description", "Query Reckon Workers Comp Code entries. Requires QBXML Version 7.0 or higher.", "other:supportgetdeleted", "true", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });	

		
	}
	
	
}
