/*
 * Bundles one layout field's Swing checkbox, label and line-number text field, and converts the
 * line number between text and int, recording problems in its own err.
 */
package com.pelvivo.eiprinter;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DataTXTItem { // 接收打印所需之項目及欄位
	public JCheckBox CheckBox; // 是否勾選
	public JLabel Label; // 項目名
	public JTextField Index; // 承裝行號
	public ErrorHandle err = new ErrorHandle();
	
	/**
	 * The line number is shown zero-padded, so 3 becomes "03".
	 */
	public DataTXTItem(boolean checked, int index, String context){
		CheckBox = new JCheckBox();
		CheckBox.setSelected(checked);
		Index = new JTextField(String.format("%02d", index));
		Label = new JLabel(context);
	}

	public DataTXTItem(boolean checked, String context) {
		CheckBox = new JCheckBox();
		CheckBox.setSelected(checked);
		Index = null;
		Label = new JLabel(context);
	}
	
	/**
	 * Items built without a line number only have their checkbox changed.
	 */
	public void setItem(boolean checked, int index){
		CheckBox.setSelected(checked);
		if(Index != null)
			Index.setText(String.format("%02d", index));
	}
	
	/**
	 * Unchecked items and items without an Index pass. A checked item needs non-empty, numeric,
	 * nonzero line text.
	 */
	public boolean isOptionNormal(){
		if(!(CheckBox == null || Label == null || Index == null)){
			try{
				if(!CheckBox.isSelected())
					return true;
				if(Index.getText().length() == 0){
					err.ErrorCollect(Label.getText() + "不可空白");
					return false;
				}
				else if(Integer.valueOf(Index.getText()) == 0){
					err.ErrorCollect("必要和勾選項目" + Label.getText() + "不可為0");
					return false;
				}
			}catch(NumberFormatException e){
				err.ErrorCollect("勾選之項目" + Label.getText() + "行數必須為數字");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Non-numeric text yields 0 and records a message instead of throwing.
	 */
	public int getIndex(){
		try{
			return Integer.valueOf(Index.getText());
		}catch(NumberFormatException e){
			err.ErrorCollect(Label.getText() + "行數應為數字");
			return 0;
		}
	}
	
	public boolean getChecked(){
		return CheckBox.isSelected();
	}
}
