/*
 * Stores InvoiceSetting ranges in an SQLite table named invoice_setting and applies their status
 * rules. Each public method opens its own connection through fInitConnection, works with
 * auto-commit off, commits and closes. Inserting goes through fInsertData: fCheckDuplicate first
 * counts overlapping rows in two stages, then the row is written, and then
 * fModifyStatus2InvalidAndNotBlank marks overlapping deleted rows as -3. fGetCurrentSetting picks
 * the range in use today, expiring rows and promoting the lowest-id unused range when none is
 * active. The two tracker queries look at the two-month period before the current one.
 */
package com.pelvivo.eiprinter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.stream.IntStream;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

public class InvoiceSettingSQL
{
    //Initialize Connection
    private Connection fInitConnection(String sSQLFileName) throws SQLException{
        // Shared-cache mode and recursive triggers are set on every connection this returns. The
        // caller owns the connection and must close it.
        SQLiteConfig config = new SQLiteConfig();
        
        //SQLite config
        //To Enable Shared-Cache Mode
        config.setSharedCache(true);            
        //Enables Resursive Triggers.
        config.enableRecursiveTriggers(true);   
        
        //Use DataSource
        SQLiteDataSource ds = new SQLiteDataSource(config);
        ds.setUrl("jdbc:sqlite:"+sSQLFileName);
        
        //create a database connection
        return ds.getConnection();
        
    }
    
    /**
     * Index 0 of sSQLStatement is always executed. Index 1 runs only when it is non-empty, so the
     * array needs two entries and a null at index 1 throws. Both statements are committed
     * together.
     */
    public void fCheckAndCreateTable(String sSQLFileName, String[] sSQLStatement) throws SQLException {
        Connection oConnect = fInitConnection(sSQLFileName);
        oConnect.setAutoCommit(false);
        Statement stat = oConnect.createStatement();
        stat.executeUpdate(sSQLStatement[0]);   
            // Create default data for the created table.
        if (sSQLStatement[1].length() > 0) {
            stat.execute(sSQLStatement[1]); 
        }
        stat.close();
        oConnect.commit();
        oConnect.close();
    }

    /**
     * The query runs whatever sTableName is given. Rows are turned into InvoiceSetting objects
     * only for "invoice_setting", and any other name closes everything and returns null. Negative
     * iCurrentNum values are replaced with the start number by the InvoiceSetting constructor.
     */
    public ArrayList<InvoiceSetting> fQueryTable(String sSQLFileName, String sSQLStatement, String sTableName) throws SQLException {
        Connection oConnect = fInitConnection(sSQLFileName);
        oConnect.setAutoCommit(false);
        Statement stat = oConnect.createStatement();
        ResultSet rs = stat.executeQuery(sSQLStatement);
        
        switch (sTableName) {
            case "invoice_setting":
                ArrayList<InvoiceSetting> lInvoiceSetting = new ArrayList<InvoiceSetting>();
                while (rs.next())
                {
                    lInvoiceSetting.add(new InvoiceSetting(
                            rs.getString("id"),
                            rs.getString("sStDate"),
                            rs.getString("sEdDate"),
                            rs.getString("sInvWord"),
                            rs.getString("sStInvNum"),
                            rs.getString("sEdInvNum"),
                            rs.getInt("iStatus"),
                            rs.getInt("iCurrentNum"),
                            rs.getString("sCreate_date")
                            ));
                }
                rs.close();
                stat.close();
                oConnect.close();
                return lInvoiceSetting;
            // Unknown table names fall through to the shared cleanup below.
            default:
                break;
        }
        rs.close();
        stat.close();
        oConnect.close();
        return null;

    }
    
