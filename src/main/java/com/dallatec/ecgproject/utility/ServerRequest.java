/*
 * Sends account requests (verification code check, sign-in by phone, profile update) to the
 * account server as asynchronous form POSTs and hands the parsed JSON reply to a caller callback.
 * Each public method first checks connectivity through LockedByInternetConnection. When offline it
 * shows a toast, returns false and never calls back. Otherwise it posts to
 * Config.ACCOUNT_SERVER_URL plus a service function name with a 30 second timeout and returns true
 * before any reply arrives. A reply of the form {Ok, Mess, Data} is copied into a JR object, and
 * an HTTP failure reports false with a null JR.
 */
package com.dallatec.ecgproject.utility;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.dallatec.ecgproject.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.okhttp.MediaType;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest {
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private static final String TAG = "ServerRequest";

	// Function name in .asmx
	private static final String SR_AppCheckActivation = "AppCheckVerifyCode";
	private static final String SR_AppUpdateProfileInfo = "AppUpdateMoreProfileInfo";
	private static final String SR_AppSignInWithPID ="AppSignInWithPID";

	/**
	 * Sent unchanged as the appversion field with every request, together with the package name
	 * below.
	 */
	private static final String APPVERSION_DEFAULT = "2.6.44R_148";
	private static final String APP_PACKAGE_NAME = "com.dallatec.ecgproject";

	// Receives the parsed server response
	public interface CallbackJRResponse {
		/**
		 * isOK is true only when the reply parsed and its Ok field was true; res is null after an
		 * HTTP failure, so implementations must check it before use.
		 */
		void onHttpResponse(Boolean isOK, JR res);
	}

	/**
	 * Returns true when the request must not be sent. Toast.makeText needs a thread with a Looper,
	 * so the request methods should be called from such a thread, for example the main thread.
	 */
	private static boolean LockedByInternetConnection(Context context) {
		// Without a network connection, show a hint and report the request as blocked
		if(!NetUtil.isNetworkConnected(context)){
			Toast.makeText(context, R.string.FirstConnectToNet, Toast.LENGTH_LONG).show();
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Posts phone and vc to the AppCheckVerifyCode function. A false return means nothing was sent
	 * and the callback will not run; true only means the request was started.
	 */
	public static boolean  appVerifyCode(final Context context, final String PhoneNumber, final String verificationCode, final CallbackJRResponse callback) {
		if(LockedByInternetConnection(context)){
			return false;
		}
		AsyncHttpClient client = new AsyncHttpClient();
		// Timeout is in milliseconds, so 30000 allows 30 seconds before the request fails through
		// onFailure.
		client.setTimeout(30000);

		String url_asmx = Config.ACCOUNT_SERVER_URL + SR_AppCheckActivation;

		// Generate request params
		RequestParams rp = new RequestParams();
		rp.put("phone",PhoneNumber);
		rp.put("vc",verificationCode);
		rp.put("appversion", APPVERSION_DEFAULT);
		rp.put("apppackagename", APP_PACKAGE_NAME);
		client.post(context, url_asmx, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				boolean ok = false;
				JR resCall = new JR();
				try {
					JSONObject jsonObj = new JSONObject(new String(response));
					// Keys are read in the order Ok, Mess, Data, so a missing later key throws
					// after the earlier fields are already set on resCall.
					ok = jsonObj.getBoolean("Ok");   //throws JSONException
					resCall.Ok = ok;
					resCall.Mess = jsonObj.getString("Mess");   //throws JSONException
					resCall.Data = jsonObj.get("Data");   //throws JSONException
				} catch (JSONException e) {
					e.printStackTrace();
					// isOK is forced false on a parse error even if resCall.Ok was already set:
					// {"Ok":true,"Mess":"x"} with no Data gives isOK false but res.Ok true.
					ok = false;
				} finally {
					// Placed in finally so the callback runs once per reply whether parsing
					// succeeded or not.
					if (callback != null){
						callback.onHttpResponse(ok, resCall);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
				Log.w(TAG, "*********");
				Log.w(TAG, "appVerifyCode failed! statusCode:" + statusCode);
				if(e != null){
					e.printStackTrace();
				}
				Log.w(TAG, "*********");
				// Whatever the body holds, the callback below receives false and null.
				try {
					if (response != null && response.length > 0) {
						JSONObject jsonObj = new JSONObject(new String(response));
					}
				} catch (JSONException exx) {
					exx.printStackTrace();

				} finally {
					if (callback != null) {
						callback.onHttpResponse(false, null);
					}
				}

			}
		});
		return true;
	}
	/**
	 * Same flow as appVerifyCode, but only the phone is posted, to AppSignInWithPID. Data is
	 * passed through exactly as the server returns it.
	 */
	public static boolean  appSignInAndGetPID(final Context context, final String PhoneNumber, final CallbackJRResponse callback) {
		if(LockedByInternetConnection(context)){
			return false;
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(30000);

		String url_asmx = Config.ACCOUNT_SERVER_URL + SR_AppSignInWithPID;

		// Generate request params
		RequestParams rp = new RequestParams();
		rp.put("phone",PhoneNumber);
		rp.put("appversion", APPVERSION_DEFAULT);
		rp.put("apppackagename", APP_PACKAGE_NAME);
		client.post(context, url_asmx, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode,Header[] headers,byte[] response) {
				boolean ok = false;
				JR resCall = new JR();
				try {
					JSONObject jsonObj = new JSONObject(new String(response));

					ok = jsonObj.getBoolean("Ok");   //throws JSONException
					resCall.Ok = ok;

					resCall.Mess = jsonObj.getString("Mess");   //throws JSONException

					resCall.Data = jsonObj.get("Data");   //throws JSONException
				} catch (JSONException e) {
					e.printStackTrace();
					ok = false;
				}finally{
					if(callback != null){
						callback.onHttpResponse(ok, resCall);
					}
				}
			}
			@Override
			public void onFailure(int statusCode,Header[] headers,byte[] response,Throwable e) {
				Log.w(TAG, "*********");
				Log.w(TAG, "appSignInAndGetPID failed! statusCode:" + statusCode);
				if(e != null){
					e.printStackTrace();
				}
				Log.w(TAG, "*********");
				try {
					if(response != null && response.length > 0){
						JSONObject jsonObj = new JSONObject(new String(response));
					}
				} catch (JSONException exx){
					exx.printStackTrace();

				}finally{
					if(callback != null){
						callback.onHttpResponse(false, null);
					}
				}

			}
		});
		return true;
	}
	/**
	 * Same flow as appVerifyCode. Name, birth year and gender are posted as strings without
	 * checks, so formatting them is up to the caller.
	 */
	public static boolean  updateProfileInfo(final Context context, final String PhoneNumber, final String name , final String year, final String gender, final CallbackJRResponse callback) {
		if(LockedByInternetConnection(context)){
			return false;
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(30000);
		String url_asmx = Config.ACCOUNT_SERVER_URL + SR_AppUpdateProfileInfo;
		// Generate request params
		RequestParams rp = new RequestParams();
		rp.put("phone",PhoneNumber);
		rp.put("name",name);
		rp.put("birthyear", year);
		rp.put("gender", gender);
		rp.put("appversion", APPVERSION_DEFAULT);
		rp.put("apppackagename", APP_PACKAGE_NAME);
		client.post(context, url_asmx, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				boolean ok = false;
				JR resCall = new JR();
				try {
					JSONObject jsonObj = new JSONObject(new String(response));

					ok = jsonObj.getBoolean("Ok");   //throws JSONException
					resCall.Ok = ok;

					resCall.Mess = jsonObj.getString("Mess");   //throws JSONException

					resCall.Data = jsonObj.get("Data");   //throws JSONException
				} catch (JSONException e) {
					e.printStackTrace();
					ok = false;
				} finally {
					if(callback != null){
						callback.onHttpResponse(ok, resCall);
					}
				}
			}

			@Override
			public void onFailure(int statusCode,Header[] headers,byte[] response,Throwable e) {
				Log.w(TAG, "*********");
				Log.w(TAG, "updateProfileInfo failed! statusCode:" + statusCode);
				if(e != null){
					e.printStackTrace();
				}
				Log.w(TAG, "*********");
				try {
					if(response != null && response.length > 0){
						JSONObject jsonObj = new JSONObject(new String(response));
					}
				} catch (JSONException ex){
					ex.printStackTrace();

				} finally{
					if(callback != null){
						callback.onHttpResponse(false, null);
					}
				}

			}
		});
		return true;
	}

	public static void checkUserValidity(final Context context) {
	}

}
