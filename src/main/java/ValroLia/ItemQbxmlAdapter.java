/*
 * Translates between a name/value record (QbxmlData) and a QbxmlMessage for QuickBooks items, in
 * both directions. buildRequest reads the record's inputs and writes them onto the message: the
 * item type is mapped to a numeric code, scalar fields are copied, and the indexed line-item
 * inputs are turned into line items or, for type 11, into group items. Which items are added,
 * updated or deleted depends on getAction() and on each row's item_behavior. On the way back,
 * parseResponse hands off to parseResponseRows. That method writes either one output row per line
 * item or a single row that carries the line items as indexed values, using fillOutputFields and
 * fillLineItems; fillOutputFields in turn runs applyCustomFields against the originating request.
 * The apply*Filter helpers set a filter mode on a request and then pass it to RequestHelper.apply.
 */
package ValroLia;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

public class ItemQbxmlAdapter extends QbxmlBaseAdapter
{
	/**
	 * Declares every input name the adapter accepts, each with a desc and, for some, a values list
	 * of allowed choices. A trailing '#' on a name marks an indexed input that can repeat once per
	 * line item; buildRequest reads these with data.getCount and data.getValue(key, i).
	 */
	public static String inputSpec = 
		 "<input name=isactive                  desc='Boolean indicating whether this item is active or not.' />"
		+"<input name=istaxincluded             desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>"
		+"<input name=parentname                desc='The Parent name of the item if this item is a subitem.'/>"
		+"<input name=datesold                  desc='Indicates Date asset was sold.'/>"
		+"<input name=totalvalue                desc='The total value of this inventory item.'/>"
		+"<input name=pricepercent              desc='A price percent for this item.'/>"
		+"<input name=description               desc='A description of the item.'/>"
		+"<input name=price                     desc='The price for the item. Enter in the form of dollars and cents (i.e. 1.00).'/>"
		+"<input name=taxcode                   desc='Whether this item is taxable (TAX or NON).'/>"
		+"<input name=taxcodeid                 desc='Whether this item is taxable (TAX or NON).'/>"
		+"<input name=purchasetaxcode           desc='This is a reference to a purchase tax code predefined within QuickBooks. Only available in international versions of QuickBooks.'/>"
		+"<input name=purchasetaxcodeid         desc='This is a reference to a purchase tax code predefined within QuickBooks. Only available in international versions of QuickBooks.'/>"
		+"<input name=purchasecost              desc='Purchase cost for this item. Enter in the form of dollars and cents (i.e. 1.00).'/>"
		+"<input name=purchasedescription       desc='Purchase description for this item.'/>"
		+"<input name=purchasedate              desc='Indicates Date asset was purchased.'/>"
		+"<input name=expenseaccount            desc='Expense account for this item.'/>"
		+"<input name=preferredvendor           desc='Preferred vendor for this item.'/>"
		+"<input name=quantityonhand            desc='Quantity in stock for this item (if this is an inventory item).'/>"
		+"<input name=reorderpoint              desc='Quantity that the user will get reminded to reorder this item (if this is an inventory item).'/>"
		+"<input name=partnumber                desc='The manufacturer's Part Number for the Item. This property requires QBXML Version 7.0 or higher and is only applicable to Inventory and Non-Inventory item types.'/>"
		+"<input name=inventorydate             desc='The date when the item was converted into an inventory item.'/>"
		+"<input name=paymentmethodname         desc='The method of payment, i.e., Check, Credit Card, etc.'/>"
		+"<input name=paymentmethodid           desc='The method of payment, i.e., Check, Credit Card, etc.'/>"
		+"<input name=taxrate                   desc='The percentage rate of tax.'/>"
		+"<input name=taxvendorname             desc='The VENDOR or tax agency to whom taxes are due.'/>"
		+"<input name=taxvendorid               desc='The VENDOR or tax agency to whom taxes are due.'/>"
		+"<input name=specialitemtype           desc='The type of the item when Item Type is Unknown. Calling Add on such an item will result in an error, however Get or GetByName can get any item without causing an error.'/>"
		+"<input name=assetacquiredas           desc='Indicates whether this item was new or used when the business acquired it. If AssetAcquiredAs is left blank, it will not be sent in the request.' values='New,Old'/>"
		+"<input name=barcode                   desc='The barcode value for an item.'"
		+"<input name=IsPrintItemsInGroup       desc='If true, a list of this group's individual items their amounts will appear on printed forms.'"
		+"<input name=vendororpayeename         desc='Name of the vendor from whom this asset was purchased.'/>"
		+"<input name=salesexpense              desc='Any expenses that were incurred during the sale of a fixed asset. This is only applicable if the asset has been sold. '/>"
		+"<input name=assetdescription          desc='Description of the asset.'/>"
		+"<input name=assetlocation             desc='Where the asset is located or has been placed into service.'/>"
		+"<input name=assetponumber             desc='The purchase order number associated with this asset.'/>"
		+"<input name=assetserialnumber         desc='The serial number of the asset.'/>"
		+"<input name=assetwarrantyexpires      desc='The date when the warranty for this asset expires.'/>"
		+"<input name=assetnotes                desc='Additional information about the asset.'/>"
		+"<input name=assetnumber               desc='The number used by the QuickBooks Fixed Asset Manager to identify this asset.'/>"
		+"<input name=assetcostbasis            desc='The total cost of the fixed asset. This can include the cost of improvements or repairs. This amount is used to figure depreciation.'/>"
		+"<input name=assetdepreciation          desc='The amount the fixed asset has lost in value since it was purchased, as of the end of the year.'/>"
		+"<input name=assetbookvalue            desc='A reasonable estimate of the sales value of the fixed asset, as of the end of the year.'/>"
		+"<input name=unitofmeasure             desc='Name of the units that the item is measured in. Requires QBXML Version 7.0 or higher.'/>"
		+"<input name=unitofmeasureid           desc='Id of the units that the item is measured in. Requires QBXML Version 7.0 or higher.'/>"
        +"<input name=class                     desc='A reference to the class of item.'/>"
		+"<input name=classid                   desc='A reference to the class of item.'/>"
		+"<input name=lineitemnumber#           desc='Number of the Line Item.' />"
		+"<input name=lineitemid#               desc='Id of the Line Item.' />"
		+"<input name=lineitemname#             desc='Name of the Line Item.' />"
		+"<input name=lineitemquantity#         desc='Quantity of the Line Item indicated by ItemName or ItemId.' />"
		+"<input name=lineitemunitofmeasure#    desc='UnitOfMeasure of the Line Item indicated by ItemName or ItemId.' />"
		+"<input name=item_behavior#            desc='The behavior for the Line Item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>"
		;
		
