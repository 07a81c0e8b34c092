/*
 * Address record extended with sprint and package ids, company name, status and view flag.
 */
package com.lantetor.sprintdrive.models;

public class AssociatePackageDataModel extends AddressDataModel {

    public Long sprint_id;
    public Long package_id;
    public String company_name;
    public Boolean view_sql;
    public String status;
    public Long sprint_address_id;

}
