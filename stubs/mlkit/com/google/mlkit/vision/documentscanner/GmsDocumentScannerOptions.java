// Stand-in for ML Kit's document scanner (a Play-services device service that no registry here serves):
// the scanner's options. The stand-in's scanner is the system image picker, which takes no options.
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_JPEG = 101;
    public static final int SCANNER_MODE_FULL = 1;

    public static class Builder {
        public Builder setGalleryImportAllowed(boolean allowed) { return this; }
        public Builder setPageLimit(int limit) { return this; }
        public Builder setResultFormats(int format, int... more) { return this; }
        public Builder setScannerMode(int mode) { return this; }
        public GmsDocumentScannerOptions build() { return new GmsDocumentScannerOptions(); }
    }
}
