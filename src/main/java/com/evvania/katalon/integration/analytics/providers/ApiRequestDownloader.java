package com.evvania.katalon.integration.analytics.providers;

import com.evvania.katalon.network.core.model.BearerAuthentication;
import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.services.IDownloadProgress;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.evvania.katalon.testops.core.model.AnalyticsAuthenticationSetting;
import com.evvania.katalon.testops.core.model.TestOpsSession;
import com.evvania.katalon.testops.core.services.ITestOpsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Downloads a resource of the test-management server (a path such as "api/v1/executions/42/download-file") into a
 * temporary file, signed in as the given user through the program's test-management manager. Listeners hear the
 * size (-1 when unknown) before the download and the size and bytes so far as it goes on.
 */
public class ApiRequestDownloader {

    private final String resourcePath;

    private final AuthenticationInfo authInfo;

    private final IProgressMonitor monitor;

    private final List<Consumer<Long>> beforeDownloadStartedListeners = new ArrayList<>();

    private final List<BiConsumer<Long, Long>> downloadProgressChangedListeners = new ArrayList<>();

    public ApiRequestDownloader(String resourcePath, AuthenticationInfo authInfo, IProgressMonitor monitor) {
        this.resourcePath = resourcePath;
        this.authInfo = authInfo;
        this.monitor = monitor;
    }

    public void subcribeBeforeDownloadStarted(Consumer<Long> listener) {
        beforeDownloadStartedListeners.add(listener);
    }

    public void subcribeDownloadProgressChanged(BiConsumer<Long, Long> listener) {
        downloadProgressChangedListeners.add(listener);
    }

    /**
     * The downloaded file, which the caller owns; when the monitor is cancelled, the part that came until then.
     */
    public File download() throws Exception {
        IEclipseContext services = EclipseContextFactory
                .getServiceContext(FrameworkUtil.getBundle(ApiRequestDownloader.class).getBundleContext());
        TestOpsSession session = services.get(ITestOpsManager.class).authenticate(new AnalyticsAuthenticationSetting(
                authInfo.getServerUrl(), authInfo.getEmail(), authInfo.getPassword(), null));
        URI uri = new URI(StringUtils.removeEnd(session.getServerUrl(), "/") + "/" + resourcePath);
        File file = File.createTempFile("katalon_download_", ".zip");
        try (OutputStream out = new FileOutputStream(file)) {
            services.get(IHttpClient.class).download(uri, out, new HttpOptions.Builder()
                    .authentication(new BearerAuthentication(session.getToken().getAccessToken())).build(),
                    new Progress());
        } catch (OperationCanceledException e) {
            // cancelled: the part downloaded so far is kept
        } catch (Exception e) {
            file.delete();
            throw e;
        }
        return file;
    }

    /**
     * Tells the listeners, and stops the download when the monitor is cancelled.
     */
    private class Progress implements IDownloadProgress {

        private long total;

        private long read;

        @Override
        public void start(long totalBytes) {
            total = totalBytes;
            beforeDownloadStartedListeners.forEach(listener -> listener.accept(totalBytes));
        }

        @Override
        public void update(long readBytes) {
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            read = readBytes;
            downloadProgressChangedListeners.forEach(listener -> listener.accept(total, readBytes));
        }

        /**
         * A download of unknown size is complete now: its size is what was read.
         */
        @Override
        public void finish() {
            if (total < 0) {
                downloadProgressChangedListeners.forEach(listener -> listener.accept(read, read));
            }
        }
    }
}
