/*
 * Holds the raw byte sequences and text labels that the receipt printer code writes to the device:
 * control commands, per-model page-area settings for two document kinds, barcode and QR code
 * command prefixes, logo commands and fixed label strings. Every field is an interface constant,
 * so it is implicitly public static final and shared by all code that reads it. The arrays
 * themselves stay mutable, so changing one element changes it for every user. Several arrays are
 * fragments rather than whole commands and only form valid output when further bytes are written
 * after them.
 */
package com.pelvivo.receiptpter;

public interface MC {
	/**
	 * INI and Init hold the same two bytes, so either one can be used.
	 */
	byte[] INI = { (byte) 0x1b, (byte) 0x40 };// 初始化打印機

	
	/**
	 * Only a two-byte prefix with no value; the effect value has to be written right after it.
	 * FONTTYPE holds the same two bytes.
	 */
	byte[] CHAROFSTANDARD = { (byte) 0x1b, (byte) 0x21 };// 設置打印機字符效果 最低 0 最高 255

	/**
	 * Unlike the open prefixes around it, this array already carries its own parameter bytes.
	 */
	byte[] LEFTMARGINSTANDARD = {(byte) 0x1d,(byte) 0x4c, (byte)0x1e, (byte) 0x00};

	byte[] HR = { (byte) 0x09 };// 水平發送

	byte[] LF = { (byte) 0x0A };// Print & Paper Jump

	byte[] FF = { (byte) 0x0C };// Page Mode 中的 module 列印

	byte[] CR = { (byte) 0x0D };// Print & Paper Jump

	byte[] CAN = { (byte) 0x18 };// Page Mode 中的 module 取消列印

	/**
	 * Both real-time arrays stop after the command bytes, so a selector byte must follow them.
	 */
	byte[] REALTIMESTATUSTRANSMISSION = {(byte) 0x10,(byte) 0x04};// 要求印表機傳送狀態

	byte[] REALTIMEREQUESTTOPRINTER = {(byte) 0x10,(byte) 0x05};// 即時要求印表機

	byte[] Init = { (byte) 0x1b, (byte) 0x40 }; // Init Printer

	byte[] ALIGNLEFT = { 0x1b, 0x61, 0x00 }; // 對齊 左 Left Justification

	byte[] ALIGNCENTER = { 0x1b, 0x61, 0x01 }; // 對齊 置中 Center Justification

	byte[] ALIGNRIGHT = { 0x1b, 0x61, 0x02 }; // 對齊 右 Right Justification

	byte[] ESCV = { 0x1b, 0x56 };

	/**
	 * Same single byte as FF.
	 */
	byte[] PAGEMODEPRINT = { 0x0C }; // Page Mode 中的 module 列印

	byte[] STANDARDMODEPRINT = { 0x1b, 0x53 }; // 切換為 Standard Mode

	byte[] CUTPAPER = { 0x1D, 0x56, 0x42, 0x00 }; // 切紙

	byte[] PAGEMODE = { 0x1b, 0x4c }; // 切換為 Page Mode
	
	byte[] SETUNITS = { 0x1D, 0x50 , 0x00 , (byte)0xcb }; // 設定移動單位

	// Page Mode 列印區域 (ESC W)，依機型區分
	byte[] INVOICESIZE_HPRT_805 = { 0x1b, 0x57 , 0x00 , 0x00 , 0x00 , 0x00 ,(byte)0xa0 , 0x01 ,0x45 , 0x02 }; // HPRT 805

	/**
	 * All INVOICESIZE and ALLOWANCESIZE arrays share one ten-byte layout: the two command bytes,
	 * four zero bytes, then two trailing byte pairs. Models differ only in those pairs. For each
	 * model the ALLOWANCESIZE second-to-last byte is larger than the INVOICESIZE one, for example
	 * 0x45 against 0x6d.
	 */
	byte[] INVOICESIZE_HPRT_809 = { 0x1b, 0x57 , 0x00 , 0x00 , 0x00 , 0x00 ,(byte)0xa0 , 0x01 ,0x30 , 0x02 }; // HPRT 809
	/**
	 * Same layout as INVOICESIZE_QX3 but with a smaller final pair (0xfb, 0x01 instead of 0x45,
	 * 0x02).
	 */
	byte[] INVOICESIZE_QX3_Logo = { 0x1b, 0x57 , 0x00 , 0x00 , 0x00 , 0x00 ,(byte)0xa0 , 0x01 ,(byte) 0xfb , 0x01 }; // QX3
	byte[] INVOICESIZE_QX3 = { 0x1b, 0x57 , 0x00 , 0x00 , 0x00 , 0x00 ,(byte)0xa0 , 0x01 ,0x45 , 0x02 }; // QX3
	byte[] INVOICESIZE_EPSON = { 0x1b, 0x57 , 0x00 , 0x00 , 0x00 , 0x00 ,(byte)0xa0 , 0x01 ,0x4a , 0x02 };
	byte[] INVOICESIZE_BPT3B = { 0x1b, 0x57 , 0x00 , 0x00 , 0x00 , 0x00 ,(byte)0xa0 , 0x01 ,0x36, 0x02 }; // BPT3B
	/**
	 * The KP210H arrays also differ in the first trailing pair, 0xb0 where the others use 0xa0.
	 */
	byte[] INVOICESIZE_KP210H = { 0x1b, 0x57 , 0x00 , 0x00 , 0x00 , 0x00 ,(byte)0xb0 , 0x01 ,0x45 , 0x02 }; // KP210H

