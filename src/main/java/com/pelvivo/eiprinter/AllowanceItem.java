/*
 * Plain data holder for one invoice or allowance record, with public fields and an Item list.
 * isAllowance starts false and invalid_date starts empty. setItem replaces the list reference; it
 * does not copy or merge into the existing list.
 */
package com.pelvivo.eiprinter;

import java.util.ArrayList;
import java.util.List;

public class AllowanceItem {
    public boolean isAllowance = false;
    public String invoice_number;
    public String invoice_date;
    public String allowance_date;
    public String invalid_date = "";
    public String random;
    public String seller_name;
    public String seller_id;
    public String seller_address;
    public String seller_tel;
    public String buyer_name;
    public String buyer_id;
    public List<Item> item = new ArrayList<Item>();
    public String tax_amount;
    public String total_amount;

    public AllowanceItem() {}

    public void setItem(List<Item> item) {
        this.item = item;
    }
}
