/*
 * A Cordova plugin that handles one action, "Apkcmd", whose first argument is an object holding a
 * type and a data string. An UPDAPPVER request either returns a fixed version stamp or downloads
 * an APK on a background thread with a progress dialog, then launches the system installer on it.
 * A ZFTOKENWFTWX request splits the data into an app id and a token and posts them to a payment
 * server from Cordova's thread pool. It turns the reply into a WeChat PayReq, sends it through the
 * WeChat SDK and reports any failure in that task through the callback. The latest callback is
 * kept in a static field that other classes can read.
 */
package com.renvovia.plugins.Apkcmd;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.behd.wchyzyg.wxapi.EntryActivity;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.bean.OrderBena;
import com.switfpass.pay.bean.RequestMsg;
import com.switfpass.pay.thread.NetHelper;
import com.switfpass.pay.thread.RequestResult;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xu.li.cordova.wechat.Wechat;

public class Apkcmd extends CordovaPlugin  {

    private static final String LOG_TAG = "Apkcmd";
    private static final String TYPE = "type";
    private static final String DATA = "data";

	/**
	 * Static so other classes can reach the callback of the most recent execute call through the
	 * getter. Each call overwrites it, so only the latest request stays reachable.
	 */
	private static CallbackContext currentCallbackContext;
	public static CallbackContext getCurrentCallbackContext(){
		return currentCallbackContext;
	}
	private JSONArray requestArgs;

    public static final int REQUEST_CODE = 195543262;

    /**
     * 从服务器中下载APK
     * 
     */
    public static File  getFileFromServer(String path, ProgressDialog pd) throws Exception {
        // Downloads only when external storage is mounted. Otherwise the dialog shows an error and
        // null is returned, which downLoadApk treats as nothing to install.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            // The dialog's maximum is the server-reported content length, so progress is counted
            // in bytes.
            pd.setMax(conn.getContentLength());
            InputStream is = conn.getInputStream();
            // Always writes to the same file name in the storage root, replacing any earlier
            // download.
            File file = new File(Environment.getExternalStorageDirectory(),"updata.apk"); 
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int count = 0;
            int offset = 0;
            // Copies in 1 KB chunks. Offset is the running byte total, so after three full reads
            // it is 3072, and that becomes the progress value.
            while ((count = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
                offset += count; 
                pd.setProgress(offset);
            }
            fos.close();
            bis.close();
            is.close();
            return file;
        }
        // Posted to the dialog's decor view so the message is set on the UI thread, because this
        // method runs on the download thread.
        pd.getWindow().getDecorView().post(() -> pd.setMessage("不能访问存储卡,请设置"));
        return null;
    }
    
