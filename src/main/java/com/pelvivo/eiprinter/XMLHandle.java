/*
 * Builds an electronic-invoice XML document from values set through the setters, writes it into a
 * dated folder tree and records where it went, then uploads such files over FTP and moves them
 * into an archive folder. Callers set the seller, buyer, carrier, donation, totals and detail
 * items, then call InvoiceXMLFileCreate. That method assembles the Main, Details and Amount
 * sections as indented text through PrintLine and hands the result to XMLFileCreate. DetailForm
 * runs before AmountForm because it fills in the sales, tax-free and tax totals that the Amount
 * lines print, except where a *_checked flag says the caller supplied the value. The uploaders
 * check each stored file with an FTP SIZE reply, store it at most three times, update its status
 * record and move it. A separate method asks a configured check URL about a carrier barcode and
 * returns the parsed JSON.
 */
package com.pelvivo.eiprinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class XMLHandle {
    private final String MobileFormErr = "手機條碼格式錯誤, 應有8碼且第1碼為'/', 例:/XXXXXXX";
    /**
     * Collected into err by BCFormCheck only when a 16-character code with a valid letter prefix
     * has a non-digit in positions 2 to 15.
     */
    private final String CPCFormErr    = "自然人憑證格式錯誤, 應有16碼, 前2碼為大寫英文後14碼為數字, 例:AA11223344556677";
    /**
     * Read from the settings when each instance is built. fCheckVehicleFromEIIC appends
     * "cusid=..." directly to it, so the configured value must already end with the query
     * separator, as the default does.
     */
    private final String sEIICCheckUrl = EiprinterData.loadSettings().getProperty("check_url", "http://check.invoice-host.example/checkEI_new.php?").trim();
    private final String save_path = ".bak/xml/invoice/";
    /**
     * Appended to xml_path in InvoiceXMLFileCreate. Because it contains "invoice", XMLFileCreate
     * files the output under a year/month/day subfolder and records it with the invoice header.
     */
    private final String local_path = "/invoice/";
    private final String upload_path = "/SRC";
    /**
     * These three are static and load from the settings once, when the class initialises. Both
     * uploaders use them for every connection.
     */
    public static final String ftp_url = EiprinterData.loadSettings().getProperty("ftp_host", "ftp.invoice-host.example").trim();
    public static final String account = EiprinterData.loadSettings().getProperty("ftp_account", "").trim();
    public static final String PW = EiprinterData.loadSettings().getProperty("ftp_password", "").trim();
    /**
     * Base directory for generated files. It is public so callers can redirect output before
     * calling InvoiceXMLFileCreate.
     */
    public String xml_path = "./temp";
    /**
     * Used both to encode the XML bytes written to disk and to decode the check service's
     * response.
     */
    public final String encode = "utf-8";
    private final String nextline = "\n";
    private final String tabspace = "  ";
    /**
     * CarrierPart chooses between these two CarrierType codes: the first when the carrier id
     * starts with '/', the second otherwise.
     */
    private final String carrier_phone = "3J0002";
    private final String carrier_NPC   = "CQ0001";
    /**
     * Printed through double-to-string concatenation, so the TaxRate element reads 0.05.
     */
    private final double tax_rate      = 0.05;
    /**
     * Written as both the Identifier and the Name of the buyer whenever CheckBuyerEmpty reports
     * the buyer id as empty or zero.
     */
    private final String default_buyer = "0000000000";

    public final String xmlHeader1     = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    /**
     * Opening Invoice element used by the no-argument XMLForm.
     */
    private final String xmlHeader2     = 
        "<Invoice xmlns=\"urn:GEINV:eInvoiceMessage:C0401:3.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:GEINV:eInvoiceMessage:C0401:3.1 C0401.xsd\">";
    /**
     * Opening Invoice element that XMLForm(sType) writes for both recognised type codes.
     */
    private final String xmlHeader2_C0401 =
        "<Invoice xmlns=\"urn:GEINV:eInvoiceMessage:C0401:3.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:GEINV:eInvoiceMessage:C0401:3.1 C0401.xsd\">";
    private final String xmlHeader2_A0401 =
        "<Invoice xmlns=\"urn:GEINV:eInvoiceMessage:A0401:3.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:GEINV:eInvoiceMessage:A0401:3.1 A0401.xsd\">";

    private String invoice_number = "";
    private String year = "";
    private String month = "";
    private String day = "";
    /**
     * Plain concatenation of year, month and day. FolderHandle and XMLFileCreate later slice it as
     * 4 + 2 + 2 characters, so the parts must be zero-padded.
     */
    private String invoice_date = "";
    private String invoice_time = "";
    private String seller_identifier = "";
    private String seller_name = "";
    private String seller_address = "";
    private String buyer_identifier = "";
    private String buyer_name = "";
    private String invoice_type = "1";
    private String donate_mark = "";
    private String carrier_id1 = "";
    private String carrier_id2 = "";
    /**
     * Defaults to "Y" until setPrintMark changes it, and is printed unchanged in the PrintMark
     * element.
     */
    private String print_mark = "Y";
    private String NPOBan = "";
    private String random_number = "";
    /**
     * Must be set through setDetailItem before any XMLForm call, because DetailForm iterates it
     * without a null check.
     */
    private List<Item> items;
    /**
     * Whole-unit totals printed in the Amount section. Each one is either parsed by its setter
     * with checked=true or recomputed by DetailForm from the items.
     */
    private long total_amount = 0;
    private long tax_total_sale = 0;
    private long tax_free_total_sale = 0;
    private long totalTax = 0;
    /**
     * When a flag is true, DetailForm keeps the caller's value for that total instead of summing
     * the items.
     */
    public boolean total_amount_checked = false;
    public boolean tax_sale_amount_checked = false;
    public boolean tax_free_total_sale_amount_checked = false;
    public boolean total_tax_checked = false;
    public ErrorHandle err = new ErrorHandle();

    public String getInvoiceNumber(){
        return invoice_number;
    }

    public void setInvoiceNumber(String invoiceNumber){
        this.invoice_number = invoiceNumber;
    }

    /**
     * Pass zero-padded parts, for example "MM" and "DD" of two digits each. invoice_date must keep
     * the 8-character yyyyMMdd shape that the folder and file-record code slices.
     */
    public void setInvoiceDate(String year, String month, String day){
        this.year = year;
        this.month = month;
        this.day = day;
        this.invoice_date = this.year + this.month + this.day;
    }

    public void setInvoiceTime(String time){
        this.invoice_time = time;
    }

    public void setSellerIdentifier(String identifier){
        this.seller_identifier = identifier;
    }

    public void setSellerName(String name){
        this.seller_name = name;
    }

    public void setSellerAddress(String address){
        this.seller_address = address;
    }

    public void setBuyerIdentifier(String identifier){
        this.buyer_identifier = identifier;
    }

    public void setBuyerName(String name){
        this.buyer_name = name;
    }

    /**
     * Both carrier id elements always receive the same value, so CarrierId1 and CarrierId2 print
     * identically.
     */
    public void setCarrierID(String carrierId){
        this.carrier_id1 = this.carrier_id2 = carrierId;
    }

    public void setPrintMark(String mark){
        this.print_mark = mark;
    }

    /**
     * An empty ban gives donate_mark "0" and a non-empty one gives "1". Only "1" makes NPOBANLine
     * emit the NPOBAN element. A null argument throws at equals.
     */
    public void setNPOBan(String ban){
        this.NPOBan = ban;
        if(NPOBan.equals("")){
            this.donate_mark = "0";
        }else{
            this.donate_mark = "1";
        }
    }

    public void setRandomNumber(String number){
        this.random_number = number;
    }

    /**
     * The amount is parsed only when checked is true, and Long.valueOf throws
     * NumberFormatException on text such as "12.5". When checked is false the old value stays, but
     * DetailForm will overwrite it if the item sum is positive.
     */
    public void setTotalAmount(String amount, boolean checked){
        if(checked){
            err.DebugMsg("", "xml Data.txt total amount checked");
            this.total_amount = Long.valueOf(amount);
        }
            this.total_amount_checked = checked;
    }

    public void setTaxTotalSale(String amount, boolean checked){
        if(checked){ 
            err.DebugMsg("", "xml Data.txt tax sale amount checked");
            this.tax_total_sale = Long.valueOf(amount);
        }
        this.tax_sale_amount_checked = checked;
    }

    public void setTaxFreeTotalSale(String amount, boolean checked){
        if(checked){ 
            err.DebugMsg("", "xml Data.txt tax free sale amount checked");
            this.tax_free_total_sale = Long.valueOf(amount);
        }
        this.tax_free_total_sale_amount_checked = checked;
    }

    /**
     * Even a checked value is forced to 0 by DetailForm when the buyer id is empty or zero, and by
     * TaxTypeLine when there are only tax-free sales.
     */
    public void setTotalTax(String amount, boolean checked){
        if(checked){ 
            err.DebugMsg("", "xml Data.txt tax amount checked");
            this.totalTax = Long.valueOf(amount);
        }
        this.total_tax_checked = checked;
    }

    public void setDetailItem(List<Item> items){
        this.items = items;
    }

    /**
     * Sets the total directly without touching total_amount_checked. DetailForm therefore still
     * replaces it unless that flag was set elsewhere.
     */
    public void setTotalAmount(int amount){
        this.total_amount = amount;
    }

    /**
     * Each tab level adds two spaces. For example, tab_count 3 with "<Name>x</Name>" yields six
     * spaces, the text and "\n". A zero or negative count gives no indent.
     */
    public String PrintLine(String text, int tab_count){
        String TS = "";
        while(tab_count > 0){
            TS += tabspace;
            tab_count--;
        }
        return TS + text + nextline;
    }

    //XML 特殊字元跳脫 (&, <, >)
    public String XMLText(String text){
        // '&' is replaced first so the ampersands introduced by the later replacements are not
        // escaped again. "a<b" becomes "a&lt;b", not "a&amp;lt;b". Quotes are left as they are,
        // which suits element text only.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Returns true for "" or any text that parses to zero, so "00000000" counts as empty.
     * Non-numeric ids count as present. A null id throws at equals.
     */
    public boolean CheckBuyerEmpty(String buyerId){
        if(buyerId.equals("")){
            return true;
        }else{
            try {
                if(Long.valueOf(buyerId) == 0){
                    return true;
                }else{
                    return false;
                }
            } catch(NumberFormatException e) {
                return false;
            }
        }
    }

    /**
     * Uses the same test as CarrierPart, so true here means no carrier elements will be written.
     */
    public boolean CheckCarrierEmpty(){
        if(carrier_id1.equals("")){
            return true;
        }else{
            return false;
        }
    }

    public boolean CheckPCodeEmpty(){
        if(NPOBan.equals("")){
            return true;
        }else{
            return false;
        }
    }

    //<InvoiceNumber>
    private String InvoiceNumberLine(String number){
        return PrintLine("<InvoiceNumber>" + number + "</InvoiceNumber>", 2);
    }

    //<InvoiceDate>
    private String InvoiceDateLine(String date){
        return PrintLine("<InvoiceDate>" + date + "</InvoiceDate>", 2);
    }

    //<InvoiceTime>
    private String InvoiceTimeLine(String time){
        return PrintLine("<InvoiceTime>" + time + "</InvoiceTime>", 2);
    }

    //<Identifier>
    private String IdentifierLine(String identifier){
        // Indented three levels because Seller and Buyer share it as a child element. Unlike Name
        // and Address, the identifier is not escaped.
        return PrintLine("<Identifier>" + identifier + "</Identifier>", 3);
    }

    //<Name>
    private String NameLine(String name){
        return PrintLine("<Name>" + XMLText(name) + "</Name>", 3);
    }

    //<Address>
    private String AddressLine(String address){
        return PrintLine("<Address>" + XMLText(address) + "</Address>", 3);
    }

    //<Seller>
    private String SellerPart() throws UnsupportedEncodingException{
        // Always emits Identifier, Name and Address in this order, even when they are empty
        // strings.
        String Seller_part = "";
        Seller_part += PrintLine("<Seller>", 2);
        Seller_part += IdentifierLine(seller_identifier);
        Seller_part += NameLine(seller_name);
        Seller_part += AddressLine(seller_address);
        Seller_part += PrintLine("</Seller>", 2);
        return Seller_part;
    }

    //<Buyer>
    private String BuyerPart(){
        // The Name falls back in turn to buyer_name, then the default buyer, then the identifier.
        // Identifier "12345678" with no name gives Name 12345678. An empty identifier gives
        // 0000000000 for both fields.
        String buyer_part = "";
        buyer_part += PrintLine("<Buyer>", 2);
        if(CheckBuyerEmpty(buyer_identifier)){
            buyer_part += IdentifierLine(default_buyer);
        }else{
            buyer_part += IdentifierLine(buyer_identifier);
        }
        String buyerName = (!buyer_name.equals("")) ? buyer_name : ((CheckBuyerEmpty(buyer_identifier)) ? default_buyer : buyer_identifier);
        buyer_part += NameLine(buyerName);
        buyer_part += PrintLine("</Buyer>", 2);
        return buyer_part;
    }

    //<InvoiceType>
    private String InvoiceTypeLine(String invoiceType){
        // Always emits type 07; the argument has no effect on the output.
        return PrintLine("<InvoiceType>07</InvoiceType>", 2);
    }

    //<DonateMark>
    private String DonateMarkLine(String donateMark){
        // Covers the case where setNPOBan was never called: the initial empty donate_mark prints
        // as 0.
        if(donateMark.trim().isEmpty()){
            donateMark  = "0";
        }
        return PrintLine("<DonateMark>" + donateMark + "</DonateMark>", 2);
    }

    //<CarrierType>
    private String CarrierTypeLine(String carrierType){
        return PrintLine("<CarrierType>" + carrierType + "</CarrierType>", 2);
    }

    //<CarrierId1>
    private String CarrierId1Line(String carrierId){
        return PrintLine("<CarrierId1>" + carrierId + "</CarrierId1>", 2);
    }

    //<CarrierId2>
    private String CarrierId2Line(String carrierId){
        return PrintLine("<CarrierId2>" + carrierId + "</CarrierId2>", 2);
    }

    //<Carrier>
    private String CarrierPart(){
        // Returns nothing when there is no carrier. Otherwise a leading '/' selects the phone
        // carrier code: "/ABC1234" gives CarrierType 3J0002, and any other first character gives
        // CQ0001.
        if(carrier_id1.equals("")){
            return "";
        }else{
            String carrier_part = "";
            if(carrier_id1.toCharArray()[0] == '/'){
                carrier_part += CarrierTypeLine(carrier_phone);
            }else{
                carrier_part += CarrierTypeLine(carrier_NPC);
            }
            carrier_part += CarrierId1Line(carrier_id1);
            carrier_part += CarrierId2Line(carrier_id2);
            return carrier_part;
        }
    }

    //<NPOBAN>
    private String NPOBANLine(){
        // Tied to donate_mark, so the NPOBAN element appears exactly when setNPOBan received a
        // non-empty value.
        if(donate_mark.equals("1")){
            return PrintLine("<NPOBAN>" + NPOBan + "</NPOBAN>", 2);
        }else{
            return "";
        }
    }

    //<PrintMark>
    private String PrintMarkLine(String mark){
        return PrintLine("<PrintMark>" + mark + "</PrintMark>", 2);
    }

    //<RandomNumber>
    private String RandomNumberLine(String number){
        return PrintLine("<RandomNumber>" + number + "</RandomNumber>", 2);
    }

    //發票主檔
    private String MainForm() throws UnsupportedEncodingException{
        // The order of appends fixes the element order in Main. Carrier lines are simply empty
        // strings when there is no carrier.
        String main_form = "";
        main_form += PrintLine("<Main>", 1);
        main_form += InvoiceNumberLine(invoice_number);
        main_form += InvoiceDateLine(invoice_date);
        main_form += InvoiceTimeLine(invoice_time);
        main_form += SellerPart();
        main_form += BuyerPart();
        main_form += InvoiceTypeLine(invoice_type);
        main_form += DonateMarkLine(donate_mark);
        main_form += CarrierPart();
        main_form += PrintMarkLine(print_mark);
        main_form += NPOBANLine();
        main_form += RandomNumberLine(random_number);
        main_form += PrintLine("</Main>", 1);
        return main_form;
    }
    /**
     * Same layout as MainForm(), except that carrier, print mark, NPOBAN and random number are
     * added only for the type codes "C0401" and "A0401".
     */
    private String MainForm(String sType) throws UnsupportedEncodingException{
        String main_form = "";
        main_form += PrintLine("<Main>", 1);
        main_form += InvoiceNumberLine(invoice_number);
        main_form += InvoiceDateLine(invoice_date);
        main_form += InvoiceTimeLine(invoice_time);
        main_form += SellerPart();
        main_form += BuyerPart();
        main_form += InvoiceTypeLine(invoice_type);
        main_form += DonateMarkLine(donate_mark);
        if((sType == "C0401")||(sType == "A0401")){
            main_form += CarrierPart();
            main_form += PrintMarkLine(print_mark);
            main_form += NPOBANLine();
            main_form += RandomNumberLine(random_number);
        }
        main_form += PrintLine("</Main>", 1);
        return main_form;
    }

    //<Description>
    private String PIDescriptionLine(String description){
        return PrintLine("<Description>" + XMLText(description) + "</Description>", 3);
    }

    //<Quantity>
    private String PIQuantityLine(double quantity){
        // fDouble2String drops trailing zeros, so a quantity of 2.0 prints as 2 and 1.5 prints as
        // 1.5.
        return PrintLine("<Quantity>" + fDouble2String(quantity) + "</Quantity>", 3);
    }

    //<UnitPrice>
    private String PIUnitPriceLine(double unitPrice){
        return PrintLine("<UnitPrice>" + fDouble2String(unitPrice) + "</UnitPrice>", 3);
    }

    //<TaxType>
    private String PITaxTypeLine(int taxType){
        return PrintLine("<TaxType>" + taxType + "</TaxType>", 3);
    }

    //<Amount>
    private String PIAmountLine(double amount){
        return PrintLine("<Amount>" + fDouble2String(amount) + "</Amount>", 3);
    }

    //<SequenceNumber>
    private String PISequenceNumberLine(int seq){
        // Zero-padded to at least three digits: 7 becomes "007", while 1234 stays "1234".
        return PrintLine("<SequenceNumber>" + String.format("%03d", seq) + "</SequenceNumber>", 3);
    }

    //<Remark>
    private String PIRemarkLine(String remark){
        // A null or empty remark omits the element entirely. Truncation to 40 characters happens
        // before escaping, so the written text can be longer: 40 '&' characters become 200.
        if(remark == null || remark.isEmpty()){
             return "";
        }

        if(remark.length() > 40){
            remark = remark.substring(0,40);
        }

        return PrintLine("<Remark>" + XMLText(remark) + "</Remark>", 3);
    }

    //商品主檔
    private String getItemName(String name) {
        // A leading '+' or '-' is a marker that is stripped from the printed description, so
        // "-Bag" prints as "Bag". The name must be non-empty, or substring(0, 1) throws.
        String checker = name.substring(0, 1);
        if(checker.equals("+") || checker.equals("-")){
            return name.substring(1);
        }

        return name;
    }

    /**
     * Walks the items once, writing one ProductItem each and accumulating totals. A '-' prefix
     * adds item.sale to the tax-free sum. Any other item adds to the taxable sum: item.amount when
     * the buyer is empty, otherwise item.sale plus item.tax into the tax sum. Example with buyer
     * 12345678, "+A" (amount 105, sale 100, tax 5) and "-B" (amount 50, sale 50): taxable 100, tax
     * 5, free 50, total 155.
     */
    private String DetailForm() throws UnsupportedEncodingException{
        String detail_form = "";
        double temp_totalAmount = 0;
        double temp_tax_free_total_sale = 0;
        double temp_tax_total_sale = 0;
        double temp_totalTax = 0;

        detail_form = PrintLine("<Details>", 1);
        // Every item's amount adds to the running total whatever its prefix, so the total covers
        // taxable and tax-free lines alike.
        for(Item item : this.items){
            String checker = item.name.substring(0, 1);
            String name = getItemName(item.name);
            if(checker.equals("-")){
                if(!this.tax_free_total_sale_amount_checked){
                    temp_tax_free_total_sale += item.sale;
                }
            }else{
                if(!this.tax_sale_amount_checked){
                    if(CheckBuyerEmpty(this.buyer_identifier)){
                        temp_tax_total_sale += item.amount;
                    }else{
                        temp_tax_total_sale += item.sale;
                        temp_totalTax += item.tax;
                    }
                }
            }
            
            detail_form += PrintLine("<ProductItem>", 2);
            detail_form += PIDescriptionLine(name);
            detail_form += PIQuantityLine(item.count);
            detail_form += PIUnitPriceLine(item.price);
            detail_form += PITaxTypeLine(item.taxType);
            detail_form += PIAmountLine(item.amount);
            detail_form += PISequenceNumberLine(item.seq);
            detail_form += PIRemarkLine(item.remark);
            detail_form += PrintLine("</ProductItem>", 2);
            temp_totalAmount += item.amount;
        }

        // The computed total replaces the field only when it is positive. A zero or negative sum
        // keeps whatever the setters stored.
        if(!this.total_amount_checked && temp_totalAmount > 0){
            this.total_amount = Math.round(temp_totalAmount);
        }

        // Math.round rounds half up to a long, so a sum of 99.5 becomes 100.
        if(!this.tax_free_total_sale_amount_checked){
            this.tax_free_total_sale = Math.round(temp_tax_free_total_sale);
        }

        if(!this.tax_sale_amount_checked){
            if(CheckBuyerEmpty(this.buyer_identifier)){
                this.tax_total_sale = Math.round(temp_tax_total_sale);
            }else{
                this.totalTax = Math.round(temp_totalTax);
                this.tax_total_sale = Math.round(temp_tax_total_sale);
            }
        }

        // Negative sums, for example from discount items, are clamped to zero before the Amount
        // section prints them.
        if(tax_total_sale < 0){
            this.tax_total_sale = 0;
        }

        if(tax_free_total_sale < 0){
            this.tax_free_total_sale = 0;
        }

        if(totalTax < 0){
            this.totalTax = 0;
        }

        // With an empty or zero buyer the tax amount is always 0, overriding even a value supplied
        // through setTotalTax.
        if(CheckBuyerEmpty(this.buyer_identifier)){
            this.totalTax = 0;
        }

        detail_form += PrintLine("</Details>", 1);
        return detail_form;
    }

    //<SalesAmount>
    private String SalesAmountLine(){
        return PrintLine("<SalesAmount>" + tax_total_sale + "</SalesAmount>", 2);
    }

    //<FreeTaxSalesAmount>
    private String FreeTaxSalesAmountLine(){
        return PrintLine("<FreeTaxSalesAmount>" + tax_free_total_sale + "</FreeTaxSalesAmount>", 2);
    }

    //<ZeroTaxSalesAmount>
    private String ZeroTaxSalesAmountLine(){
        return PrintLine("<ZeroTaxSalesAmount>" + 0 + "</ZeroTaxSalesAmount>", 2);
    }

    //<TaxType>
    private String TaxTypeLine(){
        // Picks the TaxType from the totals DetailForm left behind. No tax-free sales gives 1,
        // including when both totals are 0. Only tax-free sales gives 3 and also zeroes totalTax,
        // which TaxAmountLine prints next. Both kinds give 9. Example: taxable 0 and free 50 gives
        // 3 with TaxAmount 0.
        if(tax_free_total_sale == 0){
            return PrintLine("<TaxType>1</TaxType>", 2);
        }else if(tax_total_sale == 0){
            totalTax = 0;
            return PrintLine("<TaxType>3</TaxType>", 2);
        }else{
            return PrintLine("<TaxType>9</TaxType>", 2);
        }
    }

    //<TaxRate>
    private String TaxRateLine(){
        return PrintLine("<TaxRate>" + tax_rate + "</TaxRate>", 2);
    }

    //<TaxAmount>
    private String TaxAmountLine(){
        return PrintLine("<TaxAmount>" + totalTax + "</TaxAmount>", 2);
    }

    //<TotalAmount>
    private String TotalAmountLine(){
        return PrintLine("<TotalAmount>" + total_amount + "</TotalAmount>", 2);
    }

    //最後總計
    private String AmountForm(){
        // TaxTypeLine must come before TaxAmountLine because it can reset totalTax. Both must
        // follow DetailForm, which computes the totals.
        String amount_form = "";
        amount_form += PrintLine("<Amount>", 1);
        amount_form += SalesAmountLine();
        amount_form += FreeTaxSalesAmountLine();
        amount_form += ZeroTaxSalesAmountLine();
        amount_form += TaxTypeLine();
        amount_form += TaxRateLine();
        amount_form += TaxAmountLine();
        amount_form += TotalAmountLine();
        amount_form += PrintLine("</Amount>", 1);
        return amount_form;
    }
    /**
     * Free-tax and zero-tax lines appear only for the two recognised type codes. The remaining
     * lines are always written in the same order.
     */
    private String AmountForm(String sType){
        String amount_form = "";
        amount_form += PrintLine("<Amount>", 1);
        amount_form += SalesAmountLine();
        if((sType == "C0401")||(sType == "A0401")){
            amount_form += FreeTaxSalesAmountLine();
            amount_form += ZeroTaxSalesAmountLine();
        }
        amount_form += TaxTypeLine();
        amount_form += TaxRateLine();
        amount_form += TaxAmountLine();
        amount_form += TotalAmountLine();
        amount_form += PrintLine("</Amount>", 1);
        return amount_form;
    }

    //完整XML舖成
    private String XMLForm() throws UnsupportedEncodingException{
        // The section order matters beyond layout: DetailForm has to run before AmountForm because
        // it sets the totals that AmountForm prints.
        String xml_form = "";
        xml_form += PrintLine(xmlHeader1, 0);
        xml_form += PrintLine(xmlHeader2, 0);
        xml_form += MainForm();
        xml_form += DetailForm();
        xml_form += AmountForm();
        xml_form += PrintLine("</Invoice>", 0);
        return xml_form;
    }
    /**
     * Same assembly as XMLForm(). Here sType decides the opening Invoice line and which optional
     * elements MainForm and AmountForm include.
     */
    private String XMLForm(String sType) throws UnsupportedEncodingException{
        String xml_form = "";
        xml_form += PrintLine(xmlHeader1, 0);
        if(sType == "A0401"){
            xml_form += PrintLine(xmlHeader2_C0401, 0);
        }else if(sType == "C0401"){
            xml_form += PrintLine(xmlHeader2_C0401, 0);
        }
        xml_form += MainForm(sType);
        xml_form += DetailForm();
        xml_form += AmountForm(sType);
        xml_form += PrintLine("</Invoice>", 0);
        return xml_form;
    }

    /**
     * Reads the first eight characters of time as yyyyMMdd and creates base/yyyy/, then MM/, then
     * dd/, one level per mkdir. base_folder must already exist and end with a separator. A time
     * such as "YYYYMMDD..." returns base + "YYYY/MM/DD/", and a shorter string throws.
     */
    public String FolderHandle(String base_folder, String time){
        String year  = time.substring(0, 4);
        String month = time.substring(4, 6);
        String day   = time.substring(6, 8);
        String folder = base_folder + year + "/";
        File checker = new File(folder);
        if(!checker.exists()){
            try{
                checker.mkdir();
            }catch(SecurityException se){
                err.DebugMsg(EIFunctions.DateTime(), se.getMessage());
            }
        }

        folder += month + "/";
        checker = new File(folder);
        if(!checker.exists()){
            try{
                checker.mkdir();
            }catch(SecurityException se){
                err.DebugMsg(EIFunctions.DateTime(), se.getMessage());
            }
        }

        folder += day + "/";
        checker = new File(folder);
        if(!checker.exists()){
            try{
                checker.mkdir();
            }catch(SecurityException se){
                err.DebugMsg(EIFunctions.DateTime(), se.getMessage());
            }
        }

        return folder;
    }

    //XMLFile產生
    public String XMLFileCreate(String XMLbody, String filename, String local_path, String invoice_num, String time){
        // Returns null on success. On an I/O failure it returns "FF000011". If the database record
        // fails it returns "FF000012", and by then the file is already written.
        String errorCode = null;
        String header = "";
        String year, month, date;
        // The year, month and date passed to the file record come from the same first eight
        // characters of time that FolderHandle uses.
        year = time.substring(0,4);
        month = time.substring(4,6);
        date = time.substring(6,8);
        // The order of these checks matters: "invalid_allowance" must be tested before "invalid"
        // and "allowance", because it contains both. Only invoice and invalid files get dated
        // subfolders.
        if(local_path.contains("invoice")){
            header = "invoice";
            local_path = FolderHandle(local_path, time);
        }else if(local_path.contains("invalid_allowance")){
            header = "invalid_allowance";
        }else if(local_path.contains("invalid")){
            header = "invalid";
            local_path = FolderHandle(local_path, time);
        }else if(local_path.contains("allowance")){
            header = "allowance";
        }else if(local_path.contains("blank")){
            header = "blank";
        }
        try{
            File dir = new File(local_path);
            if(!dir.exists()){
                dir.mkdirs();
            }
            // The filename is concatenated directly, so local_path must end with a separator.
            // FolderHandle's result always ends with "/".
            File file = new File(local_path + filename);
            err.DebugMsg("", "xml create path: " + file.getPath());

            FileOutputStream fileWriter = new FileOutputStream(file);
            // The stream is closed in finally so a failed write does not leave the file handle
            // open.
            try{
                fileWriter.write(XMLbody.getBytes(encode));
                fileWriter.flush();
            }finally{
                fileWriter.close();
            }
            //存到資料庫
            FileRecord file_record = new FileRecord();
            // Only reached once the file has been fully written and closed. A failed write
            // therefore never creates a record.
            file_record.savepath(header, invoice_num, year, month, date, filename);
        }catch(IOException e){
            errorCode = "FF000011";
            err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
        }catch(SQLException e){
            errorCode = "FF000012";
            err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
            e.printStackTrace();
        }

        return errorCode;
    }

    //XML FTP上傳
    public void XMLUploader(String file_name, String src_path, String save_path, String upload_path){
        // Opens one connection for a single file: log in, change directory, binary passive mode,
        // store, then confirm the size. Only a confirmed upload updates the status record and
        // moves the file. The finally block releases the stream and connection on every exit.
        FTPClient client = new FTPClient();
        FileInputStream file_src = null;
        try{
            File srcFile = new File(src_path + file_name);
            file_src = new FileInputStream(srcFile);
            client.connect(ftp_url);
            client.login(account, PW);
            client.changeWorkingDirectory(upload_path);
            client.setBufferSize(1024);
            client.setControlEncoding("GBK");
            client.setFileType(FTP.BINARY_FILE_TYPE);
            client.enterLocalPassiveMode();
            client.storeFile(file_name, file_src);
            // retry_count counts the first store as 1. The loop stops once the sizes match or
            // after the third store, so there are at most three stores and three SIZE checks.
            int retry_count = 1;
            boolean uploaded;
            while(!(uploaded = isUploadFileOK(client, srcFile)) && retry_count < 3){
                // the previous upload consumed the stream, so reopen it before retrying
                file_src.close();
                file_src = new FileInputStream(srcFile);
                client.storeFile(file_name, file_src);
                retry_count++;
                err.DebugMsg(EIFunctions.DateTime(), srcFile.getName() + "retry times: " + retry_count);
            }
            // Logs out before the database update, because the status change and the move need
            // only the local file.
            client.logout();
            client.disconnect();
            file_src.close();
            // Returning here skips the status change and the move, leaving the file in place for
            // another attempt. The finally block still runs.
            if(!uploaded){
                err.DebugMsg(EIFunctions.DateTime(), "upload fail " + srcFile.getName());
                return;
            }
            // Later matches override earlier ones. A path under "invalid_allowance" matches
            // invalid, allowance and invalid_allowance, and ends as invalid_allowance unless it
            // also contains "blank".
            String header = "";
            if(srcFile.getPath().contains("invoice")){
                header = "invoice";
            }
            if(srcFile.getPath().contains("invalid")){
                header = "invalid";
            }
            if(srcFile.getPath().contains("allowance")){
                header = "allowance";
            }
            if(srcFile.getPath().contains("invalid_allowance")){
                header = "invalid_allowance";
            }
            if(srcFile.getPath().contains("blank")){
                header = "blank";
            }
            FileRecord file_record = new FileRecord();
            // The record's year is the first four characters of the InvoiceDate element read back
            // from the uploaded file.
            file_record.ChangeStatus(header, EIFunctions.getXMLtagContext(srcFile, "InvoiceDate").substring(0, 4), srcFile.getName());
            moveFile(srcFile, save_path);
        }catch(IOException | SQLException e){
            err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
        }finally{
            FTPClose(client, file_src);
        }
    }

    //上傳中斷時關閉檔案與連線
    private void FTPClose(FTPClient client, FileInputStream file_src){
        // Closes the stream only if one was opened and disconnects only if still connected. Each
        // uploader's finally block can call it after a normal logout without error, and any I/O
        // error here is only logged.
        try{
            if(file_src != null){
                file_src.close();
            }
            if(client.isConnected()){
                client.disconnect();
            }
        }catch(IOException e){
            err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
        }
    }

    /**
     * Sends SIZE for the file name and requires the trimmed reply to equal "213 " plus the local
     * length. A 1532-byte file needs exactly "213 1532". Any other reply, or any exception, counts
     * as not uploaded.
     */
    private boolean isUploadFileOK(FTPClient client, File file){
        try{
            String file_size = String.valueOf(file.length());
            client.sendCommand("SIZE", file.getName());
            String ftp_file_size = client.getReplyString();
            if(ftp_file_size.trim().equals("213 " + file_size)){
                return true;
            }else{
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true whenever the STAT command completes without an IOException, whatever reply code
     * the server sends. The reply is only logged.
     */
    private boolean isFTPOK(FTPClient client){
        try{
            client.sendCommand("STAT");
            String ftp_response = client.getReplyString();
            err.DebugMsg("", ftp_response);
            return true;
        }catch(IOException e){
            return false;
        }
    }

    /**
     * Uses one connection for all files and skips directories. Each file gets the same
     * up-to-three-store retry as XMLUploader. An IOException on any file abandons the rest of the
     * list. A failed status update skips that file's move so it stays for a later run.
     */
    public void XMLMultiUploader(ArrayList<File> files, String save_path, String upload_path){
        FTPClient client = new FTPClient();
        FileInputStream file_src = null;
        try{
            client.connect(ftp_url);
            client.login(account, PW);
            client.changeWorkingDirectory(upload_path);
            client.setBufferSize(10240);
            client.setControlEncoding("GBK");
            client.setFileType(FTP.BINARY_FILE_TYPE);
            client.enterLocalPassiveMode();
            
            for(File file : files){
                err.DebugMsg("", file.getPath());
                if(!file.isDirectory()){
                    // srcFile is rebuilt from the same path as file, so the header checks below
                    // give the same result whichever of the two they read.
                    File srcFile = new File(file.getPath());
                    file_src = new FileInputStream(srcFile);
                    client.storeFile(file.getName(), file_src);
                    String ftp_response = client.getReplyString();
                    err.DebugMsg("", ftp_response);
                    int retry_count = 1;
                    boolean uploaded;
                    while(!(uploaded = isUploadFileOK(client, file)) && retry_count < 3){
                        file_src.close();
                        file_src = new FileInputStream(srcFile);
                        client.storeFile(file.getName(), file_src);
                        retry_count++;
                        err.DebugMsg(EIFunctions.DateTime(), srcFile.getName() + "retry times: " + retry_count);
                    }
                    // Closed per file so handles do not build up across the list. file_src still
                    // refers to the last stream, so FTPClose can close it again in finally.
                    file_src.close();
                    if(uploaded){
                        err.DebugMsg(EIFunctions.DateTime(), "src " + srcFile.getName() + " ftp " + file.getName());
                        String header = "";
                        if(file.getPath().contains("invoice")){
                            header = "invoice";
                        }
                        if(file.getPath().contains("invalid")){
                            header = "invalid";
                        }
                        if(srcFile.getPath().contains("allowance")){
                            header = "allowance";
                        }
                        if(srcFile.getPath().contains("invalid_allowance")){
                            header = "invalid_allowance";
                        }
                        if(file.getPath().contains("blank")){
                            header = "blank";
                        }
                        try{
                            String year = "";
                            // header only ever holds one of the string literals assigned above, so
                            // these == tests compare against those same constant instances.
                            if(header == "blank"){
                                // For blank files the year comes from the first three characters
                                // of YearMonth, parsed as an integer, with 1911 added.
                                year = EIFunctions.getXMLtagContext(file, "YearMonth").substring(0,3);
                                year = Integer.toString(Integer.parseInt(year) + 1911);
                            }else if(header == "allowance" || header == "invalid_allowance"){
                                // Allowance files take the year from the first four of eight
                                // digits after an underscore in the name: "X_12345678.xml" gives
                                // "1234". Without a match the current year is used.
                                Pattern pattern = Pattern.compile("_(\\d{4})(\\d{4})" + ".xml");
                                Matcher matcher = pattern.matcher(file.getName());
                                if(matcher.find()){
                                    year = matcher.group(1);
                                }else{
                                    year = EIFunctions.DateTime("yyyy");
                                }
                            }else{
                                year = EIFunctions.getXMLtagContext(file, "InvoiceDate").substring(0, 4);
                            }
                            FileRecord file_record = new FileRecord();
                            file_record.ChangeStatus(header, year, file.getName());
                        }catch(SQLException e){
                            err.DebugMsg(EIFunctions.DateTime(), "upload status " + e.getMessage());
                            // continue skips the move, so a file whose status could not be
                            // recorded stays in the source folder.
                            continue;
                        }
                        moveFile(file, save_path);
                    }
                }
            }
            client.logout();
            client.disconnect();
        }catch(IOException e){
            err.DebugMsg(EIFunctions.DateTime(), "upload fail " + e.getMessage());
        }finally{
            FTPClose(client, file_src);
        }
    }

    //檔案搬位置
    public boolean moveFile(File srcFile, String dest_path){
        // Allowance files go into a dated folder built from the eight digits after an underscore
        // in the name, or from today. Blank files go straight into dest_path. Other files reuse
        // the yyyy/MM/dd folders they sit in.
        if(srcFile.getPath().contains("allowance") || srcFile.getPath().contains("invalid_allowance")){
            Pattern pattern = Pattern.compile("_(\\d{8}).xml");
            Matcher matcher = pattern.matcher(srcFile.getName());
            String sTime = (matcher.find()) ? matcher.group(1) : EIFunctions.DateTime("yyyyMMdd");
            dest_path = FolderHandle(dest_path, sTime); 
        }else if(!srcFile.getPath().contains("blank")){
            // Slices the three parent directories just before the file name. A path ending
            // "YYYY/MM/DD/name.xml" gives "YYYYMMDD", which mirrors the layout FolderHandle
            // creates.
            int iLastPos = srcFile.getPath().lastIndexOf(File.separator);
            String sTime = srcFile.getPath().substring(iLastPos-10, iLastPos-6) + srcFile.getPath().substring(iLastPos-5, iLastPos-3) + srcFile.getPath().substring(iLastPos-2, iLastPos);
            dest_path = FolderHandle(dest_path, sTime);
        }
        // mkdir creates one level only. For blank files, dest_path's parent must already exist.
        File destDir = new File(dest_path);
        if(!destDir.exists()){
            try{
                destDir.mkdir();
            }catch(SecurityException se){
                err.DebugMsg(EIFunctions.DateTime(), "mkdir " + se.getMessage());
            }
        }

        Path src = srcFile.toPath();
        Path dest = new File(destDir, srcFile.getName()).toPath();
        try{
            // REPLACE_EXISTING lets a re-uploaded file overwrite an earlier archived copy.
            // Failures are logged and reported as false.
            Files.move(src, dest, StandardCopyOption.REPLACE_EXISTING);
            return true;
        }catch(IOException e){
            err.DebugMsg(EIFunctions.DateTime(), "file move " + e.getMessage());
            return false;
        }
    }

    //發票XML產生
    public void InvoiceXMLFileCreate(String sAction) throws UnsupportedEncodingException{
        // The name's time part is month, day, then the time without colons. For example,
        // "12:34:56" becomes the two-digit month and day followed by "123456", giving
        // C0401_<seller>_<number>_<that>.xml. invoice_date is passed as the yyyyMMdd time for the
        // folder and record.
        String ITime = month+day+ invoice_time.replace(":", "");
        String file_name = "C0401_" + seller_identifier + "_" + invoice_number + "_" + ITime + ".xml";
        String s = XMLForm(sAction);
        XMLFileCreate(s, file_name, xml_path+local_path, invoice_number, invoice_date);
    }

    private String URLSPConvert(String text){
        // '%' is encoded first so the '%' introduced by later replacements is not encoded again.
        // "a+b" becomes "a%2Bb", not "a%252Bb". Characters not listed, including non-ASCII ones,
        // pass through unchanged.
        text = text.replace("%", "%25");
        text = text.replace("+", "%2B");
        text = text.replace(" ", "%20");
        text = text.replace("/", "%2F");
        text = text.replace("?", "%3F");
        text = text.replace("#", "%23");
        text = text.replace("&", "%26");
        text = text.replace("=", "%3D");
        return text;
    }

    //手機條碼或自然人憑證檢查
    private boolean BCFormCheck(String barcode, String barcode_type){
        // The mobile type needs exactly 8 characters starting with '/'. The certificate type needs
        // 16: two uppercase A–Z letters then 14 digits, so "AB12345678901234" passes. Any other
        // type string returns false.
        if(barcode_type.equals("手機條碼")){
            if(barcode.length() != 8){
                return false;
            }else{
                if(barcode.charAt(0) != '/'){
                    return false;
                }else{
                    return true;
                }
            }
        }else if(barcode_type.equals("自然人憑證")){
            if(barcode.length() != 16){
                return false;
            }else{
                if(barcode.charAt(0) < 'A' || barcode.charAt(0) > 'Z'
                || barcode.charAt(1) < 'A' || barcode.charAt(1) > 'Z'){
                    return false;
                }else{
                    for(int index = 2; index < barcode.length(); index++){
                        if(barcode.charAt(index) < '0' || barcode.charAt(index) > '9'){
                            err.MsgCollect(CPCFormErr);
                            return false;
                        }
                    }
                    return true;
                }
            }
        }else{
            return false;
        }
    }

    //手機條碼/自然人憑證檢查
    public JSONObject fCheckVehicleFromEIIC(String sVehicleType, String sVehicleBarCode, String sPCode, String sTaxID){
        // Builds the query from the tax id (not encoded), barcode and pcode, then reads the whole
        // response as UTF-8. A "[]" response leaves the result empty. Network and parse failures
        // are printed and also return an empty object, so callers cannot tell them apart from
        // "[]".
        JSONObject oResult = new JSONObject();
        try{
            String sURL = sEIICCheckUrl + "cusid=" + sTaxID + "&"
                          + "carrierid=" + URLSPConvert(sVehicleBarCode) + "&"
                          + "pcode=" + URLSPConvert(sPCode);
            URL url = new URL(sURL);
            URLConnection con = url.openConnection();
            String sJSONResult = new String(con.getInputStream().readAllBytes(), encode);
            if(!sJSONResult.trim().equals("[]")){
                JSONParser parser = new JSONParser();
                oResult = ( JSONObject ) parser.parse (sJSONResult.trim());
            }
        }catch(UnknownHostException e){
            System.out.println("請確認網路連線是否正常!!");
        }catch(ConnectException e){
            System.out.println("已逾時!!請確認網路IP是否為固定IP!!");
        }catch(IOException e){
            System.out.println("未知錯誤");
        }catch(ParseException e){
            System.out.println("JSON轉換失敗");
        }

        return oResult;
    }

    public String getPrintMark(){
        return this.print_mark;
    }

    private String fDouble2String(double dValue){
        // "%f" gives six decimals, and trailing zeros and then the dot are trimmed. 2.5 becomes
        // "2.5" and 0.0 becomes "0". The loop stops once the dot is gone, so 100.0 becomes "100",
        // not "1".
        String sValue = String.format("%f", dValue);
        if(sValue.indexOf(".") != -1){
            while((sValue.charAt(sValue.length()-1) == '0' || sValue.charAt(sValue.length()-1) == '.') && sValue.indexOf(".") != -1){
                sValue = sValue.substring(0, sValue.length()-1);
            }
        }
        return sValue;
    } 
}
