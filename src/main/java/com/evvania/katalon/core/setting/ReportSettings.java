package com.evvania.katalon.core.setting;

/**
 * The report settings of a project, handed to the report writers.
 */
public class ReportSettings {
}
