/*
 * Sets up, once per JVM, the HTTP server and the started application that the session tests share.
 * It wipes and recreates target/test-home and points user.home at it. It starts the server on a
 * free port, registers one user with two organizations, and sets the discovery URL property. Only
 * after that does it bootstrap the application. Every call sets GUI running mode again and returns
 * the service context that get looks services up in.
 */
package com.evvania.katalon.session.services;

import com.evvania.katalon.application.ApplicationBootstrap;
import com.evvania.katalon.core.model.RunningMode;
import com.evvania.katalon.core.util.ApplicationRunningMode;
import com.evvania.katalon.discovery.services.DiscoveryManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;

import stubs.platform.PlatformServer;

/**
 * One platform stand-in and one started platform (in GUI mode unless a test says otherwise) per test run, with the user's home in target/test-home.
 */
public final class PlatformFixture {

    public static final String EMAIL = "ada@example.com";

    public static final String PASSWORD = "s3cret-pass";

    public static final String API_KEY = "ada-api-key-1";

    /**
     * The server, user, organization ids and home folder are set by the first start and only read
     * by the tests after that.
     */
    public static PlatformServer server;

    public static PlatformServer.User user;

    public static long organizationId;

    public static long otherOrganizationId;

    public static Path home;

    private PlatformFixture() {
    }

    /**
     * It is synchronized and checks server for null, so the setup happens once even when tests run
     * in parallel. GUI mode is set on every call, so a test that switched mode doesn't change the
     * mode of tests that follow.
     */
    public static synchronized IEclipseContext start() throws Exception {
        if (server == null) {
            home = Paths.get("target", "test-home").toAbsolutePath();
            // Deleting the home folder first means each run starts with no stored session, licence
            // or secure storage from earlier runs. user.home is set before the bootstrap.
            FileUtils.deleteDirectory(home.toFile());
            Files.createDirectories(home);
            System.setProperty("user.home", home.toString());
            // Port 0 lets the server take any free port, and getBaseUrl then reports that port.
            server = PlatformServer.start(0);
            user = server.addUser(EMAIL, PASSWORD, API_KEY);
            organizationId = user.addOrganization(true);
            otherOrganizationId = user.addOrganization(false);
            // The discovery property has to be set before ApplicationBootstrap.start so the
            // application looks for its server here.
            System.setProperty(DiscoveryManager.DISCOVERY_SERVER_URL_PROPERTY, server.getBaseUrl());
            ApplicationBootstrap.start();
        }
        ApplicationRunningMode.set(RunningMode.GUI);
        return ApplicationBootstrap.getServiceContext();
    }

    /**
     * Starts the fixture if needed, then looks the service type up in the application's service
     * context.
     */
    public static <T> T get(Class<T> service) throws Exception {
        return start().get(service);
    }
}
