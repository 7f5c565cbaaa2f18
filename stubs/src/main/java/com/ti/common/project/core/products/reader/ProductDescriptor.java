package com.ti.common.project.core.products.reader;

import com.ti.common.core.XTIPath;
import com.ti.common.project.core.Version;

/**
 * Host stand-in: what the host knows of a product before it is used: its type, version, folder,
 * how it was found and whether it is ready.
 */
public class ProductDescriptor {

	/** How the product was found. */
	public enum Style { DECLARED, P2 }

	public enum Status { READY, DISCOVERED }

	public final String id;
	public final String name;
	public final Version version;
	public final XTIPath location;
	public final Style style;
	public final Status status;

	public ProductDescriptor(String id, String name, Version version, XTIPath location, Style style, Status status) {
		this.id = id;
		this.name = name;
		this.version = version;
		this.location = location;
		this.style = style;
		this.status = status;
	}
}
