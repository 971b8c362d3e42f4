/*
 * Background IntentService that passes a list of file paths from its intent to the media scanner
 * so the media store picks them up. Intents are handled one at a time on the service's worker
 * thread. Callers put the paths under FILE_ARRAY_NAME as a string ArrayList.
 */
package com.syteza.clone.contracts.job;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.util.ArrayList;

public class FileScanService extends IntentService {
    private static final String TAG = "FileScanService##";
    public static final String FILE_ARRAY_NAME = "files_key";

    public FileScanService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "开始更新媒体库");
        ArrayList<String> changedFiles = intent.getStringArrayListExtra(FILE_ARRAY_NAME);
        // A missing or empty list ends the intent without starting a scan.
        if (changedFiles == null || changedFiles.isEmpty()) {
            return;
        }
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), changedFiles.toArray(new String[0]), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