	byte[] ALLOWANCESIZE_HPRT_805 = { 0x1b, 0x57 , 0x00 , 0x00 , 0x00 , 0x00 ,(byte)0xa0 , 0x01 ,0x6d , 0x02 };
	byte[] ALLOWANCESIZE_HPRT_809 = { 0x1b, 0x57 , 0x00 , 0x00 , 0x00 , 0x00 ,(byte)0xa0 , 0x01 ,0x58 , 0x02 };
	byte[] ALLOWANCESIZE_QX3 = { 0x1b, 0x57 , 0x00 , 0x00 , 0x00 , 0x00 ,(byte)0xa0 , 0x01 ,0x58 , 0x02 };
	byte[] ALLOWANCESIZE_EPSON = { 0x1b, 0x57 , 0x00 , 0x00 , 0x00 , 0x00 ,(byte)0xa0 , 0x01 ,0x72 , 0x02 };
	byte[] ALLOWANCESIZE_BPT3B = { 0x1b, 0x57 , 0x00 , 0x00 , 0x00 , 0x00 ,(byte)0xa0 , 0x01 ,0x5e , 0x02 };
	byte[] ALLOWANCESIZE_KP210H = { 0x1b, 0x57 , 0x00 , 0x00 , 0x00 , 0x00 ,(byte)0xb0 , 0x01 ,0x5e , 0x02 };

	/**
	 * The third byte is fixed at 0x00, so this array always sends that one setting; any other
	 * angle needs a different array.
	 */
	byte[] DIRECTION = { 0x1b, 0x54, 0x00 }; // 設定旋轉角度 0 to 270

	byte[] CHARSIZE = { 0x1D, 0x21 }; // 字元大小

	/**
	 * POSX and POSY are two-byte prefixes; the position bytes must be written after them.
	 */
	byte[] POSX = { 0x1b, 0x24 }; // 絕對位置

	byte[] POSY = { 0x1D, 0x24 }; // 絕對位置

	byte[] SMOOTH = { 0x1D, 0x62, 0x01 }; // 平滑模式

	/**
	 * Same command bytes as CHAROFSTANDARD with a fixed value appended.
	 */
	byte[] EMPHSIZE = { 0x1b, 0x21, 0x38 };

	byte[] FONTTYPE = { 0x1b , 0x21 };

	byte[] NORMALSIZE = { 0x1D, 0x68, 0x00 };// 最小為 0 最大為 255

	/**
	 * Four GS-prefixed commands sit in one array so that a single write sends them all. The last
	 * command is not complete within the array.
	 */
	byte[] BARCODE = { 0x1D , 0x48 , 0x00
			,0x1D , 0x68 , 0x28
			,0x1D , 0x77 , 0x01
			, 0x1D , 0x6b , 0x45 , 0x13 
			};

	byte[] BARCODEEND = { 0x00 };
	
    /**
     * Three complete GS ( k commands followed by a bare GS ( k header. The bytes written next must
     * supply that last command's length and parameters, which is why QRFN and QRCODEEND exist as
     * separate pieces.
     */
    byte[] QRCODE = {
  		  0x1D , 0X28 , 0X6B , 0X04 , 0X00 , 0X31 ,0X41 , 0X32
  		, 0x00 , 0X1D , 0X28 , 0X6B 
  		, 0X03 ,0X00 , 0X31 , 0X43 , 0X04 
  		, 0x1D , 0X28 , 0X6B , 0X03, 0x00 , 0x31 , 0X45 , 0x30 
        ,0X1D , 0X28 , 0X6B
        };
    byte[] QRFN = {  0X31 , 0X50 , 0X30 };
    
    /**
     * The second command of QRCODE without its final byte, so a caller can supply that value
     * itself.
     */
    byte[] QRCODETSIZE = { 
    		0X1D , 0X28 , 0X6B 
      		, 0X03 ,0X00 , 0X31 , 0X43 , 
      		};
    byte[] QRCODEEND = {
        	 0X1D , 0X28 , 0X6B 
        	, 0X03 ,0X00 , 0X31 , 0X51 , 0X30
        };
    
