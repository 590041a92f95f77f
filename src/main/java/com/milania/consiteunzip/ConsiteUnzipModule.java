/*
 * Extracts a zip archive into a new folder inside unzipLocation, named after the archive minus its
 * last extension, and settles the promise. Entries are visited in archive order. Directory entries
 * are created, file entries are copied through a 1024-byte buffer, and any entry whose resolved
 * path leaves the folder is skipped. A failure while opening or copying rejects the promise with
 * that exception, and the archive is closed in every case.
 */
package com.milania.consiteunzip;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ConsiteUnzipModule extends ReactContextBaseJavaModule {
    private final String TAG = "ConsiteUnzip";

    public ConsiteUnzipModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ConsiteUnzip";
    }

    // for zip file: the promise resolves once every entry is extracted, and rejects when the
    // archive cannot be opened or an entry fails.
    @ReactMethod
    public void unzip(String zipPath, String unzipLocation, Promise promise) {
        File file = new File(zipPath);
        // For "/data/x/maps.v2.zip" and location "/sdcard/out", the folder is
        // "/sdcard/out/maps.v2".
        File unzipDir = new File(new File(unzipLocation).getAbsoluteFile(),
                file.getName().substring(0, file.getName().lastIndexOf(".")));

        // mkdir also returns false when the folder already exists. Extraction goes on either way
        // and overwrites files of the same name.
        boolean res = unzipDir.mkdir();
        if (!res) {
            System.out.println("Couldn't create directory because directory with the same name exists.: " + unzipDir);
        }
        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(zipPath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File destination = new File(unzipDir, entry.getName());
                // Skip entries that would be written outside the target directory
                if (!destination.getCanonicalPath().startsWith(unzipDir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    // Creates only the last level. Parents of nested entries are created through
                    // the mkdirs call below when their files arrive.
                    destination.mkdir();
                } else{
                    BufferedInputStream inputStream = new BufferedInputStream(zipFile.getInputStream(entry));

                    // Archives may list files without their directory entries, so missing parents
                    // are made here.
                    if (!destination.getParentFile().exists()) {
                        destination.getParentFile().mkdirs();
                    }

                    BufferedOutputStream outputStream = null;
                    try {
                        outputStream = new BufferedOutputStream(new FileOutputStream(destination));

                        int len;
                        byte buffer[] = new byte[1024];
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                    } finally {
                        // An exception in any entry goes to the outer catch and stops the whole
                        // extraction; files already written stay. Both streams are closed first.
                        try{outputStream.close();}catch (Exception ex){}
                        try{inputStream.close();}catch (Exception ex){}
                    }
                }
            }
            // Resolves with null after the last entry. Skipped entries do not cause a rejection.
            promise.resolve(null);
        } catch (Exception e) {
            System.out.println(e.toString());
            promise.reject(e);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception ef) {}
            }
        }
    }
}
