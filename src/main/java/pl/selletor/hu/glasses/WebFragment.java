package pl.selletor.hu.glasses;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import pl.selletor.hu.glasses.webview.GlassesWebViewClient;
import pl.selletor.hu.glasses.webview.GlassesWebViewListener;

/**
 * Shows the web portal: CommunicationService.SERVER_URL plus the "path" argument.
 */
public class WebFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new GlassesWebViewClient(getActivity(), (GlassesWebViewListener) getActivity()));
        webView.addJavascriptInterface(this, "GlassesNative");
        loadPath(getArguments().getString("path", ""));
        return webView;
    }

    public void loadPath(String path) {
        if (webView != null) {
            webView.loadUrl(CommunicationService.SERVER_URL + path);
        }
    }

    /**
     * Called by the portal page after a login, so the app can log in again by itself
     * (HttpPost.getAuthData) and hand the credentials back to the page (GlassesWebViewClient).
     */
    @JavascriptInterface
    public void storeCredentials(String userName, String password) {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putString("userName", userName)
                .putString("password", password)
                .commit();
    }
}
