package com.evvania.katalon.session.core.services;

import com.evvania.katalon.session.core.model.AdministrationManagedKsSetting;
import com.evvania.katalon.session.core.model.AiConfigPolicy;
import com.evvania.katalon.session.core.model.Session;

/**
 * The signed-in session as the studio's screens and services see it, with the policies of its organization.
 */
public interface ISessionController {

    Session getSession();

    AiConfigPolicy getAiConfigPolicy();

    AdministrationManagedKsSetting getAdministrationManagedKsSetting();
}
