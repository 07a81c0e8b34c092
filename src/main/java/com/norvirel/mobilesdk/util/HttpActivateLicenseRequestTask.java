/*
 * Activates a license key with a cloud service on a background thread and gives the outcome to a
 * NetworkListener on the UI thread. Callers set the cloud address, key and listener before
 * executing. doInBackground builds a GET URL from the address and key, then returns either the
 * response body or an error text. It also records a code in errorCode, which onPostExecute passes
 * to the listener with the text: 1 for no network, 5 for any request failure, and 0 (the field's
 * default) otherwise.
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

public class HttpActivateLicenseRequestTask extends AsyncTask<String, String, String> {

    private Context context;
    private int errorCode;

    /**
     * The first placeholder takes cloudAddress as the host, and the second takes the key as the
     * last path segment.
     */
    private String activateUrlFormat = "https://%s/CSSNService/CardProcessor/ActivateLicenseKey/%s";
    private String cloudAddress = "";
    private String licenceKey = "";

    public NetworkListener listener;

    /**
     * The uri arguments are ignored, and the URL comes only from the fields. The body is returned
     * whatever the HTTP status is, so only the server's reply tells the caller whether activation
     * succeeded.
     */
    protected String doInBackground(String... uri) {


        if (!Utils.isNetworkAvailable(context)) {
            errorCode = 1;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        HttpClient httpclient = HttpClientFactory.getHttpClient();
        Formatter formatter = new Formatter();
        String responseString;
        try {
            // new Formatter() writes into its own buffer, so toString yields just this one
            // formatted URL. The finally block closes the Formatter on every path, including the
            // early returns in the catch clauses.
            String activateLicenceURL = formatter.format(activateUrlFormat, this.cloudAddress, licenceKey).toString();
            HttpGet httpGet = new HttpGet(activateLicenceURL);
            HttpResponse response = httpclient.execute(httpGet);

            responseString = EntityUtils.toString(response.getEntity());

        } catch (ClientProtocolException e) {
            Log.d("debug:", "failed: " + e.getMessage());
            errorCode = 5;
            return e.getMessage();

        } catch (IOException e) {
            Log.d("debug:", "failed: " + e.getMessage());
            errorCode = 5;
            return e.getMessage();

        } catch (ParseException e) {
            Log.d("debug:", "failed: " + e.getMessage());
            errorCode = 5;
            return e.getMessage();

        } catch (Exception e) {
            Log.d("debug:", "failed: " + e.getMessage());
            errorCode = 5;
            return e.getMessage();
        } finally {
            formatter.close();
        }

        return responseString;
    }

    protected void onPostExecute(String result) {

        notifyResult(result);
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


    public HttpActivateLicenseRequestTask(Context context) {
        this.context = context;
    }
}
