/*
 * Stores and looks up records of printed files in one SQLite database file per year, named "data"
 * plus the year plus ".dat". Each public method first makes sure its tables exist through
 * fCheckAndCreateTable, then opens its own connection, runs one statement in a transaction and
 * closes it. savepath writes a row into file_list, ChangeStatus copies a matching row's id and
 * file name into file_uploaded, and the Search methods read file_list and check file_uploaded to
 * report whether a file was uploaded. Query rows come back from fQueryTable as lists of the inner
 * row classes, picked by table name. The allowance methods count rows by invoice-number prefix,
 * and allowanceMatchRuleSearch also advances the shared PrinterObserver.allowance_date.
 */
package com.pelvivo.eiprinter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

/**
 * FileRecord keeps the file records in a SQLite JDBC database file.
 *
 */
public class FileRecord {

	/**
	 *  Error and Handled.
	 */
	public ErrorHandle err = new ErrorHandle();

	/**
	 * cFileList is data class use in search result.
	 */
	public class cFileList {

		/**
		 * Fields mirror the file_list columns one for one; fQueryTable fills them by column name.
		 */
		private int id;
		private String header;
		private String invoice_num;
		private String month;
		private String date;
		private String file_name;

		public cFileList(final int id, final String header, final String invoice_num, final String month, final String date, final String file_name) {
			this.id = id;
			this.header = header;
			this.invoice_num = invoice_num;
			this.month = month;
			this.date = date;
			this.file_name = file_name;
		}

		public int getID() {
			return id;
		}

		public String getHeader() {
			return header;
		}

		public String getInvoice_num() {
			return invoice_num;
		}

		public String getMonth() {
			return month;
		}

		public String getDate() {
			return date;
		}

		public String getFileName() {
			return file_name;
		}
	}

	/**
	 * cFileUploaded is data use in search result.
	 */
	public class cFileUploaded {

		/**
		 * Fields mirror the file_uploaded columns; iFileID holds the file_list id of the row that
		 * was marked uploaded.
		 */
		private int id;
		private int iFileID;
		private String sFileName;

		public cFileUploaded(final int id, final int iFileID, final String sFileName) {
			this.id = id;
			this.iFileID = iFileID;
			this.sFileName = sFileName;
		}

		public int getID() {
			return id;
		}

		public int getFileID() {
			return iFileID;
		}

		public String getFileName() {
			return sFileName;
		}
	}

	/**
	 * initial SQLITE connection
	 * @throws SQLException 
	 */
	private Connection fInitConnection(final String sSQLFileName) throws SQLException {
		// Every call opens a fresh connection; shared cache lets connections to the same file
		// inside this process share one page cache.
		SQLiteConfig config = new SQLiteConfig();
		config.setSharedCache(true);
		config.enableRecursiveTriggers(true);
		SQLiteDataSource ds = new SQLiteDataSource(config);
		// The file name is used as given, relative to the working directory; the SQLite driver
		// creates the file if it is absent.
		ds.setUrl("jdbc:sqlite:" + sSQLFileName);
		return ds.getConnection();
	}

	/**
	 * Expects exactly two statements at indexes 0 and 1 and runs both in one transaction; they are
	 * CREATE ... IF NOT EXISTS statements, so repeated calls leave an existing schema alone.
	 */
	public void fCheckAndCreateTable(final String sSQLFileName, final String[] sSQLStatement) throws SQLException {
		final Connection oConnect = fInitConnection(sSQLFileName);
		oConnect.setAutoCommit(false);

		Statement stat = oConnect.createStatement();
		stat.executeUpdate(sSQLStatement[0]);
		stat.execute(sSQLStatement[1]);
		stat.close();
		oConnect.commit();
		oConnect.close();

	}

	public ArrayList fQueryTable(final String sSQLFileName, final String sSQLStatement, final String sTableName) throws SQLException {
		// The empty array binds nothing, so this form only suits SQL without ? placeholders.
		return fQueryTable(sSQLFileName, sSQLStatement, sTableName, new Object[0]);
	}

