/*
 * Declares no fields or methods, so its instances carry no data.
 */
package com.evvania.katalon.api.model;

public class Account {
}
