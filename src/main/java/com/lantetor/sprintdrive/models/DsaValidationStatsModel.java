/*
 * Four integer counters, each starting at zero, with no behaviour.
 */
package com.lantetor.sprintdrive.models;

public final class DsaValidationStatsModel {
    public int expected = 0;
    public int overage = 0;
    public int not_scanned = 0;
    public int scanned = 0;
}
