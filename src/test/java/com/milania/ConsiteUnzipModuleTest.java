package com.milania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milania.consiteunzip.ConsiteUnzipModule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ConsiteUnzipModuleTest extends ModuleTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void extractsUnderZipNameAndSkipsClimbingEntries() throws Exception {
        File zip = new File(folder.getRoot(), "archive.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("dir/"));
            out.putNextEntry(new ZipEntry("dir/nested/file.txt"));
            out.write("hello".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("../x"));
            out.write(1);
        }
        File location = folder.newFolder("out");

        ((ConsiteUnzipModule) modules.get("ConsiteUnzip")).unzip(zip.getPath(), location.getPath());

        assertTrue(new File(location, "archive/dir").isDirectory());
        assertEquals("hello", Files.readString(new File(location, "archive/dir/nested/file.txt").toPath()));
        assertFalse(new File(location, "x").exists());
    }
}