    /**
     * Makes sure the table exists in eiprinter.dat, then returns the list from fGetCurrentSetting,
     * which holds at most one setting.
     */
    public ArrayList<InvoiceSetting> getInvoiceSetting() throws SQLException {
        String sSQLFileName = "eiprinter.dat";
        String[] sSQLStatement = new String[2];            
        //CREATE TABLE
        sSQLStatement[0] = "CREATE TABLE IF NOT EXISTS invoice_setting (" +
            "id VARCHAR(14) PRIMARY KEY NOT NULL," +
	    "sStDate VARCHAR(8) NOT NULL," +
            "sEdDate VARCHAR(8) NOT NULL," +
            "sInvWord VARCHAR(2) NOT NULL," +
            "sStInvNum VARCHAR(8) NOT NULL," +
            "sEdInvNum VARCHAR(8) NOT NULL," +
            "iCurrentNum  INTEGER NOT NULL DEFAULT 0," +
            "iStatus INTEGER NOT NULL DEFAULT 0," +
            "sCreate_date VARCHAR(14) NOT NULL" +
            ");";
        sSQLStatement[1] = "";
        //Check Table if not create it
        fCheckAndCreateTable(sSQLFileName, sSQLStatement);
        return fGetCurrentSetting(sSQLFileName, "invoice_setting");
    }
    
    /**
     * Runs one statement in its own transaction and returns the row count reported by
     * executeUpdate.
     */
    public int fExcuteUpdateSQL(String sSQLFileName, String sUpdateSQL) throws SQLException {
        Connection oConnect = fInitConnection(sSQLFileName);
        oConnect.setAutoCommit(false);
        Statement stat = oConnect.createStatement();
        int iAffectRow = stat.executeUpdate(sUpdateSQL);
        stat.close();
	oConnect.commit();
        oConnect.close();
        return iAffectRow;
    }
    
    /**
     * Positions follow getColumnString. String.valueOf turns a null field into the text null.
     * Status and current number are bound as text, and SQLite's INTEGER column affinity stores
     * numeric text as integers.
     */
    private void fBindValues(PreparedStatement stat, InvoiceSetting tmpObj) throws SQLException {
        stat.setString(1, String.valueOf(tmpObj.getID()));
        stat.setString(2, String.valueOf(tmpObj.getStartDate()));
        stat.setString(3, String.valueOf(tmpObj.getEndDate()));
        stat.setString(4, String.valueOf(tmpObj.getInvWord()));
        stat.setString(5, String.valueOf(tmpObj.getStartInvNum()));
        stat.setString(6, String.valueOf(tmpObj.getEndInvNum()));
        stat.setString(7, String.valueOf(tmpObj.getStatus()));
        stat.setString(8, String.valueOf(tmpObj.getCurrentNum()));
        stat.setString(9, String.valueOf(tmpObj.getCreateDate()));
    }

    /**
     * The nine placeholders follow the order used in both duplicate queries and in
     * fModifyStatus2InvalidAndNotBlank. All range numbers are bound as strings, so they compare
     * with the zero-padded VARCHAR columns as text.
     */
    private void fBindRangeParams(PreparedStatement stat, InvoiceSetting tmpObj) throws SQLException {
        stat.setString(1, tmpObj.getStartDate());
        stat.setString(2, tmpObj.getEndDate());
        stat.setString(3, tmpObj.getInvWord());
        stat.setString(4, tmpObj.getStartInvNum());
        stat.setString(5, tmpObj.getEndInvNum());
        // Parameters 4 and 5 test whether either end of the new range falls inside a stored range.
        // Parameters 6 to 9 test whether either end of a stored range falls inside the new one,
        // which together catch every overlap of two closed ranges of equal-length numbers.
        stat.setString(6, tmpObj.getStartInvNum());
        stat.setString(7, tmpObj.getEndInvNum());
        stat.setString(8, tmpObj.getStartInvNum());
        stat.setString(9, tmpObj.getEndInvNum());
    }

