/*
 * Builds the XML text of an allowance (D0401) and of its cancellation (D0501) from one
 * AllowanceItem, then hands it to the inherited XMLFileCreate for writing. Call setAllowance
 * before AllowanceXMLFileCreate, and setInvalidAllowance before InvalidAllowanceForm or
 * InvalidAllowanceXMLFileCreate, since the form methods read the data, number and date fields
 * those setters fill. The nested form methods each return a string built from PrintLine calls, and
 * their results are concatenated in element order. Both document numbers are the invoice number,
 * then random, then a two-digit serial taken from PrinterObserver.allowanceCountRecords under the
 * key "allowance".
 */
package com.pelvivo.eiprinter;

public class allowance extends XMLHandle {
	
	private final String local_path = "/allowance/";
	private final String invalid_local_path  = "/invalid_allowance/";
	/**
	 * Written as both the buyer Identifier and the buyer Name, and as the BuyerId of a
	 * cancellation, whenever CheckBuyerEmpty reports the buyer id as empty.
	 */
	private final String default_buyer = "0000000000";
	/********折讓單************/
	private final String xml_header2 = "<Allowance xmlns=\"urn:GEINV:eInvoiceMessage:D0401:3.1\" " +
			 "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
			 "xsi:schemaLocation=\"urn:GEINV:eInvoiceMessage:D0401:3.1 D0401.xsd\">"; //折讓單表頭
	private String allowance_number = ""; //折讓單號碼
	private String allowance_date = ""; //折讓日期
	private AllowanceItem data; //折讓單對象
	
	/********作廢折讓單************/
	private final String cancel_xml_header2 = "<CancelAllowance xmlns=\"urn:GEINV:eInvoiceMessage:D0501:3.1\" " +
			"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
			"xsi:schemaLocation=\"urn:GEINV:eInvoiceMessage:D0501:3.1 D0501.xsd\">"; //作廢折讓單表頭
	private final String cancel_reason ="作廢";
	private String cancel_allowance_number = "";
	private String cancel_date = "";
	private String cancel_time = "";
	
	public ErrorHandle err;
	
	public allowance(){
		err = new ErrorHandle();
	}
	
	public void setAllowance(AllowanceItem data){
		// The new allowance takes the next serial after the stored count: a count of 3 gives "04",
		// so the number ends in 04; %02d only pads, and a serial of 100 would add three digits.
		int sn = PrinterObserver.allowanceCountRecords.get("allowance") + 1;
		this.allowance_number = data.invoice_number + data.random + String.format("%02d", sn);
		this.allowance_date = data.allowance_date;
		this.data = data;
	}
	
	public void setInvalidAllowance(AllowanceItem data){
		// The allowance being cancelled is the latest one, whose number is the stored "allowance"
		// count, so the cancellation takes that same number.
		int sn = PrinterObserver.allowanceCountRecords.get("allowance");
		this.cancel_allowance_number = data.invoice_number + data.random + String.format("%02d", sn);
		this.allowance_date = data.allowance_date;
		// An empty invalid_date falls back to today's date as yyyyMMdd.
		this.cancel_date = (data.invalid_date.equals(""))? EIFunctions.DateTime("yyyyMMdd"): data.invalid_date;
		// The cancel time is always the current clock time, even when invalid_date is given.
		this.cancel_time = EIFunctions.DateTime("HH:mm:ss");
		this.data = data;
	}
	
	/**
	 * Takes the last serial FileRecord holds for this header, invoice and random value and adds
	 * one; any result below 1, e.g. -1 + 1 = 0, is raised to 1 before padding to "01".
	 */
	private String getSerialsNumber(String header, String invoice_number, String random){
		FileRecord fr = new FileRecord();
		int sn = fr.get_allowance_serials(header, invoice_number, random) + 1;
		if(sn < 1) sn = 1;
		return String.format("%02d", sn);
	}
	
