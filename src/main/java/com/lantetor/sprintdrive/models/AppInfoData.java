/*
 * Mutable holder for version name, build number and the app and API codes.
 */
package com.lantetor.sprintdrive.models;

public class AppInfoData {

    public String versionName;
    public Integer build;
    public String mobile_app_code;
    public String api_app_version;
    public String api_app_code;
}
