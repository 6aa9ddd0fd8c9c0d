/*
 * Builds full-screen dialogs that close on a touch or on a tap outside, and sends a share image to
 * WeChat. showShareDialog inflates a share layout with three rows: send to a chat, send to the
 * timeline, or open feedback. It stores its Context in the static context field, which the click
 * handlers and shareToWX read later. So it must run before any share, and the Context from the
 * most recent call is the one used.
 */
package com.melmemex.book.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.activity.MineSuggestActivity;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.ImageUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class DialogCreator {
	
	/**
	 * Width and height in pixels of the thumbnail; every share image is scaled to exactly 150 by
	 * 150, whatever its aspect ratio.
	 */
	private final static int THUMB_SIZE = 150;
	
	/**
	 * Set by showShareDialog and read later by its click handlers and by shareToWX.
	 */
	private static Context context;
	
	//以点击的方式可以退出
		@SuppressWarnings("deprecation")
		public static Dialog showDialog(Context context,View view){			
			final Dialog dialog = new Dialog(context, R.style.jmui_default_dialog_style);
			dialog.setContentView(view);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			// Returning false leaves the touch unconsumed, so the view's normal handling still
			// runs after the dismiss.
			view.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					dialog.dismiss();
					return false;
				}
			});
			
			// FLAG_FULLSCREEN hides the status bar while the dialog is up.
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.show();
			return dialog;
		}
		
		//以点击的方式可以退出
		@SuppressWarnings("deprecation")
		public static Dialog showShareDialog(Context context){
			DialogCreator.context = context;
			final Dialog dialog = new Dialog(DialogCreator.context, R.style.jmui_default_dialog_style);
			View view = LayoutInflater.from(DialogCreator.context).inflate(R.layout.dialog_share_normal, null);
			dialog.setContentView(view);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			view.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					dialog.dismiss();
					return false;
				}
			});
			
			// Row ll1 passes 1 to shareToWX, which picks the chat scene; row ll2 passes 0, which
			// falls through to the timeline scene.
			view.findViewById(R.id.ll1).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					shareToWX(1);
				}
			});
			
			view.findViewById(R.id.ll2).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					shareToWX(0);
				}
			});
			
			view.findViewById(R.id.ll3).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// With no logged-in user, only a toast asking the user to log in is shown and
					// the dialog stays open; otherwise the dialog closes before the feedback
					// activity starts.
					if(MyApp.user == null){
						MyToast.makeText("为了更于联系，需登录后才能反馈");
						return;
					}
					dialog.dismiss();
					Intent intent = new Intent(DialogCreator.context, MineSuggestActivity.class);
					DialogCreator.context.startActivity(intent);									
				}
			});
			
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.show();
			return dialog;
		}

		/**
		 * A flag of 1 targets a chat session and any other value the timeline; the API object is
		 * created and registered anew on each call.
		 */
		private static void shareToWX(int flag) {
			IWXAPI api = WXAPIFactory.createWXAPI(DialogCreator.context, "YOUR_WX_APP_ID", true);
			api.registerApp("YOUR_WX_APP_ID");
			Bitmap bmp = ImageUtils.getShareBitmap(context);
			
			WXImageObject imgObj = new WXImageObject(bmp);
		    WXMediaMessage msg = new WXMediaMessage();
			
			msg.mediaObject = imgObj;
			msg.title = "标题111";
			msg.description = "描述1111111";
			
			// bmp is recycled only after the image object and the thumbnail have both been made
			// from it; the thumbnail is recycled inside bmpToByteArray because needRecycle is
			// true.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			bmp.recycle();
			msg.thumbData = bmpToByteArray(thumbBmp, true);
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The id is "img" followed by the current time in milliseconds, so two shares in the
			// same millisecond get the same id.
			req.transaction = "img"+String.valueOf(System.currentTimeMillis());
			req.message = msg;
			if(flag == 1){
				req.scene = SendMessageToWX.Req.WXSceneSession;	
			}else{
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			
			api.sendReq(req);
		}
		
		/**
		 * Encodes the bitmap as JPEG at quality 100 and returns the bytes; with needRecycle true
		 * the bitmap is recycled after encoding and must not be used again. A failure on close is
		 * only printed.
		 */
		private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {  
		    ByteArrayOutputStream output = new ByteArrayOutputStream();  
		    bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);  
		    if (needRecycle) {  
		        bmp.recycle();  
		    }  
		      
		    byte[] result = output.toByteArray();  
		    try {  
		        output.close();  
		    } catch (Exception e) {  
		        e.printStackTrace();  
		    }  
		      
		    return result;  
		}
}
