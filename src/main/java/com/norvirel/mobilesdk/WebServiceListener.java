package com.norvirel.mobilesdk;

/**
 * Results of the SDK's web service calls. result (or error code) is 0 on success; errorMessage is
 * null then.
 */
public interface WebServiceListener {

    void processImageServiceCompleted(Card card, int result, String errorMessage);

    void activateLicenseKeyCompleted(LicenseActivationDetails licenseActivationDetails, int result, String errorMessage);

    void validateLicenseKeyCompleted(LicenseDetails licenseDetails, int result, String errorMessage);
}
