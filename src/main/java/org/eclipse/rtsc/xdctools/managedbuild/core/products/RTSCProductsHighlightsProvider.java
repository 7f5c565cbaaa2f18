/*
 * Declares an empty public class with no fields or methods.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core.products;

public class RTSCProductsHighlightsProvider {
}
