/*
 * Entry point that reads scan_info.json from the folder of the running jar, parses it with Gson
 * into a ScanInfo, and compresses the build of every Platform value. For each platform it picks a
 * compressor by OS string, derives that platform's build subfolder and writes the output under
 * destination, version and platform name. A compression failure on one platform is logged, and the
 * loop moves on to the next platform.
 */
package com.evvania.katalon.external;

import com.google.gson.Gson;
import com.evvania.katalon.external.impl.LinuxCompress;
import com.evvania.katalon.external.impl.MacOSCompress;
import com.evvania.katalon.external.impl.Win32Compress;
import com.evvania.katalon.external.util.ResourcesUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scan {

    private static final Logger LOG = LoggerFactory.getLogger(Scan.class);

    public static void main(String[] args) {
        // If the info file cannot be located or read, main logs the error and returns without
        // compressing anything. Gson parse errors are unchecked and are not caught here.
        try {
            // Get scan_info.json file
            File scanInfoFile = new File(ResourcesUtils.getJarDir(), "scan_info.json");

            // Read
            String scanInfoContent = FileUtils.readFileToString(scanInfoFile, StandardCharsets.UTF_8);

            // Parse content
            ScanInfo scanInfo = new Gson().fromJson(scanInfoContent, ScanInfo.class);

            // Compress all platform build
            compressAllPlatforms(scanInfo.getDestDir(), scanInfo.getBuildDir(), scanInfo.getVersion());

        } catch (URISyntaxException e) {
            LOG.error("Unable to locate scan_info.json file", e);
        } catch (IOException e) {
            LOG.error("Unable to read scan_info.json file", e);
        }
    }

    public static void compressAllPlatforms(String destinationDir, String buildDir, String version) {
        Arrays.asList(Platform.values()).stream().forEach(platform -> {
            KatalonCompress katalonCompress = null;
            String os = platform.getOS();
            // Example: LINUX_X86_64 resolves to linux/gtk/x86_64 under buildDir, joined with the
            // platform's File.separator.
            String platformDir = os + File.separator + platform.getToolkit() + File.separator + platform.getArch();
            File appDir = new File(buildDir, platformDir);

            // The three cases match the only OS strings the Platform constants use.
            switch (os) {
                case "macosx":
                    katalonCompress = new MacOSCompress(appDir, platform, version);
                    break;
                case "linux":
                    katalonCompress = new LinuxCompress(appDir, platform, version);
                    break;
                case "win32":
                    katalonCompress = new Win32Compress(appDir, platform, version);
                    break;
            }

            try {
                LOG.info(StringUtils.repeat("-", 80));
                LOG.info("Start compressing build for platform {}...", platform.toString());
                // The target is destinationDir/version/name, for example dest/ver/win32-x86_64.
                // Platforms that share an OS therefore get separate folders, which matters because
                // compress cleans its target folder before writing.
                katalonCompress.compress(new File(destinationDir, version + File.separator + platform.getName()));
                LOG.info("Build for platform {} was compressed", platform.toString());
            } catch (CompressException e) {
                LOG.error(MessageFormat.format("Unable to compress build for platform {0}", platform.toString()), e);
            } finally {
                // The closing divider is logged after success and after failure alike, so every
                // platform's log block is closed.
                LOG.info(StringUtils.repeat("-", 80) + "\n\n");
            }
        });
    }

}
