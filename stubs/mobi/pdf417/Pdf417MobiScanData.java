// Stand-in for the PDF417 scanning SDK's Pdf417MobiScanData (the SDK can't be had here): one
// scanned barcode.
package mobi.pdf417;

public class Pdf417MobiScanData {
    private final String barcodeData;

    public Pdf417MobiScanData(String barcodeData) {
        this.barcodeData = barcodeData;
    }

    public String getBarcodeData() {
        return barcodeData;
    }
}