	/**
	 * Declares the output names that fillOutputFields and fillLineItems write back into the
	 * record. Names ending in '#' are indexed once per line item. The string ends with
	 * outputSpecTail, so any outputs defined there are appended after the item-specific ones.
	 */
	public static String outputSpec = 
		 "<output name=id                         desc='The item ID.'/>"
		+"<output name=parentname               desc='The parent name of the item if this item is a subitem.'/>"
		+"<output name=name                     desc='The name of the item.'/>"
		+"<output name=fullname                 desc='Full item name (i.e parentname:name if this item is a subitem).'/>"
		+"<output name=type                     desc='The type of item.'/>"
		+"<output name=isactive                 desc='Whether this item is active or not.'/>"
		+"<output name=istaxincluded            desc='Determines if tax is included in the transaction amount. Only available in international editions of QuickBooks.'/>"
		+"<output name=datesold                 desc='Indicates Date asset was sold.'/>"
		+"<output name=pricepercent             desc='A price percent for this item.'/>"
		+"<output name=description              desc='A description of the item.'/>"
		+"<output name=price                    desc='The price for the item.'/>"
		+"<output name=account                  desc='Account name this item is associated with.'/>"
		+"<output name=barcode                  desc='The barcode value for an item.'"
		+"<output name=taxcode                  desc='This is a reference to a sales tax code predefined within QuickBooks.'/>"
		+"<output name=taxcodeid                desc='This is a reference to a sales tax code predefined within QuickBooks.'/>"
		+"<output name=purchasetaxcode          desc='This is a reference to a purchase tax code predefined within QuickBooks. Only available in international versions of QuickBooks.'/>"
		+"<output name=purchasetaxcodeid        desc='This is a reference to a purchase tax code predefined within QuickBooks. Only available in international versions of QuickBooks.'/>"
		+"<output name=averagecost              desc='The average purchase cost for this inventory item.'/>"
		+"<output name=purchasecost             desc='Purchase cost for this item.'/>"
		+"<output name=purchasedescription      desc='Purchase description for this item.'/>"
		+"<output name=purchasedate             desc='Indicates Date asset was purchased.'/>"
		+"<output name=assetaccount             desc='Inventory asset account for this item if it is an inventory item.'/>"
		+"<output name=COGSaccount              desc='Cost of Goods Sold account for this item.'/>"
		+"<output name=expenseaccount           desc='Expense account for this item.'/>"
		+"<output name=preferredvendor          desc='Preferred vendor for this item.'/>"
		+"<output name=quantityonhand           desc='Quantity in stock for this inventory item.'/>"
		+"<output name=reorderpoint             desc='Quantity that the user will get reminded to reorder this inventory item.'/>"
		+"<output name=partnumber               desc='The manufacturer's Part Number for the Item. This property requires QBXML Version 7.0 or higher and is only applicable to Inventory and Non-Inventory item types.'/>"
		+"<output name=quantityonorder          desc='The number of these items that have been ordered from vendors, but not received.'/>"
		+"<output name=quantityonsalesorder     desc='The number of these items that have been ordered by customers, but not delivered.'/>"
		+"<output name=inventorydate            desc='The date when the item was converted into an inventory item.'/>"
		+"<output name=paymentmethodname        desc='The method of payment, i.e., Check, Credit Card, etc.'/>"
		+"<output name=paymentmethodid          desc='The method of payment, i.e., Check, Credit Card, etc.'/>"
		+"<output name=taxrate                  desc='The percentage rate of tax.'/>"
		+"<output name=taxvendorname            desc='The VENDOR or tax agency to whom taxes are due.'/>"
		+"<output name=taxvendorid              desc='The VENDOR or tax agency to whom taxes are due.'/>"
		+"<output name=specialitemtype          desc='The type of the item when Item Type is Unknown. Calling Add on such an item will result in an error, however Get or GetByName can get any item without causing an error.'/>"
		+"<output name=assetacquiredas          desc='Indicates whether this item was new or used when the business acquired it. If AssetAcquiredAs is left blank, it will not be sent in the request.' values='New,Old'/>"
		+"<output name=IsPrintItemsInGroup      desc='If true, a list of this group's individual items their amounts will appear on printed forms.'"
		+"<output name=vendororpayeename        desc='Name of the vendor from whom this asset was purchased.'/>"
		+"<output name=salesexpense             desc='Any expenses that were incurred during the sale of a fixed asset. This is only applicable if the asset has been sold. '/>"
		+"<output name=assetdescription         desc='Description of the asset.'/>"
		+"<output name=assetlocation            desc='Where the asset is located or has been placed into service.'/>"
		+"<output name=assetponumber            desc='The purchase order number associated with this asset.'/>"
		+"<output name=assetserialnumber        desc='The serial number of the asset.'/>"
		+"<output name=assetwarrantyexpires     desc='The date when the warranty for this asset expires.'/>"
		+"<output name=assetnotes               desc='Additional information about the asset.'/>"
		+"<output name=assetnumber              desc='The number used by the QuickBooks Fixed Asset Manager to identify this asset.'/>"
		+"<output name=assetcostbasis           desc='The total cost of the fixed asset. This can include the cost of improvements or repairs. This amount is used to figure depreciation.'/>"
		+"<output name=assetdepreciation        desc='The amount the fixed asset has lost in value since it was purchased, as of the end of the year.'/>"
		+"<output name=assetbookvalue           desc='A reasonable estimate of the sales value of the fixed asset, as of the end of the year.'/>"
		+"<output name=unitofmeasure            desc='Name of the units that the item is measured in. Requires QBXML Version 7.0 or higher.'/>"
        +"<output name=unitofmeasureid          desc='Id of the units that the item is measured in. Requires QBXML Version 7.0 or higher.'/>"
        +"<output name=timecreated              desc='The time the item was created.'/>"
        +"<output name=timemodified             desc='The time the item was modified.'/>"
        +"<output name=sublevel                 desc='The number of ancestors this Item has.'/>"
        +"<output name=editsequence             desc='An identifier for this copy of the object, used for versioning.'/>"
		+"<output name=itemcount                desc='The number of line items associated with the item.' />"
		+"<output name=class                    desc='A reference to the class of transaction.'/>"
		+"<output name=classid                  desc='A reference to the class of transaction.'/>"
		+"<output name=lineitemnumber#           desc='Number of the Line Item.' />"
		+"<output name=lineitemid#              desc='Id of the Line Item.' />"
		+"<output name=lineitemname#            desc='Name of the Line Item.' />"
		+"<output name=lineitemquantity#        desc='Quantity of the Line Item indicated by ItemName or ItemId.' />"
		+"<output name=lineitemunitofmeasure#   desc='UnitOfMeasure of the Line Item indicated by ItemName or ItemId.' />"
		+ outputSpecTail;
		

