package com.pelvivo.eiprinter;

/**
 * One blank number range of an E0402 report.
 */
public class BTBDetailsItem {
    /**
     * blankReport gives HeadBan and BranchBan the same seller id.
     */
    public String HeadBan;
    public String BranchBan;
    public String YearMonth;
    public String InvoiceTrack;
    /**
     * blankReport writes both numbers as eight digits, zero padded.
     */
    public String InvoiceBeginNo;
    public String InvoiceEndNo;
}
