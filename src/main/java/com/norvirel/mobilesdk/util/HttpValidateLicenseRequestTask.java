/*
 * Fetches license details from a cloud service on a background thread and gives the reply to a
 * NetworkListener on the UI thread. Callers set the cloud address, key and listener before
 * executing. doInBackground sends a GET whose URL names only the host. The key travels in the
 * Authorization header. It returns the response body or an error text, and sets errorCode to 1 for
 * no network or 5 for any request failure, leaving it 0 otherwise.
 */
package com.norvirel.mobilesdk.util;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;
import android.util.Log;
import com.norvirel.mobilesdk.util.HttpRequestTask.NetworkListener;

import java.io.IOException;
import java.util.Formatter;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class HttpValidateLicenseRequestTask extends AsyncTask<String, String, String> {

    private Context context;
    private static final String logTag = HttpValidateLicenseRequestTask.class.getName();

    private int errorCode;

    /**
     * The single placeholder takes cloudAddress as the host. The key never appears in this URL.
     */
    private String cloudUrlFormat = "https://%s/CSSNService/CardProcessor/GetLicenseDetails";
    private String cloudAddress = "";
    private String licenceKey = "";

    public NetworkListener listener;

    /**
     * The params arguments are ignored. The body is returned whatever the HTTP status is, so
     * whether the key is valid must be read from the server's reply.
     */
    protected String doInBackground(String... params) {

        if (!Utils.isNetworkAvailable(context)) {
            errorCode = 1;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        String responseString;
        Formatter formatter = new Formatter();
        try {
            String activateLicenceURL = formatter.format(cloudUrlFormat, this.cloudAddress).toString();

            HttpGet httpGet = new HttpGet(activateLicenceURL);
            String key = Encoding.encode(licenceKey.getBytes());
            // The encoded key is sent under a "LicenseKey" scheme. Newlines are removed so the
            // header value stays on one line.
            httpGet.setHeader("Authorization", "LicenseKey ".concat(key).replaceAll("\n", ""));

            HttpClient httpclient = HttpClientFactory.getHttpClient();
            HttpResponse response = httpclient.execute(httpGet);

            responseString = EntityUtils.toString(response.getEntity());

        } catch (ClientProtocolException e) {
            Log.d(logTag, "failed: " + e.getMessage());
            errorCode = 5;
            return e.getMessage();

        } catch (IOException e) {
            e.printStackTrace();
            Log.d(logTag, "failed: " + e.getMessage());
            errorCode = 5;
            return e.getMessage();

        } catch (ParseException e) {
            Log.d(logTag, "failed: " + e.getMessage());
            errorCode = 5;
            return e.getMessage();

        } catch (Exception e) {
            Log.d(logTag, "failed: " + e.getMessage());
            errorCode = 5;
            return e.getMessage();
        } finally {
            // Closing the Formatter in finally covers both the success path and every early return
            // from the catch clauses.
            formatter.close();
        }
        return responseString;
    }

    protected void onPostExecute(String result) {

        notifyResult(result);
    }

    public HttpValidateLicenseRequestTask(Context context) {
        this.context = context;
    }

    public void setCloudAddress(String cloudAddress) {
        this.cloudAddress = cloudAddress;
    }

    public void setLicenceKey(String licenceKey) {
        this.licenceKey = licenceKey;
    }

    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    protected void notifyResult(String result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onResult(result, errorCode);
        }
    }
}
