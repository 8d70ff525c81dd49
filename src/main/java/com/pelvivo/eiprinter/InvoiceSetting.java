/*
 * Holds one invoice number range (its date window, word, start and end numbers, status, next
 * number and creation stamp) as strings and ints. It also derives the remaining count and a period
 * label from them. getColumnString and getValueString give a column list and a quoted value list
 * in the same nine-field order. InvoiceSettingSQL builds these objects from query rows and binds
 * their getters into statements.
 */
package com.pelvivo.eiprinter;

public class InvoiceSetting
{
	private String id;
    private String sStDate;
    private String sEdDate;
    private String sInvWord;
    private String sStInvNum;
    private String sEdInvNum;
    private int iStatus; //-3:invalid and not blank, -2:deleted, -1:expired or used up, 0:not use, 1:current used
    private int iCurrentNum;
    private String sCreate_Date;

    /**
     * A negative iCurrentNum is replaced by the parsed start number, so sStInvNum must then be
     * numeric or parseInt throws NumberFormatException. For example, "00000050" with -1 gives a
     * current number of 50, and non-negative values are kept as given.
     */
    public InvoiceSetting(String id, String sStDate, String sEdDate, String sInvWord, String sStInvNum, String sEdInvNum, int iStatus, int iCurrentNum, String sCreate_Date) {
        this.id = id;
        this.sStDate = sStDate;
        this.sEdDate = sEdDate;
        this.sInvWord = sInvWord;
        this.sStInvNum = sStInvNum;
        this.sEdInvNum = sEdInvNum;
        this.iStatus = iStatus;
        //Use sStInvNum replace a negative iCurrentNum
        this.iCurrentNum = (iCurrentNum < 0 ? Integer.parseInt(sStInvNum) : iCurrentNum);
        this.sCreate_Date = sCreate_Date;
    }
    
    public String getColumnString() {
        return "`id`, `sStDate`, `sEdDate`, `sInvWord`, `sStInvNum`, `sEdInvNum`, `iStatus`, `iCurrentNum`, `sCreate_date`";
    }
    
    /**
     * Each value is wrapped in single quotes in the order of getColumnString. A null String field
     * is concatenated as the text null, and quotes inside values are not escaped.
     */
    public String getValueString() {
        return  "'" + this.getID() +"', " +
                "'" + this.getStartDate() +"', " +
                "'" + this.getEndDate() +"', " +
                "'" + this.getInvWord() +"', " +
                "'" + this.getStartInvNum() +"', " +
                "'" + this.getEndInvNum() +"', " +
                "'" + String.valueOf(this.getStatus()) +"', " +
                "'" + String.valueOf(this.getCurrentNum()) +"', " +
                "'" + String.valueOf(this.getCreateDate()) +"'";
    }
    
    public String getID() {
        return this.id;
    }
    public void setID(String val) {
        this.id = val;
    }
    
    public String getStartDate() {
        return this.sStDate;
    }
    public void setStartDate(String val) {
        this.sStDate = val;
    }
    
    public String getEndDate() {
        return this.sEdDate;
    }
    public void setEndDate(String val) {
        this.sEdDate = val;
    }

    public String getInvWord() {
        return this.sInvWord;
    }
    public void setInvWord(String val) {
        this.sInvWord = val;
    }
    
    public String getStartInvNum() {
        return this.sStInvNum;
    }
    public void setStartInvNum(String val) {
        this.sStInvNum = val;
    }
    
    public String getEndInvNum() {
        return this.sEdInvNum;
    }
    public void setEndInvNum(String val) {
        this.sEdInvNum = val;
    }
    
    public int getStatus() {
        return this.iStatus;
    }
    public void setStatus(int val) {
        this.iStatus = val;
    }

    public int getCurrentNum() {
        return this.iCurrentNum;
    }
    public void setCurrentNum(int val) {
        this.iCurrentNum = val;
    }
    
    public String getCreateDate() {
        return this.sCreate_Date;
    }
    public void setCreateDate(String val) {
        this.sCreate_Date = val;
    }
    
    /**
     * Needs sStDate with at least four characters and both dates with at least six, read as
     * yyyyMM. Otherwise substring throws. parseInt drops leading zeros, so for sStDate "20240101"
     * and sEdDate "20240229" the year part is 2024 - 1911 = 113 and the months are 1 and 2. These
     * are joined with the fixed separator strings around "1-2".
     */
    public String getInvoicePeriod()
    {
        String sInvoicePeriod = "";
        String sYear = "";
        String sStMonth = "";
        String sEdMonth = "";
        
        sYear = String.valueOf( Integer.parseInt(this.sStDate.substring(0, 4)) - 1911);
        sStMonth = String.valueOf(Integer.parseInt(this.sStDate.substring(4, 6)) );
        sEdMonth = String.valueOf( Integer.parseInt(this.sEdDate.substring(4, 6)));
        sInvoicePeriod = sYear + "\u0436~" + sStMonth + "-" + sEdMonth + "\u0434\u044b";
        return sInvoicePeriod;
    }
    
    /**
     * Counts the current number as still unused. With sEdInvNum "00000050" and iCurrentNum 41 the
     * result is 50 - 41 + 1 = 10, and it becomes 0 once iCurrentNum passes the end by one.
     */
    public int getRemainInvNum()
    {
        //Use sEdInvNum - iCurrentNum + 1 find Remain
        return Integer.parseInt(this.sEdInvNum) - this.iCurrentNum + 1;
    }
}