	/**
	 * Runs the query with its ? placeholders bound to the given values in order.
	 */
	private ArrayList fQueryTable(final String sSQLFileName, final String sSQLStatement, final String sTableName, final Object... oParams) throws SQLException {
		final Connection oConnect = fInitConnection(sSQLFileName);
		oConnect.setAutoCommit(false);

		PreparedStatement stat = oConnect.prepareStatement(sSQLStatement);
		for (int i = 0; i < oParams.length; i++) {
			// JDBC parameter indexes start at 1, hence i + 1; setObject keeps the Java type, so an
			// Integer binds as an integer for iFileID comparisons.
			stat.setObject(i + 1, oParams[i]);
		}
		final ResultSet rs = stat.executeQuery();

		// sTableName chooses the row class built from the result; any other name closes everything
		// and returns null, and callers cast the raw list to the element type that matches the
		// name they passed.
		switch (sTableName) {
		case "file_list":
			final ArrayList<cFileList> lFileList = new ArrayList<cFileList>();
			while (rs.next()) {
				lFileList.add(new cFileList(rs.getInt("id"), rs.getString("header"), rs.getString("invoice_num"), rs.getString("month"), rs.getString("date"), rs.getString("file_name")));
			}
			rs.close();
			stat.close();
			oConnect.close();
			return lFileList;
		case "file_uploaded":
			final ArrayList<cFileUploaded> lFileUploaded = new ArrayList<cFileUploaded>();
			while (rs.next()) {
				lFileUploaded.add(new cFileUploaded(rs.getInt("id"), rs.getInt("iFileID"), rs.getString("sFileName")));
			}
			rs.close();
			stat.close();
			oConnect.close();
			return lFileUploaded;
		default:
			rs.close();
			stat.close();
			oConnect.close();
			break;
		}
		return null;
	}

	/**
	 * Insert a file record to store in Database.<br>
	 * @param header<br>
	 * @param invoice_num<br>
	 * @param year<br> 
	 * @param month<br>
	 * @param date<br>
	 * @param file_name<br>
	 * 
	 */
	public void savepath(final String header, final String invoice_num, final String year, final String month, final String date, final String file_name) throws SQLException {

		final String[] sSQLStatement = new String[2];
		// The year text goes into the file name unchanged, so records for different years live in
		// separate database files.
		final String sSQLFileName = "data" + year + ".dat";

		//check sql table exits.
		{
			// 紀錄收到的列印資料
			sSQLStatement[0] = "CREATE TABLE IF NOT EXISTS file_list (id INTEGER PRIMARY KEY, header string, invoice_num string, month string, date string, file_name string);";
			// The unique index on file_name means at most one file_list row per file name.
			sSQLStatement[1] = "CREATE UNIQUE INDEX IF NOT EXISTS file_index on file_list (file_name);";
			fCheckAndCreateTable(sSQLFileName, sSQLStatement);
		}

		Connection oConnect = fInitConnection(sSQLFileName);
		oConnect.setAutoCommit(false);

		// Because file_name is unique, saving a name that is already stored deletes the old row
		// and inserts a new one, which gets a new id since id is not supplied.
		String sInsertSQL = "Insert or replace into file_list (header, invoice_num, month, date, file_name) values (?,?,?,?,?);";

		PreparedStatement stat = oConnect.prepareStatement(sInsertSQL);
		stat.setString(1, header);
		stat.setString(2, invoice_num);
		stat.setString(3, month);
		stat.setString(4, date);
		stat.setString(5, file_name);

		stat.execute();
		stat.close();
		oConnect.commit();
		oConnect.close();

	}

