/*
 * Turns temporary folders of generated scripts into project test cases. generateInput lists the
 * files in each folder's Scripts subfolder and wraps each one as an unsaved, tagged test case
 * entry for the selection step. generateAndSaveTestCases takes the user's chosen entries back and
 * deletes every unselected script. It then moves each Scripts folder to a name taken from the
 * target folder, copies it into the project, creates the test cases and removes the moved
 * temporary folders. searchAndRenameFile and renameFile rename scripts in the same temporary
 * folders between those two steps.
 */
package com.evvania.katalon.composer.ai.generation.controller;

import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.impl.tree.TestCaseTreeEntity;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.tree.ITreeEntity;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.controller.TestCaseController;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.groovy.util.GroovyUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class SelectTestCasesStepController {
    private static final String SCRIPT_FOLDER = "Scripts";
    
    private int numOfRenamedFile = 0;
    
    public SelectTestCasesStepController() {
    	
    }
    
    /**
     * Builds one tree entry per readable entry in each dir's Scripts folder, named by its base
     * name, so "Login.groovy" becomes "Login". The entities are only built, not saved. Any
     * exception stops the scan and returns the entries built so far. Order follows set iteration,
     * so it is unspecified.
     */
    public ITreeEntity[] generateInput(Set<String> listDir, FolderEntity parentFolder) {
        List<ITreeEntity> treeEntities = new ArrayList<>();
        
        try {
            for (String dir : listDir) {
                File scriptFolder = new File(dir, SCRIPT_FOLDER);
                Set<File> scriptFiles = listFiles(scriptFolder.getAbsolutePath());
                for (File script : scriptFiles) {
                	if (!script.exists() || !script.canRead()) {
                		continue;
                	}
                	
                    TestCaseEntity testCaseEntity = new TestCaseEntity();
                    testCaseEntity.setName(FilenameUtils.getBaseName(script.getName()));
                	testCaseEntity.setTag("AI-GEN");
                	// A null parentFolder leaves both the project and the parent folder unset.
                	testCaseEntity.setProject(parentFolder != null ? parentFolder.getProject() : null);
                    if (parentFolder != null) {
                    	testCaseEntity.setParentFolder(parentFolder);
                    }
                    TestCaseTreeEntity testCaseTreeEntity = new TestCaseTreeEntity(testCaseEntity, null);
                    
                    treeEntities.add(testCaseTreeEntity);
                }
            }
        } catch (Exception e) {
            LoggerSingleton.logError(e);
        }
        
        return treeEntities.toArray(i -> new ITreeEntity[i]);
    }
    
    /**
     * Returns the direct children of dir, both files and subfolders, without recursing. A null,
     * empty or missing path gives an empty set instead of an exception. The try-with-resources
     * closes the directory stream that Files.list opens.
     */
    private Set<File> listFiles(String dir) throws IOException {
        if (StringUtils.isEmpty(dir)) {
            return Collections.emptySet();
        }
        if (!new File(dir).exists()) {
            return Collections.emptySet();
        }
        
        try (Stream<Path> stream = Files.list(Paths.get(dir))) {
            return stream
                    .map(Path::toFile)
                    .collect(Collectors.toSet());
        }
    }
    
    /**
     * Integer percentage of completed tasks, truncated: 2 remaining of 3 gives 1/3.0*100 = 33.33,
     * returned as 33.
     */
    public int calculateFinishedWork(int remainingTask, int totalTask) {
        Double percent = (totalTask - remainingTask) / (double)totalTask * 100;
        return percent.intValue();
    }
    
    /**
     * Keep only the selected scripts in each temporary folder, rename the folder after the generated folder,
     * copy it into the project's script folder and create a test case for each selected entity.
     * 
     * @param selectedObjects
     * @param generatedFolder
     * @param listDir
     * @return true: if all test cases were saved
     * 		   false: if an exception occurred
     */
    public boolean generateAndSaveTestCases(List<Object> selectedObjects, FolderEntity generatedFolder, Set<String> listDir) {
        List<File> tmpFiles = new ArrayList<>();
        boolean hasError = false;
        try {
        	ProjectEntity currentProject = ProjectController.getInstance().getCurrentProject();
        	File projectScriptFolder = new File(currentProject.getFolderLocation(), SCRIPT_FOLDER);
        	
            // Keeps only the names of selected test case entries. An entry whose name lookup
            // throws becomes "", which matches no script base name in the filter below.
            List<String> selectedObjectNames = selectedObjects.stream()
                    .filter(selectedObject -> selectedObject instanceof TestCaseTreeEntity)
                    .map(selectedObject -> { 
                        try {
                            return ((TestCaseTreeEntity)selectedObject).getObject().getName();
                        } catch (Exception e) {
                            return "";
                        }
                    })
                    .collect(Collectors.toList());
            
            for (String dir : listDir) {
            	File tmpScriptFolder = new File(dir, SCRIPT_FOLDER);
                // Step order per dir: drop unselected scripts, rename Scripts to the generated
                // folder's name, then copy the whole dir into the project's Scripts folder, so the
                // scripts land under Scripts/<generated folder name>.
                filterFilesBySelectedList(selectedObjectNames, tmpScriptFolder);
                Path tmpScriptPath = tmpScriptFolder.toPath();
                tmpScriptPath = Files.move(tmpScriptPath, tmpScriptPath.resolveSibling(generatedFolder.getName()), 
                		StandardCopyOption.REPLACE_EXISTING);
                
                FileUtils.copyDirectory(new File(dir), projectScriptFolder);
                
                // Remembers the renamed folder, not the original dir, so cleanup deletes only what
                // was moved.
                tmpFiles.add(tmpScriptPath.toFile());
            }
            
            for (Object selectedObject : selectedObjects) {
            	TestCaseTreeEntity treeEntity;
            	if (selectedObject instanceof TestCaseTreeEntity && 
            			(treeEntity = (TestCaseTreeEntity) selectedObject) == (TestCaseTreeEntity) selectedObject
            			) {
            		// One saved test case per selected entry, created in generatedFolder under the
            		// entry's name and tagged "AI-GEN" like the preview entries.
            		TestCaseEntity tc = TestCaseController.getInstance().newTestCase(generatedFolder, treeEntity.getObject().getName());
            		tc.setTag("AI-GEN");
                    GroovyUtil.loadScriptContentIntoTestCase(tc);
            	}
            }
            
            // Asks the explorer to refresh so the new test cases appear.
            EventBrokerSingleton.getInstance().getEventBroker().send("EXPLORER/REFRESH", null);
            
            return true;
        } catch (Exception e) {
            LoggerSingleton.logError(e);
            hasError = true;
            return false;
        } finally {
            // Temporary folders are deleted only after a full success; after a failure they stay
            // on disk.
            if (!hasError) {
            	cleanUpTmpFiles(tmpFiles);
            }
        }
    }
    
    private void cleanUpTmpFiles(List<File> tmpFiles) {
        try {
            for (File file : tmpFiles) {
                FileUtils.deleteDirectory(file);
            }
        } catch (Exception e) {
            LoggerSingleton.logError(e);
        }
    }
    
    /**
     * Delete all scripts in folder which name is not in <code> filterName</code>.
     * 
     * @param filterName scripts to remain
     * @param folder to delete files in
     * @throws IOException
     */
    private void filterFilesBySelectedList(List<String> filterName, File folder) throws IOException {
    	Set<File> filesInFolder = listFiles(folder.getAbsolutePath());
    	for (File file : filesInFolder) {
    		// Compares base names, so "Login.groovy" is kept when "Login" is selected.
    		// deleteQuietly also removes subfolders and ignores deletion failures.
    		if (!filterName.contains(FilenameUtils.getBaseName(file.getName()))) {
    			FileUtils.deleteQuietly(file);
    		}
    	}
    }
    
    /**
     * Returns the moved file, or null when the file is null or missing, newName is null, or the
     * move throws. An existing sibling named newName is overwritten.
     */
    public File renameFile(File file, String newName) {
    	if (file == null || !file.exists() || newName == null) {
    		return null;
    	}
    	
    	try {
	    	Path filePath = file.toPath();
	    	return Files.move(filePath, filePath.resolveSibling(newName), StandardCopyOption.REPLACE_EXISTING).toFile();
    	} catch (IOException e) {
    		LoggerSingleton.logError(e);
    		return null;
    	}
    }
    
    public void searchAndRenameFile(Set<String> listDir, String oldName, String newName) {
    	try {
			for (String dir : listDir) {
			    File tmpScriptFolder = new File(dir, SCRIPT_FOLDER);
			    
			    // Matches the full file name, extension included, so oldName must be, for example,
			    // "Login.groovy" rather than "Login". The rename result is not used, and an
			    // IOException while listing one dir skips the remaining dirs.
			    listFiles(tmpScriptFolder.getAbsolutePath()).stream()
			    	.filter(file -> file.getName().equals(oldName))
			    	.forEach(file -> renameFile(file, newName));
			}
    	} catch (IOException e) {
    		LoggerSingleton.logError(e);
    	}
    }
    
    public void increaseNumberOfRenamedFile() {
    	numOfRenamedFile++;
    }
}
