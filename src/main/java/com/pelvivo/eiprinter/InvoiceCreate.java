/*
 * Builds one command string for a receipt printer from invoice data set on this object. The string
 * holds an electronic invoice, an allowance or void slip, or a plain receipt, written as
 * "&name:value#" control tokens and "&<text>#" text runs. Callers set the header, seller, buyer,
 * number and date fields first, then the setTotal* methods, then setItems, then setQRCreatr, and
 * finally create(). setItems reads the checked flags, and setQRCreatr needs the totals, item count
 * and first-item QR text that setItems leaves. create() reads printer settings, picks a layout by
 * action and printer type, and appends to invoiceFormat while moving the shared y_point cursor.
 */
package com.pelvivo.eiprinter;

import com.pelvivo.receiptpter.InvoiceQRCreater;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds all invoice fields as mutable state, so one instance serves one print job. The layout
 * methods rewrite invoiceHeader in place (test prefix, padding), and setQRCreatr may rewrite
 * buyerIdentifier.
 */
public class InvoiceCreate {

    /**
     * Page setup sequence that starts every positioned invoice layout. The _logo variant differs
     * only in its size token and is chosen only by createInvoiceFormat_QX3 when a logo is printed.
     */
    private final String invoiceInitial = "&init#&pagemode#&setunits#&invoicesize#";
    private final String invoiceInitial_logo = "&init#&pagemode#&setunits#&invoicesize_logo#";
    private final String allowanceInitial = "&init#&pagemode#&setunits#&allowancesize#";
    /**
     * Emitted by messageHandle right after end_of_page when a line's y passes height_limit, so
     * printing continues on a fresh page.
     */
    private final String nextpage = "&pagemode#&invoicesize#";
    /**
     * Vertical step between text lines in printer units. It is also the y at which a line lands
     * after a page break.
     */
    private final int spacing = 28;
    /**
     * Put in place of an empty buyer by setQRCreatr. SNBCreate, SNBBuyerIdCreate, BuyerCreate,
     * D0401BuyerNameCreate and invoiceCreatedTime all treat this value as "no buyer".
     */
    private final String defaultbuyer = "00000000";
    /**
     * Compared against aesKey by each invoice layout. On a match, the layout prefixes the header
     * with a test marker.
     */
    private final String default_aesKey = "BFF2AFE38265B1FC3BC4F3E90255EF3E";
    private final String invoprf = "電子發票證明聯";
    private final String invoprf_reprint = "補印";
    private final String invocieTail = "退貨憑電子發票證明聯正本辦理";
    private final String allowancePrf1 = "營業人銷貨退回、進貨退出或折讓";
    private final String allowancePrf1_epson_1 = "營業人銷貨退回";
    private final String allowancePrf1_epson_2 = "、進貨退出或折讓";
    private final String allowancePrf2 = "證明單";
    private final String allowancePrf3 = "作廢單";
    private final String allowanceTail = "簽收人: ";
    /**
     * Separator rows for receipts. The _kp247 variant is two dashes shorter and is used only when
     * the printer type is 5.
     */
    private final String Line = "----------------------------------\t";
    private final String Line_kp247 = "--------------------------------\t";
    private final String Receiptheader = "交易明細";
    private final String end_of_page = "&pmprint#";
    private final String invoiceCut = "&cut#";
    private final String cashdraw = "&cash#";
    private final String iniOfStandard = "&ini#";
    /**
     * Any y strictly greater than this makes messageHandle close the page and restart at spacing.
     */
    private final int height_limit = 0x247;
    /**
     * Maximum BIG5 byte width of an item name on a receipt, enforced through fStringTrim.
     */
    private final int width_limit = 34;
    private final String standard = "&standardmode#";
    /**
     * Shared vertical cursor. The allowance layout in create advances it, and messageHandle resets
     * it to spacing whenever it breaks a page.
     */
    private int y_point = 0;
    /**
     * Job type code. setAction maps "true" to "Y" and "false" to "". "A" and "IA" select an
     * allowance slip, "N" a plain receipt, and "R" or "S" add the reprint mark to the invoice
     * title.
     */
    public String action = "";
    public String invoiceFormat = "";
    public String invoiceHeader = "";
    public String allwanceHeader = "";
    public String invoiceWord = "";
    public String invoiceNum = "";
    public String random = "";
    public String aesKey = "";
    public final String chineseCode = "1";
    public final String QRencode = "UTF-8";
    /**
     * Byte cap, in QRencode, for the second QR payload. fillQRcode2 pads that payload to exactly
     * this many bytes.
     */
    public final int QRcode_size_limit = 0x85;
    public String year = "";
    public int month = 0;
    public String day = "";
    public String time = "";
    public String branch_num = "";
    public String POS_num = "";
    public String invoice_create_time = "";
    public String buyerIdentifier = "";
    public String buyerName = "";
    public String tel = "";
    public String serialNum = "";
    public String logo_path = "";
    public String inv_address = "";
    public String sCreditCardCheck = "";
    public String sRemark = "";
    public String sellerIdentifier = "";
    public String barcode = "";
    /**
     * Set by setItems. recieptcreate and setQRCreatr iterate over it or read its size, so it must
     * be set before either runs.
     */
    public List<Item> items;
    public List<Item> tax_items;
    public List<Item> tax_free_items;
    /**
     * Totals are derived from items in setItems unless the matching *_checked flag says the value
     * came from the input data.
     */
    long totalAmount = 0;
    int tax_total_sale = 0;
    int tax_free_total_sale = 0;
    int totalTax = 0;
    /**
     * Number of items written into either QR payload. setQRCreatr puts it into the first QR header
     * next to the full item count.
     */
    int qrCodeProductCount = 0;
    public InvoiceQRCreater create;
    /**
     * The first QR payload. setItems appends the first item's QR text here, and setQRCreatr then
     * rebuilds the field as header plus that text.
     */
    public String qrStrlist1 = "";
    /**
     * The second QR payload. It starts as "**" in setItems, collects further items, and is padded
     * by fillQRcode2.
     */
    public String qrStrlist2 = "";
    /**
     * True when the total was supplied by a setter. setItems then keeps the supplied value and
     * does not overwrite it with a sum.
     */
    public boolean totalAmount_checked = false;
    public boolean tax_total_sale_checked = false;
    public boolean tax_free_total_sale_checked = false;
    public boolean total_tax_checked = false;
    /**
     * Both flags are loaded from EiprinterData in create. If that lookup throws, they keep their
     * current values, which start as false and true.
     */
    private boolean isLogoPrint = false;
    private boolean isCashDraw = true;
    public ErrorHandle iv_err = new ErrorHandle();
    private EIsetting setting = new EIsetting();