	/**
	 * This method check the file had sent in Agent Node or not.
	 * If is posted , then change the status. If not exits, no do any things.
	 * 
	 * @param header the invoice header
	 * @param year  the time stamp of year part
	 * @param file_name the printed file name
	 * @throws SQLException
	 */
	public void ChangeStatus(final String header, final String year, final String file_name) throws SQLException {
		// One-element arrays let the forEach lambda write results back, as a lambda can only
		// capture effectively final locals.
		int iListID[] = new int[1];
		iListID[0]=0;
		String sFileName[] = new String[1];
		sFileName[0]=null;
		final String sSQLStatement[] = new String[2];
		final String sSQLFileName = "data" + year + ".dat";

		{
			sSQLStatement[0] = "CREATE TABLE IF NOT EXISTS file_list (id INTEGER PRIMARY KEY, header string, invoice_num string, month string, date string, file_name string);";
			sSQLStatement[1] = "CREATE UNIQUE INDEX IF NOT EXISTS file_index on file_list (file_name);";
			fCheckAndCreateTable(sSQLFileName, sSQLStatement);

			sSQLStatement[0] = "CREATE TABLE IF NOT EXISTS file_uploaded (id INTEGER PRIMARY KEY, iFileID int, sFileName string);";
			sSQLStatement[1] = "CREATE UNIQUE INDEX IF NOT EXISTS file_index on file_uploaded (sFileName);";
			fCheckAndCreateTable(sSQLFileName, sSQLStatement);
		}

		final String sQuerySQL = "SELECT * FROM file_list Where header = ? and file_name = ?;";
		// The five-argument call resolves to the private varargs overload, binding header then
		// file_name to the two placeholders.
		final ArrayList<cFileList> lFileList = fQueryTable(sSQLFileName, sQuerySQL, "file_list", header, file_name);

		if (lFileList.isEmpty() == true)
			return;

		// file_name is unique in file_list, so this loop sees at most one row.
		lFileList.forEach(obj -> {
			System.out.println("Get Record");
			iListID[0] = obj.getID();
			sFileName[0] = obj.getFileName();
			System.out.println("ID: " + String.valueOf(iListID[0]));
			System.out.println("sFileName: " + sFileName[0]);
		});

		// The id stays 0 only if no row replaced the starting value, so nothing is written to
		// file_uploaded.
		if (iListID[0]==0) {
			return;
		}

		final Connection oConnect = fInitConnection(sSQLFileName);
		oConnect.setAutoCommit(false);

		// The stored id and file name are what Search and SearchInvalid look for in file_uploaded
		// to set the uploaded flag.
		final String sInsertSQL = "Insert or replace into file_uploaded (iFileID, sFileName) values (?,?);";

		PreparedStatement stat = oConnect.prepareStatement(sInsertSQL);
		stat.setInt(1, iListID[0]);
		stat.setString(2, sFileName[0]);
		stat.execute();

		stat.close();
		oConnect.commit();
		oConnect.close();
	}

	/**
	 * Two D string format
	 */
	private String TwoDString(final String value) {
		// Pads a numeric string to two digits: "7" becomes "07", "12" stays "12", "123" stays
		// "123"; non-numeric text or null throws NumberFormatException, which the callers'
		// SQLException handlers do not catch.
		return String.format("%02d", Integer.valueOf(value));
	}
	
	/**
	 * 取得隨機碼的序號條數
	 * @param header <br>
	 * @param invoice_number <br>
	 * @param random <br>
	 */
	public int get_allowance_serials(final String header,final String invoice_number,final String random) {
		try {

			// The year comes from today's date, so only the current year's database file is
			// searched.
			final String time = EIFunctions.DateTime("yyyyMMdd");
			final String year = time.substring(0, 4);
			final String month = time.substring(4, 6);
			final String date = time.substring(6, 8);

			final String[] sSQLStatement = new String[2];
			final String sSQLFileName = "data" + year + ".dat";

			{
				sSQLStatement[0] = "CREATE TABLE IF NOT EXISTS file_list (id INTEGER PRIMARY KEY, header string, invoice_num string, month string, date string, file_name string);";
				sSQLStatement[1] = "CREATE UNIQUE INDEX IF NOT EXISTS file_index on file_list (file_name);";
				fCheckAndCreateTable(sSQLFileName, sSQLStatement);
			}
			
			final String sQuerySQL = "SELECT * FROM file_list Where header = ? and  invoice_num LIKE ?;";
			// LIKE with invoice_number + random + "%" counts rows whose invoice_num begins with
			// the two values joined; any % or _ inside them also acts as a wildcard.
			final ArrayList<cFileList> lFileList = fQueryTable(sSQLFileName, sQuerySQL, "file_list", header, invoice_number + random + "%");
			
			return lFileList.size();
		} catch (final SQLException e) {
			e.printStackTrace();
		}
		// -1 reports a database failure, distinct from a real count of 0.
		return -1;
	}

