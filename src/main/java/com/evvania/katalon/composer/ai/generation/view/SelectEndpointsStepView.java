/*
 * Declares a class with no fields or methods of its own, only the default constructor.
 */
package com.evvania.katalon.composer.ai.generation.view;

public class SelectEndpointsStepView {
}
