package com.norvirel.mobilesdk;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Licence details returned by the licence server, read from its JSON answer.
 */
public class LicenseDetails {

    /**
     * False when the answer lacks the key.
     */
    @SerializedName("IsValid")
    private boolean valid;

    /**
     * Throws JsonSyntaxException for text that is not JSON; empty text gives null.
     */
    public static LicenseDetails licenseDetailsWithJson(String json) {
        return new Gson().fromJson(json, LicenseDetails.class);
    }

    public boolean isValid() {
        return valid;
    }
}
