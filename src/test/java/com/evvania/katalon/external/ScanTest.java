/*
 * Builds a small linux x86_64 build tree under a temporary folder and runs
 * Scan.compressAllPlatforms over it. It then inspects the output for that platform: a resources
 * archive, a contents archive and an app_info.json that describes them. The checks cover which
 * build files go into each archive, the recorded hash, the executable list and the extract
 * location. A platform with no build must still get its own output folder, left empty.
 */
package com.evvania.katalon.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.external.util.HashUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanTest {

    @TempDir
    Path dir;

    /**
     * Reads every entry name from a gzip-compressed tar. The names are sorted in natural String
     * order (sort with a null comparator), so the assertions don't depend on the order the
     * archiver wrote them.
     */
    private static List<String> entries(Path archive) throws Exception {
        List<String> names = new ArrayList<>();
        try (InputStream in = Files.newInputStream(archive);
                TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(in))) {
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null;) {
                names.add(entry.getName());
            }
        }
        names.sort(null);
        return names;
    }

    /**
     * Creates the parent folders, then writes the file's own name as its content, so every test
     * file is non-empty and different from the others.
     */
    private void file(Path path) throws Exception {
        Files.createDirectories(path.getParent());
        Files.writeString(path, path.getFileName().toString());
    }

    @Test
    void packsEachPlatformBuild() throws Exception {
        Path app = dir.resolve("build/linux/gtk/x86_64");
        file(app.resolve("configuration/resources/a.txt"));
        file(app.resolve("jre/bin/java"));
        file(app.resolve("plugins/p.jar"));
        file(app.resolve("katalon"));
        // The launcher is marked executable because the test expects it listed under
        // executableFiles in app_info.json.
        app.resolve("katalon").toFile().setExecutable(true);

        // Arguments are the destination root, the build root and the version. Output goes to
        // dest/<version>/<platform>.
        Scan.compressAllPlatforms(dir.resolve("dest").toString(), dir.resolve("build").toString(), "1.2");

        Path out = dir.resolve("dest/1.2/linux-x86_64");
        // The resources archive holds a.txt as resources/a.txt, a path relative to configuration,
        // while the contents archive prefixes its entries with contents/. jre/bin/java appears in
        // neither archive.
        assertEquals(List.of("resources/a.txt"), entries(out.resolve("resources.tar.gz")));
        assertEquals(List.of("contents/katalon", "contents/plugins/p.jar"), entries(out.resolve("contents.tar.gz")));
        JsonObject info = JsonParser.parseString(Files.readString(out.resolve("app_info.json"))).getAsJsonObject();
        assertEquals("LINUX_X86_64", info.get("platform").getAsString());
        JsonArray files = info.getAsJsonArray("files");
        // The test relies on file order in the JSON: files[1] describes contents.tar.gz and
        // files[0] describes resources.tar.gz.
        JsonObject contents = files.get(1).getAsJsonObject();
        assertEquals(HashUtils.getFileHash(out.resolve("contents.tar.gz")), contents.get("hash").getAsString());
        assertEquals("katalon", contents.getAsJsonArray("executableFiles").get(0).getAsString());
        assertEquals("configuration/resources", files.get(0).getAsJsonObject().get("extractLocation").getAsString());
        // a platform without a build leaves an empty folder
        assertTrue(Files.isDirectory(dir.resolve("dest/1.2/win32-x86_64")));
        assertEquals(0, dir.resolve("dest/1.2/win32-x86_64").toFile().list().length);
    }
}