	/**
	 * This method return the matched data from DB. If no file record, return null object array.<br>
	 * @param header
	 * @param invoice_num<br>
	 * @param year<br> 
	 * @param xml_path
	 */
	public String[] allowance_Search(final String header, final String invoice_num, final String year,
			final String xml_path) {
		try {
			// 0:Date , 1:File
			final String[] sTime = new String[1];
			sTime[0] = null;
			final String[] sFileName = new String[1];
			sFileName[0] = null;

			final String[] sSQLStatement = new String[2];
			final String sSQLFileName = "data" + year + ".dat";

			{
				sSQLStatement[0] = "CREATE TABLE IF NOT EXISTS file_list (id INTEGER PRIMARY KEY, header string, invoice_num string, month string, date string, file_name string);";
				sSQLStatement[1] = "CREATE UNIQUE INDEX IF NOT EXISTS file_index on file_list (file_name);";
				fCheckAndCreateTable(sSQLFileName, sSQLStatement);
			}

			final String sQuerySQL = "SELECT * FROM file_list Where header = ? and invoice_num = ?;";
			final ArrayList<cFileList> lFileList = fQueryTable(sSQLFileName, sQuerySQL, "file_list", header, invoice_num);

			String[] sql_records = null;

			if (lFileList.isEmpty() == true)
				return null;
			else {
				// With several matching rows the last one returned wins; its month and day are
				// padded, so month "3" and day "7" give the year followed by "-03-07".
				lFileList.forEach(obj -> {

					sTime[0] = year + "-" + TwoDString(obj.getMonth()) + "-" + TwoDString(obj.getDate());
					sFileName[0] = obj.getFileName();
				});
				// A row with a null file name leaves sql_records null, so callers get null even
				// though a row matched.
				if (sTime[0] != null && sFileName[0] != null) {
					sql_records = new String[2];
					sql_records[0] = sTime[0];
					sql_records[1] = sFileName[0];
				}
				return sql_records;
			}

		} catch (final SQLException e) {
			e.printStackTrace();
			return null;
		}

	}
	
	/**
	 * This method return the matched data from DB. If no file record, return null object array.<br>
	 * @param header
	 * @param invoice_num<br>
	 * @param year<br> 
	 * @throws ApplicationException 
	 */
	public String[] allowanceConditionSearch(final String header, final String invoice_num, final String year) throws ApplicationException {
		try {
			// 0:Date , 1:File
			final String[] sTime = new String[1];
			sTime[0] = null;
			final String[] sFileName = new String[1];
			sFileName[0] = null;

			final String[] sSQLStatement = new String[2];
			final String sSQLFileName = "data" + year + ".dat";

			{
				sSQLStatement[0] = "CREATE TABLE IF NOT EXISTS file_list (id INTEGER PRIMARY KEY, header string, invoice_num string, month string, date string, file_name string);";
				sSQLStatement[1] = "CREATE UNIQUE INDEX IF NOT EXISTS file_index on file_list (file_name);";
				fCheckAndCreateTable(sSQLFileName, sSQLStatement);
			}

			final String sQuerySQL = "SELECT * FROM file_list Where header = ? and invoice_num = ?;";
			final ArrayList<cFileList> lFileList = fQueryTable(sSQLFileName, sQuerySQL, "file_list", header, invoice_num);

			String[] sql_records = null;

			if (lFileList.isEmpty() == true)
				return null;
			else {
				lFileList.forEach(obj -> {
					sTime[0] = year + "-" + TwoDString(obj.getMonth()) + "-" + TwoDString(obj.getDate());
					sFileName[0] = obj.getFileName();
				});
				if (sTime[0] != null && sFileName[0] != null) {
					sql_records = new String[2];
					sql_records[0] = sTime[0];
					sql_records[1] = sFileName[0];
				}
				return sql_records;
			}
		} catch (final SQLException e) {
			e.printStackTrace();
			// Unlike allowance_Search, a database failure is raised as ApplicationException with
			// code FF000030 rather than returned as null.
			throw new ApplicationException("檢查折讓證明單/作廢單開立條件資料發生例外", "FF000030");
		}
	}
	
