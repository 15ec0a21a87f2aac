package com.evvania.katalon.entity.file;

/**
 * An entity kept as a file of a project.
 */
public interface IFileEntity {
}
