// Stand-in for ML Kit's document scanner (a Play-services device service that no registry here serves):
// its client lets the user pick the receipt image with the system picker in place of the camera scanner.
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScanning {
    private GmsDocumentScanning() {}

    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) { return new GmsDocumentScanner(); }
}
