package com.evvania.katalon.testops.core.model;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The files of a run's reports folder to upload: those still being written (future artifacts, uploaded first, each
 * once it is there) and those already written (normal artifacts).
 */
public class ExecutionReportScanResult {

    private final List<ReportArtifact> futureArtifacts;

    private final List<ReportArtifact> normalArtifacts;

    public ExecutionReportScanResult(List<ReportArtifact> futureArtifacts, List<ReportArtifact> normalArtifacts) {
        this.futureArtifacts = futureArtifacts;
        this.normalArtifacts = normalArtifacts;
    }

    /**
     * The files of the folder and its sub-folders, all written already.
     */
    public static ExecutionReportScanResult scan(Path reportsFolder) throws IOException {
        try (Stream<Path> files = Files.walk(reportsFolder)) {
            return new ExecutionReportScanResult(new ArrayList<>(), files.filter(Files::isRegularFile)
                    .map(file -> new ReportArtifact(CompletableFuture.completedFuture(file)))
                    .collect(Collectors.toList()));
        }
    }

    public List<ReportArtifact> getAll() {
        List<ReportArtifact> all = new ArrayList<>(futureArtifacts);
        all.addAll(normalArtifacts);
        return all;
    }

    public List<ReportArtifact> getFutureArtifacts() {
        return futureArtifacts;
    }

    public List<ReportArtifact> getNormalArtifacts() {
        return normalArtifacts;
    }

    /**
     * A report file, once it is written.
     */
    public static class ReportArtifact {

        private final Future<Path> file;

        public ReportArtifact(Future<Path> file) {
            this.file = file;
        }

        /**
         * Waits until the file is written; null when writing it failed.
         */
        public Path get() {
            try {
                return file.get();
            } catch (ExecutionException e) {
                return null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }
}
