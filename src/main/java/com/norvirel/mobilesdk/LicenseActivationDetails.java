package com.norvirel.mobilesdk;

/**
 * Result of a licence activation, handed to WebServiceListener.activateLicenseKeyCompleted.
 */
public class LicenseActivationDetails {
}
