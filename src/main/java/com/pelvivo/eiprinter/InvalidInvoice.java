package com.pelvivo.eiprinter;

/**
 * The void of an invoice: the C0501 CancelInvoice XML, written under xml_path + "/invalid/".
 */
public class InvalidInvoice extends XMLHandle {
	private final String local_path = "/invalid/";
	private final String xml_header2 = "<CancelInvoice xmlns=\"urn:GEINV:eInvoiceMessage:C0501:3.1\" " +
			"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
			"xsi:schemaLocation=\"urn:GEINV:eInvoiceMessage:C0501:3.1 C0501.xsd\">"; //作廢發票表頭
	private final String cancel_reason = "作廢";
	private String cancel_invoice_number = "";
	private String invoice_date = "";
	private String seller_id = "";
	private String buyer_id = "";
	private String cancel_date = "";
	private String cancel_time = "";

	/**
	 * Takes what History.searchInvoice returned: 0 number, 1 date yyyyMMdd, 2 seller id, 3 buyer
	 * id.
	 */
	public void setCancelContent(String[] content) {
		// content must hold at least four entries; only the first four are read.
		this.cancel_invoice_number = content[0];
		this.invoice_date = content[1];
		this.seller_id = content[2];
		this.buyer_id = content[3];
	}

	/**
	 * date is yyyyMMdd, time HH:mm:ss.
	 */
	public void setCancelTime(String date, String time) {
		this.cancel_date = date;
		this.cancel_time = time;
	}

	private String InvalidInvoiceForm() {
		// Field values are inserted as they are, so they must contain no XML markup characters.
		return PrintLine(xmlHeader1, 0) + PrintLine(this.xml_header2, 0) +
					PrintLine("<CancelInvoiceNumber>" + this.cancel_invoice_number + "</CancelInvoiceNumber>", 1) +
					PrintLine("<InvoiceDate>" + this.invoice_date + "</InvoiceDate>", 1) +
					PrintLine("<BuyerId>" + this.buyer_id + "</BuyerId>", 1) +
					PrintLine("<SellerId>" + this.seller_id + "</SellerId>", 1) +
					PrintLine("<CancelDate>" + this.cancel_date + "</CancelDate>", 1) +
					PrintLine("<CancelTime>" + this.cancel_time + "</CancelTime>", 1) +
					PrintLine("<CancelReason>" + this.cancel_reason + "</CancelReason>", 1) +
					PrintLine("<Remark></Remark>", 1) +
				PrintLine("</CancelInvoice>", 0);
	}

	/**
	 * Returns XMLFileCreate's error code, null when written.
	 */
	public String InvalidXMLFileCreate() {
		// cancel_date must have at least eight characters, so setCancelTime must come first.
		// Month-day 0315 and time 14:05:09 give "0315140509".
		final String file_name = "C0501_" + this.seller_id + "_" + this.cancel_invoice_number + "_"
				+ this.cancel_date.substring(4, 8) + this.cancel_time.replace(":", "") + ".xml";
		// The record is keyed by the invoice date, not the cancel date: SearchInvalid opens
		// data<invoice year>.dat and filelist rebuilds the folder from that year and the record's
		// month and day, as the uploader does from <InvoiceDate>.
		return XMLFileCreate(InvalidInvoiceForm(), file_name, xml_path + this.local_path, this.cancel_invoice_number, this.invoice_date);
	}
}
