package com.lantetor.sprintdrive.models;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/** Class for parsing server responses for different data actions requests
 */
public final class DataJsonParser {

    private static final String TAG = DataJsonParser.class.getSimpleName();

    /** Parsing loads list data from the "Offer Load" method output
     * @param str the response text
     * @return the OfferLoadModel object. It can be null if there are some problems when parsing
     */
    public static OfferLoadModel parseOfferLoad(String str) {
        Log.d(TAG, "parseOfferLoad");
        Gson gson = new GsonBuilder().create();
        OfferLoadModel offerLoadModel = null;
        try {
            // Malformed JSON is logged and yields null. Gson also returns null for null or empty
            // input, so callers must check the result.
            offerLoadModel = gson.fromJson(str, OfferLoadModel.class);
        }
        catch (JsonSyntaxException ex) {
            ex.printStackTrace();
        }
        return offerLoadModel;
    }

}