    /**
     * INSERT OR REPLACE is keyed on the primary key id: a row with the same id is replaced and
     * otherwise a new row is added. No duplicate or overlap check is made here.
     */
    public boolean fUpdateData(String sSQLFileName, String sTableName, InvoiceSetting tmpObj) throws SQLException {
        boolean bResult = false;
        String sColumns = tmpObj.getColumnString();
        //Connection Resource
        Connection oConnect = fInitConnection(sSQLFileName);
        oConnect.setAutoCommit(false);
        
        String sUpdateString = "Insert or replace into "+ sTableName +" (" + sColumns + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        PreparedStatement stat = oConnect.prepareStatement(sUpdateString);
        fBindValues(stat, tmpObj);
        int iAffectRow = stat.executeUpdate(); 
        
        stat.close();
        oConnect.commit();
        oConnect.close();
        if (iAffectRow > 0)
        {
            bResult = true;
            System.out.println("檔案修改成功");
        } else {
            bResult = false;
            System.out.println("檔案修改失敗");
        }
        return bResult;
    }

    /**
     * A null object returns true with nothing written. An overlapping range returns false before
     * any insert. A new row whose id already exists makes the insert throw a constraint
     * SQLException.
     */
    public boolean fInsertData(String sSQLFileName, String sTableName, InvoiceSetting tmpObj) throws SQLException{
        boolean bResult = false;
        
        if (tmpObj == null)
            return true;
        String sColumns = tmpObj.getColumnString();
        if (fCheckDuplicate(sSQLFileName, sTableName, tmpObj))
            return false;
        //Connection Resource
        Connection oConnect = fInitConnection(sSQLFileName);
        oConnect.setAutoCommit(false);
        
        String sUpdateString = "Insert into "+ sTableName +" (" + sColumns + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        PreparedStatement stat = oConnect.prepareStatement(sUpdateString);
        fBindValues(stat, tmpObj);
        int iAffectRow = stat.executeUpdate(); 
        
        stat.close();
        oConnect.commit();
        oConnect.close();
        if (iAffectRow > 0)
        {
            // The -3 marking happens only after the insert has been committed, on a separate
            // connection.
            bResult = true;
            System.out.println("紀錄新增成功");
            //當記錄成功，才會將重疊的無效紀錄 Status 改為 -3
            fModifyStatus2InvalidAndNotBlank(sSQLFileName, sTableName, tmpObj);
            
        } else {
            bResult = false;
            System.out.println("紀錄新增失敗");
        }
        return bResult;
    }

    /**
     * Returns true when the new range clashes with stored rows that have the same start date, end
     * date and word. Active, unused and expired rows (1, 0, -1) clash on any overlap of their full
     * range. Only when none do, deleted or invalid rows (-2, -3) are checked against just the
     * numbers already issued.
     */
    public boolean fCheckDuplicate(String sSQLFileName, String sTableName, InvoiceSetting tmpObj) throws SQLException {
        boolean bResult = false;
        //Connection Resource
        Connection oConnect = fInitConnection(sSQLFileName);
        oConnect.setAutoCommit(false);
        String sSearchSQL = "SELECT " +
            "	COUNT(*) AS rowcount " +
            "FROM " +
            "	`" + sTableName + "`" +
            "WHERE" +
            "	`sStDate` = ? AND" +
            "	`sEdDate` = ? AND" +
            "	`sInvWord` = ? AND" +
            "	(" +
            "		(" +
            "			(" +
            "				? BETWEEN `sStInvNum` AND `sEdInvNum`	"+
            "			) OR (" +
            "				? BETWEEN `sStInvNum` AND `sEdInvNum`	"+
            "			)" +
            "		) OR (" +
            "			(" +
            "				`sStInvNum` BETWEEN ? AND ?	"+
            "			) OR (" +
            "				`sEdInvNum` BETWEEN ? AND ?	"+
            "			)" +
            "		)" +
            "	) AND" +
            "	iStatus IN (\"1\", \"0\", \"-1\");";
        PreparedStatement stat = oConnect.prepareStatement(sSearchSQL);
        fBindRangeParams(stat, tmpObj);
        ResultSet rsFetch = stat.executeQuery();
        // COUNT(*) without GROUP BY always yields one row, so the result of next() is not checked.
        rsFetch.next();
        int count = rsFetch.getInt("rowcount");  // See if any trace record returned
        System.out.println("已有 "+ String.valueOf(count) + " 筆相關紀錄");
        // The second stage uses sStInvNum up to iCurrentNum - 1, zero-padded to eight digits, as
        // the used part of a deleted range. A deleted 00000001-00000050 row with iCurrentNum 21
        // covers only 00000001-00000020. A new 00000021-00000050 range therefore passes, so
        // unissued numbers of a deleted range can be reused.
        if (count <= 0) {
            // Check if duplicate by iCurrentNum =====
            sSearchSQL = "SELECT " +
                "	COUNT(*) AS rowcount " + 
                "FROM " +
                "	`" + sTableName + "`" +
                "WHERE" +
                "	`sStDate` = ? AND" +
                "	`sEdDate` = ? AND" +
                "	`sInvWord` = ? AND" +
                "	(" +
                "		(" +
                "			(" +
                "				? BETWEEN `sStInvNum` AND printf('%08d', `iCurrentNum` - 1)	"+
                "			) OR (" +
                "				? BETWEEN `sStInvNum` AND printf('%08d', `iCurrentNum` - 1)	"+
                "			)" +
                "		) OR (" +
                "			(" +
                "				`sStInvNum` BETWEEN ? AND ?	"+
                "			) OR (" +
                "				printf('%08d', `iCurrentNum` - 1) BETWEEN ? AND ?	"+
                "			)" +
                "		)" +
                "	) AND" +
                "	iStatus IN (\"-2\", \"-3\");";
            // The first result set and statement are closed before the variable is reused on the
            // same connection.
            rsFetch.close();
            stat.close();
            stat = oConnect.prepareStatement(sSearchSQL);
            fBindRangeParams(stat, tmpObj);
            rsFetch = stat.executeQuery();
            rsFetch.next();
            count = rsFetch.getInt("rowcount");  // See if any trace record returned
        }
        rsFetch.close();
        stat.close();
	oConnect.commit();
        oConnect.close();
        if (count > 0) {
            bResult = true;
            System.out.println("有重複資料");
        } else {
            bResult = false;
            System.out.println("無重複資料");
        }                
        return bResult;
    }

