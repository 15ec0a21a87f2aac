package com.evvania.katalon.controller;

import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens and closes projects and keeps the one open now.
 */
public class ProjectController {

    private static final ProjectController INSTANCE = new ProjectController();

    private volatile ProjectEntity currentProject;

    private volatile boolean runningInBackground;

    private ProjectController() {
    }

    public static ProjectController getInstance() {
        return INSTANCE;
    }

    public ProjectEntity getCurrentProject() {
        return currentProject;
    }

    /**
     * The project file of a path: the path itself when it is a project file, else the project file in the folder
     * it names; null when there is none.
     */
    public File getProjectFile(String projectPath) {
        File path = new File(projectPath).getAbsoluteFile();
        if (path.isFile()) {
            return path.getName().endsWith(ProjectEntity.FILE_EXTENSION) ? path : null;
        }
        File[] projectFiles = path.listFiles(file -> file.isFile()
                && file.getName().endsWith(ProjectEntity.FILE_EXTENSION));
        return projectFiles == null || projectFiles.length == 0 ? null : projectFiles[0];
    }

    /**
     * Opens the project of the path (a project folder or its project file); it becomes the current project.
     */
    public ProjectEntity openProject(String projectPath) throws FileNotFoundException {
        File projectFile = getProjectFile(projectPath);
        if (projectFile == null) {
            throw new FileNotFoundException("No project file (*" + ProjectEntity.FILE_EXTENSION + ") at " + projectPath);
        }
        ProjectEntity project = new ProjectEntity();
        String fileName = projectFile.getName();
        project.setName(fileName.substring(0, fileName.length() - ProjectEntity.FILE_EXTENSION.length()));
        project.setFolderLocation(projectFile.getParentFile().getAbsolutePath());
        currentProject = project;
        return project;
    }

    public void closeProject() {
        currentProject = null;
    }

    /**
     * Whether a job on the project runs hidden in the background, such as a test case generation.
     */
    public void setRunningInBackground(boolean runningInBackground) {
        this.runningInBackground = runningInBackground;
    }
}
