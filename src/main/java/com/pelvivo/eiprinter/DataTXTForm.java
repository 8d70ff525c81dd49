/*
 * Loads, saves and checks the layout of a line-based data text file, where each DataTXTItem pairs
 * a checkbox, a label and a two-digit line number. The constructor reads ./bak/data_form.txt when
 * it exists, matching each line to an item by label through AnalyzeLine; otherwise it applies
 * default_form. SaveForm builds a sorted item list with SortItem and writes it back in the same
 * "flag number label" format, padding gaps with blank lines. The remaining public methods validate
 * field values and the layout, collecting messages in DataTxt_err or in each item's own err.
 */
package com.pelvivo.eiprinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataTXTForm {
	/**
	 * Together with file_name this gives the relative path ./bak/data_form.txt, resolved against
	 * the working directory; both loading and SaveForm use it.
	 */
	private final String config_path = "./bak/";
	private final String file_name = "data_form.txt";
	
	/**
	 * Line separator used by PrintLine and by the blank padding lines in SaveForm.
	 */
	private final String nextline = "\r\n";
	
	// option item initial
	public DataTXTItem print_action = new DataTXTItem(false, 0, "列印狀態");
	public DataTXTItem invoice_title = new DataTXTItem(false, 0, "發票抬頭");
	public DataTXTItem tel = new DataTXTItem(false, 0, "電話");
	public DataTXTItem address = new DataTXTItem(false, 0, "地址");
	public DataTXTItem branch = new DataTXTItem(false, 0, "店名");
	public DataTXTItem pos_num = new DataTXTItem(false, 0, "機號");
	public DataTXTItem carrier_id = new DataTXTItem(false, 0, "載具編號");
	public DataTXTItem pcode = new DataTXTItem(false, 0, "愛心碼");
	public DataTXTItem seller_id = new DataTXTItem(false, 0, "賣方統編");
	public DataTXTItem invoice_num = new DataTXTItem(false, 0, "發票號碼");
	public DataTXTItem random = new DataTXTItem(false, 0, "隨機碼");
	public DataTXTItem time = new DataTXTItem(false, 0, "日期時間");
	public DataTXTItem amount = new DataTXTItem(false, 0, "總金額");
	public DataTXTItem tax_total_sale = new DataTXTItem(false, 0, "應稅銷售額");
	public DataTXTItem tax_free_total_sale = new DataTXTItem(false, 0, "免稅銷售額");
	public DataTXTItem total_tax = new DataTXTItem(false, 0, "稅額");
	public DataTXTItem buyer_name = new DataTXTItem(false, 0, "買方名稱");
	public DataTXTItem credit_card_check = new DataTXTItem(false, 0, "信用卡後四碼");
	public DataTXTItem remark = new DataTXTItem(false, 0, "備註");
	/**
	 * Built without a line number, so Index is null: it is saved without a number, sorts after
	 * numbered items, and is left out of isGoodMax and isOptionConflict.
	 */
	public DataTXTItem item_remark = new DataTXTItem(false, "商品備註");
	
	/**
	 * The three required items start checked, and SortItem always saves them whether or not their
	 * box is ticked.
	 */
	public DataTXTItem serial_num = new DataTXTItem(true, 1, "交易序號");
	public DataTXTItem buyer_id = new DataTXTItem(true, 2, "買方統編");
	public DataTXTItem good_start = new DataTXTItem(true, 3, "商品起始");
	
	/**
	 * Filled by setAllowanceDateFromAction; stays empty until a matching action is parsed.
	 */
	public String allowanceCreateDate = "";
	public String allowanceInvalidDate = "";
	
	/**
	 * Rebuilt on every SortItem call and read only by SaveForm.
	 */
	private List<DataTXTItem> options;
	public ErrorHandle DataTxt_err = new ErrorHandle();
	
	public DataTXTForm(){
		if(isFormExist()){
			DataTxt_err.DebugMsg(EIFunctions.DateTime(), "load data txt");
			getDataTxtForm();
		}else{
			DataTxt_err.DebugMsg(EIFunctions.DateTime(), "load default data txt form");
			default_form();
		}
	}
	
	private void default_form(){
		serial_num.setItem(true, 3);
		buyer_id.setItem(true, 11);
		good_start.setItem(true, 12);
	}
	
	private boolean isFormExist(){
		File checker = new File(config_path + file_name);
		System.out.println(config_path + file_name);
		return checker.exists();
	}
	
	/**
	 * A first character of "v" means checked and anything else, such as "x", means unchecked; an
	 * empty line would throw here, but blank lines never reach this because they match no label.
	 */
	private boolean isOptionCheck(String context){
		return context.substring(0, 1).equals("v");
	}
	
	
	private void AnalyzeLine(int index, String context){
		if(context.contains(print_action.Label.getText())){
			print_action.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(invoice_title.Label.getText())){
			invoice_title.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(tel.Label.getText())){
			tel.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(address.Label.getText())){
			address.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(branch.Label.getText())){
			branch.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(pos_num.Label.getText())){
			pos_num.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(seller_id.Label.getText())){
			seller_id.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(buyer_id.Label.getText())){
			buyer_id.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(serial_num.Label.getText())){
			serial_num.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(invoice_num.Label.getText())){
			invoice_num.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(random.Label.getText())){
			random.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(time.Label.getText())){
			time.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(amount.Label.getText())){
			amount.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(carrier_id.Label.getText())){
			carrier_id.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(pcode.Label.getText())){
			pcode.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(good_start.Label.getText())){
			good_start.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(tax_total_sale.Label.getText())){
			tax_total_sale.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(tax_free_total_sale.Label.getText())){
			tax_free_total_sale.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(total_tax.Label.getText())){
			total_tax.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(buyer_name.Label.getText())){
			buyer_name.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(credit_card_check.Label.getText())){
			credit_card_check.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}else if(context.contains(item_remark.Label.getText())){
			// This item has no line number, so only the checkbox is taken from the line.
			item_remark.setItem(isOptionCheck(context), 0);
		}else if(context.contains(remark.Label.getText())){
			remark.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
		}
	}
	
	private void getDataTxtForm() {
		try (FileInputStream fstream = new FileInputStream(new File(config_path + file_name))) {
			CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();  
			// Malformed UTF-8 bytes are dropped instead of raising an error, so a partly corrupted
			// file can still be read line by line.
			decoder.onMalformedInput(CodingErrorAction.IGNORE);             
			InputStreamReader in = new InputStreamReader(fstream, decoder); 
			
			BufferedReader br = new BufferedReader(in);
			
			String strLine;
			int count = 0;
			//Read File Line By Line
			while ((strLine = br.readLine()) != null)   {
				// Print the content on the console
				System.out.println (strLine);
				AnalyzeLine(count, strLine);
				count++;
			}
		} catch (Exception e) { //Catch exception if any
			// Any failure stops reading: lines already applied keep their values, and only the
			// three required items are reset by default_form.
			e.printStackTrace();
			default_form();
		}
	}

	/**
	 * Required items go in first, then checked optional items in field order. The sort puts items
	 * without an Index last and orders the rest by numeric line number. Collections.sort is
	 * stable, so items with equal numbers keep this insertion order. Non-numeric line text throws
	 * NumberFormatException out of the sort and out of SaveForm.
	 */
	private void SortItem(){
		options = new ArrayList<DataTXTItem>();
		options.add(serial_num);
		options.add(buyer_id);
		options.add(good_start);
		if(print_action.CheckBox.isSelected())
			options.add(print_action);
		if(invoice_title.CheckBox.isSelected())
			options.add(invoice_title);
		if(tel.CheckBox.isSelected())
			options.add(tel);
		if(address.CheckBox.isSelected())
			options.add(address);
		if(branch.CheckBox.isSelected())
			options.add(branch);
		if(pos_num.CheckBox.isSelected())
			options.add(pos_num);
		if(carrier_id.CheckBox.isSelected())
			options.add(carrier_id);
		if(pcode.CheckBox.isSelected())
			options.add(pcode);
		if(seller_id.CheckBox.isSelected())
			options.add(seller_id);
		if(invoice_num.CheckBox.isSelected())
			options.add(invoice_num);
		if(random.CheckBox.isSelected())
			options.add(random);
		if(time.CheckBox.isSelected())
			options.add(time);
		if(amount.CheckBox.isSelected())
			options.add(amount);
		if(tax_total_sale.CheckBox.isSelected())
			options.add(tax_total_sale);
		if(tax_free_total_sale.CheckBox.isSelected())
			options.add(tax_free_total_sale);
		if(total_tax.CheckBox.isSelected())
			options.add(total_tax);
		if(buyer_name.CheckBox.isSelected())
			options.add(buyer_name);
		if(credit_card_check.CheckBox.isSelected())
			options.add(credit_card_check);
		if(item_remark.CheckBox.isSelected())
			options.add(item_remark);
		if(remark.CheckBox.isSelected())
			options.add(remark);
		// sorting
		Collections.sort(options, new Comparator<DataTXTItem>() {
		    @Override
			public int compare(DataTXTItem option1, DataTXTItem option2) {
		    	if(option1.Index != null && option2.Index == null)
		    		return -1;
		    	else if(option1.Index == null && option2.Index == null)
		    		return 0;
		    	else if(option1.Index == null && option2.Index != null)
		    		return 1;
		    	else{
		    		// Line numbers are compared as integers, so "09" sorts before "10".
		    		if(Integer.valueOf(option1.Index.getText()) > Integer.valueOf(option2.Index.getText()))
		    			return 1;
		    		else if(option1.Index.getText().equals(option2.Index.getText()))
		    			return 0;
		    		else
		    			return -1;
		    	}
		    }
		});
	}
	
	private String PrintLine(DataTXTItem option){
		String line = "";
		line += (option.CheckBox.isSelected() ? "v" : "x") + " ";
		line += (option.Index != null ? String.format("%02d", option.getIndex()) : "") + " ";
		line += option.Label.getText() + nextline;
		return line;
	}
	
	/**
	 * count is the 1-based physical line the next text will occupy. Before a numbered item, blank
	 * lines are added until count reaches its number. Example: serial on 3 comes first, so two
	 * blank lines are written, then its line, and count becomes 4. An item whose number is already
	 * passed, or which has no number, goes on the next line.
	 */
	public void SaveForm(){
		SortItem();
		int count = 1;
		String save_form = "";
		for(DataTXTItem option : options){
			if(option.Index != null)
				while(count < Integer.valueOf(option.Index.getText())){
					save_form += nextline;
					count++;
				}
			save_form += PrintLine(option);
			count++;
		}
		// Written as UTF-8 to match the decoder used when loading.
		EIFunctions.FileOutPut(save_form, config_path, file_name, "UTF-8");
	}
	
	/**
	 * Requires exactly the pattern length, 15 characters, and then text that SimpleDateFormat can
	 * parse with that pattern; either failure adds the same message.
	 */
	public boolean isTimeFormOk(String context){
		SimpleDateFormat sdt = new SimpleDateFormat("yyyyMMdd-hhmmss");
		if(context.length() != sdt.toPattern().length()){
			DataTxt_err.ErrorCollect("時間格式不正確應為yyyymmdd-hhmmss格式");
			return false;
		}
		try{
			sdt.parse(context);  
		}
		catch(ParseException e){
			DataTxt_err.ErrorCollect("時間格式不正確應為yyyymmdd-hhmmss格式");
			return false;
		}
		return true;
	}

	/**
	 * Every character must be an uppercase ASCII letter, so an empty string passes the letter
	 * test. A length of 0 turns off the exact-length test.
	 */
	public boolean isAlphabetFormOk(String option, String context, int length) {
		boolean checker = false;
		for(char c : context.toCharArray()) {
			if (!(('A' <= c && c <= 'Z'))) {
				checker = true;
			}
		}
		if (checker) {
			DataTxt_err.ErrorCollect(option + "應為大寫英文");
			return false;
		}
		if (context.length() != length && length != 0) {
			DataTxt_err.ErrorCollect(option + "字數不符應有" + length + "大寫英文字, 實收" + context.length() + "字");
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true when the value is empty, which is the error case, after recording a message.
	 */
	public boolean isOptionEmpty(String option, String context) {
		if (context.length() == 0) {
			DataTxt_err.ErrorCollect(option + "不可空白");
			return true;
		}
		return false;
	}

	/**
	 * Only actions "A" and "IA" may carry a second, space-separated parameter, and it must be 8
	 * chars and the last part. A run of spaces counts as one.
	 */
	public boolean checkActionFormat(String context){
		String[] parts = context.split(" +"); //取得空白後字串
		if(parts.length > 1 && !parts[0].equals("A") && !parts[0].equals("IA")){ //非可接受代號
			DataTxt_err.ErrorCollect("只有開立「折讓單」或「折讓作廢單」才能在「列印狀態」使用空格間隔開立日期");
			return false; //只有折讓單或折讓作廢單才能使用空格參數
		}
		// Examples: "A 12345678" passes, "A 1234" and "IA 12345678 x" fail, and a bare action with
		// no parameter passes. A leading space yields an empty first part, so " A 12345678" is
		// rejected by the previous test.
		if(parts.length >= 2 && (parts[0].equals("A") || parts[0].equals("IA")) && (parts.length > 2 || parts[1].length() != 8)){
			String title = parts[0].equals("A") ? "折讓單" : "折讓作廢單";
			DataTxt_err.ErrorCollect("開立「" + title + "」在「列印狀態」使用空格間隔開立日期的格式錯誤，應為YYYYMMDD格式");
			return false; //日期參數長度錯誤
		}
		return true;
	}

	/**
	 * Only an exact two-part "A" or "IA" with an 8-character second part stores the date and
	 * returns the bare action; anything else returns null and leaves both date fields unchanged.
	 */
	public String setAllowanceDateFromAction(String context){
		String[] parts = context.split(" +"); //取得空白後字串
		if(parts.length == 2 && (parts[0].equals("A") || parts[0].equals("IA")) && parts[1].trim().length() == 8){
			if(parts[0].equals("A")){
				allowanceCreateDate = parts[1]; //取得第2個參數設定為開立折讓日期
			}else if(parts[0].equals("IA")){
				allowanceInvalidDate = parts[1]; //取得第2個參數設定為折讓作廢日期
			}
			return parts[0];
		}
		return null;
	}
	
	/**
	 * Buyer id and pcode may be empty and then pass with no length test. Any other empty value
	 * fails. The digits are parsed in chunks of at most 10 characters, so a 14-digit value is
	 * checked as 10 then 4. Each chunk must parse as a Long, and then the exact length is checked
	 * unless length is 0.
	 */
	public boolean isNumberFormOk(String option, String context, int length) {
		try{
			if ((option.equals("買方統編") || option.equals("愛心碼"))
					&& context.length() == 0) //愛心碼與買方統編不帶值則不檢查直接通過
				return true;
			if(isOptionEmpty(option, context))
				return false; //空白欄位
			if(context.length() > 10){ //字串長度超過 10 則分段轉換
				Long.valueOf(context.substring(0, 10));
				Long.valueOf(context.substring(10));
			}else{
				Long.valueOf(context); //10碼以內直接轉換
			}
			
			if (context.length() != length && length != 0) {
				DataTxt_err.ErrorCollect(option + "字數不符應有" + length + "字, 實收" + context.length() + "字");
				return false;
			}
			return true;
		}catch(NumberFormatException e){
			DataTxt_err.ErrorCollect(option + "應為數字");
			return false;
		}
	}
	
	/**
	 * A valid number has 10 characters: two uppercase letters, then 8 digits. The && stops after
	 * the letter check fails, so only one message is added.
	 */
	public boolean isInvoiceNumFormOk(String context) {
		boolean checker = true; //將檢查結果整合為一個布林變數
		if(context.length() == 10){
			checker = checker && isAlphabetFormOk("發票編號前2碼", context.substring(0, 2), 2);
			checker = checker && isNumberFormOk("發票編號後8碼", context.substring(2), 8);
			return checker;
		}else{
			DataTxt_err.ErrorCollect("發票編號字數不符應有10字, 實收" + context.length() + "字");
			return false;
		}
	}
	
	/**
	 * Returns nothing and only records errors. An 8-character value must start with "/". A
	 * 16-character value must be two uppercase letters followed by 14 digits. An empty value is
	 * accepted, and any other length is an error.
	 */
	public void isCarrierFormOk(String context) {
		// begin check input str
		if(context.length() == 8){ // 手機載具編號: 8碼
			if(!context.substring(0, 1).equals("/"))
				DataTxt_err.ErrorCollect("不符合手機載具格式");
		}else if(context.length() == 16){ // 自然人憑證號碼: 16碼
			isAlphabetFormOk("自然人憑證前2碼", context.substring(0, 2), 2);
			isNumberFormOk("自然人憑證後14碼", context.substring(2), 14);
		}else{
			if(context.length() != 0)
				DataTxt_err.ErrorCollect("載具編號格式不符合自然人憑證格式, 亦不符合手機載具格式");
		}
	}
	
	private boolean isGoodMax(){
		if (good_start.getIndex() > print_action.getIndex() &&
				good_start.getIndex() > invoice_title.getIndex() &&
				good_start.getIndex() > serial_num.getIndex() &&
				good_start.getIndex() > tel.getIndex() &&
				good_start.getIndex() > address.getIndex() &&
				good_start.getIndex() > branch.getIndex() &&
				good_start.getIndex() > pos_num.getIndex() &&
				good_start.getIndex() > carrier_id.getIndex() &&
				good_start.getIndex() > pcode.getIndex() &&
				good_start.getIndex() > seller_id.getIndex() &&
				good_start.getIndex() > buyer_id.getIndex() &&
				good_start.getIndex() > invoice_num.getIndex() &&
				good_start.getIndex() > random.getIndex() &&
				good_start.getIndex() > time.getIndex() &&
				good_start.getIndex() > amount.getIndex() &&
				good_start.getIndex() > tax_total_sale.getIndex() &&
				good_start.getIndex() > tax_free_total_sale.getIndex() &&
				good_start.getIndex() > total_tax.getIndex() &&
				good_start.getIndex() > buyer_name.getIndex() &&
				good_start.getIndex() > credit_card_check.getIndex() &&
				good_start.getIndex() > remark.getIndex()
			)
			return true;
		else
			return false;
	}
	
	private boolean isOptionConflict(){
		int[] a = new int[good_start.getIndex() + 1];
		Arrays.fill(a, 0);
		try{ // 索引超過陣列設定範圍, 使用 try except 接
			a[print_action.getIndex()] += 1;
			a[invoice_title.getIndex()] += 1;
			a[serial_num.getIndex()] += 1;
			a[tel.getIndex()] += 1;
			a[address.getIndex()] += 1;
			a[branch.getIndex()] += 1;
			a[pos_num.getIndex()] += 1;
			a[carrier_id.getIndex()] += 1;
			a[pcode.getIndex()] += 1;
			a[seller_id.getIndex()] += 1;
			a[buyer_id.getIndex()] += 1;
			a[invoice_num.getIndex()] += 1;
			a[random.getIndex()] += 1;
			a[time.getIndex()] += 1;
			a[amount.getIndex()] += 1;
			a[good_start.getIndex()] += 1;
			a[tax_total_sale.getIndex()] += 1;
			a[tax_free_total_sale.getIndex()] += 1;
			a[total_tax.getIndex()] += 1;
			a[buyer_name.getIndex()] += 1;
			a[credit_card_check.getIndex()] += 1;
			a[remark.getIndex()] += 1;
			
			for(int i = 1; i < good_start.getIndex() + 1; i++){
				if(a[i] > 1){
					return true;
				}
			}
		}
		catch(ArrayIndexOutOfBoundsException e){
			DataTxt_err.ErrorPop("商品起始行必須大於其他項目");
			return true;
		}
		return false;
	}
	
	private boolean isDataOptionNormal(){
		// The && chain stops at the first failing item, so only that item's message is collected.
		return serial_num.isOptionNormal() &&
				buyer_id.isOptionNormal() &&
				good_start.isOptionNormal() &&
				print_action.isOptionNormal() &&
				invoice_title.isOptionNormal() &&
				tel.isOptionNormal() &&
				address.isOptionNormal() &&
				branch.isOptionNormal() &&
				pos_num.isOptionNormal() &&
				carrier_id.isOptionNormal() &&
				pcode.isOptionNormal() &&
				seller_id.isOptionNormal() &&
				invoice_num.isOptionNormal() &&
				random.isOptionNormal() &&
				time.isOptionNormal() &&
				amount.isOptionNormal() &&
				tax_total_sale.isOptionNormal() &&
				tax_free_total_sale.isOptionNormal() &&
				total_tax.isOptionNormal() &&
				buyer_name.isOptionNormal() &&
				credit_card_check.isOptionNormal() &&
				remark.isOptionNormal();
	}
	
	public boolean isDataOptionsOk(){
		// Order matters: a failing isGoodMax skips the conflict check, which would otherwise also
		// report the out-of-range item.
		return isGoodMax() && !isOptionConflict() && isDataOptionNormal();
	}
	
}