    /**
     * The date tests compare today's local date as yyyyMMdd text with the stored strings. In the
     * number tests SQLite applies numeric affinity to the text columns against the INTEGER
     * iCurrentNum, so "00000050" compares as 50.
     */
    public ArrayList<InvoiceSetting> fGetCurrentSetting(String sSQLFileName, String sTableName) throws SQLException {
        String sQuerySQL = " SELECT" +
            "	* " +
            "FROM" +
            "	invoice_setting " +
            "WHERE" +
            "	strftime('%Y%m%d', 'now', 'localtime') >= sStDate AND" +
            "	strftime('%Y%m%d', 'now', 'localtime') <= sEdDate AND" +
            "	iCurrentNum >= sStInvNum AND" +
            "	iCurrentNum <= sEdInvNum AND" +
            "	iStatus = 1 " +
            "LIMIT 1;";
        ArrayList<InvoiceSetting> alisCurrent = fQueryTable(sSQLFileName, sQuerySQL, sTableName);
        // With LIMIT 1 this means no row was found, and only then are statuses rewritten.
        if (alisCurrent.size() != 1) {
            // The WHERE clause does not filter on status, so any row in today's window whose
            // current number lies outside its range becomes -1.
            String sUpdateString = " UPDATE" +
                "	invoice_setting " +
                "SET" +
                "	iStatus = \"-1\" " +
                "WHERE" +
                "	strftime('%Y%m%d', 'now', 'localtime') >= sStDate AND" +
                "	strftime('%Y%m%d', 'now', 'localtime') <= sEdDate AND" +
                "	(" +
                "		iCurrentNum < sStInvNum OR" +
                "		iCurrentNum > sEdInvNum " +
                ");";
            fExcuteUpdateSQL(sSQLFileName, sUpdateString);
            
            // The comparison is >, so a row expires the day after its end date and can still be
            // promoted below on its last day.
            sUpdateString = " UPDATE" +
                "	invoice_setting " +
                "SET" +
                "	iStatus = \"-1\" " +
                "WHERE" +
                "	strftime('%Y%m%d', 'now', 'localtime') > sEdDate;";
            // Runs after the first update, so both kinds of expiry are written before the search
            // for an unused range.
            fExcuteUpdateSQL(sSQLFileName, sUpdateString);
            
            // Among unused rows valid today, the lowest id is chosen.
            sQuerySQL = " SELECT" +
                "	* " +
                "FROM" +
                "	invoice_setting " +
                "WHERE" +
                "	strftime('%Y%m%d', 'now', 'localtime') >= sStDate AND" +
                "	strftime('%Y%m%d', 'now', 'localtime') <= sEdDate AND" +
                "	iCurrentNum >= sStInvNum AND" +
                "	iCurrentNum <= sEdInvNum AND" +
                "	iStatus = 0 " +
                "ORDER BY" +
                "	id " +
                "LIMIT 1;";
            alisCurrent = fQueryTable(sSQLFileName, sQuerySQL, sTableName);
            // The returned object still carries the status 0 read by the query, even though the
            // row is set to 1 here.
            if (alisCurrent.size() == 1) {
                sUpdateString = " UPDATE" +
                "	invoice_setting " +
                "SET" +
                "	iStatus = \"1\" " +
                "WHERE" +
                "	id = ?;";
                Connection oConnect = fInitConnection(sSQLFileName);
                oConnect.setAutoCommit(false);
                PreparedStatement stat = oConnect.prepareStatement(sUpdateString);
                stat.setString(1, alisCurrent.get(0).getID());
                stat.executeUpdate();
                stat.close();
                oConnect.commit();
                oConnect.close();
            }
        }
        // Holds either the active row, the row just promoted, or an empty list when nothing
        // qualifies.
        return alisCurrent;
    }

