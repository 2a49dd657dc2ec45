/*
 * Sends HTTP and HTTPS requests and wraps each outcome in a PostResponse whose errorCode is 0 for
 * a 200 reply, the HTTP status for any other reply, or -1 when an exception was thrown. A request
 * is a GET when its parameters are null and a POST otherwise; a list of PostData goes out as a
 * UTF-8 form-encoded body and a byte array goes out raw. The overloads that take a context call
 * the plain ones. On a 401 or 403 they log in once with the stored user name and password and, if
 * that login returns 0, send the original request again.
 */
package pl.selletor.hu.glasses.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import pl.selletor.hu.glasses.communication.IOUtils;

public class HttpPost {
    /**
     * inputStream is set only when errorCode is 0 and is left open for the caller to read and
     * close; responseLength comes from the Content-Length header and is -1 when the server sends
     * none.
     */
    public static class PostResponse {
        public int errorCode;
        public InputStream inputStream;
        public int responseLength;

        public PostResponse(int errorCode, InputStream inputStream, int responseLength) {
            this.inputStream = inputStream;
            this.responseLength = responseLength;
            this.errorCode = errorCode;
        }
    }

    /**
     * One form field; a null key or value makes the request fail with errorCode -1.
     */
    public static class PostData {
        public String key;
        public String value;