	/**
	 * Copies request inputs onto msg in three stages: the type code first, then the scalar fields,
	 * then the line or group item list. A few keys (type, isactive, istaxincluded, barcode) are
	 * skipped when empty. Most other keys are skipped only when null, so an empty string is still
	 * passed on. For example, description="" still calls setDescription("").
	 */
	protected void buildRequest(QbxmlData data, QbxmlMessage msg) throws QbxmlException
	{

		try {
				
			// The name is lowercased before matching, so "Inventory" and "INVENTORY" both give
			// code 2. A name that matches none of the branches makes no setType call, leaving the
			// message's type as it was. The codes must stay in step with the switch in
			// fillOutputFields, which maps them back: "inventoryassembly" becomes 9 here and
			// returns as "InventoryAssembly".
			if (!StringUtil.isEmpty(data.getValue("type")))	{
				String s = data.getValue("type").toLowerCase();
				if (s != null)
				{
					if (s.equals("unknown"))
						msg.setType(0);
					else if (s.equals("service"))
						msg.setType(1);
					else if (s.equals("inventory"))
						msg.setType(2);
					else if (s.equals("noninventory"))
						msg.setType(3);
					else if (s.equals("payment"))
						msg.setType(4);
					else if (s.equals("discount"))
						msg.setType(5);
					else if (s.equals("salestax"))
						msg.setType(6);
					else if (s.equals("subtotal"))
						msg.setType(7);
					else if (s.equals("othercharge"))
						msg.setType(8);
					else if (s.equals("inventoryassembly"))
						msg.setType(9);
					else if (s.equals("group"))
						msg.setType(10);
					else if (s.equals("salestaxgroup"))
						msg.setType(11);
					else if (s.equals("fixedasset"))
						msg.setType(12);
				}
			}
			// The value is lowercased and sent as given, so "TRUE" becomes "IsActive=true". It is
			// not checked against a boolean form.
			if (!StringUtil.isEmpty(data.getValue("isactive")))
				msg.field("IsActive=" + data.getValue("isactive").toLowerCase());
			// toBoolean is given false as its fallback, so text it cannot read as a boolean
			// produces TaxIncluded=0 rather than an error.
			if (!StringUtil.isEmpty(data.getValue("istaxincluded")))
				msg.field(StringUtil.toBoolean(data.getValue("istaxincluded"), false) ? "TaxIncluded=1" : "TaxIncluded=0");
			
			// Whenever a barcode value is supplied, both flags are forced to True alongside it. A
			// caller therefore cannot send a barcode without also setting AssignEvenIfUsed and
			// AllowOverride.
			if (!StringUtil.isEmpty(data.getValue("barcode")))
			{
				msg.field("BarCode.BarCodeValue=" + data.getValue("barcode"));
				msg.field("BarCode.AssignEvenIfUsed=True");
				msg.field("BarCode.AllowOverride=True");
			}
		
			if (data.getValue("name") != null)
				msg.setName(data.getValue("name"));
	
			if (data.getValue("description") != null)
					msg.setDescription(data.getValue("description"));
	
			if (data.getValue("parentname") != null)
					msg.setParentName(data.getValue("parentname"));
	
			if (data.getValue("parentid") != null)
				msg.setParentId(data.getValue("parentid"));
	
			if (data.getValue("account") != null)
				msg.setAccountName(data.getValue("account"));
	
			if (data.getValue("accountid") != null)
				msg.setAccountId(data.getValue("accountid"));
	
			if (data.getValue("datesold") != null)
					msg.setDateSold(data.getValue("datesold"));
	
			// Numeric inputs such as price, pricepercent, quantityonhand, reorderpoint and taxrate
			// go through formatDecimal with 5 before being set. totalvalue, further down, uses 2
			// instead.
			if (data.getValue("price") != null)
				msg.setPrice(formatDecimal(data.getValue("price"), 5));
	
			if (data.getValue("pricepercent") != null)
					msg.setPricePercent(formatDecimal(data.getValue("pricepercent"), 5));
			
			if (data.getValue("taxcode") != null)
				msg.setTaxCodeName(data.getValue("taxcode"));
			
			if (data.getValue("taxcodeid") != null)
				msg.setTaxCodeId(data.getValue("taxcodeid"));
			
			// Fields without a typed setter on QbxmlMessage go through the generic
			// field("Name=value") form. The text after '=' is the raw input value, with no
			// formatting applied.
			if (data.getValue("purchasetaxcode") != null)
				msg.field("PurchaseTaxCodeName=" + data.getValue("purchasetaxcode"));
	
			if (data.getValue("purchasetaxcodeid") != null)
				msg.field("PurchaseTaxCodeId=" + data.getValue("purchasetaxcodeid"));
	
			// purchasecost is passed through unformatted, unlike price and pricepercent, which go
			// through formatDecimal.
			if (data.getValue("purchasecost") != null)
				msg.setPurchaseCost(data.getValue("purchasecost"));
	
			if (data.getValue("purchasedate") != null)
					msg.setPurchaseDate(data.getValue("purchasedate"));
			
			if (data.getValue("purchasedescription") != null)
				msg.setPurchaseDescription(data.getValue("purchasedescription"));
			
			if (data.getValue("expenseaccount") != null)
				msg.setExpenseAccountName(data.getValue("expenseaccount"));
	
			if (data.getValue("expenseaccountid") != null)
				msg.setExpenseAccountId(data.getValue("expenseaccountid"));
					
			if (data.getValue("preferredvendor") != null)
				msg.setPreferredVendorName(data.getValue("preferredvendor"));
	
			if (data.getValue("preferredvendorid") != null)
				msg.setPreferredVendorId(data.getValue("preferredvendorid"));
	
			if (data.getValue("COGSaccount") != null)
				msg.setCogsAccountName(data.getValue("COGSaccount"));
	
			if (data.getValue("COGSaccountid") != null)
				msg.setCogsAccountId(data.getValue("COGSaccountid"));
	
			if (data.getValue("assetaccount") != null)
				msg.setAssetAccountName(data.getValue("assetaccount"));
	
			if (data.getValue("assetaccountid") != null)
				msg.setAssetAccountId(data.getValue("assetaccountid"));
	
			if (data.getValue("quantityonhand") != null)
				msg.setQuantityOnHand(formatDecimal(data.getValue("quantityonhand"), 5));
	
			if (data.getValue("reorderpoint") != null)
				msg.setReorderPoint(formatDecimal(data.getValue("reorderpoint"), 5));
			
			if (data.getValue("inventorydate") != null)
				msg.field("InventoryDate=" + data.getValue("inventorydate"));
	
			if (data.getValue("partnumber") != null)
				msg.field("PartNumber=" + data.getValue("partnumber"));
	
			if (data.getValue("paymentmethodname") != null)
				msg.field("PaymentMethodName=" + data.getValue("paymentmethodname"));
	
			if (data.getValue("paymentmethodid") != null)
				msg.field("PaymentMethodId=" + data.getValue("paymentmethodid"));
	
			if (data.getValue("taxrate") != null)
				msg.field("TaxRate=" + formatDecimal(data.getValue("taxrate"), 5));
	
			if (data.getValue("taxvendorname") != null)
				msg.field("TaxVendorName=" + data.getValue("taxvendorname"));
	
			if (data.getValue("taxvendorid") != null)
				msg.field("TaxVendorId=" + data.getValue("taxvendorid"));
	
			if (data.getValue("specialitemtype") != null)
				msg.field("SpecialItemType=" + data.getValue("specialitemtype"));
	
			if (data.getValue("assetacquiredas") != null)
				msg.field("AssetAcquiredAs=" + data.getValue("assetacquiredas"));
	
			if (data.getValue("IsPrintItemsInGroup") != null)
				msg.field("IsPrintItemsInGroup=" + data.getValue("IsPrintItemsInGroup"));
	
			if (data.getValue("vendororpayeename") != null)
				msg.field("VendorOrPayeeName=" + data.getValue("vendororpayeename"));
	
			if (data.getValue("salesexpense") != null)
				msg.field("SalesExpense=" + data.getValue("salesexpense"));
	
			if (data.getValue("assetdescription") != null)
				msg.field("AssetDescription=" + data.getValue("assetdescription"));
	
			if (data.getValue("assetlocation") != null)
				msg.field("AssetLocation=" + data.getValue("assetlocation"));
	
			if (data.getValue("assetponumber") != null)
				msg.field("AssetPONumber=" + data.getValue("assetponumber"));
	
			if (data.getValue("assetserialnumber") != null)
				msg.field("AssetSerialNumber=" + data.getValue("assetserialnumber"));
	
			if (data.getValue("assetwarrantyexpires") != null)
				msg.field("AssetWarrantyExpires=" + data.getValue("assetwarrantyexpires"));
	
			if (data.getValue("assetnotes") != null)
				msg.field("AssetNotes=" + data.getValue("assetnotes"));
	
			if (data.getValue("assetnumber") != null)
				msg.field("AssetNumber=" + data.getValue("assetnumber"));
	
			if (data.getValue("assetcostbasis") != null)
				msg.field("AssetCostBasis=" + data.getValue("assetcostbasis"));
	
			if (data.getValue("assetdepreciation") != null)
				msg.field("AssetDepreciation=" + data.getValue("assetdepreciation"));
	
			if (data.getValue("assetbookvalue") != null)
				msg.field("AssetBookValue=" + data.getValue("assetbookvalue"));
	
			if (data.getValue("unitofmeasure") != null)
				msg.field("UnitOfMeasureName=" + data.getValue("unitofmeasure"));
	
			if (data.getValue("unitofmeasureid") != null)
				msg.field("UnitOfMeasureId=" + data.getValue("unitofmeasureid"));
			
			// totalvalue is the one decimal input formatted with 2 rather than 5.
			if (data.getValue("totalvalue") != null)
				msg.setTotalValue(formatDecimal(data.getValue("totalvalue"),2));

			if (data.getValue("class") != null)
				msg.field("ClassRefName=" + data.getValue("class"));
	
			if (data.getValue("classid") != null)
				msg.field("ClassRefId=" + data.getValue("classid"));

			// The loop length is the largest of the counts of lineitemid, lineitemname and
			// lineitemnumber. For example, 2 ids, 3 names and no numbers give maxcount 3. Counts
			// of lineitemquantity, lineitemunitofmeasure and item_behavior do not extend the loop.
			int lineitemidCount = data.getCount("lineitemid");
			int lineitemnameCount = data.getCount("lineitemname");
			int lineitemnumberCount = data.getCount("lineitemnumber");
			
			int maxcount = lineitemidCount > lineitemnameCount ? lineitemidCount : lineitemnameCount;
			maxcount = lineitemnumberCount > maxcount ? lineitemnumberCount : maxcount;

			// Indexes marked for deletion are collected here and removed only after the loop. This
			// keeps every index resolved during the loop pointing into the list as it stood before
			// any removal.
			Vector removeIndexes = null;
			// type 11 is a sales tax group, which holds group items instead of line items
			if(msg.getType() != 11)
			{
				// action 0 inserts a new item, action 1 updates an existing one
				if (this.getAction() == 0)
				  msg.startLineItems();
				// On an insert, each input row appends one new line item, so row i fills line item
				// i. On an update, the row's item_behavior decides which existing line item it
				// targets.
				for (int i = 0; i < maxcount; ++i)
				{
					String lineitemid = data.getValue("lineitemid", i);
					String lineitemname = data.getValue("lineitemname", i);
					String lineitemquantity = data.getValue("lineitemquantity", i);
					String lineitemunitofmeasure = data.getValue("lineitemunitofmeasure", i);
					// lineitemnumber is 1-based. A missing or non-numeric value becomes 0, which
					// makes the DELETE and UPDATE branches look the item up by lineitemid instead.
					int lineitemnumber = StringUtil.toInt(data.getValue("lineitemnumber",i), 0);
					String itemBehavior = data.getValue("item_behavior", i);
				
					// nItemIndex defaults to the row position. It stays there for an action other
					// than 0 or 1, and for a behavior other than ADD, DELETE or UPDATE, so such a
					// row writes into the item at position i.
					int nItemIndex = i;
					if (this.getAction() == 0)
						msg.addLineItem();
					else if (this.getAction() == 1)
					{
						// Behaviors are compared with equals against the exact uppercase words
						// listed in the item_behavior values. A lowercase "delete" matches none of
						// the branches.
						if (itemBehavior.equals("DELETE"))
						{
							if (removeIndexes == null)
								removeIndexes = new Vector();
							
							// With lineitemnumber 3, the target is index 2. With no number, the
							// existing line items are scanned for one whose id equals lineitemid.
							// If none matches, nItemIndex keeps the row position i.
							if (lineitemnumber <= 0)
							{
								for (int j = 0; j < msg.getLineItemCount(); ++j)
								{
									if (msg.getLineItemId(j).equals(lineitemid))
									{
										nItemIndex = j;
										break;
									}
								}
							}
							else
								nItemIndex = lineitemnumber - 1;
							
							// The index is queued and the row skips the field writes below, since
							// the item is about to be removed.
							removeIndexes.add(nItemIndex);
							continue;
						}
						else if (itemBehavior.equals("ADD"))
						{
							// ADD always appends at the end: with 4 existing line items the new
							// one gets index 4, and addLineItem raises the count to 5.
							nItemIndex = msg.getLineItemCount();
							msg.addLineItem();
						}
						else if (itemBehavior.equals("UPDATE"))
						{
							// UPDATE finds its target the same way as DELETE: lineitemnumber minus
							// one when a number is given, otherwise the first line item whose id
							// matches.
							if (lineitemnumber <= 0)
							{
								for (int j = 0; j < msg.getLineItemCount(); ++j)
								{
									if (msg.getLineItemId(j).equals(lineitemid))
									{
										nItemIndex = j;
										break;
									}
								}
							}
							else
								nItemIndex = lineitemnumber - 1;
						}
					}
	
					// Only non-empty values are written. An UPDATE row therefore changes just the
					// fields it supplies and leaves the item's other values as they were.
					if (!StringUtil.isEmpty(lineitemid))
						msg.setLineItemId(nItemIndex, lineitemid);
					if (!StringUtil.isEmpty(lineitemname))
						msg.setLineItemName(nItemIndex, lineitemname);
					if (!StringUtil.isEmpty(lineitemquantity))
						msg.setLineItemQuantity(nItemIndex, formatDecimal(lineitemquantity, 5));
					// Units of measure are rejected for type 9 by throwing before the field is
					// written. For other types the value goes into an indexed field name such as
					// "LineItems[2].UnitOfMeasure". fillLineItems reads the same form back.
					if (!StringUtil.isEmpty(lineitemunitofmeasure))
					{
						// type 9 is an inventory assembly
						if (msg.getType() == 9)
							throw QbxmlErrors.create(393220, ErrorCategory.SQL, "QuickBooks does not support setting the Unit Of Measure for an Inventory Assembly LineItem.");
						msg.field("LineItems[" + nItemIndex + "].UnitOfMeasure=" + lineitemunitofmeasure);
					}
				}					
	
				if (removeIndexes != null)
				{
					// remove from the highest index down so earlier removals don't shift later ones
					Collections.sort(removeIndexes, Collections.reverseOrder());
					Iterator iter = removeIndexes.iterator();																
					while (iter.hasNext())
					{
					 // The raw Vector holds autoboxed ints, hence the cast. After the reverse
					 // sort, indexes {0, 2} are removed as 2 and then 0, so removing 2 does not
					 // move item 0.
					 msg.removeLineItem((Integer)iter.next());
					}	
				}
			}
			else
			{
				// For a sales tax group, this mirrors the line-item branch using the group-item
				// methods. Only lineitemid, lineitemname, lineitemnumber and item_behavior are
				// read here; quantity and unit of measure are not.
				if (this.getAction() == 0)
					msg.startGroupItems();
				for (int i = 0; i < maxcount; ++i)
				{
					String lineitemid = data.getValue("lineitemid", i);
					String lineitemname = data.getValue("lineitemname", i);
					int lineitemnumber = StringUtil.toInt(data.getValue("lineitemnumber",i), 0);
					String itemBehavior = data.getValue("item_behavior", i);
		
					int nItemIndex = i;
					if (this.getAction() == 0)
						msg.addGroupItem();
					else if (this.getAction() == 1)
					{
						// DELETE resolves the group item by 1-based lineitemnumber or by matching
						// id, queues the index and skips the writes, exactly as the line-item
						// branch does.
						if (itemBehavior.equals("DELETE"))
						{
							if (removeIndexes == null)
								removeIndexes = new Vector();
		
							if (lineitemnumber <= 0)
							{
								for (int j = 0; j < msg.getGroupItemCount(); ++j)
								{
									if (msg.getGroupItemId(j).equals(lineitemid))
									{
										nItemIndex = j;
										break;
									}
								}
							}
							else
								nItemIndex = lineitemnumber - 1;
		
							removeIndexes.add(nItemIndex);
							continue;
						}
						else if (itemBehavior.equals("ADD"))
						{
							// ADD appends a group item at the end, with index equal to the count
							// before the add.
							nItemIndex = msg.getGroupItemCount();
							msg.addGroupItem();
						}
						else if (itemBehavior.equals("UPDATE"))
						{
							// UPDATE targets lineitemnumber minus one, or the first group item
							// whose id equals lineitemid. If neither applies, it falls back to the
							// row position.
							if (lineitemnumber <= 0)
							{
								for (int j = 0; j < msg.getGroupItemCount(); ++j)
								{
									if (msg.getGroupItemId(j).equals(lineitemid))
									{
										nItemIndex = j;
										break;
									}
								}
							}
							else
								nItemIndex = lineitemnumber - 1;
						}
					}
					
					// As with line items, empty id or name values leave the group item's existing
					// values in place.
					if (!StringUtil.isEmpty(lineitemid))
						msg.setGroupItemId(nItemIndex, lineitemid);
					if (!StringUtil.isEmpty(lineitemname))
						msg.setGroupItemName(nItemIndex, lineitemname);
				}					
		
				if (removeIndexes != null)
				{
					// Sorted high to low so each removal leaves the lower queued indexes still
					// pointing at the intended group items.
					Collections.sort(removeIndexes, Collections.reverseOrder());
					Iterator iter = removeIndexes.iterator();																
					while (iter.hasNext())
					{
						msg.removeGroupItem((Integer)iter.next());
					}	
				}				
			}
		} 
		catch (Exception e) {
			// Any exception raised while building the request reaches the caller wrapped in
			// QbxmlRuntimeException.
			throw new QbxmlRuntimeException(e);
		}
	}