    /**
     * Ensures the table exists, then returns rows whose date window covers the whole previous
     * two-month period. Their current number must not be past the end number, and their status
     * must be -2, 1 or 0.
     */
    public ArrayList<InvoiceSetting> fGetBlankTracker(String sSQLFileName, String sTableName) throws SQLException {
		String[] sSQLStatement = new String[2];            
        //CREATE TABLE
        sSQLStatement[0] = "CREATE TABLE IF NOT EXISTS invoice_setting (" +
            "id VARCHAR(14) PRIMARY KEY NOT NULL," +
	    "sStDate VARCHAR(8) NOT NULL," +
            "sEdDate VARCHAR(8) NOT NULL," +
            "sInvWord VARCHAR(2) NOT NULL," +
            "sStInvNum VARCHAR(8) NOT NULL," +
            "sEdInvNum VARCHAR(8) NOT NULL," +
            "iCurrentNum  INTEGER NOT NULL DEFAULT 0," +
            "iStatus INTEGER NOT NULL DEFAULT 0," +
            "sCreate_date VARCHAR(14) NOT NULL" +
            ");";
        sSQLStatement[1] = "";
        //Check Table if not create it
        fCheckAndCreateTable(sSQLFileName, sSQLStatement);
        Calendar calNow = Calendar.getInstance();
        calNow.setTime(new Date());

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String sDateStart = "";
        String sDateEnd = "";
        int[] oddMonth = { 1, 3, 5, 7, 9, 11 };
        // 移到上一期 (雙月) 的第一個月
        if (!IntStream.of(oddMonth).anyMatch(x -> x == calNow.get(Calendar.MONTH))) {
            // Calendar.MONTH is zero-based, so the list matches February, April and so on. On
            // 2024-03-15 (MONTH 2) this moves back two months to January. On 2024-04-10 (MONTH 3)
            // it moves back three, also to January. On any January date it lands on November of
            // the previous year.
            calNow.add(Calendar.MONTH, -2);
        } else {
            calNow.add(Calendar.MONTH, -3);
        }
        // 變更日期到 1號
        calNow.set(Calendar.DATE, 1);
        // After moving to day 1 the start is, for example, 20240101. Adding one month and taking
        // its last day gives 20240229.
        sDateStart = dateFormat.format(calNow.getTime());
        calNow.add(Calendar.MONTH, 1);
        calNow.set(Calendar.DATE, calNow.getActualMaximum(Calendar.DATE));
        sDateEnd = dateFormat.format(calNow.getTime());
        // The computed dates are inlined as text literals and compared with sStDate and sEdDate as
        // strings.
        String sQuerySQL = " SELECT" +
            "	* " +
            "FROM" +
            "	invoice_setting " +
            "WHERE" +
            "	'" + sDateStart + "' >= sStDate AND" +
            "	'" + sDateEnd + "' <= sEdDate AND" +
            "	iCurrentNum <= sEdInvNum AND" +
            "	iStatus in (\"-2\", \"1\", \"0\");";
        return fQueryTable(sSQLFileName, sQuerySQL, sTableName);
    }
    
