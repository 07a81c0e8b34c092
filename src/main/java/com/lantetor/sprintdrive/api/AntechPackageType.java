/*
 * Holds one Antech item type: a code plus an item id, name and code.
 */
package com.lantetor.sprintdrive.api;

public class AntechPackageType {
    public String code;

    public String item_id;
    public String item_name;
    public String item_code;
}
