/*
 * Loads invoice setting rows from a delimited text file as soon as a CSVReader is constructed.
 * fTransFile2Obj skips the header and passes each line to fAnalysisData, which builds an
 * InvoiceSetting. Each result is then inserted via InvoiceSettingSQL into table "invoice_setting"
 * of "eiprinter.dat". Parsed settings gather in alInvoiceSetting. Indices of rows that throw or
 * fail to insert gather in alErrRowNo, which getArrayList also returns.
 */
package com.pelvivo.eiprinter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSVReader {

    private String sFileName;
    private String sSplitSymbol;
    private String sType;
    private ArrayList<InvoiceSetting> alInvoiceSetting;
    /**
     * The same list that getArrayList returns.
     */
    public ArrayList<String> alErrRowNo;

    public CSVReader(String csvFile, String cvsSplitBy, String sType) {
        sFileName = csvFile;
        sSplitSymbol = cvsSplitBy;
        this.sType = sType;
        alErrRowNo = new ArrayList<String>();
        // Reading and inserting happen here, so results are ready once the constructor returns.
        fTransFile2Obj();
    }

    /**
     * Skips the header row and inserts every other row; rows that fail to parse or insert are
     * recorded by their line index counting the header as 0.
     */
    public void fTransFile2Obj() {

        String line = "";
        alInvoiceSetting = new ArrayList<InvoiceSetting>();

        // An IOException is printed and swallowed; both lists keep whatever rows were handled
        // before it.
        try (BufferedReader br = new BufferedReader(new FileReader(sFileName))) {
            int iteration = 0;
            while ((line = br.readLine()) != null) {
                if (iteration == 0) {
                    ++iteration;
                    continue;
                }
                try {
                    InvoiceSetting setting = fAnalysisData(line);
                    // Expired rows come back null and are left out of the list.
                    if (setting != null)
                        alInvoiceSetting.add(setting);
                    // A fresh InvoiceSettingSQL is created for each row.
                    if (new InvoiceSettingSQL().fInsertData("eiprinter.dat", "invoice_setting", setting)) {
                        ++iteration;
                    } else {
                        alErrRowNo.add(String.valueOf(iteration));
                        ++iteration;
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                    // Any exception, such as parse errors, missing columns or bad numbers, marks
                    // only this row; reading continues.
                    alErrRowNo.add(String.valueOf(iteration));
                    ++iteration;
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<InvoiceSetting> fGetInvoiceSettingArrayList() {
        return alInvoiceSetting;
    }

    /**
     * 
     * 將讀取到的一行資料轉成 InvoiceSetting
     * 
     */
    public InvoiceSetting fAnalysisData(String line) throws ParseException {

        // String.split treats the separator as a regex: "," works as is, but "|" would need
        // escaping. Trailing empty fields are dropped.
        String[] tmpArray = line.split(sSplitSymbol);

        // 以當前時間作為 id
		long nowMilliSec = Calendar.getInstance().getTimeInMillis();
		// The id comes from the current milliseconds, so rows parsed within the same millisecond
		// get the same id.
		String id = String.valueOf(nowMilliSec);

        String sStDate = "";
        String sEdDate = "";
        String sNow = "";

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

        Calendar c = Calendar.getInstance();

        // 比對年月區間字串，例如 106/09~106/10
        Pattern pattern = Pattern.compile("(\\d+\\/(?:0[1-9]|1[012])) *~ *(\\d+\\/(?:0[1-9]|1[012]))");
        Matcher matcher = pattern.matcher(tmpArray[3]);

        // If column 3 holds several ranges, the last one wins. With no match both dates stay
        // empty.
        while (matcher.find()) {
            // 起始時間
            String sStYear = matcher.group(1).substring(0, 3);
            String sStMonth = matcher.group(1).substring(4);
            // A three-digit year is assumed, so "106/09" gives 2017 and sStDate "20170901".
            sStYear = String.valueOf(Integer.valueOf(sStYear) + 1911);
            sStDate = sStYear + sStMonth + "01";

            // 結束時間
            String sEdYear = matcher.group(2).substring(0, 3);
            String sEdMonth = matcher.group(2).substring(4);

            sEdYear = String.valueOf(Integer.valueOf(sEdYear) + 1911);
            sEdDate = sEdYear + sEdMonth + "01";

            Date convertedDate = dateFormat.parse(sEdDate);
            c.setTime(convertedDate);
            // Moves the end to the month's last day: "106/10" gives "20171031" and "107/02" gives
            // "20180228".
            c.set(Calendar.DATE, c.getActualMaximum(Calendar.DAY_OF_MONTH));

            sEdDate = dateFormat.format(c.getTime());
        }

        // 取得當前時間
        c.setTime(new Date());
        sNow = dateFormat.format(c.getTime());
        // A row whose end date is before today returns null, and an end date equal to today is
        // kept. An empty sEdDate makes parseInt throw.
        if (Integer.parseInt(sNow) > Integer.parseInt(sEdDate)) {
            return null;
        }

        // 字軌
        String sInvWord = tmpArray[4];

        // 起始號碼及結束號碼
        String sStInvNum = tmpArray[5];
        // Columns 4, 5 and 6 hold the track word and the start and end numbers.
        String sEdInvNum = tmpArray[6];

        // The start number is parsed again as an integer, so non-digits throw. The last argument
        // is the current time as yyyyMMddHHmmss.
        return new InvoiceSetting(id, sStDate, sEdDate, sInvWord, sStInvNum, sEdInvNum, 0,
                                  Integer.valueOf(sStInvNum), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    }

    public ArrayList<String> getArrayList()
    {
        return alErrRowNo;
    }
}