	/****************折讓單********************/
	private String AllowanceNumberLine(){
		// The second PrintLine argument follows element depth: 0 for the root, 1 for Main, Details
		// and Amount, 2 for their children, 3 for Seller, Buyer and ProductItem fields.
		return PrintLine("<AllowanceNumber>" + this.allowance_number + "</AllowanceNumber>", 2);
	}
	private String AllowanceDateLine(){
		return PrintLine("<AllowanceDate>" + this.allowance_date + "</AllowanceDate>", 2);
	}
	private String IdentifierLine(String identifier){
		return PrintLine("<Identifier>" + identifier + "</Identifier>", 3);
	}
	private String NameLine(String name){
		// Only Name, Address and OriginalDescription pass through XMLText; the other values go
		// into the XML as given.
		return PrintLine("<Name>" + XMLText(name) + "</Name>", 3);
	}
	private String AddressLine(String address){
		return PrintLine("<Address>" + XMLText(address) + "</Address>", 3);
	}
	private String PersonInChargeLine(String value){
		return PrintLine("<PersonInCharge>" + value + "</PersonInCharge>", 3);
	}
	private String TelephoneNumberLine(String value){
		return PrintLine("<TelephoneNumber>" + value + "</TelephoneNumber>", 3);
	}
	private String FacsimileNumberLine(String value){
		return PrintLine("<FacsimileNumber>" + value + "</FacsimileNumber>", 3);
	}
	private String EmailAddressLine(String value){
		return PrintLine("<EmailAddress>" + value + "</EmailAddress>", 3);
	}
	private String CustomerNumberLine(String value){
		return PrintLine("<CustomerNumber>" + value + "</CustomerNumber>", 3);
	}
	private String RoleRemarkLine(String value){
		return PrintLine("<RoleRemark>" + value + "</RoleRemark>", 3);
	}
	private String SellerForm(){
		// The fields given "" still appear, as empty elements.
		return PrintLine("<Seller>", 2) + 
				IdentifierLine(this.data.seller_id) + 
				NameLine(this.data.seller_name) + 
				AddressLine(this.data.seller_address) + 
				PersonInChargeLine("") + 
				TelephoneNumberLine(this.data.seller_tel) + 
				FacsimileNumberLine("") + 
				EmailAddressLine("") + 
				CustomerNumberLine("") + 
				RoleRemarkLine("") + 
				PrintLine("</Seller>", 2);
	}
	private String BuyerForm(){
		String buyer_id = "";
		String name = this.data.buyer_name;
		// An empty buyer id replaces the name as well, so the buyer's name is dropped from the
		// XML.
		if(CheckBuyerEmpty(this.data.buyer_id)){
			buyer_id = this.default_buyer;
			name = this.default_buyer; //買方名稱塞零存在XML裡面;
		}
		else buyer_id = this.data.buyer_id;
		return PrintLine("<Buyer>", 2) + 
				IdentifierLine(buyer_id) + 
				NameLine(name) + 
				AddressLine("") + 
				PersonInChargeLine("") + 
				TelephoneNumberLine("") + 
				FacsimileNumberLine("") + 
				EmailAddressLine("") + 
				CustomerNumberLine("") + 
				RoleRemarkLine("") + 
				PrintLine("</Buyer>", 2);
	}
	private String AllowanceTypeLine(String value){
		return PrintLine("<AllowanceType>" + value + "</AllowanceType>", 2);
	}
	private String MainForm(){
		return PrintLine("<Main>", 1) + 
				AllowanceNumberLine() + 
				AllowanceDateLine() + 
				SellerForm() + 
				BuyerForm() + 
				AllowanceTypeLine("2") + //折讓型態 1:賣方開立(買方收受) 2:買方開立(買方收受)
				PrintLine("</Main>", 1);
	}
	
	private String getItemName(String name){
		// Drops one leading "+" or "-", so "-Tea" becomes "Tea"; an empty name makes substring(0,
		// 1) throw StringIndexOutOfBoundsException.
		String checker = name.substring(0, 1);
		if(checker.equals("+") || checker.equals("-"))
			return name.substring(1);
		return name;
	}
	
	private String ProductItem(Item item){
		return PrintLine("<ProductItem>", 2) + //開始
					PrintLine("<OriginalInvoiceDate>" + this.data.invoice_date + "</OriginalInvoiceDate>", 3) + //原發票開立日期
					PrintLine("<OriginalInvoiceNumber>" + this.data.invoice_number + "</OriginalInvoiceNumber>", 3) + //發票號碼
					PrintLine("<OriginalSequenceNumber>" + item.seq + "</OriginalSequenceNumber>", 3) + //原發票明細排列號碼
					PrintLine("<OriginalDescription>" + XMLText(getItemName(item.name)) + "</OriginalDescription>", 3) + //品名
					PrintLine("<Quantity>" + Math.round(item.count) + "</Quantity>", 3) + //數量
					PrintLine("<UnitPrice>" + item.price + "</UnitPrice>", 3) + //單價
					PrintLine("<Amount>" + Math.round(item.amount - item.tax) + "</Amount>", 3) + //未稅價
					PrintLine("<Tax>" + Math.round(item.tax) + "</Tax>", 3) + //營業稅額
					PrintLine("<AllowanceSequenceNumber>" + item.seq + "</AllowanceSequenceNumber>", 3) + //折讓SEQ
					PrintLine("<TaxType>" + item.taxType + "</TaxType>", 3) + //營業稅別
				PrintLine("</ProductItem>", 2); //結束
	}
	
