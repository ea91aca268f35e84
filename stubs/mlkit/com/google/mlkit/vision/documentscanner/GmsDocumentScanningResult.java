// Stand-in for ML Kit's document scanner (a Play-services device service that no registry here serves):
// the picked image is the scan's one page.
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

public class GmsDocumentScanningResult {
    private final List<Page> pages;

    private GmsDocumentScanningResult(List<Page> pages) { this.pages = pages; }

    /** Null when the picker returned no image. */
    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        if (data == null || data.getData() == null) return null;
        return new GmsDocumentScanningResult(Collections.singletonList(new Page(data.getData())));
    }

    public List<Page> getPages() { return pages; }

    public static class Page {
        private final Uri imageUri;

        Page(Uri imageUri) { this.imageUri = imageUri; }

        public Uri getImageUri() { return imageUri; }
    }
}
