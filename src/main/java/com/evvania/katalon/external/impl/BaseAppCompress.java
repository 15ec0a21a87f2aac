/*
 * Shared compression flow for one platform build. compress cleans the destination and packs the
 * resources folder into one archive. It then packs the contents folder, minus resources and the
 * JRE, into a second archive and writes app_info.json describing both. Each archive gets an
 * MFileInfo with its name, size, hash, extract location, excludes and launcher paths, and both are
 * collected in one MAppInfo. Subclasses supply only the platform-specific relative locations of
 * resources, JRE, contents and config. The getters return the state left by the latest compress
 * call and are null before the first one.
 */
package com.evvania.katalon.external.impl;

import com.google.gson.GsonBuilder;
import com.evvania.katalon.external.CompressException;
import com.evvania.katalon.external.KatalonCompress;
import com.evvania.katalon.external.MAppInfo;
import com.evvania.katalon.external.MFileInfo;
import com.evvania.katalon.external.Platform;
import com.evvania.katalon.external.util.CompressUtils;
import com.evvania.katalon.external.util.HashUtils;
import com.evvania.katalon.external.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseAppCompress implements KatalonCompress {

    private static final Logger LOG = LoggerFactory.getLogger(BaseAppCompress.class);

    public static final String RESOURCES = "resources";

    public static final String CONTENTS = "contents";

    public static final String WORKBENCH_XMI_PATH = ".metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi";

    public static final String CORE_RUNTIME_PATH = ".metadata/.plugins/org.eclipse.core.runtime";

    public static final String RECENT_PROJECT_PATH = "recent_project";

    /**
     * Root of the built app; every location, exclude and executable path in this class is relative
     * to it.
     */
    private final File appDir;

    private final Platform platform;

    private final String version;

    /**
     * Recreated at the start of each compress call; its file list receives the resources
     * descriptor first, then the contents descriptor.
     */
    private MAppInfo katalonAppInfo;

    private MFileInfo contentsFileInfo;

    private MFileInfo resourcesFileInfo;

    public BaseAppCompress(File appDir, Platform platform, String version) {
        this.appDir = appDir;
        this.platform = platform;
        this.version = version;
    }

    /**
     * Lists the executable launcher files (katalon, katalon.exe) inside the given folder that are not excluded.
     * 
     * @param sourceDir
     *            the folder to scan
     * @param fileInfo
     *            the file info whose excludes are skipped
     * @return paths relative to the built app directory
     * @throws IOException
     */
    private List<String> getExecutableFiles(File sourceDir, MFileInfo fileInfo) throws IOException {
        List<String> executableFiles = new ArrayList<String>();

        Files.walkFileTree(Paths.get(sourceDir.toURI()), new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                File file = path.toFile();
                // canExecute reflects file permissions on the machine running the scan, so a
                // launcher without execute permission there is not listed.
                if (file.isFile() && file.canExecute()
                        && ("katalon".equals(file.getName()) || "katalon.exe".equals(file.getName()))
                        && !isFileUnderExcluded(file, fileInfo)) {
                    // Paths are made relative to appDir, not sourceDir: a Linux launcher at the
                    // build root is recorded under its bare file name.
                    String relativePath = PathUtil.absoluteToRelativePath(file.getAbsolutePath(),
                            appDir.getAbsolutePath());
                    executableFiles.add(relativePath);
                }
                // The superclass returns CONTINUE, so the walk visits every file in the tree.
                return super.visitFile(path, attrs);
            }

        });

        return executableFiles;
    }

    /**
     * A regular file counts as excluded when its appDir-relative path starts with any exclude
     * string, compared as plain text. Example: exclude configuration/resources/update covers
     * configuration/resources/update/a.jar. Anything that is not a regular file is treated as
     * excluded.
     */
    private boolean isFileUnderExcluded(File file, MFileInfo fileInfo) {
        List<String> excludes = Arrays.asList(fileInfo.getExcludes());
        String relativePath = PathUtil.absoluteToRelativePath(file.getAbsolutePath(), appDir.getAbsolutePath());

        if (file.isFile()) {
            return excludes.stream().filter(path -> relativePath.startsWith(path)).count() > 0;
        } else {
            return true;
        }
    }

    @Override
    public void compress(File destinationDir) throws CompressException {
        // The app info is named by the enum constant name, for example WIN32_X86_64, not by the
        // hyphenated getName value.
        this.katalonAppInfo = new MAppInfo(platform.name(), version, new ArrayList<>());

        LOG.info("Start compressing {} into {}...", appDir.getAbsolutePath(), destinationDir.getAbsolutePath());

        // If destination directory not exists
        destinationDir.mkdirs();

        // If destination directory has compressed file in it
        try {
            LOG.debug("Cleaning destination directory");
            // Removes earlier archives and app_info.json, so the folder holds only this run's
            // output. The preceding mkdirs makes sure the folder exists for the clean.
            FileUtils.cleanDirectory(destinationDir);
        } catch (IOException e) {
            throw new CompressException(e);
        }

        // Compress resources folder first
        File resourcesDir = new File(appDir, getResourcesLocation());

        // A missing resources folder aborts before any archive is written.
        if (!resourcesDir.exists()) {
            throw new CompressException(MessageFormat.format("Resources dir {0} not found", resourcesDir));
        }

        try {
            String resourceCompressFileName = RESOURCES + "." + getCompressExtension();
            File resourcesCompress = new File(destinationDir, resourceCompressFileName);
            LOG.debug("Start compressing resources folder...");
            CompressUtils.compressFolder(resourcesCompress.getAbsolutePath(), RESOURCES, resourcesDir);

            // Size and hash are read back from the finished archive file, so they describe the
            // bytes actually written.
            long resourcesCompressLength = resourcesCompress.length();
            String resourcesCompressHash = HashUtils.getFileHash(resourcesCompress.toPath());

            resourcesFileInfo = new MFileInfo();
            resourcesFileInfo.setLocation(resourceCompressFileName);
            resourcesFileInfo.setSize(resourcesCompressLength);
            resourcesFileInfo.setHash(resourcesCompressHash);
            resourcesFileInfo.setExtractLocation(getResourcesLocation());
            // Excludes must be set before the executable scan, because getExecutableFiles reads
            // them from this same descriptor.
            resourcesFileInfo.setExcludes(getResourcesExcludes().toArray(new String[] {}));
            List<String> executableFiles = getExecutableFiles(resourcesDir, resourcesFileInfo);
            resourcesFileInfo.setExecutableFiles(executableFiles.toArray(new String[executableFiles.size()]));

            katalonAppInfo.getFiles().add(resourcesFileInfo);

            LOG.debug("Resources folder is compressed with file size {}, hash {}", resourcesCompressLength,
                    resourcesCompressHash);
        } catch (IOException e) {
            throw new CompressException(e);
        }

        // Then compress whole remain files
        File contentsDir = new File(appDir, getContentsLocation());
        if (!resourcesDir.exists()) {
            throw new CompressException(MessageFormat.format("Contents dir {0} not found", contentsDir));
        }

        try {
            LOG.debug("Start compressing contents folder...");
            String contentCompressFileName = CONTENTS + "." + getCompressExtension();
            File contentsCompress = new File(destinationDir, contentCompressFileName);
            // The resources and JRE folders are passed as an extra folder array; they are also the
            // first two entries of getContentsExcludes.
            CompressUtils.compressFolder(contentsCompress.getAbsolutePath(), CONTENTS, contentsDir,
                    new File[] { resourcesDir, new File(appDir, getJRELocation()) });

            long contentsCompressLength = contentsCompress.length();
            String contentsCompressHash = HashUtils.getFileHash(contentsCompress.toPath());

            contentsFileInfo = new MFileInfo();
            contentsFileInfo.setLocation(contentCompressFileName);
            contentsFileInfo.setSize(contentsCompressLength);
            contentsFileInfo.setHash(contentsCompressHash);
            contentsFileInfo.setExtractLocation(getContentsLocation());
            contentsFileInfo.setExcludes(getContentsExcludes().toArray(new String[] {}));
            // The contents scan uses the contents excludes, so launchers under the resources, JRE
            // or excluded config paths are not listed twice.
            List<String> executableFiles = getExecutableFiles(contentsDir, contentsFileInfo);
            contentsFileInfo.setExecutableFiles(executableFiles.toArray(new String[executableFiles.size()]));

            katalonAppInfo.getFiles().add(contentsFileInfo);
            LOG.debug("Contents folder is compressed with file size {}, hash {}", contentsCompress.length(),
                    contentsCompressHash);
        } catch (IOException e) {
            throw new CompressException(e);
        }

        LOG.info("Compression completed");

        LOG.info("Generating application info...");
        // Pretty-printed JSON holding both descriptors, resources first and contents second.
        String json = new GsonBuilder().setPrettyPrinting().create().toJson(katalonAppInfo, MAppInfo.class);

        File appInfoFile = new File(destinationDir, "app_info.json");

        try {
            // Written last, so after a failed run the freshly cleaned folder has no app_info.json.
            FileUtils.writeStringToFile(appInfoFile, json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new CompressException(e);
        }

        LOG.info("app_info.json was generated.");
    }

    private String getUpdateLocation() {
        // Example: for Linux this gives configuration/resources/update.
        return getResourcesLocation() + "/update";
    }

    /**
     * Returns files/folders to be excluded when compressing resources folder. All paths must be relative to built app
     * directory.
     */
    protected List<String> getResourcesExcludes() {
        List<String> resourcesExcludes = new ArrayList<>();

        // Only the update subfolder is listed; a subclass can override this method to add more
        // paths.
        resourcesExcludes.add(getUpdateLocation());

        return resourcesExcludes;
    }

    /**
     * Returns files/folders to be excluded when compressing contents folder. All paths must be relative to built app
     * directory.
     */
    protected List<String> getContentsExcludes() {
        List<String> contentsExcludes = new ArrayList<>();

        // Resources are listed first because they ship in their own archive.
        contentsExcludes.add(getResourcesLocation());
        contentsExcludes.add(getJRELocation());

        // The config path and the fixed suffix are joined with a slash and stripped of leading
        // slashes. On Linux and Windows this gives
        // config/.metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi.
        String workbenchXmi = removeFirstSplash(getConfigLocation()
                + "/" + WORKBENCH_XMI_PATH);
        contentsExcludes.add(workbenchXmi);

        String recentProject = removeFirstSplash(getConfigLocation()
                + "/" + RECENT_PROJECT_PATH);
        contentsExcludes.add(recentProject);

        String applicationSettings = removeFirstSplash(getConfigLocation()
                + "/" + CORE_RUNTIME_PATH);
        contentsExcludes.add(applicationSettings);

        return contentsExcludes;
    }

    /**
     * Relative location of the config folder under appDir. It is used only to build three of the
     * contents excludes.
     */
    protected abstract String getConfigLocation();

    /**
     * Strips every leading slash, so //a/b becomes a/b. This matters when the config location is
     * empty, which would otherwise produce /.metadata/... and never match a relative path.
     */
    protected String removeFirstSplash(String s) {
        String newString = s;
        while (newString.startsWith("/")) {
            newString = newString.substring(1, newString.length());
        }
        return newString;
    }

    /**
     * Returns the relative path to resources folder. Path is relative to built app folder.
     * <p>
     * Example:
     * <ul>
     * <li>For MacOS, the path is <i>Katalon Studio.app/Contents/Eclipse/configuration/resources</i></li>
     * <li>For Windows and Linux, the path is <i>configuration/resources</i></li>
     * </ul>
     * </p>
     */
    protected abstract String getResourcesLocation();

    /**
     * Returns the relative path to JRE folder. Path is relative to built app folder.
     * <p>
     * Example:
     * <ul>
     * <li>For MacOS, the path is <i>Katalon Studio.app/Contents/Eclipse/jre</i></li>
     * <li>For Windows and Linux, the path is <i>jre</i></li>
     * </ul>
     * </p>
     */
    protected abstract String getJRELocation();

    /**
     * Returns the relative path to contents folder. Path is relative to built app folder.
     * <p>
     * Example:
     * <ul>
     * <li>For MacOS, the path is <i>Katalon Studio.app/Contents</i></li>
     * <li>For Windows and Linux, the path is <i>empty string</i></li>
     * </ul>
     * </p>
     */
    protected abstract String getContentsLocation();

    /**
     * Joined after a dot to RESOURCES and CONTENTS, giving resources.tar.gz and contents.tar.gz;
     * overriding it renames both archives.
     */
    protected String getCompressExtension() {
        return GZIP_EXT;
    }

    /**
     * Null until a compress call has packed the resources archive.
     */
    @Override
    public MFileInfo getResourcesCompress() {
        return resourcesFileInfo;
    }

    /**
     * Null until a compress call has packed the contents archive.
     */
    @Override
    public MFileInfo getContentsCompress() {
        return contentsFileInfo;
    }

    @Override
    public MAppInfo getApplicationInfo() {
        return katalonAppInfo;
    }

}
