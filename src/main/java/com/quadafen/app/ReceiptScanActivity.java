/*
 * Runs the ML Kit document scanner, limited to one JPEG page and allowing gallery import, and
 * passes its outcome back through setResult. On success the first page's URI goes back with read
 * permission granted, so the plugin's receiptResult can open it through the content resolver.
 */
package com.quadafen.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

/**
 * Hosts the document scanner and returns the first page's image URI. Result code RESULT_FIRST_USER
 * means the scanner could not be started.
 */
public class ReceiptScanActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on every onCreate, including after the activity is recreated, so the
        // scanner's result still has a receiver to reach.
        var launcher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    var scan = GmsDocumentScanningResult.fromActivityResultIntent(result.getData());
                    if (scan != null && scan.getPages() != null && !scan.getPages().isEmpty()) {
                        // The read grant lets the caller open a URI owned by the scanner.
                        setResult(RESULT_OK, new Intent()
                            .setData(scan.getPages().get(0).getImageUri())
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                        finish();
                        return;
                    }
                }
                // A non-OK result or no pages gives RESULT_CANCELED, which the plugin reports as
                // cancelled.
                setResult(RESULT_CANCELED);
                finish();
            });
        // After recreation the scanner is already running, so launching it again would start a
        // second scan.
        if (savedInstanceState != null) return;
        var options = new GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(true)
            .setPageLimit(1)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build();
        GmsDocumentScanning.getClient(options)
            .getStartScanIntent(this)
            .addOnSuccessListener(sender -> launcher.launch(new IntentSenderRequest.Builder(sender).build()))
            .addOnFailureListener(error -> {
                // RESULT_FIRST_USER tells the plugin the scanner is unavailable
                setResult(RESULT_FIRST_USER, new Intent().putExtra("captureError", "scanner_unavailable"));
                finish();
            });
    }
}