    /**
     * Lists every row whose end date is today or later and whose status is not -1, sorted by the
     * range fields.
     */
    public ArrayList<InvoiceSetting> fGetInoviceRecordsList() throws SQLException {
        String sSQLFileName = "eiprinter.dat";
        String[] sSQLStatement = new String[2];            
        //CREATE TABLE
        sSQLStatement[0] = "CREATE TABLE IF NOT EXISTS invoice_setting (" +
            "id VARCHAR(14) PRIMARY KEY NOT NULL," +
            "sStDate VARCHAR(8) NOT NULL," +
            "sEdDate VARCHAR(8) NOT NULL," +
            "sInvWord VARCHAR(2) NOT NULL," +
            "sStInvNum VARCHAR(8) NOT NULL," +
            "sEdInvNum VARCHAR(8) NOT NULL," +
            "iCurrentNum  INTEGER NOT NULL DEFAULT 0," +
            "iStatus INTEGER NOT NULL DEFAULT 0," +
            "sCreate_date VARCHAR(14) NOT NULL" +
            ");";
        sSQLStatement[1] = "";
        //Check Table if not create it
        fCheckAndCreateTable(sSQLFileName, sSQLStatement);
        String sQuerySQL = " SELECT" +
                "	* " +
                "FROM" +
                "	invoice_setting " +
                "WHERE" +
                "	strftime('%Y%m%d', 'now', 'localtime') <= sEdDate AND" +
                "	iStatus in (1, 0 , -2, -3) " +
                "ORDER BY" +
                "	sStDate, " +
                "sEdDate, " +
                "sInvWord, " +
                "sStInvNum, " +
                "sEdInvNum, " +
                "iCurrentNum, " +
                "iStatus";
        return fQueryTable(sSQLFileName, sQuerySQL, "invoice_setting");
    }
    
    /**
     * Marks a row deleted instead of removing it. It returns 1 when the row had status 1, 0 for
     * any other matched row and -1 when no row has that id. The read and the update share one
     * transaction.
     */
    public int fDeleteRecordByID(String sISID, String sSQLFileName) throws SQLException {
        int iResult = -1;
        int iAffectRow = 0;
        int iOldStatus = 0;
        Connection oConnect = fInitConnection(sSQLFileName);
        oConnect.setAutoCommit(false);
        // 取得原本的狀態
        String sSelectString = "SELECT `iStatus` FROM invoice_setting WHERE `id` = ?;";
        // If the id is absent the loop never runs and iOldStatus stays 0.
        PreparedStatement stat = oConnect.prepareStatement(sSelectString);
        stat.setString(1, sISID);
        ResultSet rs = stat.executeQuery();
        while (rs.next())
        {
            iOldStatus = rs.getInt("iStatus");
        }
        rs.close();
        stat.close();
        
        // 將紀錄標記為刪除 (-2)
        String sUpdateString = "UPDATE invoice_setting SET `iStatus` = -2 WHERE `id` = ?;";
        // A row already at -2 still counts as an affected row and returns success.
        stat = oConnect.prepareStatement(sUpdateString);
        stat.setString(1, sISID);
        iAffectRow = stat.executeUpdate();
        stat.close();
        oConnect.commit();
        oConnect.close();
        // The old status decides only the result value; the row is set to -2 in every matched
        // case.
        if (iAffectRow > 0) {
            iResult = 0;
            System.out.println("紀錄刪除成功");
            if (iOldStatus == 1)
                iResult = 1;
        } else {
            iResult = -1;
            System.out.println("紀錄刪除失敗");
        }
        return iResult;
    }