    /**
     * Differs from QRCODE in one byte only, the value of its second command (0x03 instead of
     * 0x04). The KP210 QRFN and end arrays match the plain ones.
     */
    byte[] QRCODE_KP210 = {
 		  0x1D , 0X28 , 0X6B , 0X04 , 0X00 , 0X31 ,0X41 , 0X32 
 		, 0x00 , 0X1D , 0X28 , 0X6B 
 		, 0X03 ,0X00 , 0X31 , 0X43 , 0X03 
 		, 0x1D , 0X28 , 0X6B , 0X03, 0x00 ,0x31 , 0X45 , 0x30
        ,0X1D , 0X28 , 0X6B
        };
    byte[] QRFN_KP210 = {  0X31 , 0X50 , 0X30 };
    byte[] QRCODEEND_KP210 = {
        	 0X1D , 0X28 , 0X6B 
        	, 0X03 ,0X00 , 0X31 , 0X51 , 0X30 
        };
    
    
    byte[] QRCODE1_KP247_START = {
    		  0X1F , 0X51
    		, 0X02
    		, 0X04 //模組大小 4 5 6 7 8 
    		, 0X00 //容錯級別 0 1 2 3
    		, 0X12 //Byte String Length	2 Bytes
    };
    
    byte[] QRCODE2_KP247_START = {
    		  0X00
    		, (byte)0XD2  //Byte String
    };
    
    
    byte[] QRCODE_KP247_MID = {
    		  0X01 //control value = 1
    		, 0X06 //Type = 6 : (Cash Register)
    };
    
    
    
    /**
     * A complete five-byte command that needs no appended bytes.
     */
    byte[] CASHDRAW = {
    		 0x1b
    		,0x70
    		,0x00
    		,0x25
    		,0x25
    };
    byte[] ASB = {
    		  0X1D
    		, 0X61  //auto status
    		, 0X0F
    };

	/**
	 * defineLogo_hprt and printLogo_hprt contain identical bytes. So do defineLogo_epson,
	 * printLogo_epson and printLogo_bp3b, which differ from the hprt pair only in two parameter
	 * bytes.
	 */
	byte[] defineLogo_hprt = {
			   0X1D
	          ,0X28
	          ,0X4c
	          //parameter  length
	          ,0X06
	          ,0X00
	          
	          //parameter 
	          ,0X30
	          ,0X45
	        
	          ,0X30
	          ,0X31
	          
	          //size
	          ,0X01    
	          ,0X01     
            };
    
    byte[] printLogo_hprt = {
  		   0X1D
  	      ,0X28
  	      ,0X4c
  	      //parameter  length
  	      ,0X06
  	      ,0X00
  	      
  	      //parameter 
  	      ,0X30
  	      ,0X45
  	    
  	      ,0X30
  	      ,0X31
  	      
  	      //size
  	      ,0X01    
  	      ,0X01     
  	};
    /**
     * printLogo_KP210, printLogo_KP247 and printLogo_QX3 are the same four bytes, from a different
     * command family than the GS ( L logo arrays.
     */
    byte[] printLogo_KP210= {
    		  0X1C
    		, 0X70
    		, 0X01
    	    , 0X00
          };
    
    byte[] printLogo_KP247= {
    		  0X1C
    		, 0X70
    		, 0X01
    	    , 0X00
          };
    
    byte[] printLogo_QX3= {
    		  0X1C
    		, 0X70
    		, 0X01
    	    , 0X00
          };

	byte[] defineLogo_epson = {
  		    0X1D
  	        ,0X28
  	        ,0X4c //LOGO 1D 28 4C  (GS ( L)
  	        //parameter  length
  	        ,0X06
  	        ,0X00
  	        
  	        //parameter 
  	        ,0X30
  	        ,0x45
  	      
  	        ,0X20
  	        ,0X20 
  	        //size
  	        ,0X01    
  	        ,0X01     
          };

    byte[] printLogo_epson = {
 		   0X1D
 	      ,0X28
 	      ,0X4c
 	      //parameter  length
 	      ,0X06
 	      ,0X00
 	      
 	    //parameter 
 	    ,0X30
 	    ,0x45
 	    ,0X20
 	    ,0X20 
 	    //size
 	    ,0X01    
 	    ,0X01     
 	};
    
    byte[] printLogo_bp3b = {
  		   0X1D
  	      ,0X28
  	      ,0X4c
  	      //parameter  length
  	      ,0X06
  	      ,0X00
  	      
  	    //parameter 
  	    ,0X30
  	    ,0x45
  	    ,0X20
	    ,0X20 
	    //size
  	    ,0X01    
  	    ,0X01     
  	};
    
	/**
	 * Plain String constants, immutable unlike the byte arrays above.
	 */
	String TESTINV = "電子發票證明聯";
	String TESTMARK = "識別標章";
	String TESTYEAR = "年";
	String TESTMON = "月";
	
	String TESTRANDOM = "隨機碼";
	String TESTTOTAL = "總計";
	String TESTSELL = "賣方";
}
