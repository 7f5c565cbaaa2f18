/*
 * Holds this plug-in's user-visible strings as public static fields that NLS fills in when the
 * class first loads, taking each value from the properties bundle key with the same name as the
 * field.
 */
package org.eclipse.rtsc.project.core;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized messages.
 */
public class RTSCProjectCoreMessages extends NLS {

	/**
	 * Base name of the properties resource that NLS searches for keys matching each public static
	 * String field name.
	 */
	private static final String BUNDLE_NAME = "org.eclipse.rtsc.project.core.messages";

	public static String rtscProductDescriptor_warning_noRepositories;

	public static String rtscProductDetailsProvider_lbl_repositories;

	public static String extensionSiteDiscoveryManager_task_searchingForSites;
	public static String extensionSiteDiscoveryManager_task_searchingForFeatures;
	public static String extensionSiteDiscoveryManager_task_installingSites;
	public static String extensionSiteDiscoveryManager_task_installingFeatures;
	public static String extensionSiteDiscoveryManager_task_uninstallingSites;
	public static String extensionSiteDiscoveryManager_task_uninstallingFeatures;
	public static String extensionSiteDiscoveryManager_task_reinstallingProducts;
	public static String extensionSiteDiscoveryManager_task_uninstallingDeletedSites;

	public static String extensionSite_warning_legacyProduct;
	public static String extensionSite_error_legacyProduct;
	public static String extensionSite_error_legacyXDCProduct;
	public static String extensionSite_error_noXDCProduct;
	
	static {
		// Runs once when the class is initialized, so the fields are filled before any caller
		// reads them.
		NLS.initializeMessages(BUNDLE_NAME, RTSCProjectCoreMessages.class);
	}
}
