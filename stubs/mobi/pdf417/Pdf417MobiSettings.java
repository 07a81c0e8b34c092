// Stand-in for the PDF417 scanning SDK's Pdf417MobiSettings (the SDK can't be had here): which
// barcode types the scanner reads; travels in an Intent.
package mobi.pdf417;

import java.io.Serializable;

public class Pdf417MobiSettings implements Serializable {
    private boolean pdf417Enabled;
    private boolean qrCodeEnabled;

    public void setPdf417Enabled(boolean enabled) {
        pdf417Enabled = enabled;
    }

    public void setQrCodeEnabled(boolean enabled) {
        qrCodeEnabled = enabled;
    }
}
