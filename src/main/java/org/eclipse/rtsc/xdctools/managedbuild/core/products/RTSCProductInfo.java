package org.eclipse.rtsc.xdctools.managedbuild.core.products;

/**
 * Describes characteristics of an RTSC product.
 */
public class RTSCProductInfo {

	/**
	 * True if the product contains one or more platforms.
	 */
	public final boolean containsPlatforms;

	/**
	 * @param containsPlatforms	true if the product contains one or more platforms
	 */
	public RTSCProductInfo(boolean containsPlatforms) {
		// Final, so a product's platform flag cannot change after construction.
		this.containsPlatforms = containsPlatforms;
	}
}
