/*
 * Turns WebView navigation into app actions. URLs whose "q" parameter names a command go to the
 * listener or trigger a logout, and every other URL is loaded in the same view. After each page
 * finishes, it reports a reconnection unless an error was recorded within the last millisecond.
 * For HTTPS pages on the portal host under /szemuveg/, it injects the stored user name and
 * password as a JavaScript object.
 */
package pl.selletor.hu.glasses.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

import pl.selletor.hu.glasses.models.ColorMovieMetaData;

public class GlassesWebViewClient extends WebViewClient {

	private Context mContext;
	private GlassesWebViewListener mListener;
	private final SharedPreferences mSharedPreferences;
	/**
	 * Wall-clock milliseconds of the last load error, set in onReceivedError and read in
	 * onPageFinished; zero until an error occurs.
	 */
	private long errorTime;
	
	public GlassesWebViewClient(Context context, GlassesWebViewListener listener) {
		this.mContext = context;
		this.mListener = listener;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		//parse arguments
		Uri uri = Uri.parse(url);
		
		//check command
		String q = uri.getQueryParameter("q");
		if (q != null && q.equals("download_humet_compilation")) {
			ArrayList<String> scIds = new ArrayList<String>();
			// Collects scId0 through scId(COLOR_MOVIE_COUNT - 1) in order; an absent parameter
			// adds null, so the list keeps that fixed size.
			for (int i = 0; i < ColorMovieMetaData.COLOR_MOVIE_COUNT; i++) {
				String value = uri.getQueryParameter("scId"+i);
				scIds.add(value);
			}
			mListener.downloadCompilation(scIds);				
		} else if (q != null && q.equals("remove_notification")) {
			int type = NumberUtils.toInt(uri.getQueryParameter("type"), 0);
			long contentId = NumberUtils.toLong(uri.getQueryParameter("content_id"), 0);
			mListener.removeNotification(type, contentId);
		} else if (q != null && q.equals("logout")) {
			//remove login credential and reload
			SharedPreferences.Editor editor = mSharedPreferences.edit();			
			editor.remove("userName");
			editor.remove("password");
			// Committed synchronously before the reload, so the reloaded page's onPageFinished
			// finds no credentials to inject.
			editor.commit();
			view.loadUrl(url);
		} else {
			view.loadUrl(url);
		}

		// True stops the WebView's own load; each branch above handles the command or loads the
		// URL itself.
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String urlString) {
		long errorDiff = new Date().getTime() - errorTime;
		// Since errorTime starts at zero, this also holds before any error, so onReconnected fires
		// after nearly every finished load.
		if (errorDiff > 1L) {
			mListener.onReconnected(view, urlString);			
		}
		//Inject stored credentials for use by the webpage
		try {
			URL u = new URL(urlString);
			if (!"https".equalsIgnoreCase(u.getProtocol()))
				return;
			if (!u.getHost().equals("www.glasses-portal.example"))
				return;
			if (!u.getPath().startsWith("/szemuveg/"))
				return;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		}
		String userName = mSharedPreferences.getString("userName", null);
		String password = mSharedPreferences.getString("password", null);
		if (userName != null && password != null) {
			// JSONObject.quote makes each value an escaped, quoted string literal, so quotes
			// inside the values cannot break the script.
			String jsInjectCode = "window.creditsFromNative = {username:" + JSONObject.quote(userName) + 
				", password:" + JSONObject.quote(password) + "};";
			view.loadUrl("javascript:(function() { " +
				    jsInjectCode +
				    "})()");
		}
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		errorTime = new Date().getTime();
		mListener.onReceivedError(view, errorCode, description, failingUrl);
	}
	
	
}
