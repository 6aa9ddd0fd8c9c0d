/*
 * Carries one of six numeric string codes as the exception message, and getError maps a code to
 * display text.
 */
package com.melmemex.book.net;

import android.app.Activity;

public class HttpCustomException extends Exception{

	/**
	 * 自定义异常
	 */
	public final static String networkContentException = "1";//連接服務器失敗
	public final static String unauthorizedException ="2";//未經授權，401錯誤
	public final static String webUnexistException ="3";//服務器網頁不存在，404錯誤
	public final static String serverBusyException ="4";//服務器正在維護，500錯誤
	public final static String unknownException ="5";//未知錯誤
	public final static String jsonException ="6";//json 數據格式異常

	private String msg;

	/**
	 * msg is the code; it is also passed to Exception, so getMessage returns the same text as
	 * getMsg.
	 */
	public HttpCustomException(String msg) {
		super(msg);
		this.msg = msg;
	}


	public static String getError(String msg){
		// msg must not be null; code "5" and any unrecognised code both give the unknown-error
		// text, and "6" gives a server-data message rather than its constant's JSON wording.
		if(msg.equals(networkContentException)){
			return "連接服務器失敗";
		}else if(msg.equals(unauthorizedException)){
			return "未經授權，401錯誤";
		}else if(msg.equals(webUnexistException)){
			return "服務器網頁不存在，404錯誤";
		}else if(msg.equals(serverBusyException)){
			return "服務器正在維護，500錯誤";
		}else if(msg.equals(unknownException)){
			return "未知錯誤";
		}else if(msg.equals(jsonException)){
			return "服務器數據異常";
		}else{
			return "未知錯誤";
		}
	}
	/**
	 * 获得异常
	 */
	public String getMsg() {
		return msg;
	}

	public void showToast(Activity activity){
	}

}
