package com.pelvivo.eiprinter;

import java.util.ArrayList;

public class BTBItem {
    public String head_ban;
    public String branch_ban;
    public String invoice_type;
    public String yearmonth;
    public String invoice_track;
    public ArrayList<BTBDetailsItem> DetailItems = new ArrayList<>();

    public BTBItem() {
    }

    public BTBItem(ArrayList<BTBDetailsItem> DetailItem) {
        this.DetailItems = DetailItem;
    }
    public BTBItem(String yearmonth, String invoice_track, ArrayList<BTBDetailsItem> DetailItem) {
        this.yearmonth = yearmonth;
        this.invoice_track = invoice_track;
        this.DetailItems = DetailItem;
    }

    public void setDetailItem(ArrayList<BTBDetailsItem> DetailItem) {
        this.DetailItems = DetailItem;
    }

    /**
     * True when the word matches this track and val lies between the start and end numbers of any
     * detail. The strings must parse as integers or NumberFormatException is thrown, and an empty
     * DetailItems list always yields false.
     */
    public boolean inBTB(String val, String inv_word) {
        for (BTBDetailsItem item : this.DetailItems) {
            if (Integer.valueOf(val) >= Integer.valueOf(item.InvoiceBeginNo) && Integer.valueOf(val) <= Integer.valueOf(item.InvoiceEndNo) && WordInBTB(inv_word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws NullPointerException if inv_word is null; a null invoice_track simply gives false.
     */
    public boolean WordInBTB(String inv_word) {
        return inv_word.equals(this.invoice_track);
    }
}