	/**
	 * The IncludeRetElements field is always set, and the request's id is then used as the key.
	 * applyIncludeRetElements runs before the loop when any customfield_name entries exist. It
	 * runs again afterwards only if at least one of them was non-empty and was added, so two
	 * non-empty names lead to two calls.
	 */
	protected void applyCustomFields(QbxmlData data, QbxmlMessage request) throws QbxmlException
	{
		int count = data.getCount("customfield_name");
		boolean bAdded = false;

		// This field is set before getId is read, so the key used below is whatever id the request
		// holds after the field is set.
		request.field("IncludeRetElements=ListID,EditSequence,DataExtRet");
		String key = request.getId();

		if (count > 0)
			applyIncludeRetElements(data, request, key);
			
		for (int i = 0; i < count; ++i) {
			// Entries with an empty name are skipped entirely. A missing value for a named field
			// is sent as an empty string, never as null.
			String fieldname = data.getValue("customfield_name", i);
			if (!StringUtil.isEmpty(fieldname))
			{
				String value = data.getValue("customfield_value", i);
				request.addCustomField(fieldname, value != null ? value : "");
				bAdded = true;
			}
		}

		if (bAdded)
			applyIncludeRetElements(data, request, key);
	}

	
	/**
	 * Parsing a single response starts with an empty rows@next marker.
	 */
	protected void parseResponse(QbxmlData data,QbxmlMessage response) throws QbxmlException
	{
		parseResponseRows(data, response, "");
	}