	/** 取得折讓發票、作廢匹配的條數，同時儲存最後一張折讓的日期
	 * @param invoice_num<br>
	 * @param random <br>
	 * @param year <br>
	 * @throws ApplicationException 
	 */
	public HashMap<String, Integer> allowanceMatchRuleSearch(final String invoice_num, final String random, final String year) throws ApplicationException {
		try {
			final HashMap<String, Integer> record = new HashMap<String, Integer>();
			final String[] sSQLStatement = new String[2];
			final String sSQLFileName = "data" + year + ".dat";
			{
				sSQLStatement[0] = "CREATE TABLE IF NOT EXISTS file_list (id INTEGER PRIMARY KEY, header string, invoice_num string, month string, date string, file_name string);";
				sSQLStatement[1] = "CREATE UNIQUE INDEX IF NOT EXISTS file_index on file_list (file_name);";
				fCheckAndCreateTable(sSQLFileName, sSQLStatement);
			}

			String header = "allowance";
			String sQuerySQL = "SELECT * FROM file_list Where header = ? and  invoice_num LIKE ?;";
			// Counts rows with header "allowance" whose invoice_num starts with invoice_num +
			// random.
			ArrayList<cFileList> lFileList = fQueryTable(sSQLFileName, sQuerySQL, "file_list", header, invoice_num + random + "%");
			record.put("allowance", lFileList.size());
			// The query has no ORDER BY, so "last" is simply the last row in the order SQLite
			// returns them.
			final cFileList lastAllowance = lFileList.size() > 0 ? lFileList.get(lFileList.size() - 1) : null;
			if (lastAllowance != null) {
				// Builds an eight-digit yyyyMMdd stamp: month "3" and day "7" give the year
				// followed by 0307; compared as integers, such stamps follow calendar order.
				final String lastAllowanceDate = String.format("%4d%02d%02d",
						Integer.parseInt(year),
						Integer.parseInt(lastAllowance.getMonth()),
						Integer.parseInt(lastAllowance.getDate()));
				// PrinterObserver.allowance_date is static and shared; it is set when still null
				// and otherwise only moves to a later date, never back.
				if (PrinterObserver.allowance_date == null
						|| Integer.parseInt(lastAllowanceDate) > Integer.parseInt(PrinterObserver.allowance_date)) {
					PrinterObserver.allowance_date = lastAllowanceDate;
				}
			}
			
			header = "invalid_allowance";
			sQuerySQL = "SELECT * FROM file_list Where header = ? and  invoice_num LIKE ?;";
			// Same prefix count for "invalid_allowance" rows; on success the map always holds both
			// keys, each possibly 0.
			lFileList = fQueryTable(sSQLFileName, sQuerySQL, "file_list", header, invoice_num + random + "%");
			record.put("invalid_allowance", lFileList.size());
			return record;
		} catch (final SQLException e) {
			e.printStackTrace();
			throw new ApplicationException("折讓證明單/作廢單批配規則查詢 SQL 例外", "FF000030");
		}
	}

	/**
	 * This method return the matched data from DB. If no file record, return null object.<br>
	 * @param header
	 * @param invoice_num<br>
	 * @param time<br> 
	 * @param xml_path
	 */
	public filelist Search(final String header, final String invoice_num, final String time, final String xml_path) {
		try {
			// time must start with eight yyyyMMdd characters; a shorter string throws
			// StringIndexOutOfBoundsException, which is not caught here.
			final String year = time.substring(0, 4);
			final String month = time.substring(4, 6);
			final String date = time.substring(6, 8);

			int iListID[] = new int[1];
			String sHeader[] = new String[1];
			String sFileName[] = new String[1];
			String sMonth[] = new String[1];
			String sDate[] = new String[1];
			String sTime[] = new String[1];
			boolean bIsUpload[] = new boolean[1];

			iListID[0]=0;
			sHeader[0]=null;
			sFileName[0]=null;
			sMonth[0]=null;
			sDate[0]=null;
			sTime[0]=null;
			bIsUpload[0]=false;

			final String[] sSQLStatement = new String[2];
			final String sSQLFileName = "data" + year + ".dat";

			{
				sSQLStatement[0] = "CREATE TABLE IF NOT EXISTS file_list (id INTEGER PRIMARY KEY, header string, invoice_num string, month string, date string, file_name string);";
				sSQLStatement[1] = "CREATE UNIQUE INDEX IF NOT EXISTS file_index on file_list (file_name);";
				fCheckAndCreateTable(sSQLFileName, sSQLStatement);

				sSQLStatement[0] = "CREATE TABLE IF NOT EXISTS file_uploaded (id INTEGER PRIMARY KEY, iFileID int, sFileName string);";
				sSQLStatement[1] = "CREATE UNIQUE INDEX IF NOT EXISTS file_index on file_uploaded (sFileName);";
				fCheckAndCreateTable(sSQLFileName, sSQLStatement);
			}

			final String sQuerySQL = "SELECT * FROM file_list Where header = ? and month = ? and date = ? and invoice_num = ?;";
			// Month and day are matched as text using the two-digit substrings, so rows saved with
			// a different form such as "3" instead of "03" do not match.
			final ArrayList<cFileList> lFileList = fQueryTable(sSQLFileName, sQuerySQL, "file_list", header, month, date, invoice_num);

			if (lFileList.isEmpty() == true)
				return null;
			else {
				lFileList.forEach(obj -> {
					iListID[0] = obj.getID();
					sHeader[0] = obj.getHeader();
					sFileName[0] = obj.getFileName();
					sMonth[0] = obj.getMonth();
					sDate[0] = obj.getDate();
				});
				// Rebuilds a compact yyyyMMdd stamp from the stored month and day of the last
				// matching row.
				sTime[0] = year +TwoDString(sMonth[0])+ TwoDString(sDate[0]);

				if (iListID[0]==0) {
					return null;
				}

				final String sQueryUploadedSQL = "SELECT * FROM file_uploaded Where iFileID = ? and sFileName = ?;";
				// The file counts as uploaded only when file_uploaded holds a row with both this
				// id and this file name, as written by ChangeStatus.
				final ArrayList<cFileUploaded> lFileUploaded = fQueryTable(sSQLFileName, sQueryUploadedSQL, "file_uploaded", iListID[0], sFileName[0]);

				if (lFileUploaded.size()>0) {
					bIsUpload[0] = true;
				}

				return new filelist(sHeader[0], sFileName[0], sTime[0], bIsUpload[0], xml_path);
			}

		} catch (final SQLException e) {
			e.printStackTrace();
			return null;
		}

	}
	
