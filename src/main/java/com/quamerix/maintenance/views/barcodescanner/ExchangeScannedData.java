package com.quamerix.maintenance.views.barcodescanner;

/**
 * Receives the text of each code the scanner decodes.
 */
public interface ExchangeScannedData {
    void sendScannedCode(String code);
}