        public PostData(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Login endpoint and credentials used to log in again after a 401 or 403.
     */
    public static class AuthData {
        public String requestURL;
        public String username;
        public String password;

        public AuthData(String requestURL, String username, String password) {
            this.requestURL = requestURL;
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Reads both values from the default shared preferences and returns null unless both are
     * present, in which case callers skip the login retry.
     */
    public static AuthData getAuthData(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String userName = sharedPreferences.getString("userName", null);
        String password = sharedPreferences.getString("password", null);
        if (userName != null && password != null) {
            return new AuthData("https://www.service.example/szemuveg/v1/api/user/login", userName, password);
        }
        else {
            return null;
        }
    }

    /**
     * On a 401 or 403, the stored credentials are posted as username and password fields to the
     * login URL, and the original request is repeated only when that login returns 0, its response
     * then replacing the first. Any other outcome, including a second 401, is returned unchanged,
     * so there is at most one retry.
     */
    public static PostResponse postData(String requestURL, Object postDataParams, Context context) {
        PostResponse postResponse = HttpPost.postData(requestURL, postDataParams);
        if (postResponse.errorCode == 403 || postResponse.errorCode == 401) {
            AuthData authData = getAuthData(context);
            if (authData != null) {
                ArrayList<PostData> loginPostDataParams = new ArrayList<>();
                loginPostDataParams.add(new PostData("username", authData.username));
                loginPostDataParams.add(new PostData("password", authData.password));
                PostResponse loginPostResponse = HttpPost.postData(authData.requestURL, loginPostDataParams);
                if (loginPostResponse.errorCode == 0) {
                    postResponse = HttpPost.postData(requestURL, postDataParams);
                }
            }
        }
        return postResponse;
    }

    /**
     * Makes exactly one request with no retry; every exception, from a malformed URL to a timeout,
     * is caught and returned as errorCode -1 instead of being thrown.
     */
    public static PostResponse postData(String requestURL, Object postDataParams) {
        PostResponse postResponse = null;
        try {
            // This system property applies to every later HTTP connection in the process, not only
            // to this one.
            System.setProperty("http.keepAlive", "false");
            URL url = new URL(requestURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both limits are in milliseconds, so connecting and each read can block for up to 15
            // seconds, which makes this a call for a background thread.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod((postDataParams != null) ? "POST" : "GET");
            conn.setRequestProperty("Connection", "close");
            conn.setDoInput(true);
            conn.setDoOutput((postDataParams != null) ? true : false);
            // Copies into the request the cookies that the shared WebView cookie store holds for
            // this URL, looked up again on every call.
            conn.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(requestURL));

            if (postDataParams != null) {
                OutputStream os = conn.getOutputStream();

                // A list is assumed to hold PostData items; parameters of any other non-null type
                // that is not a byte array produce a POST with an empty body.
                if (postDataParams instanceof ArrayList) {
                    @SuppressWarnings("unchecked") ArrayList<PostData> postDataParams2 = (ArrayList<PostData>)postDataParams;
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(getPostDataString(postDataParams2));
                    writer.flush();
                    writer.close();
                }

                // The bytes are written unchanged, and no Content-Type is set here.
                if (postDataParams instanceof byte[]) {
                    DataOutputStream wr = new DataOutputStream( os );
                    byte[] buff = (byte[])postDataParams;
                    wr.write(buff);
                    wr.flush();
                    wr.close();
                }

                os.close();
            }

            // Reading the status sends the request if it has not been sent yet.
            int responseCode = conn.getResponseCode();
            int responseLength = conn.getContentLength();

            // Any status other than 200, including other 2xx codes such as 204, counts as a
            // failure, and the body is dropped.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                postResponse = new PostResponse(responseCode, null, 0);
            } else {
                postResponse = new PostResponse(0, conn.getInputStream(), responseLength);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            postResponse = new PostResponse(-1, null, 0);
        }

        return postResponse;
    }

    /**
     * Same one-retry flow as postData with a context, but over HTTPS; the caller's CA stream is
     * consumed and closed here and can't be reused afterwards, and a null stream keeps the default
     * certificate checks.
     */
    public static PostResponse postDataHttps(String requestURL, Object postDataParams, InputStream caInput, Context context) {
        // Each request reads the CA stream to its end and closes it, so each one gets a copy.
        byte[] ca = null;
        // If the CA can't be read, no request is made and -1 is returned.
        if (caInput != null) {
            try {
                ca = IOUtils.toByteArray(caInput);
                caInput.close();
            } catch (IOException e) {
                e.printStackTrace();
                return new PostResponse(-1, null, 0);
            }
        }
        PostResponse postResponse = HttpPost.postDataHttps(requestURL, postDataParams, ca != null ? new ByteArrayInputStream(ca) : null);
        if (postResponse.errorCode == 403 || postResponse.errorCode == 401) {
            AuthData authData = getAuthData(context);
            if (authData != null) {
                ArrayList<PostData> loginPostDataParams = new ArrayList<>();
                loginPostDataParams.add(new PostData("username", authData.username));
                loginPostDataParams.add(new PostData("password", authData.password));
                // The login goes through the same CA, so the login host must also present a chain
                // that this one certificate validates.
                PostResponse loginPostResponse = HttpPost.postDataHttps(authData.requestURL, loginPostDataParams, ca != null ? new ByteArrayInputStream(ca) : null);
                if (loginPostResponse.errorCode == 0) {
                    postResponse = HttpPost.postDataHttps(requestURL, postDataParams, ca != null ? new ByteArrayInputStream(ca) : null);
                }
            }
        }
        return postResponse;
    }

    /**
     * Makes one HTTPS request with no retry; with a CA stream, server chains are checked only
     * against the single certificate it holds, and otherwise the default socket factory stays in
     * place. Handshake and certificate failures come back as -1.
     */
    public static PostResponse postDataHttps(String requestURL, Object postDataParams, InputStream caInput) {
        PostResponse postResponse = null;
        try {
            SSLContext sslContext = null;
            System.setProperty("http.keepAlive", "false");
            if (caInput != null) {
                // Create a KeyStore containing our trusted CAs
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate ca;
                try {
                    // Only the first certificate in the stream is read; any that follow are
                    // ignored.
                    ca = cf.generateCertificate(caInput);
                    System.out.println(
                            "ca=" +
                                    ((X509Certificate) ca).getSubjectDN());
                } finally {
                    caInput.close();
                }

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with nulls creates an empty in-memory store, and the one certificate is
                // then added under the alias ca.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tmf.getTrustManagers(), null);
            }
            URL url = new URL(requestURL);
            // The cast fails for a plain http URL, and the resulting ClassCastException is caught
            // below and returned as -1.
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            // Tell the URLConnection to use a SocketFactory from our SSLContext
            if (caInput != null) {
                conn.setSSLSocketFactory(sslContext.getSocketFactory());
                // Set explicitly next to the custom socket factory, so host names are still
                // matched against the certificate.
                conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            }
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod((postDataParams != null) ? "POST" : "GET");
            conn.setRequestProperty("Connection", "close");
            conn.setDoInput(true);
            conn.setDoOutput((postDataParams != null) ? true : false);
            conn.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(requestURL));

            if (postDataParams != null) {
                OutputStream os = conn.getOutputStream();

                if (postDataParams instanceof ArrayList) {
                    @SuppressWarnings("unchecked") ArrayList<PostData> postDataParams2 = (ArrayList<PostData>)postDataParams;
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(getPostDataString(postDataParams2));
                    writer.flush();
                    writer.close();
                }

                if (postDataParams instanceof byte[]) {
                    DataOutputStream wr = new DataOutputStream( os );
                    byte[] buff = (byte[])postDataParams;
                    wr.write(buff);
                    wr.flush();
                    wr.close();
                }

                os.close();
            }

            int responseCode = conn.getResponseCode();
            int responseLength = conn.getContentLength();

            if (responseCode != HttpsURLConnection.HTTP_OK) {
                postResponse = new PostResponse(responseCode, null, 0);
            } else {
                postResponse = new PostResponse(0, conn.getInputStream(), responseLength);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            postResponse = new PostResponse(-1, null, 0);
        }

        return postResponse;
    }

    /**
     * Joins the pairs in list order as UTF-8 URL-encoded key=value text; for example, username "a
     * b" and password "x&y" become username=a+b&password=x%26y. An empty list gives an empty
     * string, and a null key or value throws NullPointerException.
     */
    private static String getPostDataString(ArrayList<PostData> params) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            PostData entry = params.get(i);
            // The separator goes before every pair but the first, so the text never ends with &.
            if (i != 0) {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.value, "UTF-8"));
        }

        return result.toString();
    }

}
