/*
 * Runs the cloud-device integration against a local cloud server that is started once for the
 * whole class, with the system properties for the cloud host, token URL and hub URL pointing at
 * it. The project, the server and the console strategy are static, so every test shares them. The
 * project gets its analytics credentials, one suite and one passing script in the setup. The
 * helper contributor reopens the project and feeds "name=value" options to a fresh run
 * configuration contributor, and capabilities turns the resulting driver capabilities into JSON so
 * the tests can match text in it.
 */
package com.evvania.katalon.console.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.application.ApplicationBootstrap;
import com.evvania.katalon.console.application.ConsoleApplication;
import com.evvania.katalon.console.entity.ConsoleLauncherEntity;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.execution.console.entity.ConsoleOption;
import com.evvania.katalon.execution.core.exceptions.ExecutionException;
import com.evvania.katalon.execution.launcher.manager.LauncherManager;
import com.evvania.katalon.integration.testcloud.configuration.TestCloudRunConfigurationContributor;
import com.evvania.katalon.integration.testcloud.constant.IntegrationTestCloudMessageConstants;
import com.evvania.katalon.integration.testcloud.model.APITestCloudMobileDevice;
import com.evvania.katalon.integration.testcloud.provider.TestCloudConfigurationProvider;
import com.evvania.katalon.integration.testcloud.provider.TestCloudIntegrationRequest;
import com.evvania.katalon.integration.testcloud.util.TestCloudModelParser;
import com.evvania.katalon.testcloud.configuration.TestCloudRunConfiguration;
import com.evvania.katalon.testcloud.core.model.TestCloudExecutionMode;
import com.evvania.katalon.testcloud.core.model.TestCloudSessionType;
import com.evvania.katalon.testcloud.core.service.ITestCloudController;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.testcloud.TestCloudServer;

/**
 * The cloud devices through the cloud device stand-in: sign-in and listings, the console run on a cloud device
 * behind the licence check, the hub connection, and the console options' rules.
 */
class TestCloudRunTest {

    @TempDir
    static Path project;

    /**
     * Started on port 0, so its real address is known only through getBaseUrl after start.
     */
    static TestCloudServer cloud;

