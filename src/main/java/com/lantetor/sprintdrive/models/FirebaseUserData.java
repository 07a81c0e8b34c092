/*
 * Holds one device registration record as strings: token, device, SDK, base URL, app version and
 * date.
 */
package com.lantetor.sprintdrive.models;

public class FirebaseUserData {
    public String token;
    public String device;
    public String android_sdk;
    public String base_url;
    public String app_version;
    public String date;
}
