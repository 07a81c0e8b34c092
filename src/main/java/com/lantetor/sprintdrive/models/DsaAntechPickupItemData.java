/*
 * Counted pickup item; index links it to its saved attachment list.
 */
package com.lantetor.sprintdrive.models;

import java.math.BigInteger;

public class DsaAntechPickupItemData {

    public String index;
    public String type;
    public BigInteger count;
}
