/*
 * Holds three package counts: total barcodes, scanned, and not scanned.
 */
package com.lantetor.sprintdrive.models;

public class DispatchDsaPackagesStatisticsModel {
    public Long total_barcode;
    public Long total_scanned;
    public Long total_not_scan;
}
