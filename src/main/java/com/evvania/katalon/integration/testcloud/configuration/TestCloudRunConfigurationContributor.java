/*
 * Turns TestCloud console arguments or a saved run-configuration description into a
 * TestCloudRunConfiguration built by the injected ITestCloudController in QUEUE mode, and turns a
 * description back into console options. setArgumentValue is called once per option and fills
 * shared fields (selectedEntity, deviceId, isMissingMobileIdArg, testcloudApplicationId,
 * overrideApplicationId, testCloudSessionType), which a getRunConfiguration overload then reads.
 * Option order matters: the mobile device id must come before the mobile id, and the application
 * id before the override flag. Each option that sets the session type overwrites the one set
 * before it. The description-based overload first tries the console-selected entity, then rebuilds
 * an entity from JSON strings in the description's data map.
 */
package com.evvania.katalon.integration.testcloud.configuration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evvania.katalon.configuration.core.interfaces.IRunConfiguration;
import com.evvania.katalon.core.json.adapters.LocalDateTimeAdapter;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.core.webui.driver.WebUIDriverType;
import com.evvania.katalon.entity.file.IFileEntity;
import com.evvania.katalon.entity.global.ExecutionProfileEntity;
import com.evvania.katalon.entity.testsuite.RunConfigurationDescription;
import com.evvania.katalon.execution.configuration.contributor.IRunConfigurationContributor;
import com.evvania.katalon.execution.console.entity.BooleanConsoleOption;
import com.evvania.katalon.execution.console.entity.ConsoleOption;
import com.evvania.katalon.execution.console.entity.IntegerConsoleOption;
import com.evvania.katalon.execution.console.entity.StringConsoleOption;
import com.evvania.katalon.execution.core.exceptions.ExecutionException;
import com.evvania.katalon.execution.webui.configuration.contributor.WebUIRunConfigurationContributor;
import com.evvania.katalon.execution.webui.driver.RemoteWebDriverConnector;
import com.evvania.katalon.testcloud.configuration.TestCloudRunConfiguration;
import com.evvania.katalon.integration.testcloud.constant.IntegrationTestCloudMessageConstants;
import com.evvania.katalon.integration.testcloud.model.APITestCloudMobileDevice;
import com.evvania.katalon.testcloud.core.model.TestCloudApplication;
import com.evvania.katalon.integration.testcloud.entity.TestCloudDesktopBrowser;
import com.evvania.katalon.integration.testcloud.entity.TestCloudMobileDevice;
import com.evvania.katalon.integration.testcloud.entity.TestCloudEntity;
import com.evvania.katalon.integration.testcloud.model.APITestCloudEnvironment;
import com.evvania.katalon.testcloud.core.model.TestCloudExecutionMode;
import com.evvania.katalon.integration.testcloud.entity.TestCloudMobileCapability;
import com.evvania.katalon.testcloud.core.model.TestCloudPlatformName;
import com.evvania.katalon.testcloud.core.model.TestCloudSessionType;
import com.evvania.katalon.integration.testcloud.model.APITestCloudTunnel;
import com.evvania.katalon.testcloud.core.model.exception.TestCloudException;
import com.evvania.katalon.testcloud.core.service.ITestCloudController;
import com.evvania.katalon.integration.testcloud.driver.TestCloudDriverConnector;
import com.evvania.katalon.testcloud.service.TestCloudService;
import com.evvania.katalon.integration.testcloud.util.TestCloudModelParser;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCloudRunConfigurationContributor extends WebUIRunConfigurationContributor
        implements IRunConfigurationContributor {

    private static final Logger logger = LoggerFactory.getLogger(TestCloudService.class);

    private static final int PREFERRED_ORDER = 12;

    /**
     * Used by validateArgumentValue to reject values that begin like another option: a dash, word
     * characters, an equals sign, then word characters. Because the pattern is anchored with ^,
     * "-testcloudMobileId=5" matches, while "a-b=c" and "-key=" do not.
     */
    private static final String INLCUDING_ARGUMENT_KEY_REGEX = "^-\\w+=\\w+";

    /**
     * Each id option is accepted under two spellings that differ only in the case of the trailing
     * Id/ID, and setArgumentValue handles both spellings in the same case.
     */
    private static final String TESTCLOUD_MOBILE_DEVICE_ID_OPTION = "testcloudMobileDeviceId";

    private static final String TESTCLOUD_MOBILE_DEVICE_ID_SECOND_OPTION = "testcloudMobileDeviceID";

    private static final String TESTCLOUD_MOBILE_ID_OPTION = "testcloudMobileId";

    private static final String TESTCLOUD_MOBILE_ID_SECOND_OPTION = "testcloudMobileID";

    private static final String TESTCLOUD_ENVIRONMENT_ID_OPTION = "testcloudEnvironmentId";

    private static final String TESTCLOUD_ENVIRONMENT_ID_SECOND_OPTION = "testcloudEnvironmentID";

    private static final String TESTCLOUD_TUNNEL_OPTION = "testcloudTunnel";

    private static final String TESTCLOUD_APPLICATION_ID_OPTION = "testcloudAppId";

    private static final String TESTCLOUD_OVERRIDE_TESTCLOUD_APPLICATION_OPTION = "overrideTestcloudAppId";

    /**
     * Target of the run. It starts as a plain TestCloudEntity so that a tunnel option given before
     * any environment or mobile id option still has an object to record on. It is replaced by a
     * TestCloudDesktopBrowser or TestCloudMobileDevice once one is resolved, and both
     * getRunConfiguration overloads branch on that subtype.
     */
    private TestCloudEntity selectedEntity;

    public TestCloudRunConfigurationContributor() {
        this.selectedEntity = new TestCloudEntity();
    }

    @Inject
    IEclipseContext context;

    @Inject
    private ITestCloudController testCloudController;

    /**
     * Set by the mobile device id option and matched against capability device ids when the mobile
     * id option is handled, so it must be set first.
     */
    private String deviceId;

    /**
     * Null until a mobile device id is given. It is true after a device id that has no accepted
     * mobile id yet, and false once the mobile id option passes
     * checkEmptyArgumentsForMobileExecution.
     */
    private Boolean isMissingMobileIdArg;

    private String testcloudApplicationId;

    private boolean overrideApplicationId;

    /**
     * Last session type chosen by setArgumentValue. Only getTestCloudConfiguration reads it,
     * because the description-based overload declares its own local of the same name.
     */
    private TestCloudSessionType testCloudSessionType;

    /**
     * Declares every option this contributor accepts, both spellings included, with neutral
     * defaults of 0, an empty string or false. Real values arrive later through setArgumentValue.
     */
    public List<ConsoleOption<?>> getConsoleOptionList() {
        return Arrays.asList(getTestCloudEnvironmentIdOption(0), getTestCloudEnvironmentIdSecondOption(0),
                getTestCloudMobileDeviceIdOption(StringUtils.EMPTY), getTestCloudMobileDeviceIdSecondOption(StringUtils.EMPTY),
                getTestCloudMobileIdOption(StringUtils.EMPTY), getTestCloudMobileIdSecondOption(StringUtils.EMPTY),
                getTestCloudTunnelOption(false), getTestCloudApplicationIdOption(StringUtils.EMPTY),
                getTestcloudOverrideApplicationIdOption(false));
    }

    /**
     * Converts a saved description back into console options, emitting only the first spelling of
     * each id option.
     */
    @SuppressWarnings("unchecked")
    public List<ConsoleOption<?>> getConsoleOptions(RunConfigurationDescription description) {
        TestCloudMobileDevice mobile = JsonUtil.fromJson(
                (String) description.getRunConfigurationData().get("testCloudMobileDevice"),
                TestCloudMobileDevice.class);
        TestCloudDesktopBrowser environment = JsonUtil.fromJson(
                (String) description.getRunConfigurationData().get("testCloudDesktopBrowser"),
                TestCloudDesktopBrowser.class);
        // Enum valueOf throws when the stored session type is missing or names no constant, so a
        // description without that entry cannot be converted.
        TestCloudSessionType sessionType = TestCloudSessionType
                .valueOf((String) description.getRunConfigurationData().get("testCloudSessionType"));

        // A stored desktop browser decides the result before the session type is checked. The
        // mobile branches below dereference mobile, so they need a testCloudMobileDevice entry.
        if (environment != null) {
            return Arrays.asList(getTestCloudEnvironmentIdOption(environment.getId()),
                    getTestCloudTunnelOption(environment.isUsingTunnel()));
        } else if (TestCloudSessionType.MOBILE_BROWSER.equals(sessionType)) {
            return Arrays.asList(getTestCloudMobileDeviceIdOption(mobile.getDeviceId()),
                    getTestCloudMobileIdOption(mobile.getId()), getTestCloudTunnelOption(mobile.isUsingTunnel()));
        } else {
            // Remaining session types are handled as native-app runs. A stored override
            // application adds the override flag as true plus the application's id; otherwise the
            // flag is emitted as false.
            if (description.getRunConfigurationData().containsKey("testCloudOverrideMobileApplication")) {
                String applicationJson = (String) description.getRunConfigurationData()
                        .get("testCloudOverrideMobileApplication");
                if (StringUtils.isNoneBlank(applicationJson)) {
                    // Uses the same Gson setup, with the LocalDateTime adapter, that
                    // getTestCloudConfiguration uses to write an application to JSON.
                    Gson gson = new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
                            .create();
                    TestCloudApplication testCloudApplication = gson.fromJson(applicationJson,
                            TestCloudApplication.class);
                    StringConsoleOption mobileApplicationId = getTestCloudApplicationIdOption(
                            testCloudApplication.getId());
                    return Arrays.asList(getTestCloudMobileDeviceIdOption(mobile.getDeviceId()),
                            getTestCloudMobileIdOption(mobile.getId()), getTestCloudTunnelOption(mobile.isUsingTunnel()),
                            getTestcloudOverrideApplicationIdOption(true), mobileApplicationId);
                }
            }
            return Arrays.asList(getTestCloudMobileDeviceIdOption(mobile.getDeviceId()),
                    getTestCloudMobileIdOption(mobile.getId()), getTestCloudTunnelOption(mobile.isUsingTunnel()),
                    getTestcloudOverrideApplicationIdOption(false));
        }
    }

    public String getId() {
        return WebUIDriverType.TESTCLOUD_DRIVER.toString();
    }

    public int getPreferredOrder() {
        return PREFERRED_ORDER;
    }

    /**
     * Console path with no description. If setArgumentValue resolved a browser or mobile entity,
     * the configuration is built from that state with no base configuration. Otherwise the call
     * fails when a device id came without a mobile id, and in all other cases returns a bare
     * TestCloudRunConfiguration for the project with no entity applied.
     */
    public IRunConfiguration getRunConfiguration(String projectDir) throws IOException, ExecutionException,
            URISyntaxException, TestCloudException, InterruptedException {
        if (!(selectedEntity instanceof TestCloudDesktopBrowser) && !(selectedEntity instanceof TestCloudMobileDevice)) {
            checkMissingMobileArguments();
        } else {
            return getTestCloudConfiguration(projectDir, null, selectedEntity);
        }

        return new TestCloudRunConfiguration(projectDir);
    }

    @Override
    public IRunConfiguration getRunConfiguration(String projectDir,
            RunConfigurationDescription runConfigurationDescription) throws IOException, ExecutionException,
            InterruptedException, URISyntaxException, TestCloudException {

        // The parent WebUI contributor builds its configuration first. That configuration supplies
        // the execution profile, and when a console entity exists it is handed to
        // getTestCloudConfiguration, which casts it to TestCloudRunConfiguration.
        IRunConfiguration runConfiguration = super.getRunConfiguration(projectDir, runConfigurationDescription);
        if (selectedEntity instanceof TestCloudDesktopBrowser || selectedEntity instanceof TestCloudMobileDevice) {
            try {
                return getTestCloudConfiguration(projectDir, runConfiguration, selectedEntity);
            } catch (IOException | ExecutionException | URISyntaxException e) {
                logger.error(e.getMessage());
            }
        }
        // Rejects a device id given without a mobile id before the description is read.
        checkMissingMobileArguments();
        Map<String, String> runConfigurationData = runConfigurationDescription.getRunConfigurationData();
        if (runConfigurationData == null) {
            return null;
        }
        // Defaults to a desktop browser session when the stored type is absent or blank. A
        // non-blank value naming no constant throws IllegalArgumentException.
        TestCloudSessionType testCloudSessionType = TestCloudSessionType.DESKTOP_BROWSER;
        String sessionTypeString = runConfigurationData.get("testCloudSessionType");
        if (StringUtils.isNoneBlank(sessionTypeString)) {
            testCloudSessionType = TestCloudSessionType.valueOf(sessionTypeString);
        }
        TestCloudEntity testCloudEntity = getTestCloudEntity(runConfigurationData);
        // Null here means none of the four entity keys held non-blank JSON.
        if (Objects.isNull(testCloudEntity)) {
            return null;
        }
        try {
            TestCloudRunConfiguration testCloudRunConfiguration = (TestCloudRunConfiguration) testCloudController
                    .buildRunConfiguration(testCloudEntity, testCloudSessionType, TestCloudExecutionMode.QUEUE);

            IFileEntity executionProfile;
            // Only an ExecutionProfileEntity from the parent configuration is carried over. Any
            // other IFileEntity leaves the built configuration's profile as the controller set it.
            if ((executionProfile = runConfiguration.getExecutionProfile()) instanceof ExecutionProfileEntity) {
                ExecutionProfileEntity profile = (ExecutionProfileEntity) executionProfile;
                testCloudRunConfiguration.setExecutionProfile(profile);
            }
            // The stored application JSON is put unchanged, under the same key
            // getTestCloudConfiguration fills from the console, into the map returned by the
            // TestCloud driver connector's getUserConfigProperties.
            String applicationJson = runConfigurationData.get("testCloudOverrideMobileApplication");
            if (StringUtils.isNotBlank(applicationJson)) {
                @SuppressWarnings("resource")
                TestCloudDriverConnector testCloudDriverConnector = (TestCloudDriverConnector) testCloudRunConfiguration
                        .getTestCloudDriverConnector();
                Map<String, Object> desiredCapabilities = testCloudDriverConnector.getUserConfigProperties();
                desiredCapabilities.put("testCloudOverrideMobileApplication", applicationJson);
            }
            return testCloudRunConfiguration;
        } catch (TestCloudException e) {
            logger.error("Failed to build TestCloud run configuration: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * When given a base configuration, that same object is used as the TestCloud configuration.
     * Without one, a new configuration is built from the console fields; for a native-app run with
     * the override flag set, the requested application is then fetched and attached.
     */
    private IRunConfiguration getTestCloudConfiguration(String projectDir, IRunConfiguration runConfiguration,
            TestCloudEntity selectedEntity)
            throws IOException, ExecutionException, URISyntaxException, TestCloudException, InterruptedException {
        TestCloudRunConfiguration testCloudRunConfiguration = null;
        if (runConfiguration != null) {
            testCloudRunConfiguration = (TestCloudRunConfiguration) runConfiguration;
        } else {
            testCloudRunConfiguration = (TestCloudRunConfiguration) testCloudController.buildRunConfiguration(
                    selectedEntity, testCloudSessionType, TestCloudExecutionMode.QUEUE);
            // Returns early unless the session is MOBILE_NATIVE and the override flag is true. For
            // example, a mobile id option followed by an override option of "true" keeps
            // MOBILE_NATIVE and continues, whereas the reverse order resets the session to
            // MOBILE_BROWSER and returns here.
            if (!(TestCloudSessionType.MOBILE_NATIVE.equals(testCloudSessionType) && overrideApplicationId)) {
                return testCloudRunConfiguration;
            }
            if (testcloudApplicationId != null && overrideApplicationId) {
                TestCloudApplication testCloudApplication = testCloudController
                        .requestTestCloudApplication(testcloudApplicationId);
                // An id that TestCloud does not know yields null and stops the run with an
                // ExecutionException naming the id.
                if (testCloudApplication == null) {
                    throw new ExecutionException(
                            MessageFormat.format("The application with id {0} not found!", testcloudApplicationId));
                }

                @SuppressWarnings("resource")
                RemoteWebDriverConnector remoteDriverConnector = testCloudRunConfiguration.getRemoteDriverConnector();
                Map<String, Object> desiredCapabilities = remoteDriverConnector.getUserConfigProperties();
                // The whole application object is serialized with the LocalDateTime adapter under
                // testCloudOverrideMobileApplication, the key that the description path and
                // getConsoleOptions also read.
                Gson gson = new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
                        .create();
                desiredCapabilities.put("testCloudOverrideMobileApplication", gson.toJson(testCloudApplication));
            }
        }
        IFileEntity executionProfile;
        if (runConfiguration != null && (executionProfile = runConfiguration.getExecutionProfile()) instanceof ExecutionProfileEntity) {
            ExecutionProfileEntity profile = (ExecutionProfileEntity) executionProfile;
            testCloudRunConfiguration.setExecutionProfile(profile);
        }
        return testCloudRunConfiguration;
    }

    /**
     * Checks the keys in a fixed order and returns the first non-blank one parsed:
     * testCloudDesktopBrowser, testCloudMobileDevice, testCloudEnvironment, then testCloudMobile.
     * The environment key is parsed as a desktop browser, like the first key.
     */
    private TestCloudEntity getTestCloudEntity(Map<String, String> runConfigurationData) {
        if (runConfigurationData == null) {
            return null;
        }
        String desktopBrowserEntityJson = runConfigurationData.get("testCloudDesktopBrowser");
        if (StringUtils.isNotBlank(desktopBrowserEntityJson)) {
            return JsonUtil.fromJson(desktopBrowserEntityJson, TestCloudDesktopBrowser.class);
        }
        String mobileDeviceEntityJson = runConfigurationData.get("testCloudMobileDevice");
        if (StringUtils.isNotBlank(mobileDeviceEntityJson)) {
            return JsonUtil.fromJson(mobileDeviceEntityJson, TestCloudMobileDevice.class);
        }
        String environmentEntityJson = runConfigurationData.get("testCloudEnvironment");
        if (StringUtils.isNotBlank(environmentEntityJson)) {
            return JsonUtil.fromJson(environmentEntityJson, TestCloudDesktopBrowser.class);
        }
        String mobileEntityJson = runConfigurationData.get("testCloudMobile");
        if (StringUtils.isNotBlank(mobileEntityJson)) {
            TestCloudEntity testCloudEntity = JsonUtil.fromJson(mobileEntityJson, TestCloudMobileDevice.class);
            // A mobile entry without a platform name gets one from its OS. For example, an os of
            // "ios" is looked up as the constant named "IOS"; valueOf throws if no constant has
            // that name, and a null os fails on toUpperCase.
            if (Objects.isNull(testCloudEntity.getPlatformName())) {
                TestCloudPlatformName platformName = TestCloudPlatformName
                        .valueOf(testCloudEntity.getOs().toUpperCase());
                testCloudEntity.setPlatformName(platformName);
            }
            return testCloudEntity;
        }
        return null;
    }

    /**
     * Called once per console option; each case updates the shared fields. Option names that no
     * case matches are ignored.
     */
    public void setArgumentValue(ConsoleOption<?> consoleOption, String argumentValue) throws Exception {
        switch (consoleOption.getOption()) {
            case TESTCLOUD_ENVIRONMENT_ID_OPTION:
            case TESTCLOUD_ENVIRONMENT_ID_SECOND_OPTION:
                // Integer.valueOf throws NumberFormatException for a non-numeric value. The id is
                // then searched for in the controller's current environment list.
                int testCloudEnvironmentId = Integer.valueOf(argumentValue);
                APITestCloudEnvironment[] availableEnvironments = testCloudController.getEnvironments();
                Optional<APITestCloudEnvironment> selectedEnvironmentOpt = Arrays.asList(availableEnvironments).stream()
                        .filter(e -> e.getId() == testCloudEnvironmentId).findAny();
                if (!selectedEnvironmentOpt.isPresent()) {
                    throw new ExecutionException(
                            MessageFormat.format(
                                    IntegrationTestCloudMessageConstants.MSG_ERR_TESTCLOUD_ENVIRONMENT_NOT_FOUND,
                                    testCloudEnvironmentId));
                }

                TestCloudDesktopBrowser entity = TestCloudModelParser
                        .parseAPITestCloudEnvironmentToTestCloudBrowser(selectedEnvironmentOpt.get());
                // The tunnel flag is copied from the previous entity, so a tunnel option given
                // earlier is kept. The timeout comes from the controller for the environment's OS.
                entity.setUsingTunnel(selectedEntity.isUsingTunnel());
                entity.setTimeout(testCloudController.getOSTimeout(entity.getOs()));
                selectedEntity = entity;
                testCloudSessionType = TestCloudSessionType.DESKTOP_BROWSER;
                break;
            case TESTCLOUD_MOBILE_DEVICE_ID_OPTION:
            case TESTCLOUD_MOBILE_DEVICE_ID_SECOND_OPTION:
                // Rejects a value shaped like another option, for example "-testcloudMobileId=7".
                validateArgumentValue(argumentValue, IntegrationTestCloudMessageConstants.MSG_ERR_TESTCLOUD_DEVICE_MOBILE_ID_EMPTY);
                deviceId = argumentValue;
                // Marks the mobile id as still owed. The mobile id option clears this mark;
                // otherwise checkMissingMobileArguments fails the run.
                isMissingMobileIdArg = true;
                testCloudSessionType = TestCloudSessionType.MOBILE_BROWSER;
                break;
            case TESTCLOUD_MOBILE_ID_OPTION:
            case TESTCLOUD_MOBILE_ID_SECOND_OPTION:
                validateArgumentValue(argumentValue, IntegrationTestCloudMessageConstants.MSG_ERR_TESTCLOUD_MOBILE_ID_EMPTY);
                // Needs deviceId to be set already, so the device id option must come earlier
                // among the options.
                checkEmptyArgumentsForMobileExecution(argumentValue);
                String testCloudMobileId = argumentValue;
                List<APITestCloudMobileDevice> availableMobileDevice = Arrays
                        .asList(testCloudController.getMobileDevices());
                APITestCloudMobileDevice selectedDevice = null;
                Optional<TestCloudMobileCapability> selectedMobileOpt = Optional.empty();
                // Keeps the first device whose id matches and stops there, then picks any
                // capability of that device whose device id equals deviceId. For example, with
                // device id "d1" and mobile id "m1", the device m1 is kept and its capabilities
                // are searched for d1. A miss at either step ends in an ExecutionException from
                // the two checks below.
                for (APITestCloudMobileDevice device : availableMobileDevice) {
                    if (StringUtils.equals(device.getId(), argumentValue)) {
                        selectedDevice = device;
                        selectedMobileOpt = device.getCapabilities().stream()
                                .filter(d -> StringUtils.equals(d.getDeviceId(), deviceId)).findAny();
                        break;
                    }
                }
                checkTestCloudMobile(selectedDevice, testCloudMobileId);
                checkTestCloudMobileDevice(selectedMobileOpt);

                // Both lookups have passed their checks at this point. The new entity inherits the
                // previous entity's tunnel flag and takes the controller's timeout for the
                // device's OS.
                TestCloudMobileDevice mobile = TestCloudModelParser.parseAPITestCloudMobileDeviceToTestCloudMobileDevice(
                        selectedDevice, selectedMobileOpt.get(), selectedEntity.isUsingTunnel(),
                        testCloudController.getOSTimeout(selectedDevice.getOs()));
                selectedEntity = mobile;
                testCloudSessionType = TestCloudSessionType.MOBILE_BROWSER;
                break;
            case TESTCLOUD_TUNNEL_OPTION:
                // Boolean.valueOf treats anything but a case-insensitive "true" as false, and
                // false is stored without contacting TestCloud. Enabling the tunnel requires the
                // controller to list at least one tunnel. The flag is set on whichever entity is
                // current, and a later environment or mobile id option copies it over.
                boolean usingTunnel = Boolean.valueOf(argumentValue);
                if (!usingTunnel) {
                    selectedEntity.setUsingTunnel(usingTunnel);
                    return;
                }
                APITestCloudTunnel[] availableTunnels = testCloudController.getTunnels();
                if (availableTunnels != null && availableTunnels.length > 0) {
                    selectedEntity.setUsingTunnel(usingTunnel);
                    return;
                } else {
                    throw new ExecutionException("No available TestCloud tunnel");
                }
            case TESTCLOUD_APPLICATION_ID_OPTION:
                // Stored as given and validated only when the override option is handled.
                testcloudApplicationId = argumentValue;
                break;
            case TESTCLOUD_OVERRIDE_TESTCLOUD_APPLICATION_OPTION:
                // When the value is true, the application id must already be set, so its option
                // has to come first. The session type becomes MOBILE_NATIVE whatever the flag's
                // value, and a false flag makes getTestCloudConfiguration return before fetching
                // any application.
                overrideApplicationId = Boolean.valueOf(argumentValue);
                validateTestCloudApplicationId(IntegrationTestCloudMessageConstants.MSG_ERR_TESTCLOUD_APPLICATION_ID_EMPTY);
                testCloudSessionType = TestCloudSessionType.MOBILE_NATIVE;
                break;
        }
    }
    
    /**
     * Guards the mobile id option. A missing device id is reported before an empty mobile id, and
     * passing both checks clears isMissingMobileIdArg.
     */
    private void checkEmptyArgumentsForMobileExecution(String argumentValue) throws ExecutionException {
        if (StringUtils.isEmpty(deviceId)) {
            throw new ExecutionException(IntegrationTestCloudMessageConstants.MSG_ERR_TESTCLOUD_DEVICE_MOBILE_ID_EMPTY);
        }
        if (StringUtils.isEmpty(argumentValue)) {
            throw new ExecutionException(IntegrationTestCloudMessageConstants.MSG_ERR_TESTCLOUD_MOBILE_ID_EMPTY);
        }
        isMissingMobileIdArg = false;
    }

    /**
     * Fails only on true, that is, a device id with no accepted mobile id since. Null, meaning no
     * device id was ever given, passes.
     */
    private void checkMissingMobileArguments() throws ExecutionException {
        if (isMissingMobileIdArg != null && isMissingMobileIdArg == true) {
            throw new ExecutionException(IntegrationTestCloudMessageConstants.MSG_ERR_TESTCLOUD_MOBILE_ID_EMPTY);
        }
    }

    private void checkTestCloudMobile(APITestCloudMobileDevice selectedDevice, String testCloudMobileId)
            throws ExecutionException {
        if (selectedDevice == null) {
            // The message is formatted with the requested mobile id.
            throw new ExecutionException(MessageFormat.format(
                    IntegrationTestCloudMessageConstants.MSG_ERR_TESTCLOUD_MOBILE_ID_NOT_FOUND, testCloudMobileId));
        }
    }

    private void checkTestCloudMobileDevice(Optional<TestCloudMobileCapability> selectedMobileOpt)
            throws ExecutionException {
        if (!selectedMobileOpt.isPresent()) {
            // The message names the device id, not the mobile id, since the device itself was
            // found.
            throw new ExecutionException(MessageFormat.format(
                    IntegrationTestCloudMessageConstants.MSG_ERR_TESTCLOUD_MOBILE_DEVICE_ID_NOT_FOUND, deviceId));
        }
    }

    /**
     * Each option factory returns an anonymous option with a fixed name, a value captured from the
     * argument, and isRequired false. getConsoleOptionList passes defaults, and getConsoleOptions
     * passes values read from a description.
     */
    private IntegerConsoleOption getTestCloudEnvironmentIdOption(int initValue) {
        return new IntegerConsoleOption() {
            @Override
            public String getOption() {
                return TESTCLOUD_ENVIRONMENT_ID_OPTION;
            }

            @Override
            public Integer getValue() {
                return initValue;
            }

            public boolean isRequired() {
                return false;
            }
        };
    }

    /**
     * ID spelling of the environment option, used only by getConsoleOptionList.
     */
    private IntegerConsoleOption getTestCloudEnvironmentIdSecondOption(int initValue) {
        return new IntegerConsoleOption() {
            @Override
            public String getOption() {
                return TESTCLOUD_ENVIRONMENT_ID_SECOND_OPTION;
            }

            @Override
            public Integer getValue() {
                return initValue;
            }

            public boolean isRequired() {
                return false;
            }
        };
    }

    /**
     * getConsoleOptions fills this option from the stored mobile's getDeviceId.
     */
    private StringConsoleOption getTestCloudMobileDeviceIdOption(String initValue) {
        return new StringConsoleOption() {
            @Override
            public String getOption() {
                return TESTCLOUD_MOBILE_DEVICE_ID_OPTION;
            }

            @Override
            public String getValue() {
                return initValue;
            }

            public boolean isRequired() {
                return false;
            }
        };
    }

    /**
     * ID spelling of the device id option, used only by getConsoleOptionList.
     */
    private StringConsoleOption getTestCloudMobileDeviceIdSecondOption(String initValue) {
        return new StringConsoleOption() {
            @Override
            public String getOption() {
                return TESTCLOUD_MOBILE_DEVICE_ID_SECOND_OPTION;
            }

            @Override
            public String getValue() {
                return initValue;
            }

            public boolean isRequired() {
                return false;
            }
        };
    }

    /**
     * getConsoleOptions fills this option from the stored mobile's getId.
     */
    private StringConsoleOption getTestCloudMobileIdOption(String initValue) {
        return new StringConsoleOption() {
            @Override
            public String getOption() {
                return TESTCLOUD_MOBILE_ID_OPTION;
            }

            @Override
            public String getValue() {
                return initValue;
            }

            public boolean isRequired() {
                return false;
            }
        };
    }

    /**
     * ID spelling of the mobile id option, used only by getConsoleOptionList.
     */
    private StringConsoleOption getTestCloudMobileIdSecondOption(String initValue) {
        return new StringConsoleOption() {
            @Override
            public String getOption() {
                return TESTCLOUD_MOBILE_ID_SECOND_OPTION;
            }

            @Override
            public String getValue() {
                return initValue;
            }

            public boolean isRequired() {
                return false;
            }
        };
    }

    /**
     * Both the browser and mobile branches of getConsoleOptions emit this option with the stored
     * entity's isUsingTunnel value.
     */
    private BooleanConsoleOption getTestCloudTunnelOption(boolean initValue) {
        return new BooleanConsoleOption() {
            @Override
            public String getOption() {
                return TESTCLOUD_TUNNEL_OPTION;
            }

            @Override
            public Boolean getValue() {
                return initValue;
            }

            public boolean isRequired() {
                return false;
            }
        };
    }

    /**
     * In getConsoleOptions the value is the id of the application parsed from the stored override
     * JSON.
     */
    private StringConsoleOption getTestCloudApplicationIdOption(String initValue) {
        return new StringConsoleOption() {
            @Override
            public String getOption() {
                return TESTCLOUD_APPLICATION_ID_OPTION;
            }

            @Override
            public String getValue() {
                return initValue;
            }

            public boolean isRequired() {
                return false;
            }
        };
    }

    /**
     * getConsoleOptions emits this option as true only together with an application id, and as
     * false for other non-browser descriptions.
     */
    private BooleanConsoleOption getTestcloudOverrideApplicationIdOption(boolean initValue) {
        return new BooleanConsoleOption() {
            @Override
            public String getOption() {
                return TESTCLOUD_OVERRIDE_TESTCLOUD_APPLICATION_OPTION;
            }

            @Override
            public Boolean getValue() {
                return initValue;
            }

            public boolean isRequired() {
                return false;
            }
        };
    }
    
    /**
     * The value is trimmed before matching, so "  -a=b" is rejected while "-a" and "x-a=b" pass. A
     * null value throws NullPointerException from trim.
     */
    private void validateArgumentValue(String argumentValue, String errMsg) throws ExecutionException {
    	Pattern pattern = Pattern.compile(INLCUDING_ARGUMENT_KEY_REGEX, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(argumentValue.trim());
		if (matcher.find()) {
			throw new ExecutionException(errMsg);
		}
    }

    /**
     * Checks only when the override flag is on. In that case a missing application id, or one
     * shaped like an option, fails with errMsg.
     */
    private void validateTestCloudApplicationId(String errMsg) throws ExecutionException {
        if (overrideApplicationId) {
            if (testcloudApplicationId == null) {
                throw new ExecutionException(errMsg);
            }
            validateArgumentValue(testcloudApplicationId, errMsg);

        }
    }
}