	/**
	 * prepareOutput runs first with the originating request. If outputitem is exactly "lineitem",
	 * the output gets one row per line item, and each row repeats the item's fields. Otherwise it
	 * gets a single row holding the item's fields plus the line items as indexed values, closed by
	 * setting rows@next and calling nextRow. Any exception is rethrown wrapped in
	 * QbxmlRuntimeException.
	 */
	protected void parseResponseRows(QbxmlData data,QbxmlMessage qbxmlResp, String rowsNext ) throws QbxmlException
	{
		try {
			prepareOutput(data, null, qbxmlResp.getRequest());
			String outputItem = data.getValue("outputitem");
			if (!StringUtil.isEmpty(outputItem) &&
					outputItem.equals("lineitem"))
				fillLineItems(data, qbxmlResp, true, rowsNext);
			else {
				fillOutputFields(data, qbxmlResp);			
				fillLineItems(data, qbxmlResp, false, rowsNext);
			
				data.setValue("rows@next", rowsNext);			
				data.nextRow();
			}
		} catch (Exception e) {
			throw new QbxmlRuntimeException(e);
		}
	}

	/**
	 * Some outputs are set unconditionally, even when the response value is empty. Others, such as
	 * price, datesold, quantityonhand and the asset amounts, are set only when the response value
	 * is non-empty. The last step applies custom fields against the request attached to the
	 * response.
	 */
	private void fillOutputFields (QbxmlData data, QbxmlMessage qbxmlResp) throws QbxmlException
	{
		data.setValue("id",qbxmlResp.getId());
		data.setValue("parentname",qbxmlResp.getParentName());
		data.setValue("parentid",qbxmlResp.getParentId());
		data.setValue("name",qbxmlResp.getName());
		data.setValue("fullname", qbxmlResp.field("FullName"));
		data.setValue("description",qbxmlResp.getDescription());

		// This is the reverse of the mapping in buildRequest. A type code outside 0 to 12 sets no
		// "type" value at all.
		switch( qbxmlResp.getType() )
		{
			case 0:
				data.setValue("type", "Unknown");
				break;

			case 1:
				data.setValue("type", "Service");
				break;
		
			case 2:
				data.setValue("type", "Inventory");
				break;
		
			case 3:
				data.setValue("type", "NonInventory");
				break;
		
			case 4:
				data.setValue("type", "Payment");
				break;
		
			case 5:
				data.setValue("type", "Discount");
				break;
		
			case 6:
				data.setValue("type", "SalesTax");
				break;
		
			case 7:
				data.setValue("type", "SubTotal");
				break;
		
			case 8:
				data.setValue("type", "OtherCharge");
				break;
		
			case 9:
				data.setValue("type", "InventoryAssembly");
				break;
	
			case 10:
				data.setValue("type", "Group");
				break;
	
			case 11:
				data.setValue("type", "SalesTaxGroup");
				break;
	
			case 12:
				data.setValue("type", "FixedAsset");
				break;
		}
	
		// The price is copied as text through string concatenation, without reformatting.
		if (!StringUtil.isEmpty(qbxmlResp.getPrice()))
			data.setValue("price", "" + qbxmlResp.getPrice());
	
		if (!StringUtil.isEmpty(qbxmlResp.getDateSold()))
		data.setValue("datesold", qbxmlResp.getDateSold());
	
		data.setValue("account", qbxmlResp.getAccountName());
		data.setValue("accountid", qbxmlResp.getAccountId());
		data.setValue("taxcode", qbxmlResp.getTaxCode());
		data.setValue("taxcodeid", qbxmlResp.getTaxCodeId());
		data.setValue("purchasetaxcode", qbxmlResp.field("PurchaseTaxCodeName"));
		data.setValue("purchasetaxcodeid", qbxmlResp.field("PurchaseTaxCodeId"));
	
		// The 0/1 flag is turned into "false" or "true". Any other value is copied as its text, so
		// a response carrying "true" passes through unchanged.
		if (qbxmlResp.field("IsActive").equals("0")) {
			data.setValue("isactive", "false");
		} else if (qbxmlResp.field("IsActive").equals("1")) {
			data.setValue("isactive", "true");
		} else {
			data.setValue("isactive", "" + qbxmlResp.field("IsActive"));
		}
			
		data.setValue("barcode", qbxmlResp.field("BarCodeValue"));
		// Unlike isactive, TaxIncluded is not converted, so the caller sees the raw value, such as
		// "1", rather than "true".
		data.setValue("istaxincluded", "" + qbxmlResp.field("TaxIncluded"));
	
		if (!StringUtil.isEmpty(qbxmlResp.field("InventoryAverageCost")))
			data.setValue("averagecost", "" + qbxmlResp.field("InventoryAverageCost"));
	
		if (!StringUtil.isEmpty(qbxmlResp.getPurchaseCost()))
			data.setValue("purchasecost", qbxmlResp.getPurchaseCost());
	
		if (!StringUtil.isEmpty(qbxmlResp.getPurchaseDate()))
			data.setValue("purchasedate", qbxmlResp.getPurchaseDate());
	
		data.setValue("purchasedescription", qbxmlResp.getPurchaseDescription());
	
		data.setValue("assetaccount", qbxmlResp.getAssetAccount());
		data.setValue("assetaccountid", qbxmlResp.getAssetAccountId());
		data.setValue("COGSaccount", qbxmlResp.getCogsAccount());
		data.setValue("COGSaccountid", qbxmlResp.getCogsAccountId());
		data.setValue("expenseaccount", qbxmlResp.getExpenseAccount());
		data.setValue("expenseaccountid", qbxmlResp.getExpenseAccountId());
		data.setValue("preferredvendor", qbxmlResp.getPreferredVendor());
		data.setValue("preferredvendorid", qbxmlResp.getPreferredVendorId());
	
		if (!StringUtil.isEmpty(qbxmlResp.getQuantityOnHand()))
			data.setValue("quantityonhand", qbxmlResp.getQuantityOnHand());
	
		if (!StringUtil.isEmpty(qbxmlResp.getReorderPoint()))
			data.setValue("reorderpoint", qbxmlResp.getReorderPoint());
	
		if (!StringUtil.isEmpty(qbxmlResp.getPricePercent()))
			data.setValue("pricepercent", qbxmlResp.getPricePercent());
		if (!StringUtil.isEmpty(qbxmlResp.field("InventoryQuantityOnOrder")))
			data.setValue("quantityonorder",qbxmlResp.field("InventoryQuantityOnOrder"));

		if (!StringUtil.isEmpty(qbxmlResp.field("InventoryQuantityOnSalesOrder")))
			data.setValue("quantityonsalesorder",qbxmlResp.field("InventoryQuantityOnSalesOrder"));

		if (!StringUtil.isEmpty(qbxmlResp.field("InventoryDate")))
			data.setValue("inventorydate", qbxmlResp.field("InventoryDate"));

		data.setValue("partnumber", qbxmlResp.field("PartNumber"));
		data.setValue("paymentmethodname", qbxmlResp.field("PaymentMethodName"));
		data.setValue("paymentmethodid", qbxmlResp.field("PaymentMethodId"));

		if (!StringUtil.isEmpty(qbxmlResp.field("TaxRate")))
			data.setValue("taxrate", qbxmlResp.field("TaxRate"));

		data.setValue("taxvendorname", qbxmlResp.field("TaxVendorName"));
		data.setValue("taxvendorid", qbxmlResp.field("TaxVendorId"));
		data.setValue("specialitemtype", qbxmlResp.field("SpecialItemType"));
		data.setValue("assetacquiredas", qbxmlResp.field("AssetAcquiredAs"));
		data.setValue("vendororpayeename", qbxmlResp.field("VendorOrPayeeName"));

		if (!StringUtil.isEmpty(qbxmlResp.field("SalesExpense")))
			data.setValue("salesexpense", qbxmlResp.field("SalesExpense"));

		// IsPrintItemsInGroup gets the same 0/1 to false/true conversion as IsActive, with other
		// values passed through as text.
		if (qbxmlResp.field("IsPrintItemsInGroup").equals("0")) {
			data.setValue("IsPrintItemsInGroup", "false");
		} else if (qbxmlResp.field("IsPrintItemsInGroup").equals("1")) {
			data.setValue("IsPrintItemsInGroup", "true");
		} else {
			data.setValue("IsPrintItemsInGroup", "" + qbxmlResp.field("IsPrintItemsInGroup"));
		}
	
		data.setValue("assetdescription", qbxmlResp.field("AssetDescription"));
		data.setValue("assetlocation", qbxmlResp.field("AssetLocation"));
		data.setValue("assetponumber", qbxmlResp.field("AssetPONumber"));
		data.setValue("assetserialnumber", qbxmlResp.field("AssetSerialNumber"));

		if (!StringUtil.isEmpty(qbxmlResp.field("AssetWarrantyExpires")))
			data.setValue("assetwarrantyexpires", qbxmlResp.field("AssetWarrantyExpires"));

		data.setValue("assetnotes", qbxmlResp.field("AssetNotes"));
	
		if (!StringUtil.isEmpty(qbxmlResp.field("AssetNumber")))
			data.setValue("assetnumber", qbxmlResp.field("AssetNumber"));

		if (!StringUtil.isEmpty(qbxmlResp.field("AssetCostBasis")))
			data.setValue("assetcostbasis", qbxmlResp.field("AssetCostBasis"));

		if (!StringUtil.isEmpty(qbxmlResp.field("AssetDepreciation")))
			data.setValue("assetdepreciation", qbxmlResp.field("AssetDepreciation"));

		if (!StringUtil.isEmpty(qbxmlResp.field("AssetBookValue")))
			data.setValue("assetbookvalue", qbxmlResp.field("AssetBookValue"));

		data.setValue("unitofmeasure", qbxmlResp.field("UnitOfMeasureName"));
		data.setValue("unitofmeasureid", qbxmlResp.field("UnitOfMeasureId"));
		// editsequence and sublevel come straight from the response fields, so a later update can
		// send the edit sequence back as it was received.
		data.setValue("editsequence",qbxmlResp.field("EditSequence"));
		data.setValue("sublevel",qbxmlResp.field("Sublevel"));

		if (!StringUtil.isEmpty(qbxmlResp.field("TimeCreated")))
			data.setValue("timecreated",qbxmlResp.field("TimeCreated")); 

		if (!StringUtil.isEmpty(qbxmlResp.field("TimeModified")))
			data.setValue("timemodified",qbxmlResp.field("TimeModified")); 

		data.setValue("class", qbxmlResp.field("ClassRefName"));
		data.setValue("classid", qbxmlResp.field("ClassRefId"));
		// itemcount always uses getLineItemCount, including for a sales tax group, whose members
		// are read through the group-item methods.
		data.setValue("itemcount", "" + qbxmlResp.getLineItemCount());
	
		// Custom fields are applied to the request behind this response, not to the record. In row
		// mode this happens once per emitted row, because fillLineItems calls this method for each
		// row.
		applyCustomFields(data, qbxmlResp.getRequest());
	}
	
