/*
 * Uploads card images, and optionally barcode text, to a caller-supplied endpoint on a background
 * thread. The result goes to a NetworkListener on the UI thread. The constructor captures the
 * bitmaps, card type, license key and barcode text. doInBackground writes JPEG copies of both
 * sides into fixed-name cache files, builds a POST whose body layout depends on cardType, and maps
 * the response to a result string plus errorCode. onPostExecute forwards both to the listener.
 * Codes are 1 for no network, 5 for failure, 6 for a server 408, and 0 on success.
 */
package com.norvirel.mobilesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import com.norvirel.mobilesdk.util.HttpRequestTask.NetworkListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public class HttpProcessImageRequestTask extends AsyncTask<String, String, String> {

    private Context context;

    private Bitmap frontImage;
    private Bitmap backImage;
    /**
     * This value selects the body layout. A value of 1 sends both sides as multipart, 3 sends the
     * front image plus the barcode text file, and any other value streams the front JPEG alone as
     * a raw body.
     */
    private int cardType;


    private String licenseKey;

    protected NetworkListener listener;
    private int errorCode;
    /**
     * Used only when cardType is 3, where an empty string is replaced by "NA" before upload.
     */
    private String pdf417;
    private static final String logTag = HttpProcessImageRequestTask.class.getName();

    /**
     * uri[0] must be the full endpoint URL. Only a 200 status returns the response body. Other
     * statuses and exceptions return an error text or the exception message, which the listener
     * can tell apart only by errorCode.
     */
    protected String doInBackground(String... uri) {

        String responseString = null;

        if (!Utils.isNetworkAvailable(context)) {
            errorCode = 1;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        HttpClient httpclient = HttpClientFactory.getHttpClient();


        String urlString = uri[0];
        try {
            // Each side is compressed to JPEG at quality 75 and written to a fixed name in the
            // cache directory. A null bitmap leaves its file empty, so every branch below can
            // still reference both files.
            File destination1 = new File(context.getCacheDir(), "frontSideCardPhoto.JPEG");
            destination1.createNewFile();
            ByteArrayOutputStream os1 = new ByteArrayOutputStream();
            if (frontImage != null) {
                frontImage.compress(Bitmap.CompressFormat.JPEG, 75, os1);
            }
            byte[] data1 = os1.toByteArray();

            File destination2 = new File(context.getCacheDir(), "backSideCardPhoto.JPEG");
            destination2.createNewFile();
            ByteArrayOutputStream os2 = new ByteArrayOutputStream();
            if (backImage != null) {
                backImage.compress(Bitmap.CompressFormat.JPEG, 75, os2);
            }
            byte[] data2 = os2.toByteArray();

            FileOutputStream fo1 = new FileOutputStream(destination1);
            fo1.write(data1);
            fo1.close();

            FileOutputStream fo2 = new FileOutputStream(destination2);
            fo2.write(data2);
            fo2.close();

            HttpPost httpPost = new HttpPost(urlString);
            String authorizationHeader = null;
            if (licenseKey != null) {
                // The encoded key is sent with a "LicenseKey" scheme. Any newline is stripped
                // because a header value must fit on one line.
                authorizationHeader = "LicenseKey " + Encoding.encode(licenseKey.getBytes());
                authorizationHeader = authorizationHeader.replaceAll("\n", "");
            }

            String Accept = "*/*";
            String Accept_Encoding = "gzip, deflate";
            String Accept_Language = "es, en, fr, de, ja, nl, it, pt, pt-PT, da, fi, nb, sv, ko, zh-Hans, zh-Hant, ru, pl, tr, uk, ar, hr, cs, el, he, ro, sk, th, id, ms, en-GB, ca, hu, vi, es-MX, en-AU, en-us;q=0.8";
            String userAgent = System.getProperty("http.agent");
            // The platform's http.agent system property is appended after a fixed prefix.
            String User_Agent = "idScanGO/".concat(userAgent);

            httpPost.addHeader("Accept", Accept);
            httpPost.addHeader("Authorization", authorizationHeader);
            httpPost.addHeader("User-Agent", User_Agent);
            httpPost.addHeader("Accept-Encoding", Accept_Encoding);
            httpPost.addHeader("Accept-Language", Accept_Language);


            if (cardType == 1) {

                MultipartEntity multipartContent = new MultipartEntity();

                FileBody frontData = new FileBody(destination1, "frontSideCardPhoto.JPEG", "image/jpg", "UTF-8");
                FileBody backData = new FileBody(destination2, "backSideCardPhoto.JPEG", "image/jpg", "UTF-8");

                multipartContent.addPart("file", frontData);
                // The back part is added only when a back image exists, so the server receives
                // "file" alone in that case. The front part is always added, even if its file is
                // empty.
                if (backImage != null) {
                    multipartContent.addPart("file2", backData);
                }

                httpPost.setEntity(multipartContent);
            } else if (cardType == 3) {

                // Substituting "NA" means the uploaded text file always has content when the
                // barcode string was empty.
                if (pdf417.isEmpty()){
                    pdf417 = "NA";
                }

                File pdf417data = new File(context.getCacheDir(),"barcodeString.txt");
                pdf417data.createNewFile();

                FileOutputStream fileOutputStream = new FileOutputStream(pdf417data);
                fileOutputStream.write(pdf417.getBytes());
                fileOutputStream.close();

                MultipartEntity multipartContent = new MultipartEntity();
                FileBody frontImageData = new FileBody(destination1,"photo1.JPEG","image/jpg", "UTF-8");
                FileBody pdf417TxtContent = new FileBody(pdf417data,"barcodeString.txt","text/plain", "UTF-8");

                multipartContent.addPart("file",frontImageData);
                multipartContent.addPart("file2", pdf417TxtContent);

                httpPost.setEntity(multipartContent);


            }else {
                // A length of -1 marks the content length as unknown. Chunked transfer lets the
                // file be streamed without it.
                InputStreamEntity input = new InputStreamEntity(new FileInputStream(destination1), -1);
                input.setChunked(true);
                httpPost.setEntity(input);
            }

            HttpResponse response = httpclient.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            HttpEntity entity = response.getEntity();
            String entityStr = null;
            // The body is read into memory before the status is checked, so the server's reply can
            // be logged when the request fails.
            entity.writeTo(out);
            out.close();
            entityStr = out.toString();

            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                responseString = entityStr;
            } else if (statusLine.getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {
                Log.v(logTag, "webservice call, request timed out.");
                errorCode = 6;
                return "CSSNProcessingErrorTimedOut";
            } else {
                Log.d(logTag, "failed: " + entityStr);
                errorCode = 5;
                return "CSSNProcessingErrorUnknown";
            }

        } catch (ClientProtocolException e) {
            Log.v(logTag, "failed: " + e.getMessage(), e);
            errorCode = 5;
            return e.getMessage();
        } catch (IOException e) {
            Log.v(logTag, "failed: " + e.getMessage(), e);
            errorCode = 5;
            return e.getMessage();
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

    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }


    public HttpProcessImageRequestTask(Context context, Bitmap frontImage, Bitmap backImage, int cardType, String licenseKey, String pdf417Data) {
        this.context = context;
        this.frontImage = frontImage;
        this.backImage = backImage;
        this.cardType = cardType;
        this.licenseKey = licenseKey;
        this.pdf417 = pdf417Data;
    }
}
