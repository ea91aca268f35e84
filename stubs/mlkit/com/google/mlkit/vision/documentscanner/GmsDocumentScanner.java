// Stand-in for ML Kit's document scanner (a Play-services device service that no registry here serves):
// the scan starts the system image picker (ACTION_GET_CONTENT, image/*).
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    /** The picker's IntentSender, or a failed Task where no activity picks images. */
    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        if (pick.resolveActivity(activity.getPackageManager()) == null) {
            return Tasks.forException(new IllegalStateException("No image picker on this phone"));
        }
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, pick, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    }
}