	/**
	 * With bRow false, nIndex starts at -1 and is raised before each use, so three items are
	 * written at indexes 0, 1 and 2, and items with an empty id are kept. With bRow true, every
	 * item goes to index 0 of its own row and items with an empty id are skipped. Each such row
	 * also gets the full item fields, lineitemnumber i+1, rows@next and a nextRow call.
	 */
	private void fillLineItems(QbxmlData data, QbxmlMessage qbxmlResp, boolean bRow,
			String rowsNext) throws QbxmlException
	{
		int nIndex = -1;
	
		// type 11 is a sales tax group
		if (qbxmlResp.getType() == 11)
		{
			for (int i = 0; i < qbxmlResp.getGroupItemCount(); ++i)
			{
				if (bRow)
					nIndex = 0;
				else
					nIndex++;
	
				String lineitemid = qbxmlResp.getGroupItemId(i);
				// In row mode an empty id produces no row. In indexed mode every position is
				// written, so the indexes keep matching the response's item positions.
				if (!StringUtil.isEmpty(lineitemid) || !bRow)
				{
					data.setValue("lineitemid", lineitemid, nIndex);
					data.setValue("lineitemname", qbxmlResp.getGroupItemName(i), nIndex);
	
					if (bRow)
					{
						// The item-level fields are refilled for every row, so each emitted row is
						// complete on its own. lineitemnumber is 1-based: the second group item (i
						// = 1) gets "2".
						fillOutputFields(data, qbxmlResp);
						data.setValue("lineitemnumber", "" + (i + 1), nIndex);	
						data.setValue("rows@next", rowsNext);			
						data.nextRow();
					}
				}
			}
		}
		else
		{
			// This branch covers every type other than 11, reading the line-item list.
			for (int i = 0; i < qbxmlResp.getLineItemCount(); ++i)
			{
				if (bRow)
					nIndex = 0;
				else
					nIndex++;
	
				String lineitemid = qbxmlResp.getLineItemId(i);
				if (!StringUtil.isEmpty(lineitemid) || !bRow)
				{
					data.setValue("lineitemid", lineitemid, nIndex);
					data.setValue("lineitemname", qbxmlResp.getLineItemName(i), nIndex);
					data.setValue("lineitemquantity", qbxmlResp.getLineItemQuantity(i), nIndex);
					// The unit of measure is read from the same indexed field name,
					// "LineItems[i].UnitOfMeasure", that buildRequest writes.
					data.setValue("lineitemunitofmeasure", qbxmlResp.field("LineItems[" + i + "].UnitOfMeasure"), nIndex);
	
					if (bRow)
					{
						fillOutputFields(data, qbxmlResp);
						// The 1-based number written here is the same form buildRequest accepts as
						// lineitemnumber, so a row can be fed back to update or delete that line
						// item.
						data.setValue("lineitemnumber", "" + (i + 1), nIndex);	
						data.setValue("rows@next", rowsNext);			
						data.nextRow();
					}
				}
			}
		}
	}

