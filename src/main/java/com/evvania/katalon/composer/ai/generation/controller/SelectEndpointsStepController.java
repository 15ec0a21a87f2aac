/*
 * Declares a controller class with no fields or methods.
 */
package com.evvania.katalon.composer.ai.generation.controller;

public class SelectEndpointsStepController {
}