    static ExecutionConsoleModeStrategy strategy;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the operating system choose a free port; every URL below is built from
        // getBaseUrl for that reason.
        cloud = TestCloudServer.start(0);
        // The email, password and organization id registered here are the same ones written into
        // the analytics properties below and passed to the usage and tunnel calls in the tests,
        // with 42 appearing as the string "42" and as 42L.
        cloud.addUser("ana@example.com", "s3cret", "key-ana", "42");
        // These properties are set before the console application starts, so the integration code
        // that reads them resolves its endpoints to the local server.
        System.setProperty("testCloudHost", cloud.getBaseUrl());
        System.setProperty("testCloudGetTokenUrl", cloud.getBaseUrl() + "/v1/auth/login");
        System.setProperty("testCloudServerUrl", cloud.getBaseUrl() + "/hub");
        ConsoleApplication.start();
        // ApplicationBootstrap.getServiceContext is only read after ConsoleApplication.start
        // above, which is why the strategy is built here and not in a field initializer.
        strategy = ContextInjectionFactory.make(ExecutionConsoleModeStrategy.class,
                ApplicationBootstrap.getServiceContext());
        // An empty demo.prj in the folder is what the tests rely on for
        // ProjectController.openProject to accept the directory.
        Files.createFile(project.resolve("demo.prj"));
        // The cloud provider signs in with these credentials; organization is written as a JSON
        // object, not as a plain id.
        Files.writeString(Files.createDirectories(project.resolve("settings/internal"))
                .resolve("com.evvania.katalon.integration.analytics.properties"),
                "email=ana@example.com\npassword=s3cret\norganization={\"id\":42}\n");
        // The suite lists one test case id, and the script below is what that case runs; it
        // passes, which the console run test relies on for exit code 0.
        Files.writeString(Files.createDirectories(project.resolve("Test Suites")).resolve("Smoke.ts"),
                "Test Cases/Login\n");
        Files.writeString(Files.createDirectories(project.resolve("Scripts/Login")).resolve("Script1.groovy"),
                "assert 1 + 1 == 2");
    }

    @AfterAll
    static void stop() {
        // The properties are cleared so later test classes in the same JVM do not reach a server
        // that has stopped.
        cloud.stop();
        System.clearProperty("testCloudHost");
        System.clearProperty("testCloudGetTokenUrl");
        System.clearProperty("testCloudServerUrl");
    }

    /**
     * Each argument is split at its first '=' only, so
     * "testcloudMobileDeviceId=-testcloudMobileId=pixel-7" gives the name testcloudMobileDeviceId
     * and the value "-testcloudMobileId=pixel-7". Names that match no console option are skipped.
     * Some checks already throw ExecutionException while a value is set here, and others only in
     * getRunConfiguration.
     */
    private static TestCloudRunConfigurationContributor contributor(String... arguments) throws Exception {
        // The project is opened again on each call so the contributor reads the current project's
        // settings.
        ProjectController.getInstance().openProject(project.toString());
        TestCloudRunConfigurationContributor contributor = ContextInjectionFactory
                .make(TestCloudRunConfigurationContributor.class, ApplicationBootstrap.getServiceContext());
        for (String argument : arguments) {
            String[] option = argument.split("=", 2);
            for (ConsoleOption<?> consoleOption : contributor.getConsoleOptionList()) {
                if (consoleOption.getOption().equals(option[0])) {
                    contributor.setArgumentValue(consoleOption, option[1]);
                }
            }
        }
        return contributor;
    }

    private static String capabilities(TestCloudRunConfiguration configuration) {
        // These are the user config properties of the driver connector, as sent to the hub in
        // alwaysMatch.
        return JsonUtil.toJson(configuration.getTestCloudDriverConnector().getUserConfigProperties());
    }

    @Test
    void signsInAndListsTheCloud() throws Exception {
        ProjectController.getInstance().openProject(project.toString());
        TestCloudConfigurationProvider provider = TestCloudConfigurationProvider.getInstance();

        // Each OS has its own timeout in the cloud configuration: 3 for android and 2 for linux.
        assertEquals(3, TestCloudModelParser.getOSTimeout(provider.getTestCloudConfigurations(), "android"));
        assertEquals(2, TestCloudModelParser.getOSTimeout(provider.getTestCloudConfigurations(), "linux"));
        assertEquals("Trial sessions end after 30 minutes.", provider.getGATrialMessage());
        // Only the first 36 characters are compared, which cover the opening bracket through the
        // first browser's "id":1, so the rest of the listing may change freely.
        assertEquals("[{\"os\":\"windows\",\"browsers\":[{\"id\":1", JsonUtil.toJson(TestCloudModelParser
                .parseArrayAPITestCloudEnvironmentToTestCloudOSList(TestCloudIntegrationRequest.getEnvironments()))
                .substring(0, 36));
        // fire-tv is no android or ios device
        assertEquals("android,ios", TestCloudModelParser
                .parseArrayAPITestCloudMobileDevideToTestMobileDeviceList(TestCloudIntegrationRequest.getMobileDevices())
                .stream().map(os -> os.getOs()).reduce((a, b) -> a + "," + b).get());
        // The registered organization 42 has no tunnel listed at this point.
        assertEquals(0, TestCloudIntegrationRequest.getTunnels("ana@example.com", 42L).length);
        assertTrue(JsonUtil.toJson(TestCloudIntegrationRequest.getTestCloudOrganizationUsage("ana@example.com",
                "s3cret", "42")).startsWith("{\"organizationId\":42,"));
        // A wrong password makes the usage request fail as an ExecutionException instead of
        // returning an empty usage.
        assertThrows(ExecutionException.class,
                () -> TestCloudIntegrationRequest.getTestCloudOrganizationUsage("ana@example.com", "wrong", "42"));
    }

    @Test
    void runsTheConsoleOnACloudDeviceAndConnectsToTheHub() throws Exception {
        // The suite path is given relative to the project folder and without a file extension.
        int exitCode = strategy.launch(new ConsoleLauncherEntity(new String[] { "-browserType=TESTCLOUD_DRIVER",
                "-testcloudMobileDeviceId=R5CT11", "-testcloudMobileId=pixel-7", "-apiKey=key-ana" }),
                project.toString(), "Test Suites/Smoke");

        // 0 is expected because the single script in the suite passes.
        assertEquals(0, exitCode);
        // The last of the sorted launchers is taken as the one that has just run, and its report
        // folder holds the execution.properties written as JSON.
        var launchers = LauncherManager.getInstance().getSortedLaunchers();
        JsonObject general = JsonParser.parseString(Files.readString(launchers.get(launchers.size() - 1)
                .getReportFolder().toPath().resolve("execution.properties"))).getAsJsonObject()
                .getAsJsonObject("execution").getAsJsonObject("general");
        JsonObject system = general.getAsJsonObject("drivers").getAsJsonObject("system");
        // the mobile's OS timeout, not the default
        assertEquals("3", system.get("readTimeout").getAsString());
        // The driver properties in the report are marked encrypted, and the hub URL written there
        // carries no token.
        assertTrue(system.get("isEncrypted").getAsBoolean());
        assertFalse(system.get("remoteWebDriverUrl").getAsString().contains("token"));
        assertEquals("pixel-7", general.getAsJsonObject("drivers").getAsJsonObject("preferences")
                .get("deviceId").getAsString());

        // The second half builds the same kind of configuration directly through the controller,
        // so the hub URL can be reached with its credentials.
        ProjectController.getInstance().openProject(project.toString());
        ITestCloudController controller = ApplicationBootstrap.getServiceContext().get(ITestCloudController.class);
        // The run configuration uses the first device with its first capability; the OS timeout is
        // passed as 3, the android value checked in the first test.
        APITestCloudMobileDevice pixel = controller.getMobileDevices()[0];
        TestCloudRunConfiguration configuration = (TestCloudRunConfiguration) controller.buildRunConfiguration(
                TestCloudModelParser.parseAPITestCloudMobileDeviceToTestCloudMobileDevice(pixel,
                        pixel.getCapabilities().get(0), false, 3),
                TestCloudSessionType.MOBILE_BROWSER, TestCloudExecutionMode.QUEUE);
        // The hub URL carries its credentials as user info of the form "token:...". The request
        // below rebuilds the URI without user info and sends those same bytes Base64-encoded in a
        // Basic Authorization header.
        URI hub = new URI(configuration.getTestCloudDriverConnector().getRemoteServerUrl());
        assertTrue(hub.getUserInfo().startsWith("token:"));
        // The body follows the WebDriver new-session format, with the configuration's capabilities
        // under capabilities.alwaysMatch.
        HttpResponse<String> session = HttpClient.newHttpClient().send(HttpRequest
                .newBuilder(new URI(hub.getScheme(), null, hub.getHost(), hub.getPort(), hub.getPath() + "/session",
                        null, null))
                .header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString(hub.getUserInfo().getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofString("{\"capabilities\":{\"alwaysMatch\":"
                        + capabilities(configuration) + "}}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        // The response body is passed as the failure message, so a rejected session shows the
        // server's reason.
        assertEquals(200, session.statusCode(), session.body());
        // After the console run and this direct session, the organization's usage reports exactly
        // one session.
        assertTrue(JsonUtil.toJson(TestCloudIntegrationRequest.getTestCloudOrganizationUsage("ana@example.com",
                "s3cret", "42")).contains("\"sessions\":1,"));
        // Starting a session leaves the device with the single capability it had.
        assertEquals(1, controller.getMobileDevices()[0].getCapabilities().size());
    }

    @Test
    void aTunnelMustRunBeforeARunUsesIt() throws Exception {
        // With no tunnel registered, the refusal already happens while the options are set, before
        // any run configuration is requested.
        ExecutionException refused = assertThrows(ExecutionException.class,
                () -> contributor("testcloudEnvironmentId=1", "testcloudTunnel=true"));
        assertEquals("No available TestCloud tunnel", refused.getMessage());

        // The token comes from the sign-in the provider has already made, and it lets the test
        // register a tunnel the way a running tunnel client would.
        String token = TestCloudConfigurationProvider.getInstance().getToken();
        String tunnel = JsonParser.parseString(HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(new URI(cloud.getBaseUrl() + "/tunnel-metadata"))
                        .header("Authorization", "Bearer " + token)
                        .POST(HttpRequest.BodyPublishers.noBody())
                        .build(), HttpResponse.BodyHandlers.ofString())
                .body()).getAsJsonObject().get("id").getAsString();
        // The same two options now succeed because the server lists the tunnel registered just
        // above.
        TestCloudRunConfiguration configuration = (TestCloudRunConfiguration) contributor("testcloudEnvironmentId=1",
                "testcloudTunnel=true").getRunConfiguration(project.toString());

        assertEquals("Chrome 120, Windows 11, Tunnel=true", configuration.getName());
        // The capabilities carry the id that the server returned for that tunnel, so the run is
        // bound to this exact tunnel.
        assertTrue(capabilities(configuration).contains("\"tunnelId\":\"" + tunnel + "\""));
    }

    @Test
    void consoleOptionsAreChecked() throws Exception {
        // Because of the split at the first '=', the device id option receives
        // "-testcloudMobileId=pixel-7" as its value and no mobile id is set. This fails with the
        // same message as giving only a mobile id, in the next check.
        assertEquals(IntegrationTestCloudMessageConstants.MSG_ERR_TESTCLOUD_DEVICE_MOBILE_ID_EMPTY,
                assertThrows(ExecutionException.class,
                        () -> contributor("testcloudMobileDeviceId=-testcloudMobileId=pixel-7")).getMessage());
        assertEquals(IntegrationTestCloudMessageConstants.MSG_ERR_TESTCLOUD_DEVICE_MOBILE_ID_EMPTY,
                assertThrows(ExecutionException.class, () -> contributor("testcloudMobileId=pixel-7")).getMessage());
        // A device id without a mobile id passes while the options are set and fails only when the
        // run configuration is built.
        assertEquals(IntegrationTestCloudMessageConstants.MSG_ERR_TESTCLOUD_MOBILE_ID_EMPTY,
                assertThrows(ExecutionException.class, () -> contributor("testcloudMobileDeviceId=R5CT10")
                        .getRunConfiguration(project.toString())).getMessage());
        assertEquals("No cloud desktop environment has the id 99.",
                assertThrows(ExecutionException.class, () -> contributor("testcloudEnvironmentId=99")).getMessage());
        assertEquals("The cloud mobile device has no device with the id R9.", assertThrows(ExecutionException.class,
                () -> contributor("testcloudMobileDeviceId=R9", "testcloudMobileId=pixel-7")).getMessage());

        // The array is changed in place at index 2 below, so the failing run reuses the other
        // three options unchanged.
        String[] nativeApp = { "testcloudMobileDeviceId=R5CT10", "testcloudMobileId=pixel-7", "testcloudAppId=app-1",
                "overrideTestcloudAppId=true" };
        TestCloudRunConfiguration configuration = (TestCloudRunConfiguration) contributor(nativeApp)
                .getRunConfiguration(project.toString());
        // Giving an app id together with the override flag turns the session into a native app
        // session.
        assertEquals("MOBILE_NATIVE", configuration.getProperties().get("testCloudSessionType"));
        // The app's metadata is nested in the capabilities as a JSON string, so its quotes show up
        // backslash-escaped in the serialized text.
        assertTrue(capabilities(configuration).contains("\"uploadedAt\\\":\\\"2025-01-10T09:30\\\""));
        nativeApp[2] = "testcloudAppId=app-9";
        assertEquals("The application with id app-9 not found!", assertThrows(ExecutionException.class,
                () -> contributor(nativeApp).getRunConfiguration(project.toString())).getMessage());
        // Without options the contributor still builds a configuration, with an empty property
        // map.
        assertEquals(Map.of(), contributor().getRunConfiguration(project.toString()).getProperties());
    }
}