	/**
	 * This method return the matched data from DB. If no file record, return null object.<br>
	 * @param invoice_num<br>
	 * @param time<br> 
	 * @param xml_path
	 */
	public filelist SearchInvalid(final String invoice_num, final String time, final String xml_path) {
		try {
			// The header is fixed to "invalid" and only the year part of time is used, so the
			// match spans the whole year's file regardless of month or day.
			final String header = "invalid";
			final String year = time.substring(0, 4);

			int iListID[] = new int[1];
			String sHeader[] = new String[1];
			String sFileName[] = new String[1];
			String sMonth[] = new String[1];
			String sDate[] = new String[1];
			String sTime[] = new String[1];
			boolean bIsUpload[] = new boolean[1];

			iListID[0]=0;
			sHeader[0]=null;
			sFileName[0]=null;
			sMonth[0]=null;
			sDate[0]=null;
			sTime[0]=null;
			bIsUpload[0]=false;

			final String[] sSQLStatement = new String[2];
			final String sSQLFileName = "data" + year + ".dat";

			{
				sSQLStatement[0] = "CREATE TABLE IF NOT EXISTS file_list (id INTEGER PRIMARY KEY, header string, invoice_num string, month string, date string, file_name string);";
				sSQLStatement[1] = "CREATE UNIQUE INDEX IF NOT EXISTS file_index on file_list (file_name);";
				fCheckAndCreateTable(sSQLFileName, sSQLStatement);

				sSQLStatement[0] = "CREATE TABLE IF NOT EXISTS file_uploaded (id INTEGER PRIMARY KEY, iFileID int, sFileName string);";
				sSQLStatement[1] = "CREATE UNIQUE INDEX IF NOT EXISTS file_index on file_uploaded (sFileName);";
				fCheckAndCreateTable(sSQLFileName, sSQLStatement);
			}

			final String sQuerySQL = "SELECT * FROM file_list Where header = ? and invoice_num = ?;";

			final ArrayList<cFileList> lFileList = fQueryTable(sSQLFileName, sQuerySQL, "file_list", header, invoice_num);

			if (lFileList.isEmpty() == true)
				return null;
			else {
				lFileList.forEach(obj -> {
					iListID[0] = obj.getID();
					sHeader[0] = obj.getHeader();
					sFileName[0] = obj.getFileName();
					sMonth[0] = obj.getMonth();
					sDate[0] = obj.getDate();
				});
				// The returned time uses the matched row's own month and day, not the ones in the
				// time argument.
				sTime[0] = year +TwoDString(sMonth[0])+ TwoDString(sDate[0]);

				if (iListID[0]==0) {
					return null;
				}

				final String sQueryUploadedSQL = "SELECT * FROM file_uploaded Where iFileID = ? and sFileName = ?;";
				// Same uploaded check as in Search: a row with this id and file name in
				// file_uploaded sets the flag.
				final ArrayList<cFileUploaded> lFileUploaded = fQueryTable(sSQLFileName, sQueryUploadedSQL, "file_uploaded", iListID[0], sFileName[0]);

				if (lFileUploaded.size()>0) {
					bIsUpload[0]=true;
				}
				return new filelist(sHeader[0], sFileName[0], sTime[0], bIsUpload[0], xml_path);
			}

		} catch (final SQLException e) {
			e.printStackTrace();
			return null;
		}

	}
}
