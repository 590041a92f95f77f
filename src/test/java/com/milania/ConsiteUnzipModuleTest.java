/*
 * Tests that unzip extracts an archive into a folder named after the zip, under the given
 * location, and settles its promise once. The PromiseImpl records "resolved" or "rejected" in
 * settled, so each test checks which one fired and that only one did. The archives are built in a
 * temporary folder.
 */
package com.milania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.PromiseImpl;
import com.milania.consiteunzip.ConsiteUnzipModule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ConsiteUnzipModuleTest extends ModuleTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> settled = new ArrayList<>();

    private void unzip(File zip, File location) {
        ((ConsiteUnzipModule) modules.get("ConsiteUnzip")).unzip(zip.getPath(), location.getPath(),
                new PromiseImpl(args -> settled.add("resolved"), args -> settled.add("rejected")));
    }

    @Test
    public void extractsUnderZipNameAndSkipsClimbingEntries() throws Exception {
        // archive.zip extracts into location/archive, its name without ".zip".
        File zip = new File(folder.getRoot(), "archive.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("dir/"));
            out.putNextEntry(new ZipEntry("dir/nested/file.txt"));
            out.write("hello".getBytes(StandardCharsets.UTF_8));
            // An entry that climbs out with "..", which would land at location/x; the test expects
            // it skipped while the unzip still resolves.
            out.putNextEntry(new ZipEntry("../x"));
            out.write(1);
        }
        File location = folder.newFolder("out");

        unzip(zip, location);

        assertTrue(new File(location, "archive/dir").isDirectory());
        assertEquals("hello", Files.readString(new File(location, "archive/dir/nested/file.txt").toPath()));
        assertFalse(new File(location, "x").exists());
        assertEquals(List.of("resolved"), settled);
    }

    @Test
    public void archiveThatCannotBeOpenedRejects() throws Exception {
        File zip = folder.newFile("broken.zip");
        // The content is not a zip at all, so the module rejects and does not resolve.
        Files.writeString(zip.toPath(), "not a zip");
        unzip(zip, folder.newFolder("out"));
        assertEquals(List.of("rejected"), settled);
    }
}
