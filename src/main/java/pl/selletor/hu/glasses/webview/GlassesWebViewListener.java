/*
 * Callbacks through which GlassesWebViewClient hands page commands, load errors and later
 * successful loads to its owner.
 */
package pl.selletor.hu.glasses.webview;

import android.webkit.WebView;

import java.util.ArrayList;

public interface GlassesWebViewListener {
	void downloadCompilation(ArrayList<String> scIds);
	void removeNotification(int type, long contentId);
	void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	void onReconnected(WebView view, String url);
}
