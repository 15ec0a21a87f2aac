/*
 * Builds and updates the SWT panel that shows AI test script generation progress: an internet
 * check row, a script generation row, a progress bar with a percentage, and, on failure, a list of
 * endpoints that did not fully generate. renderUIAndGeneratingScript must run first, since it
 * creates the widgets the other methods update. Callers then report the connection result, pass
 * counts, failed endpoints and per-endpoint results through the setters, and push progress. The
 * update marked done adds the summary line and, when endpoints failed, the error list and a
 * continue message. Connection and progress updates are posted to the UI thread with syncExec or
 * asyncExec.
 */
package com.evvania.katalon.composer.ai.generation.view;

import com.evvania.katalon.composer.ai.generation.entity.GenerationTestCaseEntity;
import com.evvania.katalon.composer.components.impl.control.GifCLabel;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.components.util.DialogUtil;
import com.evvania.katalon.composer.resources.image.ImageManager;
import com.evvania.katalon.entity.repository.WebServiceRequestEntity;
import com.evvania.katalon.logging.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public class GenerateTestCasesStepView {

    private Composite parentComposite;

    private Composite generateTestCaseComposite;
    
    private Composite generateTestCaseScriptView;
    
    private Composite connectingComposite;

    private GifCLabel connectingGifC;

    private Label connectingLbl;

    /**
     * Stream for the connecting row's icon; renderConnectToTheInternet and
     * setTextAndIconForCheckingInternet close the previous stream before opening another.
     */
    private InputStream inputStream;
    
    private Composite scriptComposite;
    
    private GifCLabel scriptGifLabel;

    private InputStream scriptInputStream;

    private Label scriptLabel;
    
    private Label lblPercentageWork;
    
    private ProgressBar pbar;
    
    private Composite errorComposite;
    
    private Composite failedEndpointsComposite;
    
    private Composite resultLine;
    
    private Composite continueAnyway;
    
    /**
     * Totals shown in the result line and the continue message; set by
     * setNumberOfEndpointsAndTestCase and not cleared by resetData.
     */
    private int numberOfGeneratedTestCase = 0;
    
    private int numberOfEndpoints = 0;
    
    /**
     * Replaced by an empty list in resetData and by the caller's list in addFailEndpoints; a
     * non-empty list switches the completed view to the error layout.
     */
    private List<WebServiceRequestEntity> failedEndpoints;
    
    private List<GenerationTestCaseEntity> generationEntity;
    
    public GenerateTestCasesStepView(Composite parent) {
        this.parentComposite = parent;
    }

    /**
     * Runs synchronously on the UI thread; on success it swaps the spinner for a done icon and
     * starts the script generation row, and on failure it shows a red message and an error icon.
     */
    public void renderConnectToTheInternet(boolean isSuccess) {

        UISynchronizeService.syncExec(() -> {
            try {
                IOUtils.closeQuietly(inputStream);
                if(isSuccess) {
                    inputStream = ImageManager.getImageURL("genai/done_small.png").openStream();
                    connectingGifC.setGifImage(inputStream);
                    renderGeneratingTestCasescriptComposite();
                }
                else {
                    connectingLbl.setText("Please check your Internet connection and try again.");
                    ComponentUtil.setColor(connectingLbl, ColorUtil.getTextErrorColor());
                    inputStream = ImageManager.getImageURL("genai/error.png").openStream();
                    connectingGifC.setGifImage(inputStream);
                    // Returning here skips the layout call below, though the finally block still
                    // closes the icon stream.
                    return;
                }
            } catch (IOException ex) {

            } finally {

                if (inputStream != null) {
                    IOUtils.closeQuietly(inputStream);
                    inputStream = null;
                }
            }
            
            // Lays out the whole tree under the parent again so the new icon and label sizes take
            // effect.
            connectingComposite.getParent().layout(true, true);
        });
    }
    
    /**
     * Called only after a successful connection check; the script row stays empty until then.
     */
    private void renderGeneratingTestCasescriptComposite() {

        scriptLabel.setText("Generating test scripts for endpoints.");

        try {
            scriptInputStream = ImageManager
                    .getImageURL(ColorUtil.isDarkTheme() ? "loading_roll_darktheme.gif" : "loading_roll.gif")
                    .openStream();
        } catch (IOException ex) {

        }

        scriptGifLabel.setGifImage(scriptInputStream);
        IOUtils.closeQuietly(scriptInputStream);

        scriptLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    }
    
    /**
     * Runs inside the posted done update and reads failedEndpoints, the counts and
     * generationEntity, so the caller's setters must be called before that update is posted.
     */
    private void generatedCompleted() {
        if(failedEndpoints.size() > 0) {
            pbar.setState(SWT.ERROR);
            ComponentUtil.setColor(scriptLabel, ColorUtil.getTextErrorColor());
            try (InputStream errorStream = ImageManager.getImageURL("genai/error.png").openStream()) {
                scriptGifLabel.setGifImage(errorStream);
            } catch (IOException e) {
                
            }
            
            errorComposite.setVisible(true);
            renderFailedEndpoints();
            
            DialogUtil.autoScroll(generateTestCaseScriptView, 512).setAlwaysShowScrollBars(false);
        }
        else {
            try (InputStream doneStream = ImageManager.getImageURL("genai/done_small.png").openStream()) {
                scriptGifLabel.setGifImage(doneStream);
            } catch (IOException e) {
                
            }
        }
        
        // The summary line is added for both outcomes, e.g. 7 test cases generated for 3
        // endpoints.
        resultLine = createResultLine(generateTestCaseComposite);
        
        // renderContinueAnywayComposite returns null when no test case was generated, which leaves
        // continueAnyway null for resetData to skip.
        if(failedEndpoints.size() > 0) {
            continueAnyway = renderContinueAnywayComposite();
        }
    }

    
    /**
     * Rebuilds the panel from scratch, so it can be called again for a retry; resetData runs after
     * the widgets exist because it sets the new label and bar.
     */
    public void renderUIAndGeneratingScript() {
        
        renderGeneratingTestCaseStepComposite();
        setTextAndIconForCheckingInternet();
        resetData();
        
        
    }
    
    /**
     * Replaces the spinner opened during the build, closing that stream first; a failed open is
     * logged, and the label text is still set.
     */
    private void setTextAndIconForCheckingInternet() {
        IOUtils.closeQuietly(inputStream);
        try {
            inputStream = ImageManager
                    .getImageURL(ColorUtil.isDarkTheme() ? "loading_roll_darktheme.gif" : "loading_roll.gif")
                    .openStream();
        } catch (IOException ex) {
            LogUtil.logError(ex);
        }

        connectingGifC.setGifImage(inputStream);
        connectingLbl.setText("Checking internet connection.");
    }

    public Composite getGenerateTestCaseComposite() {
        return generateTestCaseComposite;
    }
    
    /**
     * A two-column row holds the caption and a right-aligned percentage label; the bar below keeps
     * SWT's default range of 0 to 100, so a percent maps directly to its selection.
     */
    private void createProgressBar(Composite parent) {
        Composite cpInfoMessage = (Composite) ComponentBuilder.gridContainer(parent, 2).fillHorizontal().build();

        ComponentBuilder.label(cpInfoMessage).text("Applying AI to generate web services test cases").build();

        lblPercentageWork = (Label) ComponentBuilder.label(cpInfoMessage).right().autoWidth(30).text("0%").build();

        pbar = new ProgressBar(parent, SWT.SMOOTH);
        GridData gd = new GridData();
        gd.heightHint = 9;
        gd.horizontalAlignment = SWT.FILL;
        gd.grabExcessHorizontalSpace = true;
        pbar.setLayoutData(gd);
    }
    
    /**
     * MessageFormat formats the counts in the default locale, so large numbers gain grouping
     * separators, e.g. 1,200.
     */
    private Composite createResultLine(Composite parent) {
        Composite resultLine = (Composite) ComponentBuilder.gridContainer(parent, 2)
                .background(ColorUtil.getColor("#EFF4FD")).backgroundMode(SWT.INHERIT_FORCE).margin(15).fillHorizontal()
                .build();

        ComponentBuilder.label(resultLine).image("info_16.png").build();

        ComponentBuilder.label(resultLine).text(MessageFormat.format("{0} test cases generated for {1} endpoints.", numberOfGeneratedTestCase, numberOfEndpoints))
                .color(ColorUtil.getColor("#273A60")).middle().build();
        
        return resultLine;
    }
    
    /**
     * getDisplay runs on the caller's thread, so pbar must already exist; the posted work runs
     * later on the UI thread and returns early if the bar has been disposed.
     */
    private void increaseProgressBar(final int percent, final boolean isDone) {

        Display display = pbar.getDisplay();
        display.asyncExec(new Runnable() {
            public void run() {
                int currentPercent = percent;
                if (pbar.isDisposed()) {
                    return;
                }
                currentPercent = currentPercent++;
                lblPercentageWork.setText(MessageFormat.format("{0}%", currentPercent));
                pbar.setSelection(currentPercent);
                
                // Each update flagged done runs generatedCompleted, and each such run adds another
                // result line.
                if(isDone) {
                    generatedCompleted();
                }
            }
        });
        
    }
    
    /**
     * Clears the progress and the failure list but not the counts or generationEntity; the null
     * checks are needed because the continue message may never have been created.
     */
    private void resetData() {
        
        lblPercentageWork.setText("0%");
        failedEndpoints = new ArrayList<WebServiceRequestEntity>();
        pbar.setSelection(0);
        
        if(resultLine != null) {
            resultLine.dispose();
        }
        
        if(continueAnyway != null) {
            continueAnyway.dispose();
        }
    }
    
    /**
     * Disposing the previous root also disposes its children, so fields from the last run point at
     * disposed widgets until they are assigned again.
     */
    private void renderGeneratingTestCaseStepComposite() {
        if (generateTestCaseComposite != null) {
            generateTestCaseComposite.dispose();
        }
        generateTestCaseComposite = (Composite) ComponentBuilder.gridContainer(parentComposite)
                .gridVerticalSpacing(10)
                .fillHorizontal()
                .marginRight(10)
                .marginLeft(10)
                .height(375)
                .build();

        createProgressBar(generateTestCaseComposite);

        // Holds the connecting row, the script row and the hidden error list; background and text
        // colors follow the light or dark theme.
        generateTestCaseScriptView = (Composite) ComponentBuilder.gridContainer(generateTestCaseComposite)
                .activeBackground(ColorUtil.themeColor(ColorUtil.getWhiteBackgroundColor(), ColorUtil.getColor("#2F2E2F")))
                .background(ColorUtil.themeColor(ColorUtil.getWhiteBackgroundColor(), ColorUtil.getColor("#2F2E2F")))
                .color(ColorUtil.themeColor(ColorUtil.getTextBlackColor(), ColorUtil.getTextWhiteColor()))
                .backgroundMode(SWT.INHERIT_FORCE)
                .fillHorizontal()
                .height(225)
                .build();
        
        connectingComposite = (Composite) ComponentBuilder.gridContainer(generateTestCaseScriptView)
                .gridLayout(2, false)
                .fillHorizontal()
                .marginTop(5)
                .build();

        connectingGifC = new GifCLabel(connectingComposite, SWT.DOUBLE_BUFFERED);
        GridData gd_lblOutputTermGif = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
        connectingGifC.setLayoutData(gd_lblOutputTermGif);

        connectingLbl = (Label) ComponentBuilder.label(connectingComposite)
                .fillHorizontal()
                .build();
        
        try {
            inputStream = ImageManager
                    .getImageURL(ColorUtil.isDarkTheme() ? "loading_roll_darktheme.gif" : "loading_roll.gif")
                    .openStream();
        } catch (IOException ex) {
            
        }

        connectingGifC.setGifImage(inputStream);
        connectingLbl.setText("Checking internet connection.");
        
        scriptComposite = (Composite) ComponentBuilder.gridContainer(generateTestCaseScriptView)
                .gridLayout(2, false)
                .build();

        scriptGifLabel = new GifCLabel(scriptComposite, SWT.DOUBLE_BUFFERED);
         GridData gdscriptGifLabel = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
        scriptGifLabel.setLayoutData(gdscriptGifLabel);

        scriptLabel = (Label) ComponentBuilder.label(scriptComposite)
                .color(ColorUtil.themeColor(ColorUtil.getTextBlackColor(), ColorUtil.getTextWhiteColor()))
                .activeColor(ColorUtil.getTextErrorColor())
                .fillHorizontal()
                .build();
        
        errorComposite = (Composite) ComponentBuilder.gridContainer(generateTestCaseScriptView)
                .marginLeft(32)
                .build();
    
        ComponentBuilder.label(errorComposite)
                .text("Errors have occurred when generating tests for the following endpoints:")
                .activeColor(ColorUtil.getTextErrorColor())
                .color(ColorUtil.getTextErrorColor())
                .fillHorizontal()
                .build();
        // Hidden until generatedCompleted finds failed endpoints; the endpoint rows are added to
        // it then.
        errorComposite.setVisible(false);
    }

    /**
     * Lists each endpoint whose generation was not complete as an HTTP method icon plus its name
     * and generated/total count.
     */
    private void renderFailedEndpoints() {
        failedEndpointsComposite = (Composite) ComponentBuilder.gridContainer(errorComposite)
                .gridLayout(2, false)
                .build();
        
        for (GenerationTestCaseEntity entity : generationEntity) {
            String numberOfPass = MessageFormat.format(" ({0}/{1}) ", entity.getNumberOfGeneratedTestCases(), entity.getTotalTestCase());
            // An endpoint passes only with no failures and at least one attempt, so 0/0 is listed
            // too; e.g. 2 generated and 1 failed is shown as name (2/3).
            boolean isPass = entity.getNumberOfFailedTestCases() == 0 && entity.getTotalTestCase() > 0;
            if(!isPass) {
                WebServiceRequestEntity ws = entity.getEndpoint();
                ComponentBuilder.label(failedEndpointsComposite)
                        .image(getImageByMethod(ws.getRestRequestMethod()))
                        .build();
                ComponentBuilder.label(failedEndpointsComposite)
                        .text(ws.getName()+numberOfPass)
                        .build();
            }
            
        }
    }
    
    /**
     * Builds the retry hint only when some test cases exist, e.g. Continue anyway with 4 generated
     * test cases; otherwise it returns null and adds nothing.
     */
    private Composite renderContinueAnywayComposite() {
        
        if(numberOfGeneratedTestCase > 0) {
            Composite continueAnyway = (Composite) ComponentBuilder.gridContainer(generateTestCaseComposite).build();
            
            ComponentBuilder.label(continueAnyway)
                    .text(MessageFormat.format("Continue anyway with {0} generated test cases or Retry to generate again.", numberOfGeneratedTestCase))
                    .marginTop(15).build();
            
            return continueAnyway;
        }
        
        return null;
    }
    
    /**
     * Maps an HTTP method name to its icon path; matching is case-sensitive, unrecognized names
     * get the custom icon, and a null method throws NullPointerException from the String switch.
     */
    private String getImageByMethod(String method) {
        
        switch (method) {
        case "GET":
            return "entity/ws_get_16.png";
        case "POST":
            return "entity/ws_post_16.png";
        case "PUT":
            return "entity/ws_put_16.png";
        case "PATCH":
            return "entity/ws_patch_16.png";
        case "DELETE":
            return "entity/ws_delete_16.png";
        case "OPTIONS":
            return "entity/ws_options_16.png";
        case "HEAD":
            return "entity/ws_head_16.png";
        case "TRACE":
            return "entity/ws_trace_16.png";
        case "CONNECT":
            return "entity/ws_connect_16.png";
        default:
             return "entity/ws_custom_16.png";
        }
    }


    /**
     * The update itself is posted with asyncExec, so callers need not be on the UI thread.
     */
    public void updateProgressBar(int progressPercent, boolean isDone) {
        increaseProgressBar(progressPercent, isDone);
        
    }

    /**
     * Stores the given list itself, replacing the one from resetData; generatedCompleted reads its
     * size to choose the error layout.
     */
    public void addFailEndpoints(List<WebServiceRequestEntity> webservies) {
        failedEndpoints = webservies;
        
    }

    /**
     * Only stores the numbers; they appear when the done update renders the summary.
     */
    public void setNumberOfEndpointsAndTestCase(int numberOfEndpoints, int numberOfGeneratedTestCase) {
        this.numberOfEndpoints = numberOfEndpoints;
        this.numberOfGeneratedTestCase = numberOfGeneratedTestCase;
    }
    

    /**
     * Read only by renderFailedEndpoints, which runs when failedEndpoints is non-empty.
     */
    public void setGenerationEntity(List<GenerationTestCaseEntity> generationEntity) {
        this.generationEntity = generationEntity;
    }
    
}
