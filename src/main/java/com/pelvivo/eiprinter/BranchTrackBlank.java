/*
 * Builds BranchTrackBlank XML documents (root namespace E0402) as strings and writes them through
 * the inherited XMLFileCreate. BTBXMLFileCreate writes one document holding the single begin/end
 * range given to the first constructor. BTBCombineFileCreate sorts a detail list and groups
 * adjacent entries that share HeadBan, BranchBan, YearMonth and InvoiceTrack, then writes one
 * document per group. Every form method reads shared instance fields such as head_ban, yearmonth,
 * the invoice range, isCombine and BTBDIList. So each writer must set those fields before it calls
 * BTBForm.
 */
package com.pelvivo.eiprinter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BranchTrackBlank extends XMLHandle {
    /**
     * Opening root tag with namespace and schema location; BTBForm closes it with the matching end
     * tag.
     */
    private final String xml_header2 = "<BranchTrackBlank xmlns=\"urn:GEINV:eInvoiceMessage:E0402:3.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:GEINV:eInvoiceMessage:E0402:3.1 E0402.xsd\">";

    private final String save_path = "./bak/xml/blank/";
    /**
     * Appended to the inherited xml_path to form the output directory for every file written here.
     */
    private final String local_path = "/blank/";
    private final String upload_path = "/E0402/SRC";

    private String head_ban = "";
    private String branch_ban = "";
    /**
     * Written into every document; nothing in this class changes it.
     */
    private String invoice_type = "07";
    private String yearmonth = "";
    private String invoice_track = "";
    /**
     * Source rows for the combine path; BTBCombineFileCreate also replaces it with each group's
     * sublist before building that group's form.
     */
    private ArrayList<BTBDetailsItem> BTBDIList;
    private String invoice_begin_no = "";
    private String invoice_end_no = "";
    private String time;

    /**
     * Chooses how BTBIForm emits items; each public writer sets it before building.
     */
    private boolean isCombine = false;

    public BranchTrackBlank(String seller_id, String iv_word, String time, String sEndDate, String begin, String end) {
        this.head_ban = seller_id;
        this.branch_ban = seller_id;
        this.invoice_track = iv_word;
        this.time = time;
        // Odd months round up to the next even month and even months stay: sEndDate "20170915"
        // gives "10", and "20171215" keeps "12".
        String month = (Integer.valueOf(sEndDate.substring(4, 6)) % 2 == 0) ? sEndDate.substring(4, 6) : String.format("%02d", Integer.valueOf(sEndDate.substring(4, 6)) +1);

        // The year is shifted by subtracting 1911, so "20170915" yields yearmonth "10610".
        this.yearmonth = Integer.toString(Integer.valueOf(sEndDate.substring(0, 4)) - 1911) + month;
        this.invoice_begin_no = begin;
        this.invoice_end_no = end;
    }

    /**
     * time must begin with yyyyMM. The stored time drops its first four characters, so
     * "20171015093000" is kept as "1015093000" for the file name.
     */
    public BranchTrackBlank(String seller_id, String iv_word, String time, ArrayList<BTBDetailsItem> BTBDIList) {
        this.head_ban = seller_id;
        this.branch_ban = seller_id;
        this.invoice_track = iv_word;
        this.time = time.substring(4);
        String month = (Integer.valueOf(time.substring(4, 6)) % 2 == 0) ? time.substring(4, 6) : String.format("%02d", Integer.valueOf(time.substring(4, 6)) +1);

        this.yearmonth = Integer.toString(Integer.valueOf(time.substring(0, 4)) - 1911) + month;
        this.BTBDIList = BTBDIList;
    }

    /**
     * For the combine path: the head, branch, track and yearmonth fields are filled per group by
     * BTBCombineFileCreate.
     */
    public BranchTrackBlank(ArrayList<BTBDetailsItem> BTBDIList) {
        this.BTBDIList = BTBDIList;
    }

    private String HeadBanLine() {
        return PrintLine("<HeadBan>" + this.head_ban + "</HeadBan>", 2);
    }

    private String BranchBanLine() {
        return PrintLine("<BranchBan>" + this.branch_ban + "</BranchBan>", 2);
    }

    private String InvoiceTypeLine() {
        return PrintLine("<InvoiceType>" + this.invoice_type + "</InvoiceType>", 2);
    }

    private String YearMonthLine() {
        return PrintLine("<YearMonth>" + this.yearmonth + "</YearMonth>", 2);
    }

    private String InvoiceTrackLine() {
        return PrintLine("<InvoiceTrack>" + this.invoice_track + "</InvoiceTrack>", 2);
    }

    /**
     * The second PrintLine argument follows nesting depth: 0 for the root, 1 for Main and Details,
     * 2 for their children, and 3 for item fields.
     */
    private String MainForm() {
        String main_form = "";
        main_form += PrintLine("<Main>", 1);
        main_form += HeadBanLine();
        main_form += BranchBanLine();
        main_form += InvoiceTypeLine();
        main_form += YearMonthLine();
        main_form += InvoiceTrackLine();
        main_form += PrintLine("</Main>", 1);
        return main_form;
    }

    /**
     * Mutates the field. "123" becomes "00000123", and values of 8 or more characters pass
     * unchanged. Integer.parseInt throws NumberFormatException on non-digit or empty input.
     */
    private String InvoiceBeginNoLine() {
        // 前面均補零至8位
        if (invoice_begin_no.length() < 8){
            invoice_begin_no = String.format("%08d", Integer.parseInt(invoice_begin_no));
        }
        return PrintLine("<InvoiceBeginNo>" + this.invoice_begin_no + "</InvoiceBeginNo>", 3);
    }

    /**
     * The end number is written as given, without padding.
     */
    private String InvoiceEndNoLine() {
        return PrintLine("<InvoiceEndNo>" + this.invoice_end_no + "</InvoiceEndNo>", 3);
    }

    private String BTBIForm() {
        String BTBI_form = "";
        if (!isCombine) {
            BTBI_form += PrintLine("<BranchTrackBlankItem>", 2);
            BTBI_form += InvoiceBeginNoLine();
            BTBI_form += InvoiceEndNoLine();
            BTBI_form += PrintLine("</BranchTrackBlankItem>", 2);
        } else {
            // Each item overwrites the shared range fields, so after the loop they hold the last
            // item's values, with the begin number padded.
            for (BTBDetailsItem item : this.BTBDIList) {
                this.invoice_begin_no = item.InvoiceBeginNo;
                this.invoice_end_no = item.InvoiceEndNo;
                BTBI_form += PrintLine("<BranchTrackBlankItem>", 2);
                BTBI_form += InvoiceBeginNoLine();
                BTBI_form += InvoiceEndNoLine();
                BTBI_form += PrintLine("</BranchTrackBlankItem>", 2);
            }
        }
        return BTBI_form;
    }

    private String DetailForm() {
        String detail_form = "";
        detail_form += PrintLine("<Details>", 1);
        detail_form += BTBIForm();
        detail_form += PrintLine("</Details>", 1);
        return detail_form;
    }

    /**
     * Document order is header, root, Main, Details, then the closing root tag.
     */
    private String BTBForm() {
        String BTB_form = "";
        BTB_form += PrintLine(xmlHeader1, 0);
        BTB_form += PrintLine(xml_header2, 0);
        BTB_form += MainForm();
        BTB_form += DetailForm();
        BTB_form += PrintLine("</BranchTrackBlank>", 0);
        return BTB_form;
    }


    /**
     * Java evaluates arguments left to right, so BTBForm() pads invoice_begin_no before the fourth
     * argument reads it.
     */
    public void BTBXMLFileCreate() {
        this.isCombine = false;
        // For example: E0402_<head_ban>_10610AB_<time>.xml, where AB is the track.
        String file_name = "E0402_" + head_ban + "_" + this.yearmonth + this.invoice_track + "_" + time + ".xml";
        XMLFileCreate(BTBForm(), file_name, this.xml_path + this.local_path, this.invoice_begin_no, EIFunctions.DateTime("yyyyMMdd"));
    }

    public void BTBCombineFileCreate(String xml_path) {
        this.xml_path = xml_path;
        this.isCombine = true;
        // Sorting is required because the grouping below only merges adjacent rows with equal
        // keys.
        List<BTBDetailsItem> sortedList = fSortArrayList();
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        Date today = new Date();
        // One timestamp serves every file from this call, so the names differ only by head ban,
        // yearmonth and track.
        String ITime = df.format(today);
        ArrayList<BTBDetailsItem> tmpList = null;
        String tmpHeadBan = "";
        String tmpBranchBan = "";
        String tmpYearMonth = "";
        String tmpInvoiceTrack = "";
        for (BTBDetailsItem obj : sortedList) {
            // The group key is the four fields; begin and end numbers only order the rows inside a
            // group.
            if (obj.HeadBan.equals(tmpHeadBan) && obj.BranchBan.equals(tmpBranchBan) && obj.YearMonth.equals(tmpYearMonth)
                    && obj.InvoiceTrack.equals(tmpInvoiceTrack)) {
                tmpList.add(obj);
            } else {
                // The key changed, so the finished previous group is written before a new one
                // starts.
                if (tmpList != null) {
                    this.BTBDIList = tmpList;
                    this.head_ban = tmpHeadBan;
                    this.branch_ban = tmpBranchBan;
                    this.invoice_track = tmpInvoiceTrack;
                    this.yearmonth = tmpYearMonth;
                    String file_name = "E0402_" + tmpHeadBan + "_" + tmpYearMonth + tmpInvoiceTrack + "_" + ITime
                            + ".xml";
                    // The begin number passed is the padded begin number of the group's last item,
                    // left behind by BTBIForm.
                    XMLFileCreate(BTBForm(), file_name, this.xml_path + this.local_path, this.invoice_begin_no,
                            EIFunctions.DateTime("yyyyMMdd"));
                }
                // Starts a fresh group seeded with the row that broke the previous key.
                tmpList = new ArrayList<BTBDetailsItem>();
                tmpList.add(obj);
                tmpHeadBan = obj.HeadBan;
                tmpBranchBan = obj.BranchBan;
                tmpYearMonth = obj.YearMonth;
                tmpInvoiceTrack = obj.InvoiceTrack;
            }
        }
        // The loop writes only on a key change, so the final group is flushed here.
        this.BTBDIList = tmpList;
        this.head_ban = tmpHeadBan;
        this.branch_ban = tmpBranchBan;
        this.invoice_track = tmpInvoiceTrack;
        this.yearmonth = tmpYearMonth;
        String file_name = "E0402_" + tmpHeadBan + "_" + tmpYearMonth + tmpInvoiceTrack + "_" + ITime + ".xml";
        XMLFileCreate(BTBForm(), file_name, this.xml_path + this.local_path, this.invoice_begin_no,
                EIFunctions.DateTime("yyyyMMdd"));
    }

    public String getYearMonth(){
        return this.yearmonth;
    }

    /**
     * Keys compare as strings, so numbers sort numerically only at equal width: "00000009"
     * precedes "00000010", but "9" follows "10".
     */
    private List<BTBDetailsItem> fSortArrayList() {
        // 本功能為排序
        // HeadBan
        // BranchBan
        // YearMonth
        // InvoiceTrack
        // InvoiceBeginNo
        // InvoiceEndNo

        Comparator<BTBDetailsItem> comparator = Comparator.comparing(detail -> detail.HeadBan);

        comparator = comparator.thenComparing((Comparator.comparing(detail -> detail.BranchBan)));

        comparator = comparator.thenComparing((Comparator.comparing(detail -> detail.YearMonth)));

        comparator = comparator.thenComparing((Comparator.comparing(detail -> detail.InvoiceTrack)));

        comparator = comparator.thenComparing((Comparator.comparing(detail -> detail.InvoiceBeginNo)));

        comparator = comparator.thenComparing((Comparator.comparing(detail -> detail.InvoiceEndNo)));

        // The sorted stream is collected into a new list; BTBDIList itself keeps its original
        // order.
        Stream<BTBDetailsItem> streamBTBDIList = BTBDIList.stream().sorted(comparator);

        return streamBTBDIList.collect(Collectors.toList());
    }
}
