/*
 * Mutable holder for a split postal address; every field starts null.
 */
package com.lantetor.sprintdrive.models;

public class AddressDataModel {

    public String address_1;
    public String address_2;
    public String city;
    public String state;
    public String postal_code;
}
