package com.briratec.sdk;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Utility functions used by the SDK to perform common tasks needed for Firmware update.
 * This class and its methods are not part of the public SDK API.
 */
class FirmwareUpdateUtil
{
    private static final String TAG = FirmwareUpdateUtil.class.getSimpleName();

    /**
     * Shared by getUpdateFilename and deleteAllOtaFiles. Changing it leaves files written under
     * the old prefix undeleted.
     */
    private static final String FILE_PREFIX = "fw_ota_";

    static String getUpdateFilename(Peripheral device)
    {
        return FILE_PREFIX + device.getDeviceId();
    }

    //delete any OTA files that may not have deleted properly
    static void deleteAllOtaFiles(Context context)
    {
        File filesDir = context.getFilesDir();
        // Matches on the prefix alone, so the update files of every device are removed, not just
        // one.
        File[] files = filesDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(FILE_PREFIX);
            }
        });

        for (File toDelete : files)
        {
            // A failed delete is printed and the loop carries on with the remaining files.
            if (!toDelete.delete())
            {
                System.err.println("Can't remove " + toDelete.getAbsolutePath());
            }
        }
    }


}