	private String DetailsForm(){
		String details_form = "";
		
		details_form = PrintLine("<Details>", 1);
		// One ProductItem per item, in list order; an empty list leaves just the open and close
		// Details tags.
		for(Item item: this.data.item){
			details_form += ProductItem(item);
		}
		details_form += PrintLine("</Details>", 1);
		
		return details_form;
	}
	
	private String AmountForm(){
		return PrintLine("<Amount>", 1) + 
				PrintLine("<TaxAmount>" + this.data.tax_amount + "</TaxAmount>", 2) + 
				PrintLine("<TotalAmount>" + this.data.total_amount + "</TotalAmount>", 2) + 
				PrintLine("</Amount>", 1);
	}
	
	private String AllowanceForm(){
		// xmlHeader1 comes from XMLHandle and precedes the Allowance root element.
		return PrintLine(xmlHeader1, 0) + 
				PrintLine(this.xml_header2, 0) + 
					MainForm() + 
					DetailsForm() + 
					AmountForm() + 
				PrintLine("</Allowance>", 0);
	}
	
	/**************作廢折讓單*******************/
	private String CancelAllowanceNumberLine(){
		return PrintLine("<CancelAllowanceNumber>" + this.cancel_allowance_number + "</CancelAllowanceNumber>", 1);
	}
	private String BuyerIdLine(){
		// Applies the same empty-buyer rule as BuyerForm so both documents carry the same buyer
		// id.
		if(CheckBuyerEmpty(this.data.buyer_id))
			return PrintLine("<BuyerId>" + this.default_buyer + "</BuyerId>", 1);
		else
			return PrintLine("<BuyerId>" + this.data.buyer_id + "</BuyerId>", 1);
	}
	
	public String InvalidAllowanceForm(){
		return PrintLine(xmlHeader1, 0) + PrintLine(this.cancel_xml_header2, 0) +
					CancelAllowanceNumberLine() +
					PrintLine("<AllowanceDate>" + this.allowance_date + "</AllowanceDate>", 1) +
					BuyerIdLine() +
					PrintLine("<SellerId>" + this.data.seller_id + "</SellerId>", 1) +
					PrintLine("<CancelDate>" + this.cancel_date + "</CancelDate>", 1) +
					PrintLine("<CancelTime>" + this.cancel_time + "</CancelTime>", 1) +
					PrintLine("<CancelReason>" + this.cancel_reason + "</CancelReason>", 1) +
					PrintLine("<Remark></Remark>", 1) +
				PrintLine("</CancelAllowance>", 0);
	}
	
	public String AllowanceXMLFileCreate(){
		// Gives a name of the form D0401_<allowance number>_<allowance_date>.xml under the
		// allowance folder.
		final String file_name = "D0401" + "_" + this.allowance_number + "_" + this.allowance_date + ".xml";
		final String xmlBody = AllowanceForm();
		final String localPath = xml_path + this.local_path;
		// The first eight characters, yyyyMMdd, are passed on as the date key for the file; a shorter
		// allowance_date throws.
		final String dateTime = this.allowance_date.substring(0, 8);
		return XMLFileCreate(xmlBody, file_name, localPath, this.allowance_number, dateTime);
	}
	
	public String InvalidAllowanceXMLFileCreate(){
		// The cancellation file name carries the original allowance date, while its date key below
		// is the cancel date.
		final String file_name = "D0501" + "_" + this.cancel_allowance_number + "_" + this.allowance_date + ".xml";
		final String xmlBody = InvalidAllowanceForm();
		final String localPath = xml_path + this.invalid_local_path;
		// Only the cancellation's yyyyMMdd is passed on as the date key; a shorter cancel_date throws.
		final String dateTime = this.cancel_date.substring(0, 8);
		return XMLFileCreate(xmlBody, file_name, localPath, this.cancel_allowance_number, dateTime);
	}
}
