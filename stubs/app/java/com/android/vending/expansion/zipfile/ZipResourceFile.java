package com.android.vending.expansion.zipfile;

// Stand-in for the APK expansion library's ZipResourceFile, which no registry serves: the zip
// files added with addPatchFile are searched for an entry, later patch files winning.

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final List<ZipFile> files = new ArrayList<>();

    public void addPatchFile(String zipFileName) throws IOException {
        files.add(new ZipFile(zipFileName));
    }

    /** The entry's stream from the last added file holding it, or null when none does. */
    public InputStream getInputStream(String assetPath) throws IOException {
        for (int i = files.size() - 1; i >= 0; i--) {
            ZipEntry entry = files.get(i).getEntry(assetPath);
            if (entry != null)
                return files.get(i).getInputStream(entry);
        }
        return null;
    }
}