	/**
	 * Sets the active-only filter mode on the request and then lets RequestHelper.apply fill in
	 * the rest from the record. The mode has to be set before that call.
	 */
	protected void applyActiveFilter(QbxmlData data, QbxmlMessage request) throws QbxmlException
	{
		request.setActiveFilter();
		RequestHelper.apply(request, data, null);
	}
	
	/**
	 * The key is stored on the request before RequestHelper.apply runs. applyCustomFields calls
	 * this with the request's own id.
	 */
	protected void applyIncludeRetElements(QbxmlData data, QbxmlMessage request, String key) throws QbxmlException
	{
		request.setIncludeRetElementsKey(key);
		RequestHelper.apply(request, data, null);
	}

	/**
	 * Stores the filter key on the request and then hands the request and the record to
	 * RequestHelper.apply, following the same set-then-apply order as the other helpers.
	 */
	protected void applyFilterKey(QbxmlData data, QbxmlMessage request, String key) throws QbxmlException
	{
		request.setFilterKey(key);
		RequestHelper.apply(request, data, null);
	}

	/**
	 * Selects the all-items filter mode before RequestHelper.apply builds the rest of the query.
	 */
	protected void applyAllFilter(QbxmlData data, QbxmlMessage request) throws QbxmlException
	{
		request.setAllFilter();
		RequestHelper.apply(request, data, null);
	}

	/**
	 * Selects the non-active filter mode and then applies the record through RequestHelper.apply,
	 * in the same order as applyActiveFilter.
	 */
	protected void applyNonActiveFilter(QbxmlData data, QbxmlMessage request) throws QbxmlException
	{
		request.setNonActiveFilter();
		RequestHelper.apply(request, data, null);
	}
}
