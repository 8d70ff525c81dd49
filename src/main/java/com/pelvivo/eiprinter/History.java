package com.pelvivo.eiprinter;

import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Looks up an issued invoice, its void and its allowances in the file records and the invoice
 * XML.
 */
public class History {
	private String xmlPath;

	public History(String xmlPath) {
		// filelist appends the header straight to the path, so it needs the trailing slash.
		this.xmlPath = xmlPath + "/";
	}

	/**
	 * The fields of the invoice's C0401: 0 number, 1 date yyyyMMdd, 2 seller id, 3 buyer id, 4
	 * random number, 5 "Y" when it was voided else "N", 6 seller name, 7 seller address, 8 buyer
	 * name, 9 tax amount, 10 total amount. null when there is no record of it on the date that
	 * time (yyyyMMdd...) begins with. A record whose XML cannot be read throws
	 * NullPointerException, which search answers with FF000022.
	 */
	public String[] searchInvoice(String invoiceNumber, String time) {
		FileRecord record = new FileRecord();
		filelist invoice = record.Search("invoice", invoiceNumber, time, xmlPath);
		if (invoice == null)
			return null;
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(invoice.file).getDocumentElement();
		} catch (Exception e) {
			// searchAllowance catches this and answers null.
			throw new NullPointerException("找不到xml檔: " + invoice.filepath);
		}
		// item(0) is null when the tag is missing; text() then gives "" for each field of that
		// party.
		Element seller = (Element) root.getElementsByTagName("Seller").item(0);
		Element buyer = (Element) root.getElementsByTagName("Buyer").item(0);
		String[] content = new String[11];
		content[0] = text(root, "InvoiceNumber");
		content[1] = text(root, "InvoiceDate");
		content[2] = text(seller, "Identifier");
		content[3] = text(buyer, "Identifier");
		content[4] = text(root, "RandomNumber");
		// A second lookup, this time in the void records, on the same date.
		content[5] = (record.SearchInvalid(invoiceNumber, time, xmlPath) == null) ? "N" : "Y";
		content[6] = text(seller, "Name");
		content[7] = text(seller, "Address");
		content[8] = text(buyer, "Name");
		content[9] = text(root, "TaxAmount");
		content[10] = text(root, "TotalAmount");
		return content;
	}

	/**
	 * The text of the first element named tag under parent, "" when there is none.
	 */
	private String text(Element parent, String tag) {
		// getElementsByTagName searches all descendants, so the match may lie deeper than a direct
		// child.
		if (parent == null || parent.getElementsByTagName(tag).getLength() == 0)
			return "";
		return parent.getElementsByTagName(tag).item(0).getTextContent();
	}

	/**
	 * null when the allowance (header "allowance") or its void ("invalid_allowance") may be
	 * issued, else the error code: FF000031 the invoice was never issued, FF000032 it was voided,
	 * FF000033 an allowance is still open, FF000034 there is no open allowance to void. Looks in
	 * this year's records only, and leaves the allowance counts in
	 * PrinterObserver.allowanceCountRecords for numbering the document.
	 */
	public String fetchAllowanceFlag(String header, String invoiceNumber, String random) throws ApplicationException {
		FileRecord record = new FileRecord();
		// Both searches are limited to the current calendar year, so an invoice from an earlier
		// year is answered FF000031.
		String year = EIFunctions.DateTime("yyyy");
		if (record.allowanceConditionSearch("invoice", invoiceNumber, year) == null)
			return "FF000031";
		if (record.allowanceConditionSearch("invalid", invoiceNumber, year) != null)
			return "FF000032";
		HashMap<String, Integer> counts = record.allowanceMatchRuleSearch(invoiceNumber, random, year);
		// Stored before the checks below, so the counts are there even when an error code is
		// returned.
		PrinterObserver.allowanceCountRecords = counts;
		// Each allowance must be voided before the next one, so at most one is open.
		boolean open = counts.get("allowance") > counts.get("invalid_allowance");
		if (header.equals("allowance") && open)
			return "FF000033";
		if (header.equals("invalid_allowance") && !open)
			return "FF000034";
		return null;
	}

	/**
	 * The invoice, issued this year, as an AllowanceItem; isAllowance is false when it was voided.
	 * null when it is not found or its XML cannot be read.
	 */
	public AllowanceItem searchAllowance(String invoiceNumber) {
		String[] content;
		try {
			// 0 is the record's date as yyyy-MM-dd
			String[] found = new FileRecord().allowanceConditionSearch("invoice", invoiceNumber, EIFunctions.DateTime("yyyy"));
			// Removing the dashes turns yyyy-MM-dd into the yyyyMMdd prefix that searchInvoice
			// expects.
			content = (found == null) ? null : searchInvoice(invoiceNumber, found[0].replace("-", ""));
		} catch (ApplicationException | NullPointerException e) {
			e.printStackTrace();
			return null;
		}
		if (content == null)
			return null;
		AllowanceItem data = new AllowanceItem();
		// A voided invoice is marked as unable to take an allowance.
		data.isAllowance = content[5].equals("N");
		data.invoice_number = content[0];
		data.invoice_date = content[1];
		data.seller_id = content[2];
		data.buyer_id = content[3];
		data.random = content[4];
		data.seller_name = content[6];
		data.seller_address = content[7];
		data.buyer_name = content[8];
		data.tax_amount = content[9];
		data.total_amount = content[10];
		return data;
	}
}
