/*
 * Sends one card image to a caller-supplied endpoint on a background thread and reports the
 * outcome through NetworkListener. The listener type is declared here and imported by the other
 * request tasks. doInBackground checks connectivity, writes two JPEG encodings of the same bitmap
 * into cache files, and builds a POST. For card type 1 it sends both copies as multipart parts;
 * otherwise it streams the first file. Only a 200 response becomes the result. Other outcomes
 * return an error text and set errorCode, which onPostExecute hands to the listener with the text.
 */
package com.norvirel.mobilesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public class HttpRequestTask extends AsyncTask<String, String, String> {

    private Context context;

    /**
     * Must be non-null, since doInBackground compresses it without a check.
     */
    private Bitmap image;
    private int cardType;

    private String licenseKey;


    public NetworkListener listener;
    private int errorCode;

    protected String doInBackground(String... uri) {

        String responseString = null;

        // The connectivity check here uses this class's own isConnected rather than the Utils
        // helper used by the sibling tasks.
        if (!isConnected(context)) {
            errorCode = 1;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        HttpClient httpclient = HttpClientFactory.getHttpClient();

        String urlString = uri[0];
        FileInputStream fi = null;
        try {



            // File1 and File2 each receive a separate quality-75 JPEG encoding of the same bitmap,
            // so both multipart parts carry identical images.
            File destination1 = new File(context.getCacheDir(), "File1");
            destination1.createNewFile();
            ByteArrayOutputStream os1 = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 75, os1);
            byte[] data1 = os1.toByteArray();

            File destination2 = new File(context.getCacheDir(), "File2");
            destination2.createNewFile();
            ByteArrayOutputStream os2 = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 75, os2);

            byte[] data2 = os2.toByteArray();


            FileOutputStream fo1 = new FileOutputStream(destination1);
            // The try/finally closes each output stream even when write throws. The IOException
            // then reaches the outer catch and yields code 5.
            try {
                fo1.write(data1);
            } finally {
                fo1.close();
            }

            FileOutputStream fo2 = new FileOutputStream(destination2);
            try {
                fo2.write(data2);
            } finally {
                fo2.close();
            }


            HttpPost httpPost = new HttpPost(urlString);

            String authorizationHeader = null;

            if (licenseKey != null) {
                authorizationHeader = "LicenseKey " + Encoding.encode(licenseKey.getBytes());
                authorizationHeader = authorizationHeader.replaceAll("\n", "");
            }

            String Content_Type = "application/octet-stream; charset=utf-8;";
            String Accept = "application/json";
            String Accept_Encoding = "gzip, deflate";
            String Accept_Language = "es-es";
            String userAgent = System.getProperty("http.agent");
            String User_Agent = "idScanGO/".concat(userAgent);


            // set the Content-Type header
            if (cardType != 1) {
                // A MultipartEntity supplies its own Content-Type with the boundary. The
                // octet-stream type is added only for the raw streamed body.
                httpPost.addHeader("Content-Type", Content_Type);
            }
            httpPost.addHeader("Accept", Accept);
            httpPost.addHeader("Authorization", authorizationHeader);
            httpPost.addHeader("User-Agent", User_Agent);
            httpPost.addHeader("Accept-Encoding", Accept_Encoding);
            httpPost.addHeader("Accept-Language", Accept_Language);

            if (cardType == 1) {

                MultipartEntity multipartContent = new MultipartEntity();

                FileBody frontData = new FileBody(destination1, "File1", "image/jpg", "UTF-8");
                FileBody backData = new FileBody(destination2, "File2", "image/jpg", "UTF-8");

                // Both parts are always added under the names data1 and data2, unlike the
                // image-processing task, which can omit its second part.
                multipartContent.addPart("data1", frontData);
                multipartContent.addPart("data2", backData);

                httpPost.setEntity(multipartContent);

            } else {

                // The stream is kept in fi so the outer finally block can close it after the
                // request on every path.
                fi = new FileInputStream(destination1);
                InputStreamEntity input = new InputStreamEntity(fi, -1);
                input.setChunked(true);
                httpPost.setEntity(input);
            }

            HttpResponse response = httpclient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();

            // Only a 200 response is returned as the result. For any other status, the body is
            // read solely for logging.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();

                responseString = out.toString();  //JSON

                fo1.close();
                fo2.close();
            } else if (statusLine.getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                Log.d("debug:", "failed: " + out.toString());
                // A 408 from the server maps to code 6. Any other non-200 status maps to code 5.
                errorCode = 6;
                return "CSSNProcessingErrorTimedOut";
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                Log.d("debug:", "failed: " + out.toString());
                errorCode = 5;
                return "CSSNProcessingErrorUnknown";
            }

        } catch (ClientProtocolException e) {
            Log.d("debug:", "failed: " + e.getMessage());
            errorCode = 5;
            return e.getMessage();

        } catch (IOException e) {
            Log.d("debug:", "failed: " + e.getMessage());
            errorCode = 5;
            return e.getMessage();

        } finally {
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                    Log.d("debug:", "failed: " + e.getMessage());
                }
            }
        }

        return responseString;
    }

    protected void onPostExecute(String result) {

        notifyResult(result);
    }

    protected void notifyResult(String result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onResult(result, errorCode);
        }
    }

    /**
     * Receives each task's result text and code on the UI thread. The shown tasks use 0 for
     * success, 1 for no network, 5 for failure and 6 for a server 408.
     */
    public interface NetworkListener {
        public void onResult(String result, int code);
    }

    ;

    // To check if the network is connected
    private static boolean isConnected(Context context) {
        // Returns true also while a network is still connecting. When there is no active network,
        // getActiveNetworkInfo returns null and the method returns false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

}