    /**
     * Reformats a compact timestamp by position: chars 0-3, 4-5 and 6-7 become the date, index 8
     * is skipped as a separator, and 9-10, 11-12 and 13-14 become the time. Input shorter than 15
     * chars throws StringIndexOutOfBoundsException.
     */
    public InvoiceCreate(String time) {
        this.time = time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8) + " " + time.substring(9, 11) + ":" + time.substring(11, 13) + ":" + time.substring(13, 15);

    }

    /**
     * Uses the current clock time in the same "yyyy-MM-dd HH:mm:ss" shape that the other
     * constructor produces.
     */
    public InvoiceCreate() throws SQLException {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        this.time = dateFormat.format(date);
    }

    public long getTotalAmount() {
        return this.totalAmount;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public void setInvoiceCreateTime(String invoice_create_time) {
        this.invoice_create_time = invoice_create_time;
    }

    /**
     * Only "true" and "false" are translated. Any other code, such as "A", "N" or "S", is stored
     * as given, and a null argument throws NullPointerException.
     */
    public void setAction(String action) {
        this.action = action;
        if (action.equals("true")) {
            this.action = "Y";
        } else if (action.equals("false")) {
            this.action = "";
        }
    }

    /**
     * "IA" counts as an allowance too. It still differs from "A" in the title chosen by create and
     * createAllowanceFormat_kp247.
     */
    public boolean isAllowanceReceipt() {
        return (this.action.equals("A") || this.action.equals("IA"));
    }

    public void setAESKey(String str) {
        this.aesKey = str;
    }

    public void setInvoiceHeader(String str) {
        this.invoiceHeader = str;
    }

    public void setAllowanceHeader(String str) {
        this.allwanceHeader = str;
    }

    public void setBranchNum(String str) {
        this.branch_num = str;
    }

    public void setPOSNum(String str) {
        this.POS_num = str;
    }

    public void setTel(String str) {
        this.tel = str;
    }

    public void setSerialNum(String str) {
        this.serialNum = str;
    }

    public void setLogoPath(String str) {
        this.logo_path = str;
    }

    public void setInvAddress(String str) {
        this.inv_address = str;
    }

    public void setCreditCardCheck(String str) {
        this.sCreditCardCheck = str;
    }

    public void setRemark(String str) {
        this.sRemark = str;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setInvoiceWord(String str) {
        this.invoiceWord = str;
    }

    public void setInvoiceNum(String str) {
        this.invoiceNum = str;
    }

    public void setRandom(String str) {
        this.random = str;
    }

    public void setSeller(String str) {
        this.sellerIdentifier = str;
    }

    /**
     * Removes every space, so " 1234 5678" is stored as "12345678". CheckBuyerEmpty later parses
     * this value as an integer.
     */
    public void setBuyer(String str) {
        this.buyerIdentifier = str.replace(" ", "");
    }

    public String getBuyer() {
        return this.buyerIdentifier;
    }

    public void setBarCode(String str) {
        this.barcode = str;
    }

    /**
     * When checked, the string is parsed with Integer.valueOf, so non-numeric text throws
     * NumberFormatException. When not checked, str is ignored and setItems computes the total.
     * This method and the three that follow must run before setItems, because setItems reads the
     * flags they set.
     */
    public void setTotalAmount(String str, boolean checked) {
        if (checked == true) {
            this.iv_err.DebugMsg("", "Data.txt total amount checked");
            this.totalAmount = Integer.valueOf(str);
        }
        this.totalAmount_checked = checked;
    }

    public void setTaxTotalSale(String str, boolean checked) {
        if (checked == true) {
            this.iv_err.DebugMsg("", "Data.txt tax total sale checked");
            this.tax_total_sale = Integer.valueOf(str);
        }
        this.tax_total_sale_checked = checked;
    }

    public void setTaxFreeTotalSale(String str, boolean checked) {
        if (checked == true) {
            this.iv_err.DebugMsg("", "Data.txt tax free total sale checked");
            this.tax_free_total_sale = Integer.valueOf(str);
        }
        this.tax_free_total_sale_checked = checked;
    }

    public void setTotalTax(String str, boolean checked) {
        if (checked == true) {
            this.iv_err.DebugMsg("", "Data.txt total tax checked");
            this.totalTax = Integer.valueOf(str);
        }
        this.total_tax_checked = checked;
    }

    /**
     * Sums total, sale and tax over all items into doubles and rounds each sum once at the end.
     * For example, two items with total() of 10.4 give 20.8, which rounds to 21 rather than 10+10.
     * It also distributes item text between the two QR payloads and finishes the second one with
     * fillQRcode2.
     */
    public void setItems(List<Item> items) {
        double temp_totalAmount = 0;
        double temp_tax_free_total_sale = 0;
        double temp_tax_total_sale = 0;
        double temp_totalTax = 0;
        // Resets the second payload on each call. qrStrlist1 and qrCodeProductCount are not reset
        // here.
        qrStrlist2 = "**";
        this.items = items;
        for (Item item : items) {
            // A leading "-" in the name marks a tax-free item. An empty name makes substring throw
            // StringIndexOutOfBoundsException.
            String checker = item.name.substring(0, 1);
            if (totalAmount_checked == false) {
                temp_totalAmount += item.total();
            }
            if (checker.equals("-")) {
                if (tax_free_total_sale_checked == false) {
                    temp_tax_free_total_sale += item.sale();
                }
            } else {
                if (tax_total_sale_checked == false) {
                    temp_tax_total_sale += item.sale();
                }
            }
            if (total_tax_checked == false) {
                temp_totalTax += item.tax();
            }
            // First item goes into the first QR code, the rest into the second one while it fits
            if (qrCodeProductCount == 0) {
                try {
                    qrStrlist1 += item.toQRcode1Item();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                qrCodeProductCount++;
            } else {
                try {
                    // Adds an item only if its size still fits under the byte cap. A large item is
                    // skipped, but a smaller item later in the list can still be added and
                    // counted.
                    if ((qrStrlist2.getBytes(QRencode).length + item.size() < QRcode_size_limit)) {
                        qrStrlist2 += item.toInvoceString() + ":";
                        qrCodeProductCount++;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        }
        // Math.round on the double sum gives half-up rounding, for example 99.5 becomes 100. The
        // int casts below truncate nothing further, since the value is already whole.
        if (totalAmount_checked == false) {
            totalAmount = Math.round(temp_totalAmount);
        }
        if (tax_free_total_sale_checked == false) {
            tax_free_total_sale = (int) Math.round(temp_tax_free_total_sale);
        }
        if (tax_total_sale_checked == false) {
            tax_total_sale = (int) Math.round(temp_tax_total_sale);
        }
        if (total_tax_checked == false) {
            totalTax = (int) Math.round(temp_totalTax);
        }
        // Drops the trailing ":" left by the last appended item. When no item was appended, the
        // value is still just "**" and is kept.
        if (!(qrStrlist2.equals("**"))) {
            qrStrlist2 = qrStrlist2.substring(0, qrStrlist2.length() - 1);
        }
        // After this call, qrStrlist2 is exactly QRcode_size_limit bytes long.
        qrStrlist2 = fillQRcode2(qrStrlist2);

    }

    /**
     * First cuts the payload to at most 30 UTF-8 bytes without splitting a character
     * (cutStringUTF8). It then appends single-byte spaces until the length reaches
     * QRcode_size_limit. Since the cut value is at most 30 bytes, the result is always exactly the
     * limit. An encoding failure leaves the value as it was at that point.
     */
    private String fillQRcode2(String qrcode2) {
        try {
            if (qrcode2.getBytes(QRencode).length > 30) {
                qrcode2 = cutStringUTF8(qrcode2, 30);
            }
            while (qrcode2.getBytes(QRencode).length < QRcode_size_limit) {
                qrcode2 += " ";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return qrcode2;
    }

    /**
     * Stores the encoder and rebuilds qrStrlist1 as a fixed header plus the first item's text. The
     * header holds the invoice word and number, year, two-digit month, day, random code, two
     * 8-digit uppercase hex amounts, buyer id, seller id, the encoded value, then the QR item
     * count, total item count and chineseCode. Any exception is only printed, and qrStrlist1 then
     * keeps its previous value.
     */
    public void setQRCreatr(InvoiceQRCreater create) {
        this.create = create;
        String invoiceNumAndRandomCode = invoiceWord + invoiceNum + random;
        try {
            String encoded = this.create.encode(invoiceNumAndRandomCode, QRencode);
            long lTotalAmounWithOutTax = 0;
            // With no buyer, the untaxed field stays 0, giving "00000000", and the buyer becomes
            // defaultbuyer. That replacement then changes the output of SNBCreate, CheckBuyerEmpty
            // and the other buyer helpers.
            if (buyerIdentifier.equals("")) {
                buyerIdentifier = defaultbuyer;
            } else {
                // Example: totalAmount 1050 and totalTax 50 give 1000. That prints as "000003E8",
                // and the total prints as "0000041A".
                lTotalAmounWithOutTax = totalAmount - totalTax;
            }
            // items.size() requires setItems to have run first. The ":**********:" piece is a
            // fixed literal placed between the encoded value and the counts.
            qrStrlist1 = invoiceWord + invoiceNum + year + String.format("%02d", month) + day
                    + random + String.format("%08X", lTotalAmounWithOutTax) + String.format("%08X", totalAmount)
                    + buyerIdentifier + sellerIdentifier + encoded + ":**********:"
                    + String.valueOf(qrCodeProductCount) + ":" + String.valueOf(items.size()) + ":" + chineseCode + ":"
                    + qrStrlist1 + ":";

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * These overloads all route to messageHandle with an empty form. The short form also uses
     * charsize 0. Routing through messageHandle subjects every line to the page-break check.
     */
    private String invoiceLine(int x, int y, String msg) {
        return messageHandle(x, y, 0, "", msg);
    }

    private String invoiceLine(int x, int y, int charsize, String msg) {
        return messageHandle(x, y, charsize, "", msg);
    }

    /**
     * Goes through messageHandle_allowance_last, so this line is never moved to a new page.
     */
    private String invoiceLine_alst(int x, int y, int charsize, String msg) {
        return messageHandle_allowance_last(x, y, charsize, "", msg);
    }

    private String invoiceLine(int x, int y, int charsize, String form, String msg) {
        return messageHandle(x, y, charsize, form, msg);
    }

    /**
     * Places a code token, such as a barcode or QR payload from the *Create helpers, at an
     * absolute position. There is no page-break check.
     */
    private String invoiceCode(int x, int y, String code) {
        return "&posx:" + x + "#&posy:" + y + "#&" + code + "#";
    }

    /**
     * Used by the standard-mode layout, where content flows and is centred instead of placed at
     * coordinates.
     */
    private String invoiceCodeStandard(String code) {
        return "&aligncenter#&" + code + "#";
    }

    private String invoiceDoubleQRCodeStandard(String code1, String code2) {
        return "&aligncenter#&" + code1 + "#&" + code2 + "#";
    }

    /**
     * Produces "&posx:x#&posy:y#&charsize:n#", an optional "&form#", then "&<msg>#". If y exceeds
     * height_limit, the page is closed, a new one is set up, and the line is printed at y =
     * spacing.
     */
    private String messageHandle(int x, int y, int charsize, String form, String msg) {
        String message = "&posx:" + x + "#&posy:";
        // Only y_point is reset here. A caller that keeps its own local y counter continues from
        // its old value for its next line.
        if (yOverSize(y)) {
            y_point = spacing;
            y = spacing;
            message = end_of_page + nextpage + message;
        }

        message += y + "#";
        message += "&charsize:" + charsize + "#";
        if (!form.equals("")) {
            message += "&" + form + "#";
        }
        message += "&<" + msg + ">#";

        return message;
    }

    /**
     * Same token layout as messageHandle but without the height check, so the final allowance line
     * stays on the current page whatever its y.
     */
    private String messageHandle_allowance_last(int x, int y, int charsize, String form, String msg) {
        String message = "&posx:" + x + "#&posy:";

        message += y + "#";
        message += "&charsize:" + charsize + "#";
        if (!form.equals("")) {
            message += "&" + form + "#";
        }
        message += "&<" + msg + ">#";

        return message;
    }

    private boolean yOverSize(int y) {
        return height_limit < y;
    }

    /**
     * The "fail" strings returned by this and the other *Create helpers are printed as ordinary
     * text. Missing data therefore shows up on paper rather than as an exception.
     */
    private String InvoiceNumCreate() {
        if (invoiceWord.equals("") || invoiceNum.equals("")) {
            return "INC fail";
        }
        return invoiceWord + "-" + invoiceNum;
    }

    private String RandomCreate() {
        if (random.equals("")) {
            return "RC fail";
        }
        return "隨機碼:" + random;
    }

    private String TotalCreate() {
        return "總計:" + totalAmount;

    }

    /**
     * The seller must be set, otherwise "SNBC Fail" is returned. The buyer part is appended for
     * any buyer other than defaultbuyer, including an empty one when setQRCreatr has not run.
     */
    private String SNBCreate() {
        if (sellerIdentifier.equals("")) {
            return "SNBC Fail";
        }
        String str = "賣方" + sellerIdentifier;
        if (!buyerIdentifier.equals(defaultbuyer)) {
            str += "  買方" + buyerIdentifier;
        }
        return str;

    }

    /**
     * Receipt-style label lines. The buyer line comes back blank for defaultbuyer or an empty id,
     * so recieptcreate then prints an empty line.
     */
    private String SNBSellerIdCreate() {
        if (sellerIdentifier.equals("")) {
            return "SNBC Fail";
        }
        return "賣  方:" + sellerIdentifier;
    }

    private String SNBBuyerIdCreate() {
        if (buyerIdentifier.equals(defaultbuyer) || buyerIdentifier.equals("")) {
            return "";
        }
        return "買  方:" + buyerIdentifier;
    }

    private String BuyerNameCreate() {
        if (buyerName.equals("")) {
            return "";
        }
        return "買受人:" + buyerName;
    }

    /**
     * For the default buyer, the slip's buyer-name field shows the random code instead of a name.
     */
    private String D0401BuyerNameCreate() {
        if (buyerIdentifier.equals(defaultbuyer)) {
            return random;
        } else {
            return buyerName;
        }
    }

    /**
     * Returns an empty string for defaultbuyer, so the "買方統編" label prints with no value after it.
     */
    private String BuyerCreate() {
        if (buyerIdentifier.equals(defaultbuyer)) {
            return "";
        } else {
            return buyerIdentifier;
        }

    }

    /**
     * The "barcode:", "qrcode1:" and "qrcode2:" prefixes become the token names inside
     * invoiceCode's "&...#" wrapper.
     */
    private String BarCodeCreate() {
        if (barcode.equals("")) {
            return "BCC fail";
        }
        return "barcode:" + barcode;

    }

    /**
     * Besides building the token, this writes the raw first payload to standard output.
     */
    private String QRCODE1Create() {
        if (qrStrlist1.equals("")) {
            return "QRC1C fail";
        }
        // The two print calls add no newline, so the output runs on with whatever follows on the
        // console.
        System.out.print("qrString:");
        System.out.print(qrStrlist1);

        return "qrcode1:" + qrStrlist1;
    }

    /**
     * These printer-specific variants carry the same payload under a different token name. The
     * kp210 ones are used by createInvoiceFormat_kp210 and the kp247 ones by
     * createInvoiceFormat_kp247.
     */
    private String QRCODE1Create_kp210() {
        if (qrStrlist1.equals("")) {
            return "QRC1C fail";
        }
        return "qrcode1_kp210:" + qrStrlist1;
    }

    private String QRCODE1Create_kp247() {
        if (qrStrlist1.equals("")) {
            return "QRC1C fail";
        }
        return "qrcode1_kp247:" + qrStrlist1;
    }

    private String QRCODE2Create() {
        if (qrStrlist2.equals("")) {
            return "QRC2C fail";
        }
        return "qrcode2:" + qrStrlist2;
    }

    private String QRCODE2Create_kp210() {
        if (qrStrlist2.equals("")) {
            return "QRC2C fail";
        }
        return "qrcode2_kp210:" + qrStrlist2;
    }

    private String QRCODE2Create_kp247() {
        if (qrStrlist2.equals("")) {
            return "QRC2C fail";
        }
        return "qrcode2_kp247:" + qrStrlist2;
    }

    /**
     * Appends the format marker whenever the buyer is anything other than defaultbuyer. That
     * includes an empty buyer if setQRCreatr has not run.
     */
    private String invoiceCreatedTime() {
        String str = time;
        if (!buyerIdentifier.equals(defaultbuyer))
            str += "  格式25";
        return str;

    }

    /**
     * Prints the two-month period containing the month. Returns "DFC fail" if year or day is empty
     * or month is 0.
     */
    private String DateFormCreate() {
        if (year.equals("") || month == 0 || day.equals("")) {
            return "DFC fail";
        }
        String invMonStr = "";
        // Even month m gives (m-1)-(m), odd month gives (m)-(m+1). For example, both 3 and 4 give
        // "03-04", and 11 gives "11-12".
        if ((month % 2) == 0) {
            invMonStr = String.format("%02d-%02d", (month - 1), month);
        } else {
            invMonStr = String.format("%02d-%02d", month, (month + 1));
        }
        return year + "年" + invMonStr + "月";

    }

    /**
     * Blank fields still print, with nothing after their labels.
     */
    private String BranchPOSCreate() {
        return "店名:" + branch_num + " 機:" + POS_num + " 序:" + serialNum;

    }

    private String TelPhoneCreate() {
        return "電  話:" + tel;
    }

    private String InvAddressCreate() {
        return "地  址:" + inv_address;
    }

    /**
     * Receipt-mode lines carry no coordinates. Each run follows the last, and only the
     * "&nextline#" suffix moves down a row.
     */
    private String RecieptLine(int charsize, String form, String msg, boolean bNextLine) {
        String sReturn = "&charsize:" + charsize + "#&" + form + "#&<" + msg + ">#";
        if (bNextLine) {
            sReturn += "&nextline#";
        }
        return sReturn;
    }

    /**
     * The standard-mode variant sets the character type with char_standard instead of charsize. It
     * is used for printer type 5 and the kp247 layouts.
     */
    private String RecieptLineStandard(int chartype, String form, String msg, boolean bNextLine) {
        String sReturn = "&char_standard:" + chartype + "#&" + form + "#&<" + msg + ">#";
        if (bNextLine) {
            sReturn += "&nextline#";
        }
        return sReturn;
    }

    private String RecieptLine(int charsize, String msg) {
        return "&charsize:" + charsize + "#&<" + msg + ">#";
    }

    private String RecieptLineln(int charsize, String msg) {
        return "&charsize:" + charsize + "#&<" + msg + ">#&nextline#";
    }

    /**
     * Wraps text longer than 32 BIG5 bytes onto two lines and prefixes the second with
     * sAdditionalBlank. Shorter text stays on one line.
     */
    private String addressline(int charsize, String form, String msg, String sAdditionalBlank) {
        String message = "";
        String message1 = "";
        String message2 = "";
        try {
            // Byte length is measured in BIG5, where a Chinese character takes 2 bytes. Twenty
            // such characters are 40 bytes and therefore wrap.
            if (msg.getBytes("BIG5").length > 32) {
                // More than 32 characters are cut at character 32 without regard to bytes.
                if (msg.length() > 32) {
                    message1 = msg.substring(0, 32);
                    message2 = msg.substring(32);
                } else {
                    int count = 16;
                    while (true) {
                        String substring = msg.substring(0, count);
                        if (substring.getBytes("BIG5").length < 31) {
                            ++count;
                        } else {
                            break;
                        }
                    }
                    message1 = msg.substring(0, count);
                    message2 = msg.substring(count);
                }
                message += "&charsize:" + charsize + "#";
                if (!form.equals("")) {
                    message += "&" + form + "#";
                }
                message += "&<" + message1 + ">#&nextline#";
                message += "&charsize:" + charsize + "#";
                if (!form.equals("")) {
                    message += "&" + form + "#";
                }
                message += "&<" + sAdditionalBlank + message2 + ">#&nextline#";
            } else {
                message += "&charsize:" + charsize + "#";
                if (!form.equals("")) {
                    message += "&" + form + "#";
                }
                message += "&<" + msg + ">#&nextline#";
            }

        } catch (UnsupportedEncodingException e) {
            // If BIG5 is unavailable, the text is printed on one line and the form token is always
            // emitted, even when it is empty.
            return "&charsize:" + charsize + "#&" + form + "#&<" + msg + ">#&nextline#";
        }
        return message;
    }

    /**
     * invType 1 is used after an allowance slip and changes only the leading blank lines.
     * printType is the printer type from create and selects the leading tokens, field widths and
     * standard-mode variants. The steps append, in order: header, store and contact lines, buyer
     * lines, one or more rows per item, totals, credit card, tail, remark, and a final cut.
     */
    private String recieptcreate(int invType, int printType) {
        int iFloatPos = -1; // 讀不到設定時用自由格式, 同 create() 的預設
        try {
            iFloatPos = new EiprinterData().getFloatPos();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        String reciepitTemp = "";
        String sAdditionalBlank = "";

        // leading blank lines
        if (invType == 1) {
            // Types 2 and 4 get two blank lines after standard mode. Type 5 gets only the
            // standard-mode init. Others get one larger blank line.
            if (printType == 2 || printType == 4 || printType == 5) {
                if (printType == 5) {
                    reciepitTemp += iniOfStandard;
                } else {
                    reciepitTemp += standard;
                    reciepitTemp += RecieptLineln(0, "            ");
                    reciepitTemp += RecieptLineln(0, "            ");
                }
            } else {
                reciepitTemp += standard;
                reciepitTemp += RecieptLineln(1, "            ");
            }
        } else if (printType == 5) {
            reciepitTemp += iniOfStandard;
        }
        // Type 4 shifts every receipt line right by two spaces.
        if (printType == 4) {
            sAdditionalBlank = "  ";
        }

        // create reciept logo or receiptHeader
        reciepitTemp += RecieptLineln(0, "");
        // Two empty rows come before the logo or header in every case.
        reciepitTemp += RecieptLineln(0, "");

        // With a logo, the text header is not printed at all.
        if (isLogoPrint) {
            reciepitTemp += "&printlogo#";
        } else {
            if (printType == 5) {
                reciepitTemp += RecieptLineStandard(16, "aligncenter", invoiceHeader, true);
            } else {
                reciepitTemp += RecieptLineln(1, invoiceHeader);
            }
        }

        // create reciept receiptHeader
        if (printType == 5) {
            // The store, phone, address, date, seller, buyer and buyer-name lines that follow all
            // start with the same optional indent.
            reciepitTemp += RecieptLineStandard(16, "aligncenter", Receiptheader, true);
        } else {
            reciepitTemp += RecieptLineln(1, "            " + sAdditionalBlank + Receiptheader);
        }
        // create reciept BranchPOS
        reciepitTemp += "&alignleft#" + RecieptLineln(0, sAdditionalBlank + BranchPOSCreate());
        // create reciept Tel
        reciepitTemp += RecieptLineln(0, sAdditionalBlank + TelPhoneCreate());
        // create reciept Inv Address
        reciepitTemp += addressline(0, "", sAdditionalBlank + InvAddressCreate(), sAdditionalBlank);
        // create reciept Time
        reciepitTemp += RecieptLineln(0, sAdditionalBlank + "日  期:" + time);

        // SNBSellerIdCreate
        reciepitTemp += RecieptLineln(0, sAdditionalBlank + SNBSellerIdCreate());
        // SNBBuyerIdCreate
        reciepitTemp += RecieptLineln(0, sAdditionalBlank + SNBBuyerIdCreate());

        // BuyerNamePrint
        reciepitTemp += addressline(0, "", sAdditionalBlank + BuyerNameCreate(), sAdditionalBlank);

        // create reciept -----------------------
        reciepitTemp += RecieptLineln(0, sAdditionalBlank + Line);
        /*
         * items 印出
         */
        for (Item item : items) {
            // A leading "+" or "-" is a tax flag and is removed before the name is shown. Only "-"
            // is treated as tax-free below.
            String checker = item.name.substring(0, 1);
            String name = "";
            if (checker.equals("-") || checker.equals("+")) {
                name = item.name.substring(1);
            } else {
                name = item.name;
            }

            // Names are trimmed from the end until they fit width_limit BIG5 bytes. For example,
            // 20 two-byte characters become 17.
            name = fStringTrim(name, width_limit, "BIG5");
            reciepitTemp += RecieptLineln(0, sAdditionalBlank + name);
            String remark = "";
            // A remark is trimmed to 32 BIG5 bytes and printed in brackets on its own row under
            // the name.
            if (item.remark != null && !item.remark.isEmpty()) {
                remark = item.remark;
                remark = "(" + fStringTrim(remark, 32, "BIG5") + ")";
                reciepitTemp += RecieptLineln(0, sAdditionalBlank + remark);
            }
            // With no configured decimal count, numbers print without trailing zeros in fixed
            // widths: price 9, count 7, amount 13.
            if (iFloatPos == -1) // use default type
            {
                String sPrint;

                // fDouble2String gives "12.5" for 12.5 and "3" for 3.0. Longer text is cut to 9
                // characters, which can leave a bare trailing dot.
                sPrint = fDouble2String(item.price);
                // Example: "12345678.25" is cut to "12345678.", whose dot is last. The dot is then
                // dropped and the value is re-padded to 9 as " 12345678".
                if (sPrint.length() >= 9) {
                    sPrint = sPrint.substring(0, 9);
                }
                sPrint = String.format("%9s", sPrint);
                // 當該字元小數點為最後一格時，則過濾掉
                if (sPrint.indexOf(".") != -1 && sPrint.indexOf(".") == sPrint.length() - 1) {
                    sPrint = sPrint.substring(0, sPrint.length() - 1);
                    sPrint = String.format("%9s", sPrint);
                    reciepitTemp += RecieptLine(0, sPrint + "x");
                } else {
                    reciepitTemp += RecieptLine(0, sPrint + "x");
                }
                // The count uses the same cut-and-strip rule at width 7, with a leading space.
                sPrint = fDouble2String(item.count);
                if (sPrint.length() >= 7) {
                    sPrint = sPrint.substring(0, 7);
                }
                sPrint = String.format(" %7s", sPrint);
                // 當該字元小數點為最後一格時，則過濾掉
                if (sPrint.indexOf(".") != -1 && sPrint.indexOf(".") == sPrint.length() - 1) {
                    sPrint = sPrint.substring(0, sPrint.length() - 1);
                    sPrint = String.format(" %7s", sPrint);
                    reciepitTemp += RecieptLine(0, sPrint);
                } else {
                    reciepitTemp += RecieptLine(0, sPrint);
                }
                // The amount uses width 13. Only taxable items, those not starting with "-", get
                // the "TX" suffix.
                sPrint = fDouble2String(item.amount);
                if (checker.equals("-")) {
                    if (sPrint.length() >= 13) {
                        sPrint = sPrint.substring(0, 13);
                    }
                    sPrint = String.format(" %13s", sPrint);
                    // 當該字元小數點為最後一格時，則過濾掉
                    if (sPrint.indexOf(".") != -1 && sPrint.indexOf(".") == sPrint.length() - 1) {
                        sPrint = sPrint.substring(0, sPrint.length() - 1);
                        sPrint = String.format(" %13s", sPrint);
                        reciepitTemp += RecieptLineln(0, sPrint);
                    } else {
                        reciepitTemp += RecieptLineln(0, sPrint);
                    }
                } else {
                    if (sPrint.length() >= 13) {
                        sPrint = sPrint.substring(0, 13);
                    }
                    sPrint = String.format(" %13s", sPrint);
                    // 當該字元小數點為最後一格時，則過濾掉
                    if (sPrint.indexOf(".") != -1 && sPrint.indexOf(".") == sPrint.length() - 1) {
                        sPrint = sPrint.substring(0, sPrint.length() - 1);
                        sPrint = String.format(" %13s", sPrint);
                        reciepitTemp += RecieptLineln(0, sPrint + "TX");
                    } else {
                        reciepitTemp += RecieptLineln(0, sPrint + "TX");
                    }
                }
            } else {
                // With iFloatPos decimals, for example 2, a price of 12.5 prints as "    "
                // followed by "   12.50", padded to width 8.
                reciepitTemp += RecieptLine(0, String.format("    %8." + String.valueOf(iFloatPos) + "f", item.price));
                reciepitTemp += RecieptLine(0, "x");
                // Type 5 uses a narrower amount field, 9 instead of 10, to match its shorter
                // separator line.
                reciepitTemp += RecieptLine(0, String.format("  %5." + String.valueOf(iFloatPos) + "f", item.count));
                if (checker.equals("-")) {
                    if (printType == 5) {
                        reciepitTemp += RecieptLineln(0, String.format(" %9." + String.valueOf(iFloatPos) + "f", item.amount));
                    } else {
                        reciepitTemp += RecieptLineln(0, String.format("  %10." + String.valueOf(iFloatPos) + "f", item.amount));
                    }
                } else {
                    if (printType == 5) {
                        reciepitTemp += RecieptLineln(0, String.format(" %9." + String.valueOf(iFloatPos) + "fTX", item.amount));
                    } else {
                        reciepitTemp += RecieptLineln(0, String.format("  %10." + String.valueOf(iFloatPos) + "fTX", item.amount));
                    }
                }

            }
        }
        // totalAmount is a long, so the string has no decimals.
        String sPrint = fDouble2String(totalAmount);
        // Type 5 right-aligns "$" plus the value in 11 characters, and other types use 13.
        if (printType == 5) {
            reciepitTemp += RecieptLineln(0, Line_kp247);
            reciepitTemp += RecieptLineln(0, sAdditionalBlank + String.format("總計                 %11s", "$" + sPrint));
            // The tax breakdown prints for allowance slips, labelled untaxed. It also prints for
            // invoices with a buyer id, labelled taxable. Otherwise only the total appears.
            if (isAllowanceReceipt()) {
                reciepitTemp += RecieptLineln(0, sAdditionalBlank + String.format("未稅銷售額:          %11s", "$" + tax_total_sale));
                reciepitTemp += RecieptLineln(0, sAdditionalBlank + String.format("免稅銷售額:          %11s", "$" + tax_free_total_sale));
                reciepitTemp += RecieptLineln(0, sAdditionalBlank + String.format("稅額                 %11s", "$" + totalTax));
            } else if (!CheckBuyerEmpty()) {
                // CheckBuyerEmpty parses the buyer id as an integer, so a non-numeric id throws
                // NumberFormatException here.
                reciepitTemp += RecieptLineln(0, sAdditionalBlank + String.format("應稅銷售額:          %11s", "$" + tax_total_sale));
                reciepitTemp += RecieptLineln(0, sAdditionalBlank + String.format("免稅銷售額:          %11s", "$" + tax_free_total_sale));
                reciepitTemp += RecieptLineln(0, sAdditionalBlank + String.format("稅額                 %11s", "$" + totalTax));
            }
        } else {
            reciepitTemp += RecieptLineln(0, sAdditionalBlank + Line);
            reciepitTemp += RecieptLineln(0, sAdditionalBlank + String.format("總計                 %13s", "$" + sPrint));
            if (isAllowanceReceipt()) {
                reciepitTemp += RecieptLineln(0, sAdditionalBlank + String.format("未稅銷售額:          %13s", "$" + tax_total_sale));
                reciepitTemp += RecieptLineln(0, sAdditionalBlank + String.format("免稅銷售額:          %13s", "$" + tax_free_total_sale));
                reciepitTemp += RecieptLineln(0, sAdditionalBlank + String.format("稅額                 %13s", "$" + totalTax));
            } else if (!CheckBuyerEmpty()) {
                reciepitTemp += RecieptLineln(0, sAdditionalBlank + String.format("應稅銷售額:          %13s", "$" + tax_total_sale));
                reciepitTemp += RecieptLineln(0, sAdditionalBlank + String.format("免稅銷售額:          %13s", "$" + tax_free_total_sale));
                reciepitTemp += RecieptLineln(0, sAdditionalBlank + String.format("稅額                 %13s", "$" + totalTax));
            }
        }
        // "%4S" upper-cases the value and right-aligns it in four characters.
        if (!fCheckCreditCarEmpty()) {
            // The credit-card text is not cut, so a longer value is printed in full.
            reciepitTemp += RecieptLineln(0, sAdditionalBlank + String.format("信用卡末四碼：               %4S", sCreditCardCheck));
        }

        // Allowance slips end with a signature label followed by four empty rows for signing.
        // Other documents end with the return-policy line.
        if (isAllowanceReceipt()) {
            reciepitTemp += RecieptLineln(17, allowanceTail);
            reciepitTemp += RecieptLineln(0, "");
            reciepitTemp += RecieptLineln(0, "");
            reciepitTemp += RecieptLineln(0, "");
            reciepitTemp += RecieptLineln(0, "");
        } else {
            reciepitTemp += RecieptLineln(0, sAdditionalBlank + invocieTail);
        }

        // A remark is cut to its first 15 characters.
        if (!fCheckRemarkEmpty()) {
            if (sRemark.length() > 15) {
                reciepitTemp += RecieptLineln(0, "備註：" + sRemark.substring(0, 15));
            } else {
                reciepitTemp += RecieptLineln(0, "備註：" + sRemark);
            }

        }

        // Every receipt ends with a cut token, so an invoice plus receipt yields two separate
        // slips.
        reciepitTemp += invoiceCut;

        return reciepitTemp;
    }

    /**
     * Entry point that returns the full printer string. Allowance actions build the slip and then
     * a receipt. "N" returns a receipt only. Any other action builds the invoice layout for the
     * printer type, then chooses what follows by buyer presence and print_mark.
     */
    public String create(String print_mark) {
        // These defaults stand if the settings lookup throws: receipt printing on, printer type 0,
        // and the logo and cash-drawer flags left as they were.
        boolean isReceiptPrint = true;
        int printerType = 0;
        try {
            EiprinterData EIdata = new EiprinterData();
            isLogoPrint = EIdata.getlogo();
            isReceiptPrint = EIdata.getReceiptPrint();
            isCashDraw = EIdata.getCashDraw();
            printerType = EIdata.getPrinterType();
            // Printer type 3 never prints a logo, whatever the stored setting.
            if (printerType == 3) // logo disabled for this printer type
            {
                isLogoPrint = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Allowance path. The positioned layout (types other than 5) places lines at explicit y
        // values through y_point and may break pages.
        if (isAllowanceReceipt()) {
            // This value is overwritten by startY further down before any line is placed.
            y_point = 150;
            invoiceFormat = allowanceInitial;
            if (isCashDraw) {
                invoiceFormat = cashdraw + allowanceInitial;
            }
            // Per-printer top margin and left shift. Unknown types, and type 5, keep 0 and 0.
            int startY = 0;
            int x_adjust = 0;
            switch (printerType) {
                case 0:
                    startY = 24;
                    x_adjust = 20;
                    break;
                case 1: // QX3
                    startY = 40;
                    x_adjust = 12;
                    break;
                case 2: // EPSON
                    startY = 72;
                    x_adjust = 20;
                    break;
                case 3:
                    startY = 12;
                    x_adjust = 8;
                    break;
                case 4: // KP210
                    startY = 0;
                    x_adjust = 12;
                    break;
                default:

                    break;
            }

            // Type 5 uses the flowing standard-mode layout instead of coordinates.
            if (printerType != 5) {
                if (isLogoPrint) {
                    invoiceFormat += "&posy:" + startY + "#";
                    invoiceFormat += "&printlogo#";
                    // For types 0 and 3, and any other type outside 1, 2 and 4, the logo reserves
                    // 24 + 3*28 = 108 units before the title.
                    if (printerType != 1 && printerType != 2 && printerType != 4) {
                        startY += 24;
                        startY += (spacing * 3);
                    }
                } else {
                    // The reference string has 17 letters. A 5-letter header gives iPadLen 6,
                    // padLeft to 17 (12 leading spaces), then padRight to 23 (6 trailing). At 17
                    // letters or more, the padding is zero or negative and iStartPos is 0.
                    int iMaxLen = fGetUnicodeLength("一二三四五六七八九十一二三四五六七");
                    int iHeaderLen = fGetUnicodeLength(invoiceHeader);
                    int iPadLen = (iMaxLen - iHeaderLen) / 2;
                    // fGetUnicodeLength counts only letters, so digits, spaces and punctuation in
                    // the header do not count toward the 17.
                    int iStartPos = (iHeaderLen >= iMaxLen) ? 0 : 0 + x_adjust;
                    iHeaderLen += iPadLen * 2;
                    invoiceHeader = padLeft(invoiceHeader, iHeaderLen);
                    iHeaderLen += iPadLen;
                    invoiceHeader = padRight(invoiceHeader, iHeaderLen);

                    // The header is drawn in charsize 1 at startY. The title that follows moves
                    // down by a per-printer amount.
                    invoiceFormat += invoiceLine(iStartPos, startY, 1, invoiceHeader);

                    if (printerType == 1) {
                        startY += (spacing * 2);
                    } else if (printerType == 2 || printerType == 4) {
                        startY += 48;
                    } else {
                        startY += (spacing * 3);
                    }

                }

                // "A" takes allowancePrf2 and any other allowance action, in practice "IA", takes
                // allowancePrf3.
                String titlePrf2 = (action.equals("A")) ? allowancePrf2 : allowancePrf3;
                // The first title line goes through the same centring arithmetic as the header.
                // Type 2 starts one spacing lower, and types 4 and beyond use charsize 2.
                int iMaxLen = fGetUnicodeLength("一二三四五六七八九十一二三四五六七");
                int iHeaderLen = fGetUnicodeLength(allowancePrf1);
                int iPadLen = (iMaxLen - iHeaderLen) / 2;
                int iStartPos = (iHeaderLen >= iMaxLen) ? 0 : 0 + x_adjust;
                iHeaderLen += iPadLen * 2;
                String sTemp1 = padLeft(allowancePrf1, iHeaderLen);
                iHeaderLen += iPadLen;
                sTemp1 = padRight(sTemp1, iHeaderLen);

                // From here on, y_point is the single cursor for the slip. messageHandle may reset
                // it to spacing if a line passes the page height.
                y_point = startY;
                // Type 1 keeps charsize 1 at the centred x. Every branch then advances 2*28 = 56
                // units.
                if (printerType == 1) {
                    invoiceFormat += invoiceLine(iStartPos, y_point, 1, sTemp1);
                    y_point += (spacing * 2);
                } else if (printerType == 2) {
                    // Type 2 shifts the first title line down by one extra spacing before
                    // printing.
                    y_point += spacing;
                    invoiceFormat += invoiceLine(iStartPos, y_point, 1, sTemp1);
                    y_point += (spacing * 2);
                } else if (printerType == 2 || printerType == 4) {
                    invoiceFormat += invoiceLine(iStartPos, y_point, 2, sTemp1);
                    y_point += (spacing * 2);
                } else {
                    invoiceFormat += invoiceLine(0, y_point, 2, "font:16", sTemp1);
                    y_point += (spacing * 2);
                }

                iMaxLen = fGetUnicodeLength("一二三四五六七八九十一二三四五六七");
                iHeaderLen = fGetUnicodeLength(titlePrf2);
                iPadLen = (iMaxLen - iHeaderLen) / 2;
                iStartPos = (iHeaderLen >= iMaxLen) ? 0 : 0 + x_adjust;
                iHeaderLen += iPadLen * 2;
                sTemp1 = padLeft(titlePrf2, iHeaderLen);
                iHeaderLen += iPadLen;
                sTemp1 = padRight(sTemp1, iHeaderLen);

                if (printerType == 1) {
                    invoiceFormat += invoiceLine(0, y_point, 1, sTemp1);
                    y_point += (spacing * 2);
                } else if (printerType == 2) {
                    invoiceFormat += invoiceLine(0, y_point, 1, sTemp1);
                    y_point += (spacing * 2);
                } else if (printerType == 2 || printerType == 4) {
                    invoiceFormat += invoiceLine(0, y_point, 2, sTemp1);
                    y_point += (spacing * 2);
                } else {
                    invoiceFormat += invoiceLine(0, y_point, 2, "font:16", sTemp1);
                    y_point += (spacing * 2);
                }
                // Prints the date part of time, its first 10 characters, in bold.
                invoiceFormat += invoiceLine(75, y_point, 17, "bold", time.substring(0, 10));
                // The y_point += spacing inside the argument runs first, so each blank line sits
                // 28 below the previous one.
                invoiceFormat += invoiceLine(75, y_point += spacing, 0, "font:0", ""); // blank line
                invoiceFormat += invoiceLine(75, y_point += spacing, 0, "font:0", ""); // blank line
                // Compound assignment narrows the double back to int. Here 28*1.5 is exactly 42.
                invoiceFormat += invoiceLine(0, y_point += (spacing * 1.5), 0, "font:0", "賣方統編: " + sellerIdentifier);
                // fPrintAllwanceHeader advances its own copy of y_point, so the next line advances
                // the shared cursor by the same total itself.
                invoiceFormat += fPrintAllwanceHeader(allwanceHeader, y_point, spacing);
                // One row is assumed per 12 characters, plus one. A 20-character header gives
                // iTimes 1, an advance of 42*2 = 84, and two printed rows.
                int iTimes = allwanceHeader.length() / 12;
                y_point += (spacing * 1.5) * (iTimes + 1);
                invoiceFormat += invoiceLine(0, y_point += (spacing * 1.5), 0, "font:8", "發票開立日期: " + fAllowanceString2Date(invoice_create_time));
                invoiceFormat += invoiceLine(0, y_point += (spacing * 1.5), 0, "font:8", InvoiceNumCreate());

                invoiceFormat += invoiceLine(0, y_point += (spacing * 1.5), 0, "font:0", "買方統編: " + BuyerCreate());
                // The last line uses the no-break variant, so it stays on the current page.
                invoiceFormat += invoiceLine_alst(0, y_point += (spacing * 1.5), 0, "買方名稱: " + D0401BuyerNameCreate());
                // The slip page is closed before the receipt is appended in receipt mode.
                invoiceFormat += end_of_page;

                iv_err.DebugMsg("", invoiceFormat);
                // Always appends a receipt, even when receipt printing is switched off in
                // settings.
                return invoiceFormat + recieptcreate(1, printerType);
            } else { //for kp247
                // Type 5 rebuilds invoiceFormat from scratch in standard mode and so does not use
                // y_point.
                createAllowanceFormat_kp247();
                return invoiceFormat + recieptcreate(1, printerType);
            }

        } else if (action.equals("N")) {
            // A receipt only, with no invoice page and no cash-drawer token.
            return recieptcreate(0, printerType);
        } else {
            // The invoice layout depends on the printer type. Types 0 and 2 share one layout, type
            // 2 with its extra top margin, and type 3 uses smaller offsets. An unknown type builds
            // nothing here, leaving invoiceFormat as it was.
            switch (printerType) {
                case 0:
                    createInvoiceFormat(20, 24, false);
                    break;
                case 1: // QX3
                    createInvoiceFormat_QX3();
                    break;
                case 2: // EPSON
                    createInvoiceFormat(20, 24, true);
                    break;
                case 3:
                    createInvoiceFormat(8, 12, false);
                    break;
                case 4: // for KP210
                    createInvoiceFormat_kp210();
                    break;
                case 5: //for KP247
                    // Case 5 has no break and runs into default, which only breaks, so the effect
                    // is the same.
                    createInvoiceFormat_kp247();
                default:

                    break;
            }
            // For an empty or zero buyer, print_mark must be "Y" for anything to print. Otherwise
            // only the cash-drawer token is returned.
            if (CheckBuyerEmpty()) {
                // 有打空字串則只印發票
                if (print_mark.equals("Y")) // 收據需要印
                {
                    if (action.equals("Y")) // 收據需要印
                    {
                        iv_err.DebugMsg("", "with Receipt printmark Y action: " + action);
                        // Action "Y" adds a receipt only when receipt printing is enabled. Action
                        // "S" below always adds one.
                        return invoiceFormat + invoiceCut + ((isReceiptPrint) ? recieptcreate(0, printerType) : "");
                    } else if (action.equals("S")) // 補印發票
                    {
                        return invoiceFormat + invoiceCut + recieptcreate(0, printerType);
                    } else {
                        iv_err.DebugMsg("", "Invoice only printmark Y action: " + action);
                        return invoiceFormat + invoiceCut;
                    }
                } else // 收據不需要印
                {
                    // This token is returned even when isCashDraw is false.
                    return cashdraw;
                }
            } else {
                // 有帶統編則印發票+明細
                if (printerType == 5) //for KP247 waste a line
                {
                    // With a buyer id, the invoice is always followed by its receipt, whatever
                    // print_mark or the receipt setting says.
                    return invoiceFormat + "&nextline#" + recieptcreate(0, printerType);
                } else {
                    return invoiceFormat + recieptcreate(0, printerType);
                }
            }
        }
    }

    /**
     * An empty id counts as no buyer. Any id whose integer value is 0 also counts, so the all-zero
     * default buyer does too.
     */
    private boolean CheckBuyerEmpty() {
        if (buyerIdentifier.equals("")) {
            return true;
        } else if (Integer.valueOf(buyerIdentifier) == 0) {
            // Integer.valueOf throws NumberFormatException for non-digit ids or values beyond the
            // int range.
            return true;
        } else {
            return false;
        }
    }

    private boolean fCheckCreditCarEmpty() {
        if (sCreditCardCheck.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean fCheckRemarkEmpty() {
        if (sRemark.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    public String getTime() {
        return time;
    }

    /**
     * Positioned invoice layout shared by types 0, 2 and 3. x_adjust shifts every column and
     * y_adjust lowers the title. isEpson adds 48 to the header's top. The tail of the slip uses a
     * fixed vertical sequence of offsets.
     */
    private void createInvoiceFormat(int x_adjust, int y_adjust, boolean isEpson) {
        // With y_adjust 24, the rows land at y 128 (title), 184 (period), 240 (number), 268 (time)
        // and 296 (random and total). They continue at 324 (ids), 368 (barcode), 392 (both QR
        // codes) and 580 (store line).
        int x_postion = 26;
        int y_postion = 104;
        int len17Char = 56;
        int len1Char = 28;
        int lenBarcode = 8;
        int lenQRCode = 180;
        int lenSpacing = 16;
        int lineCap = 8;

        // Set for messageHandle's cursor. The rows below use y_postion.
        y_point = 304;
        invoiceFormat = invoiceInitial;
        if (isCashDraw) {
            invoiceFormat = cashdraw + invoiceInitial;
        }
        // The test marker is prepended each time a layout runs, so invoiceHeader keeps it
        // afterwards.
        if (aesKey.equals(default_aesKey)) // test mode
        {
            invoiceHeader = "測試用" + invoiceHeader;
        }
        // The header's y is independent of y_postion, so a logo or header never pushes the rest of
        // the slip down.
        int startY = 0 + y_adjust;
        if (isEpson) {
            startY += 48;
        }
        if (isLogoPrint) {
            invoiceFormat += "&posy:" + startY + "#";
            invoiceFormat += "&printlogo#";
        } else {
            int iMaxLen = fGetUnicodeLength("一二三四五六七八九十一二三四五六七");
            int iHeaderLen = fGetUnicodeLength(invoiceHeader);
            int iPadLen = (iMaxLen - iHeaderLen) / 2;
            int iStartPos = (iHeaderLen >= iMaxLen) ? 0 : 0 + x_adjust;
            iHeaderLen += iPadLen * 2;
            invoiceHeader = padLeft(invoiceHeader, iHeaderLen);
            iHeaderLen += iPadLen;
            invoiceHeader = padRight(invoiceHeader, iHeaderLen);

            invoiceFormat += invoiceLine(iStartPos, startY, 1, invoiceHeader);
        }

        // Reprints start the title at x_adjust, without the column offset, and put the reprint
        // mark 335 units to the right in charsize 1.
        if (action.equals("R") || action.equals("S")) {
            invoiceFormat += invoiceLine(0 + x_adjust, y_postion += y_adjust, 17, "bold", invoprf);
            invoiceFormat += invoiceLine(0 + x_adjust + 335, y_postion, 1, invoprf_reprint);
        } else {
            invoiceFormat += invoiceLine(0 + x_adjust + x_postion, y_postion += y_adjust, 17, "bold", invoprf);
        }
        // The period and the number are indented a further 24 and 36 units and printed in the
        // larger bold size 17.
        invoiceFormat += invoiceLine(24 + x_adjust + x_postion, y_postion += len17Char, 17, "bold", DateFormCreate());

        invoiceFormat += invoiceLine(36 + x_adjust + x_postion, y_postion += len17Char, 17, "bold", InvoiceNumCreate());
        invoiceFormat += invoiceLine(0 + x_adjust + x_postion, y_postion += len1Char, 0, "normal", invoiceCreatedTime());
        invoiceFormat += invoiceLine(0 + x_adjust + x_postion, y_postion += len1Char, RandomCreate());
        // The total shares the random code's row, 164 units to the right.
        invoiceFormat += invoiceLine(0 + x_adjust + x_postion + 138 + 26, y_postion, TotalCreate());
        invoiceFormat += invoiceLine(0 + x_adjust + x_postion, y_postion += len1Char, SNBCreate());

        // The barcode sits 44 units below the ids row, and the QR codes sit 24 units below the
        // barcode.
        invoiceFormat += invoiceCode(0 + x_adjust + x_postion, y_postion += (len1Char + lenSpacing), BarCodeCreate());
        invoiceFormat += invoiceCode(0 + x_adjust + x_postion, y_postion += (lenBarcode + lenSpacing), QRCODE1Create());
        // The second QR code shares the first one's row, 187 units to the right.
        invoiceFormat += invoiceCode(0 + x_adjust + x_postion + 187, y_postion, QRCODE2Create());
        // The store line sits 188 units below the QR row (180 for the codes plus 8), and the page
        // is then closed.
        invoiceFormat += invoiceLine(-8 + x_adjust, y_postion += (lenQRCode + lineCap), BranchPOSCreate()) + end_of_page;

    }

    /**
     * Variant of createInvoiceFormat with fixed offsets, a logo-specific init, and rows that shift
     * only when a text header is printed.
     */
    private void createInvoiceFormat_QX3() {
        // Customized for QX3;
        int x_adjust = 12;
        // This stays 0 with a logo, so the title prints at y 40 right under the logo.
        int y_adjust = 0;
        int x_postion = 26;
        int y_postion = 40;
        int len17Char = 56;
        int len1Char = 28;
        int lenBarcode = 8;
        int lenQRCode = 180;
        int lenSpacing = 16;
        int lineCap = 8;

        y_point = 304;
        // The logo init variant is chosen only here.
        if (isLogoPrint) {
            invoiceFormat = invoiceInitial_logo;
            if (isCashDraw) {
                invoiceFormat = cashdraw + invoiceInitial_logo;
            }
        } else {
            invoiceFormat = invoiceInitial;
            if (isCashDraw) {
                invoiceFormat = cashdraw + invoiceInitial;
            }
        }
        if (aesKey.equals(default_aesKey)) // test mode
        {
            invoiceHeader = "測試用" + invoiceHeader;
        }
        // Used only as the logo's y. The text header is drawn at y_postion 40.
        int startY = 5;
        if (isLogoPrint) {
            invoiceFormat += "&posy:" + startY + "#";
            invoiceFormat += "&printlogo#";
        } else {
            int iMaxLen = fGetUnicodeLength("一二三四五六七八九十一二三四五六七");
            int iHeaderLen = fGetUnicodeLength(invoiceHeader);
            int iPadLen = (iMaxLen - iHeaderLen) / 2;
            int iStartPos = (iHeaderLen >= iMaxLen) ? 0 : 0 + x_adjust;
            iHeaderLen += iPadLen * 2;
            invoiceHeader = padLeft(invoiceHeader, iHeaderLen);
            iHeaderLen += iPadLen;
            invoiceHeader = padRight(invoiceHeader, iHeaderLen);

            // A text header takes the row at 40, and y_adjust 48 then puts the title at 88.
            invoiceFormat += invoiceLine(iStartPos, y_postion, 1, invoiceHeader);
            y_adjust = 48;
        }

        // From the title down, the rows follow the same offsets as createInvoiceFormat: +56, +56,
        // +28, +28, +28, +44, +24 and +188.
        if (action.equals("R") || action.equals("S")) {
            invoiceFormat += invoiceLine(0 + x_adjust, y_postion += y_adjust, 17, "bold", invoprf);
            invoiceFormat += invoiceLine(0 + x_adjust + 335, y_postion, 1, invoprf_reprint);
        } else {
            invoiceFormat += invoiceLine(0 + x_adjust + x_postion, y_postion += y_adjust, 17, "bold", invoprf);
        }
        invoiceFormat += invoiceLine(24 + x_adjust + x_postion, y_postion += len17Char, 17, "bold", DateFormCreate());

        invoiceFormat += invoiceLine(36 + x_adjust + x_postion, y_postion += len17Char, 17, "bold", InvoiceNumCreate());
        invoiceFormat += invoiceLine(0 + x_adjust + x_postion, y_postion += len1Char, 0, "normal", invoiceCreatedTime());
        invoiceFormat += invoiceLine(0 + x_adjust + x_postion, y_postion += len1Char, RandomCreate());
        invoiceFormat += invoiceLine(0 + x_adjust + x_postion + 138 + 26, y_postion, TotalCreate());
        invoiceFormat += invoiceLine(0 + x_adjust + x_postion, y_postion += len1Char, SNBCreate());

        invoiceFormat += invoiceCode(0 + x_adjust + x_postion, y_postion += (len1Char + lenSpacing), BarCodeCreate());
        invoiceFormat += invoiceCode(0 + x_adjust + x_postion, y_postion += (lenBarcode + lenSpacing), QRCODE1Create());
        invoiceFormat += invoiceCode(0 + x_adjust + x_postion + 187, y_postion, QRCODE2Create());
        invoiceFormat += invoiceLine(-8 + x_adjust, y_postion += (lenQRCode + lineCap), BranchPOSCreate()) + end_of_page;

    }

    /**
     * Variant with a wider left shift of 32, a shorter QR height of 144, extra space above the
     * barcode, and printer-specific QR token names.
     */
    private void createInvoiceFormat_kp210() {
        // Customized for KP210;
        int x_adjust = 32;
        int y_adjust = 5;
        int x_postion = 26;
        int y_postion = 72;
        int len17Char = 56;
        int len1Char = 28;
        int lenBarcode = 8;
        int lenQRCode = 144;
        int lenSpacing = 16;
        int lineCap = 8;

        y_point = 304;

        invoiceFormat = invoiceInitial;
        if (isCashDraw) {
            invoiceFormat = cashdraw + invoiceInitial;
        }
        if (aesKey.equals(default_aesKey)) // test mode
        {
            invoiceHeader = "測試用" + invoiceHeader;
        }
        int startY = 0 + y_adjust;
        // With a logo, the title starts at y 0. Without a logo, it starts at 72 + 5 = 77, below
        // the text header drawn at 5.
        if (isLogoPrint) {
            invoiceFormat += "&posy:" + startY + "#";
            invoiceFormat += "&printlogo#";
            // Unlike the other layouts, the gap after the number here is 56, not 28.
            y_postion = 0;
        } else {
            int iMaxLen = fGetUnicodeLength("一二三四五六七八九十一二三四五六七");
            int iHeaderLen = fGetUnicodeLength(invoiceHeader);
            int iPadLen = (iMaxLen - iHeaderLen) / 2;
            int iStartPos = (iHeaderLen >= iMaxLen) ? 0 : 0 + x_adjust;
            iHeaderLen += iPadLen * 2;
            invoiceHeader = padLeft(invoiceHeader, iHeaderLen);
            iHeaderLen += iPadLen;
            invoiceHeader = padRight(invoiceHeader, iHeaderLen);

            invoiceFormat += invoiceLine(iStartPos, startY, 1, invoiceHeader);
            // The title line uses y_postion without a further increment.
            y_postion += y_adjust;
        }

        if (action.equals("R") || action.equals("S")) {
            invoiceFormat += invoiceLine(0 + x_adjust, y_postion, 17, "bold", invoprf);
            invoiceFormat += invoiceLine(0 + x_adjust + 335, y_postion, 1, invoprf_reprint);
        } else {
            invoiceFormat += invoiceLine(0 + x_adjust + x_postion, y_postion, 17, "bold", invoprf);
        }
        invoiceFormat += invoiceLine(24 + x_adjust + x_postion, y_postion += len17Char, 17, "bold", DateFormCreate());

        invoiceFormat += invoiceLine(36 + x_adjust + x_postion, y_postion += len17Char, 17, "bold", InvoiceNumCreate());
        invoiceFormat += invoiceLine(0 + x_adjust + x_postion, y_postion += len17Char, 0, "normal", invoiceCreatedTime());
        invoiceFormat += invoiceLine(0 + x_adjust + x_postion, y_postion += len1Char, RandomCreate());
        invoiceFormat += invoiceLine(0 + x_adjust + x_postion + 138 + 26, y_postion, TotalCreate());
        invoiceFormat += invoiceLine(0 + x_adjust + x_postion, y_postion += len1Char, SNBCreate());

        // An extra 20 units lies between the ids row and the barcode compared with the other
        // layouts.
        invoiceFormat += invoiceCode(0 + x_adjust + x_postion, y_postion += (len1Char + (lenSpacing + 20)), BarCodeCreate());
        invoiceFormat += invoiceCode(0 + x_adjust + x_postion, y_postion += (lenBarcode + lenSpacing), QRCODE1Create_kp210());
        invoiceFormat += invoiceCode(0 + x_adjust + x_postion + 187, y_postion, QRCODE2Create_kp210());
        invoiceFormat += invoiceLine(-8 + x_adjust, y_postion += (lenQRCode + lineCap), BranchPOSCreate());
        invoiceFormat += invoiceLine(-8 + x_adjust, y_postion += 4, "") + end_of_page;

    }

    /**
     * Standard-mode allowance slip built as flowing centred or left-aligned lines. iniOfStandard
     * tokens between lines return the printer to its base settings. It uses the same title choice
     * as create. The buyer name is printed directly, rather than falling back to the random code.
     */
    private void createAllowanceFormat_kp247() {
        // Customized for KP247;
        invoiceFormat = standard;
        // The text header is printed as given here, without the centring padding.
        invoiceFormat += iniOfStandard;
        String sAdditionalBlank = "  ";
        String titlePrf2 = (action.equals("A")) ? allowancePrf2 : allowancePrf3;

        // A logo replaces both the spacer line and the text header.
        if (isLogoPrint) {
            invoiceFormat += "&printlogo#";
        } else {
            invoiceFormat += RecieptLineln(0, "            ");
            invoiceFormat += RecieptLineStandard(16, "aligncenter", invoiceHeader, true);
        }

        // Two resets in a row come before the title lines.
        invoiceFormat += iniOfStandard;
        invoiceFormat += iniOfStandard;
        invoiceFormat += RecieptLineStandard(16, "aligncenter", allowancePrf1, true);
        invoiceFormat += RecieptLineStandard(16, "aligncenter", titlePrf2, true);
        invoiceFormat += iniOfStandard;
        invoiceFormat += RecieptLineStandard(56, "aligncenter", time.substring(0, 10), true);
        invoiceFormat += iniOfStandard;
        invoiceFormat += RecieptLineln(0, "            ");
        invoiceFormat += iniOfStandard;

        invoiceFormat += RecieptLineStandard(0, "alignleft", "賣方統編: " + sellerIdentifier, true);
        invoiceFormat += iniOfStandard;
        // Long seller names wrap at 11 characters here, not 12.
        invoiceFormat += fPrintAllwanceHeader_k247(allwanceHeader);
        invoiceFormat += iniOfStandard;
        invoiceFormat += RecieptLineStandard(0, "alignleft", "發票開立日期: " + fAllowanceString2Date(invoice_create_time), true);
        invoiceFormat += iniOfStandard;
        invoiceFormat += RecieptLineStandard(0, "alignleft", InvoiceNumCreate(), true);
        invoiceFormat += iniOfStandard;
        invoiceFormat += RecieptLineStandard(0, "alignleft", "買方統編: " + BuyerCreate(), true);
        invoiceFormat += iniOfStandard;
        // Two spacer rows follow, separating the slip from the receipt appended by create.
        invoiceFormat += RecieptLineStandard(0, "alignleft", "買方名稱: " + buyerName, true);
        invoiceFormat += RecieptLineln(0, "            ");
        invoiceFormat += iniOfStandard;

        invoiceFormat += RecieptLineln(0, "            ");
        invoiceFormat += iniOfStandard;
    }

    /**
     * Standard-mode invoice for printer type 5. It flows centred title, period and number lines,
     * then left-aligned detail lines with a two-space indent, then centred codes.
     */
    private void createInvoiceFormat_kp247() {
        // Customized for KP247;
        invoiceFormat = standard;

        // The test-mode check and marker match the positioned layouts.
        invoiceFormat += iniOfStandard;
        String sAdditionalBlank = "  ";

        if (aesKey.equals(default_aesKey)) // test mode
        {
            invoiceHeader = "測試用" + invoiceHeader;
        }

        if (isLogoPrint) {
            invoiceFormat += "&printlogo#";
        } else {
            invoiceFormat += RecieptLineln(0, "            ");
            invoiceFormat += RecieptLineStandard(16, "aligncenter", invoiceHeader, true);
        }
        invoiceFormat += iniOfStandard;
        if (action.equals("R") || action.equals("S")) {
            invoiceFormat += RecieptLineStandard(56, "aligncenter", invoprf, false);
            invoiceFormat += RecieptLineStandard(16, "aligncenter", invoprf_reprint, true);
        } else {
            invoiceFormat += RecieptLineStandard(56, "aligncenter", invoprf, true);
        }
        invoiceFormat += iniOfStandard;

        invoiceFormat += RecieptLineStandard(56, "aligncenter", DateFormCreate(), true);
        invoiceFormat += iniOfStandard;

        invoiceFormat += RecieptLineStandard(56, "aligncenter", InvoiceNumCreate(), true);
        invoiceFormat += iniOfStandard;

        // Printed without the padding used by the positioned layouts.
        invoiceFormat += RecieptLineStandard(0, "alignleft", sAdditionalBlank + invoiceCreatedTime(), true);
        invoiceFormat += iniOfStandard;

        // The random code is printed without a line break, so the total follows on the same row.
        invoiceFormat += RecieptLineStandard(0, "alignleft", sAdditionalBlank + RandomCreate(), false);
        invoiceFormat += RecieptLineStandard(0, "alignleft", "  " + TotalCreate(), true);
        invoiceFormat += iniOfStandard;

        invoiceFormat += RecieptLineStandard(0, "alignleft", sAdditionalBlank + SNBCreate(), true);
        invoiceFormat += iniOfStandard;

        // Barcode and QR codes are printed centered
        invoiceFormat += invoiceCodeStandard(BarCodeCreate());
        // Both QR codes go in one centred token run, so they print side by side.
        invoiceFormat += invoiceDoubleQRCodeStandard(QRCODE1Create_kp247(), QRCODE2Create_kp247());

        // The store line has no trailing line break. create adds "&nextline#" before the receipt
        // for this printer type.
        invoiceFormat += RecieptLineStandard(0, "alignleft", BranchPOSCreate(), false);
    }

    /**
     * Fills a page with 25 rows of the 17-letter reference string, one every 24 units from y 0 to
     * 576, for checking line width and page height.
     */
    private void printingTest() {
        invoiceFormat = invoiceInitial;
        // Rows go through invoiceLine, so any y past height_limit triggers a page break.
        for (int i = 0; i < 600; i += 24) {
            invoiceFormat += invoiceLine(0, i, "一二三四五六七八九十一二三四五六七");
        }
        invoiceFormat += end_of_page;

    }

    /**
     * Counts letters, each together with its following combining marks, and ignores everything
     * else. For example, "AB 12" counts as 2 and a 5-character Chinese name as 5.
     */
    private int fGetUnicodeLength(String sUnicode) {
        // Count letters together with their combining marks as one character each
        List<String> characters = new ArrayList<String>();
        // \p{L} matches one letter and \p{M}* absorbs any combining marks attached to it.
        Pattern pat = Pattern.compile("\\p{L}\\p{M}*");
        Matcher matcher = pat.matcher(sUnicode);

        while (matcher.find()) {
            characters.add(matcher.group());
        }
        // An empty string, or one with no letters, gives 0.
        return characters.size();
    }

    /**
     * Pads with trailing spaces to n characters. Strings already at least n long are returned
     * unchanged.
     */
    private String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Pads with leading spaces to n characters. Strings already at least n long are returned
     * unchanged.
     */
    private String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    /**
     * Returns the longest prefix of s whose UTF-8 form fits in n bytes without splitting a
     * character. The prefix is measured in UTF-16 units for substring. Example: "ab中文" with n 6
     * has byte lengths 1, 1, 3, 3, so it returns "ab中".
     */
    private static String cutStringUTF8(String s, int n) {
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        // If n exceeds the byte length, it is lowered to that length, so the loop never reads past
        // the array.
        if (utf8.length < n) {
            n = utf8.length;
        }
        int n16 = 0;
        boolean advance = true;
        int i = 0;
        while (i < n) {
            // Unicode characters above U+FFFF need 2 words in UTF16
            advance = true;
            // The lead byte's high bits give the sequence length: 0xxxxxxx is 1 byte, 110xxxxx is
            // 2, 1110xxxx is 3, and anything else is treated as 4.
            if ((utf8[i] & 0x80) == 0) {
                i += 1;
            } else if ((utf8[i] & 0xE0) == 0xC0) {
                i += 2;
            } else if ((utf8[i] & 0xF0) == 0xE0) {
                i += 3;
            } else {
                // Four-byte sequences are characters above U+FFFF and take two UTF-16 units, hence
                // advance false.
                i += 4;
                advance = false;
            }
            // A character whose bytes would run past n is not counted, so it is left out whole.
            if (i <= n) // do not split surrogates
            {
                n16 += (advance ? 1 : 2);
            }
        }
        // n16 counts UTF-16 units, matching substring's indexing.
        return s.substring(0, n16);
    }

    /**
     * Whole values print without a decimal part, so 2.0 becomes "2" and 2.5 stays "2.5".
     */
    private String checkDigit(double num) {
        if (num - Math.round(num) != 0) {
            return String.valueOf(num);
        } else {
            return String.valueOf(Math.round(num));
        }
    }

    /**
     * Formats with six decimals and then removes trailing zeros and a bare trailing dot. 12.5
     * gives "12.500000" and then "12.5". 3.0 gives "3".
     */
    private String fDouble2String(double dValue) {
        String sValue = String.format("%f", dValue);
        if (sValue.indexOf(".") != -1) {
            // Stops once the dot is gone. So "100.000000" ends as "100", not "1", because the
            // zeros before the dot are kept.
            while (sValue.charAt(sValue.length() - 1) == '0' || sValue.charAt(sValue.length() - 1) == '.') {
                if (sValue.indexOf(".") == -1) {
                    break;
                }
                sValue = sValue.substring(0, sValue.length() - 1);
            }
            return sValue;
        }
        return sValue;
    }

    /**
     * Turns "yyyyMMdd-HHmmss" text into "yyyy-MM-dd". A parse failure is printed and returns an
     * empty string.
     */
    private String fString2Date(String invoice_time) {
        String sReturn = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        try {
            Date date = sdf.parse(invoice_time);
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            sReturn = sdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return sReturn;
    }

    /**
     * The same conversion for a date-only "yyyyMMdd" value, as used for the invoice date on
     * allowance slips. It returns an empty string when parsing fails.
     */
    private String fAllowanceString2Date(String invoice_time) {

        String sReturn = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            Date date = sdf.parse(invoice_time);
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            sReturn = sdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return sReturn;
    }

    /**
     * Drops characters from the end until the encoded form fits numBytes. For example, "ABCDE"
     * with a limit of 3 gives "ABC". An unknown charset becomes a RuntimeException.
     */
    public static String fStringTrim(String value, int numBytes, String charset) {
        String result = value;
        do {
            byte[] valueInBytes = null;
            try {
                valueInBytes = result.getBytes(charset);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            // Input that already fits is returned unchanged on the first pass.
            if (valueInBytes.length <= numBytes) {
                return result;
            }
            result = result.substring(0, result.length() - 1);
        } while (result.length() > 0);
        // Reached only when even a single character is too wide.
        return "";
    }

    /**
     * Splits the seller name into rows of 12 characters with spaces removed. The first row gets
     * the label and later rows are indented by 10 spaces. For example, 30 characters give rows of
     * 12, 12 and 6.
     */
    private String fPrintAllwanceHeader(String allwanceHeader, int y_point, int spacing) {
        String sReturn = "";
        String sRemain = allwanceHeader;
        String sPrint;
        int iCnt = 0;
        // An empty name returns an empty string, so no seller-name row is printed.
        while (sRemain.length() > 0) {
            sPrint = "";
            // 中文一次一排12字
            if (sRemain.length() > 12) {
                sPrint = sRemain.substring(0, 12);
                sRemain = sRemain.substring(12, sRemain.length());
            } else {
                sPrint = sRemain;
                sRemain = "";
            }
            // Each row lands 42 units below the last. This works on a local copy of y_point, so
            // the caller must advance its cursor separately.
            if (iCnt == 0) {
                sReturn += invoiceLine(0, y_point += (spacing * 1.5), "賣方名稱: " + sPrint.replace(" ", ""));
            } else {
                // Spaces are removed after splitting, so rows containing spaces come out shorter
                // than 12.
                sReturn += invoiceLine(0, y_point += (spacing * 1.5), "          " + sPrint.replace(" ", ""));
            }
            iCnt++;
        }
        return sReturn;
    }

    /**
     * Standard-mode version for the type 5 printer layouts. It uses rows of 11 characters with the
     * same labelling and space removal, and needs no y tracking.
     */
    private String fPrintAllwanceHeader_k247(String allwanceHeader) {
        String sReturn = "";
        String sRemain = allwanceHeader;
        String sPrint;
        int iCnt = 0;
        while (sRemain.length() > 0) {
            sPrint = "";
            // For example, 30 characters give rows of 11, 11 and 8.
            if (sRemain.length() > 11) {
                sPrint = sRemain.substring(0, 11);
                sRemain = sRemain.substring(11, sRemain.length());
            } else {
                sPrint = sRemain;
                sRemain = "";
            }
            if (iCnt == 0) {
                sReturn += RecieptLineStandard(0, "alignleft", "賣方名稱: " + sPrint.replace(" ", ""), true);
            } else {
                sReturn += RecieptLineStandard(0, "alignleft", "          " + sPrint.replace(" ", ""), true);
            }
            iCnt++;
        }

        return sReturn;
    }

}
