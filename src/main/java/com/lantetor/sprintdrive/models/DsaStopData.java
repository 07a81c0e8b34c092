/*
 * Groups the packages that share one stop, with its display address, name and client.
 */
package com.lantetor.sprintdrive.models;

import java.util.List;

public class DsaStopData extends GeocodedAddressDataModel {
    public String formatted_address;
    public String formatted_name;
    public List<PackageDataModel> packages;
    public String client_name;
}
