package com.welverix.knowledgetoolkit.util;

import android.os.Environment;

import java.io.File;

/**
 * Device storage helpers.
 */
public class DeviceUtil {

    /**
     * The public Downloads folder used for export and import, created when missing; null when
     * external storage is not mounted.
     */
    public static File getExportStorageDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }
}