    /**
     * 下载好后更新
     */
    public static String installApk(final CordovaPlugin cordovaPlugin, 
                                    final File file){
		try {
			
			if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.N){
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(file),
						"application/vnd.android.package-archive");
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				cordovaPlugin.cordova.getActivity().startActivity(i);
			}else{
				Uri apkUri = FileProvider.getUriForFile(cordovaPlugin.cordova.getActivity(), "com.behd.wchyzyg.fileprovider", file);
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
				cordovaPlugin.cordova.getActivity().startActivity(intent);
			}	
		}catch (Exception e){
			// Any failure is logged and turned into a message naming the file path so the user can
			// run it by hand. A null return means the installer was started.
			Log.e( LOG_TAG ,"下载文件后执行升级安装时错误",e);
			return "执行"+file.getPath()+"出错,请手工执行";
		}
		return null;
    }

    /**
    * 开线程下载
    */
   public static void downLoadApk( final CordovaPlugin cordovaPlugin, final String finalUrlPath) {
       final ProgressDialog pd; //进度条对话框  
       // The dialog is built and shown on the calling thread before the worker starts. The worker
       // changes it only through posted messages or dismiss.
       pd = new  ProgressDialog(cordovaPlugin.cordova.getActivity());  
       pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
       pd.setMessage("正在下载更新");
       pd.show();      
       new Thread() {  
           @Override 
           public void run() {  
               try {
                   // Download and install run in order on this thread, so installation starts only
                   // once the file is complete.
                   File file = getFileFromServer(finalUrlPath, pd);
                   if (file!=null) {
                       installApk(cordovaPlugin, file);
                       pd.getWindow().getDecorView().post(() -> pd.setMessage("下载完成"));
                   }
               } catch(Exception e) {
                   Log.d(LOG_TAG, "下载失败", e);
                   pd.getWindow().getDecorView().post(() -> pd.setMessage("下载失败"));
               }
               // Waits three seconds so the final message stays readable before the dialog closes.
               // This runs after both success and failure.
               try { sleep(3000); } catch(Exception e) { }
               pd.dismiss(); //结束掉进度条对话框  
           }
       }.start();
   }
   
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
		// Stored before the action is checked, so even an unknown action replaces the shared
		// callback.
		currentCallbackContext=callbackContext;
		requestArgs=args;

        // Returning false for any other action lets Cordova report it as invalid.
        if (action.equalsIgnoreCase("Apkcmd")) {
        	final JSONObject obj=args.optJSONObject(0);
            if (obj!=null){
	            String cmdtype=obj.optString(TYPE);
	            final String cmddata=obj.optString(DATA);
	        	if(cmdtype.equals("UPDAPPVER")) {
	                if(cmddata.equals("TIMESTAMP")) {
	                    JSONObject robj = new JSONObject();
	                    try {
	                        robj.put("TIMESTAMP", "20190114.01");
	                    } catch (JSONException e) {
	                        Log.d(LOG_TAG, "This should never happen");
	                    }
	                    currentCallbackContext.success(robj);
	                } else if(cmddata.startsWith("DOWNAPK")) {
	                    final String url=cmddata.substring(7);
	                    downLoadApk(this, url);
	                }
	        	}else if(cmdtype.equals("ZFTOKENWFTWX")){
	        		// Puts the Cordova interface and this callback into static fields of
	        		// EntryActivity and Wechat so code in those classes can use them.
	        		EntryActivity.cordova=this.cordova;
                	Wechat.currentCallbackContext=currentCallbackContext;
	    			// The server request and SDK calls run on Cordova's thread pool, which keeps
	    			// network I/O off the calling thread. Execute returns true at once, and
	    			// failures arrive later through the callback.
	    			this.cordova.getThreadPool().execute(new Runnable() {
	    				public void run() {
	    					// cmddata has the form appid::tokenid
	    					int i = cmddata.indexOf("::");
	    					// Needs a non-empty app id before "::" and a token of at least two
	    					// characters after it. For "ab::xy" (length 6), i is 2 and 2 < 3
	    					// passes, while "ab::x" gives 2 < 2 and is rejected.
	    					if (i > 0 && i<cmddata.length()-3){
			                	String appId=cmddata.substring(0, i);
			                	String token=cmddata.substring(i+2);
			                	Wechat.appId =appId;
		        				
		        				RequestMsg msgInfo = new RequestMsg();
		        				msgInfo.setTokenId(token);
		        				msgInfo.setTradeType(MainApplication.WX_APP_TYPE);
		        				msgInfo.setAppId(appId);
		        				
		        				OrderBena order=null;
		    					String errinfo=null;
		    					try {
		        				try {
			            				String url =MainApplication.BASE_URL;
			    						JSONObject json =new JSONObject();
			    						json.put("mchId", msgInfo.getMchId());		
			            				json.put("money", msgInfo.getMoney());
			            				json.put("body", msgInfo.getBody());
			            				json.put("notifyUrl", msgInfo.getNotifyUrl());	
			            				json.put("outTradeNo", msgInfo.getOutTradeNo());
			            				json.put("appId", msgInfo.getAppId());
			            				json.put("sign", msgInfo.getSign());

			            				String formData="token_id="+msgInfo.getTokenId()+"&trade_type=pay.weixin.app&appid="+msgInfo.getAppId()+
			            						"&device_info=AND_SDK";      
			            				Log.i("token2wxpayinfo","url->"+url);

			            				RequestResult res = NetHelper.getInstance().httpsPost(url,json, null, null, formData);
										Log.i("token2wxpayinfo","result.data-->"+res.data);
										// A transport error goes to the resultCode switch.
										// Otherwise both status "0" and result_code 0 are needed
										// before pay_info, itself a JSON string, is parsed into an
										// order, with missing fields becoming empty strings.
										if (!res.hasError()){
											if (res.data.getString("status").equals("0")){ 
												int resultCode = Integer.valueOf(res.data.getString("result_code"));
 												if(resultCode == 0){
													String pay_infoStr=res.data.getString("pay_info");
												    JSONObject payInfo=new JSONObject(pay_infoStr);
												    
			                    					order= new OrderBena();
			                    					order.setPartner(payInfo.optString("partnerid",""));
			                    					order.setPrepayid(payInfo.optString("prepayid",""));
			                    					order.setSign(payInfo.optString("sign",""));
			                    					order.setAppId(payInfo.optString("appid",""));
			                    					order.setTimeStamp(payInfo.optString("timestamp",""));
			                    					order.setNonceStr(payInfo.optString("noncestr",""));
			                    			}
			                	    		else{
			                	    			errinfo="换tokenid解析后错"+ res.data.getString("err_msg");
			                	    			throw new Exception(errinfo);
			    							}
			        			    }
									else {
										// The error text falls back from err_msg to message to the
										// whole reply.
										if (res.data.has("err_msg"))
											errinfo=res.data.getString("err_msg");
										else if (res.data.has("message"))
											errinfo=res.data.getString("message");
										else errinfo=res.data.toString();
										errinfo="换tokenid错"+errinfo;
            	    					throw new Exception(errinfo);
									}
								}
								else {
									// Only codes -4, -3 and -1 get their own message. Any other
									// error code breaks out with order still null and is reported
									// by the null check below.
									switch(res.resultCode){
										case -4:
	        	    					errinfo="换tokenid错,请求连接超时，请稍候再试";
	        	    					throw new Exception(errinfo);
										case -3:
	        	    					errinfo="换tokenid错,请求服务连接失败，请稍候再试";
	        	    					throw new Exception(errinfo);
										case -1:
	        	    					errinfo="换tokenid错,网络连接不可用，请检查你网络连接";
	        	    					throw new Exception(errinfo);
										default:
										break;
									}
								}
		    				} catch(Exception e) {
			    				// Joins the text set before the throw with the exception's message
			    				// (dropped when identical) and its toString, then rethrows so the
			    				// outer catch sends it to the callback.
			    				String subErrinfo=e.getMessage();
			    				if(subErrinfo==null) subErrinfo=errinfo==null?"未知错":"";
			    				if (subErrinfo.equals(errinfo)) subErrinfo="";
			    				String subErrinfo2=e.toString();
			            		Log.e("tokenid到WXpayinfo错", e.getMessage()+e.toString(), e);
			    				errinfo=(errinfo==null?"":errinfo)+subErrinfo+subErrinfo2;
			    				throw new Exception(errinfo);
		    				}
		    				
		    					// The order is null here only when the request failed with an
		    					// error code other than the three handled ones.
		    					if (order==null) {
		    						errinfo="没有取到tokenid对应的WXpayinfo信息,不能调起支付";
		    						throw new Exception(errinfo);
		    					}
		    					
		     		        		PayReq req = new PayReq();
		    	    	    		req.appId = msgInfo.getAppId();
		    	    	    		req.prepayId = order.getPrepayid();
		    	    	    		req.partnerId = order.getPartner();
		    	    	    		req.nonceStr = order.getNonceStr();
		    	    	    		req.timeStamp = order.getTimeStamp();
		    	    	    		req.packageValue = "Sign=WXPay";
		    	    	           	// The API object is created and registered with the app id
		    	    	           	// from the command before the request is sent.
		    	    	           	IWXAPI wxApi = WXAPIFactory.createWXAPI(cordova.getActivity().getBaseContext(), msgInfo.getAppId());
		    	    	           	wxApi.registerApp(msgInfo.getAppId());
		    	    	    		req.sign = order.getSign();
		    	    	    		
		    	    	    		boolean isPaySupported = wxApi.getWXAppSupportAPI() >= 
		    	    	    	             com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT;        //判断版本，哪些功能是支持的
		    	    	    		Log.i("PayDialogInfo","isPaySupported-->"+isPaySupported);
		    	    				// A false return from openWXApp is reported as WeChat not
		    	    				// being installed. The version check runs only after that, and
		    	    				// sendReq is reached only when both checks pass.
		    	    				if ( !wxApi.openWXApp() ) {
		    	    					errinfo="手机没有安装微信，请先安装微信";
			    	    				throw new Exception(errinfo);
			    	    			}else {
			    	    				if ( !isPaySupported ) {
			    	    					errinfo="微信版本太低了，请升级后再使用";
				    	    				throw new Exception(errinfo);
			    	    				}
		    		    				wxApi.sendReq(req);
		    	    	    		}
	    				} catch(Exception e) {
		    				// With errinfo "X" thrown as new Exception("X"), subErrinfo becomes ""
		    				// because it equals errinfo. The toString "java.lang.Exception: X"
		    				// contains "X" after index 0, so it is dropped too, and the callback
		    				// receives just "X".
		    				String subErrinfo=e.getMessage();
		    				if (subErrinfo==null) subErrinfo=errinfo==null?"未知错":"";
		    				if (subErrinfo.equals(errinfo)) subErrinfo="";
		    				String subErrinfo2=e.toString();
		            		Log.e("微信支付WFTAPP错", e.getMessage()+e.getCause(), e);
		    				if (errinfo!=null && subErrinfo2.indexOf(errinfo)>0) subErrinfo2="";
							callbackContext.error(
								(errinfo==null?"":errinfo)+subErrinfo+subErrinfo2);
	    				}
						
					} else {
						// Malformed data ends the task here without sending any request.
						callbackContext.error("支付失败,传入参数(appid::tokenid)错");
						return;
	    			}
	    		      }});
			    } else {
	                // Reached for any type other than the two handled ones.
	                callbackContext.error("you should send cmdtype and cmddata");
	                return true; 
			    }
            } else {
                // Reached when the first argument is missing or is not a JSON object.
                callbackContext.error("User did not specify data to encode");
                return true; 
    	    }
        } else {  //action wrong
        	return false; 
        }
        return true; 
    } 


	@Override
	public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext)
	{
		// Cordova calls this after the activity is recreated while awaiting a result, and the new
		// callback replaces the stored one.
		currentCallbackContext=callbackContext;
	}

}