    /**
     * Uses the full-range overlap test of fCheckDuplicate, limited to rows with status -2. Each
     * matching row is set to -3 with its own prepared update on the same connection while the
     * result set is still being read, and all changes commit together at the end.
     */
    public void fModifyStatus2InvalidAndNotBlank(String sSQLFileName, String sTableName, InvoiceSetting tmpObj) throws SQLException {
        Connection oConnect = fInitConnection(sSQLFileName);
        oConnect.setAutoCommit(false);

        String sSearchSQL = "SELECT " +
                "	`" + sTableName + "`.`id`" +
                "FROM " +
                "	`" + sTableName + "`" +
                "WHERE" +
                "	`sStDate` = ? AND" +
                "	`sEdDate` = ? AND" +
                "	`sInvWord` = ? AND" +
                "	(" +
                "		(" +
                "			(" +
                "				? BETWEEN `sStInvNum` AND `sEdInvNum`	"+
                "			) OR (" +
                "				? BETWEEN `sStInvNum` AND `sEdInvNum`	"+
                "			)" +
                "		) OR (" +
                "			(" +
                "				`sStInvNum` BETWEEN ? AND ?	"+
                "			) OR (" +
                "				`sEdInvNum` BETWEEN ? AND ?	"+
                "			)" +
                "		)" +
                "	) AND" +
                "	iStatus IN (\"-2\");";
        PreparedStatement stat = oConnect.prepareStatement(sSearchSQL);
        fBindRangeParams(stat, tmpObj);
        ResultSet rsFetch = stat.executeQuery();
            
        // 將重疊的無效紀錄狀態改為 -3
        while (rsFetch.next())
        {
            // Only the id column is selected, so it is all that is available here.
            String id = rsFetch.getString("id");
            String sUpdateString = "UPDATE invoice_setting SET `iStatus` = -3 WHERE `id` = ?;";
            PreparedStatement statUpdate = oConnect.prepareStatement(sUpdateString);
            statUpdate.setString(1, id);
            statUpdate.executeUpdate();
            statUpdate.close();
        }
        stat.close();
        oConnect.commit();
        oConnect.close();
    }

    /**
     * Uses the same previous two-month window as fGetBlankTracker but does not create the table
     * first. It keeps rows of any status except -1.
     */
    public ArrayList<InvoiceSetting> fGetLastMonthInvalidBlankTracker(String sSQLFileName, String sTableName) throws SQLException {
        Calendar calNow = Calendar.getInstance();
        calNow.setTime(new Date());

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String sDateStart = "";
        String sDateEnd = "";
        int[] oddMonth = { 1, 3, 5, 7, 9, 11 };
        // 移到上一期 (雙月) 的第一個月
        if (!IntStream.of(oddMonth).anyMatch(x -> x == calNow.get(Calendar.MONTH))) {
            // Same month shift as in fGetBlankTracker: back two months from a January, March or
            // other odd calendar month, and back three from an even one.
            calNow.add(Calendar.MONTH, -2);
        } else {
            calNow.add(Calendar.MONTH, -3);
        }
        // 變更日期到 1號
        calNow.set(Calendar.DATE, 1);
        sDateStart = dateFormat.format(calNow.getTime());
        calNow.add(Calendar.MONTH, 1);
        calNow.set(Calendar.DATE, calNow.getActualMaximum(Calendar.DATE));
        sDateEnd = dateFormat.format(calNow.getTime());
        // The dates are formatted yyyyMMdd and inlined as text literals.
        String sQuerySQL = " SELECT" +
            "	* " +
            "FROM" +
            "	invoice_setting " +
            "WHERE" +
            "	'" + sDateStart + "' >= sStDate AND" +
            "	'" + sDateEnd + "' <= sEdDate AND" +
            "	iCurrentNum <= sEdInvNum AND" +
            "	iStatus <> -1;";
        return fQueryTable(sSQLFileName, sQuerySQL, sTableName);
    }
}
