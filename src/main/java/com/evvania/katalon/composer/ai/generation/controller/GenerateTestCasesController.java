/*
 * Moves AI-generated test scripts from temporary session directories into the project and
 * registers matching test cases. generateInput lists the entries of each session's Scripts folder
 * through listFiles and wraps each one as a GENAI folder tree entity for display.
 * generateAndSaveTestCases prunes each session's Scripts folder to the selected test cases through
 * filterFilesBySelectedList and renames it after the target folder. It then copies the session
 * into the project's Scripts folder and creates one tagged test case per selected test case,
 * inside subfolders that getParentSubfolderInProject finds or creates. calculateFinishedWork is a
 * standalone percentage helper.
 */
package com.evvania.katalon.composer.ai.generation.controller;

import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.TestCaseTreeEntity;
import com.evvania.katalon.composer.components.impl.util.TreeEntityUtil;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.tree.ITreeEntity;
import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.controller.TestCaseController;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.groovy.util.GroovyUtil;
import java.nio.file.SimpleFileVisitor;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class GenerateTestCasesController {
    /**
     * Name of the script folder, both inside each temporary session directory and at the project
     * root.
     */
    private static final String SCRIPT_FOLDER = "Scripts";
    
    /**
     * Each entry directly under <dir>/Scripts, whether file or folder, becomes one GENAI folder
     * tree entity named after the entry. Its parent FolderEntity carries the Scripts folder's
     * absolute path as its name and is not itself returned. Entry order within a directory is not
     * fixed, because the entries come from a set. If listing fails, the error is logged and the
     * entities built so far are returned, so the result may be partial or empty.
     */
    public ITreeEntity[] generateInput(Set<String> listDir, FolderEntity parentFolder) {
        List<ITreeEntity> treeEntities = new ArrayList<>();
        
        try {
            for(String dir : listDir) {
                File scriptFolder = new File(dir, SCRIPT_FOLDER);
                FolderEntity scriptFolderEntity = new FolderEntity();
                scriptFolderEntity.setName(scriptFolder.getAbsolutePath());
                
                Set<File> endpointFolders = listFiles(scriptFolder.getAbsolutePath());
                for(File endpointFolder : endpointFolders) {
                    FolderEntity endpoindFolderEntity = new FolderEntity();
                    endpoindFolderEntity.setName(endpointFolder.getName());
                    endpoindFolderEntity.setParentFolder(scriptFolderEntity);
                    FolderTreeEntity endpointTreeEntity = new FolderTreeEntity(endpoindFolderEntity, null);
                    endpoindFolderEntity.setFolderType(FolderEntity.FolderType.GENAI);
                    treeEntities.add(endpointTreeEntity);
                }
            }
        } catch(Exception e) {
            LoggerSingleton.logError(e);
        }
        
        return treeEntities.toArray(i -> new ITreeEntity[i]);
    }
    
    /**
     * List all of the files in a folder
     * 
     * @param dir The absolute directory.
     * @return Empty set if there is no child or a set of files contained by this folder.
     * @throws IOException
     */
    private Set<File> listFiles(String dir) throws IOException {
        // A null or empty path and a path that does not exist both give an empty set rather than
        // an exception.
        if (StringUtils.isEmpty(dir)) {
            return Collections.emptySet();
        }
        if (!(new File(dir)).exists()) {
            return Collections.emptySet();
        }
        
        // Files.list is not recursive, so only direct children come back. Try-with-resources
        // closes the directory stream, which Files.list holds open until it is closed.
        try(Stream<Path> stream = Files.list(Paths.get(dir))) {
            return stream.map(Path::toFile).collect(Collectors.toSet());
        }
    }
    
    /**
     * Returns the share of work done as a truncated whole percent. For example, remaining 3 of 10
     * gives (10 - 3) / 10 * 100 = 70, and remaining 2 of 3 gives 33.33, returned as 33. With both
     * arguments 0, the double division yields NaN, which intValue turns into 0.
     */
    public int calculateFinishedWork(int remainingTask, int totalTask) {
        Double percent = (((double)totalTask) - remainingTask)/totalTask * 100;
        return percent.intValue();
    }
    
    /**
     * Save test cases to the AI Generated folder
     * 
     * @param selectedObjects The list of selected objects.
     * @param generatedFolder The AI Generated folder.
     * @param listDir The list of temp directories contain generated test cases.
     */
    public boolean generateAndSaveTestCases(List<Object> selectedObjects, FolderEntity generatedFolder,
            Set<String> listDir) {
        try {
            ProjectEntity currentProject = ProjectController.getInstance().getCurrentProject();
            File projectScriptFolder = new File(currentProject.getFolderLocation(), SCRIPT_FOLDER);
            // Collects the names of the selected test cases and drops all other selected objects.
            // A name that cannot be read becomes an empty string instead of aborting the save.
            List<String> selectedObjectNames = selectedObjects.stream()
                    .filter(o -> (o instanceof TestCaseTreeEntity))
                    .map(o -> {
                        try {
                            TestCaseTreeEntity en = (TestCaseTreeEntity)o; 
                            return en.getObject().getName();
                        } catch(Exception ignored) {
                            return "";
                        }
                    })
                    .collect(Collectors.toList());
                       
            // For each session directory D, the steps below turn D/Scripts/<test case>/... into
            // D/<generated folder name>/<test case>/..., copy D's contents into the project's
            // Scripts folder, and then remove the renamed folder from D.
            for(String dir : listDir) {
                File tmpScriptFolder = new File(dir, SCRIPT_FOLDER);
                // Scripts in a test case folder whose name matches no selected name are deleted
                // before copying.
                filterFilesBySelectedList(selectedObjectNames, tmpScriptFolder, file -> FileUtils.deleteQuietly(file));
                Path tmpScriptPath = tmpScriptFolder.toPath();
                // The move function will throw errors file exists so add REPLACE_EXISTING flag to resolve this problem.
                tmpScriptPath = Files.move(tmpScriptPath, tmpScriptPath.resolveSibling(generatedFolder.getName()), StandardCopyOption.REPLACE_EXISTING);
                // Copies every remaining entry of the session directory, so the renamed folder
                // lands at Scripts/<generated folder name> in the project.
                FileUtils.copyDirectory(new File(dir), projectScriptFolder);
                // Only the renamed folder is removed; the session directory itself and anything
                // else in it stay.
                FileUtils.deleteDirectory(tmpScriptPath.toFile());
            }
            
            // This second pass runs after all copies, so the scripts are already in the project
            // when each test case is created. Each test case goes into generatedFolder/<name of
            // the source test case's parent folder> and keeps the source name.
            for(Object selected : selectedObjects) {
                if(selected instanceof TestCaseTreeEntity) {
                    TestCaseTreeEntity treeEntity = (TestCaseTreeEntity)selected;
                    FolderEntity subFolder = getParentSubfolderInProject(generatedFolder, treeEntity.getObject().getParentFolder().getName());
                    TestCaseEntity tc = TestCaseController.getInstance().newTestCase(subFolder, treeEntity.getObject().getName());
                    tc.setTag("AI-GEN");
                    GroovyUtil.loadScriptContentIntoTestCase(tc);
                }
            }
            
            // The explorer is refreshed and then asked to expand the generated folder, so the new
            // test cases become visible.
            EventBrokerSingleton.getInstance().getEventBroker().send("EXPLORER/REFRESH", null);
            EventBrokerSingleton.getInstance().getEventBroker().send("EXPLORER/EXPAND_TREE_ENTITY", TreeEntityUtil.getFolderTreeEntity(generatedFolder));
            return true;
        } catch(Exception e) {
            // Any failure is logged and reported as false. Steps already done, such as deleted or
            // copied files, are not undone.
            LoggerSingleton.logError(e);
        }
        
        return false;
    }
    
    /**
     * Walks folder recursively and hands each non-directory entry whose immediate parent directory
     * name is not in filterName to consumer. Directories are never passed, so pruned folders
     * remain, emptied. For example, with filterName [Login], Scripts/Login/A.groovy is kept and
     * Scripts/Logout/B.groovy is passed on. A missing folder makes the walk throw, which the
     * caller turns into false.
     */
    private void filterFilesBySelectedList(List<String> filterName, File folder, Consumer<File> consumer) throws IOException {
        Files.walkFileTree(folder.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                if(!filterName.contains(file.getParent().getFileName().toString())) {
                    consumer.accept(file.toFile());
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }
    
    /**
     * Looks up the folder at <parentFolder location>/<name>. Only a newly created folder gets the
     * AI-GEN tag; an existing folder is returned unchanged, so test cases from the same source
     * folder share one subfolder.
     */
    private FolderEntity getParentSubfolderInProject(FolderEntity parentFolder, String name) throws Exception {
        Path realFolderLocation = Paths.get(parentFolder.getLocation(), name);
        FolderEntity realFolderEntity = FolderController.getInstance().getFolder(realFolderLocation.toString());
        if (realFolderEntity == null) {
            realFolderEntity = FolderController.getInstance().addNewFolder(parentFolder, name);
            realFolderEntity.setTag("AI-GEN");
        }
        
        return realFolderEntity;
    }
    
}
