package com.ti.common.project.core.products;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.variables.ProductPathVariableResolver;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

/**
 * Host stand-in: an installed product. A product can carry an adapter that plug-ins use to add
 * their own view of it.
 */
public interface IProduct {

	IProductType getType();

	Version getVersion();

	IPath getLocation();

	Map<String, String> getProperties();

	/** @return a warning about the product, or null */
	String getWarning();

	Adapter getAdapter();

	void setAdapter(Adapter adapter);

	IDetailsProvider getDetailsProvider();

	String getCompilerIncludePathMacroName();

	String getLinkerLibraryPathMacroName();

	String getLinkerLibrariesMacroName();

	String getCompilerSymbolsMacroName();

	String getSysConfigManifestMacroName();

	/** @return folders that the product exports, by macro name */
	Map<String, IPath> getExportLocations();

	/** @return deprecated macro names mapped to the names that replace them */
	Map<String, String> getDeprecatedVariableMapping(boolean includeBuildVariables);

	Set<String> getContributedMacroNames();

	/** A help table of contents of a product. */
	class HelpTocFileDescriptor {
	}

	/** What the host shows of a product. */
	interface IDetailsProvider {

		/** @return labelled parts of the product's folder, in display order */
		Map<String, Object> getFileSystemLayout();

		/** Shows the product's folder. */
		class Default implements IDetailsProvider {
			private final IProduct product;

			public Default(IProduct product) {
				this.product = product;
			}

			@Override
			public Map<String, Object> getFileSystemLayout() {
				Map<String, Object> layout = new LinkedHashMap<String, Object>();
				layout.put("Location", product.getLocation()); //$NON-NLS-1$
				return layout;
			}
		}
	}

	/** A view of a product that hands every query to the product unless it answers itself. */
	abstract class Adapter implements IProduct {
		protected final IProduct delegate;

		protected Adapter(IProduct delegate) {
			this.delegate = delegate;
		}

		@Override
		public IProductType getType() {
			return delegate.getType();
		}

		@Override
		public Version getVersion() {
			return delegate.getVersion();
		}

		@Override
		public IPath getLocation() {
			return delegate.getLocation();
		}

		@Override
		public Map<String, String> getProperties() {
			return delegate.getProperties();
		}

		@Override
		public String getWarning() {
			return delegate.getWarning();
		}

		@Override
		public Adapter getAdapter() {
			return delegate.getAdapter();
		}

		@Override
		public void setAdapter(Adapter adapter) {
			delegate.setAdapter(adapter);
		}

		@Override
		public String getCompilerIncludePathMacroName() {
			return delegate.getCompilerIncludePathMacroName();
		}

		@Override
		public String getLinkerLibraryPathMacroName() {
			return delegate.getLinkerLibraryPathMacroName();
		}

		@Override
		public String getLinkerLibrariesMacroName() {
			return delegate.getLinkerLibrariesMacroName();
		}

		@Override
		public String getCompilerSymbolsMacroName() {
			return delegate.getCompilerSymbolsMacroName();
		}

		@Override
		public String getSysConfigManifestMacroName() {
			return delegate.getSysConfigManifestMacroName();
		}

		@Override
		public Map<String, IPath> getExportLocations() {
			return delegate.getExportLocations();
		}

		@Override
		public Map<String, String> getDeprecatedVariableMapping(boolean includeBuildVariables) {
			return delegate.getDeprecatedVariableMapping(includeBuildVariables);
		}

		@Override
		public final Set<String> getContributedMacroNames() {
			return doGetContributedMacroNames();
		}

		@Override
		public final IDetailsProvider getDetailsProvider() {
			return doGetDetailsProvider();
		}

		protected Set<String> doGetContributedMacroNames() {
			return rootAndExportMacroNames(this);
		}

		protected IDetailsProvider doGetDetailsProvider() {
			return new IDetailsProvider.Default(this);
		}
	}

	/** A product that a manifest in its folder declares. */
	class Impl implements IProduct {
		private final IProductType type;
		private final Version version;
		private final IPath location;
		private final Map<String, String> properties;
		private Map<String, IPath> exportLocations;
		private Adapter adapter;

		public Impl(IProductType type, Version version, IPath location, Map<String, String> properties) {
			this.type = type;
			this.version = version;
			this.location = location;
			this.properties = properties;
		}

		@Override
		public IProductType getType() {
			return type;
		}

		@Override
		public Version getVersion() {
			return version;
		}

		@Override
		public IPath getLocation() {
			return location;
		}

		@Override
		public Map<String, String> getProperties() {
			return Collections.unmodifiableMap(properties);
		}

		@Override
		public String getWarning() {
			return null;
		}

		@Override
		public Adapter getAdapter() {
			return adapter;
		}

		@Override
		public void setAdapter(Adapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public IDetailsProvider getDetailsProvider() {
			return (adapter != null) ? adapter.getDetailsProvider() : new IDetailsProvider.Default(this);
		}

		@Override
		public String getCompilerIncludePathMacroName() {
			return ProductPathVariableResolver.canonicalizeVariableName("INCLUDE_PATH", this); //$NON-NLS-1$
		}

		@Override
		public String getLinkerLibraryPathMacroName() {
			return ProductPathVariableResolver.canonicalizeVariableName("LIBRARY_PATH", this); //$NON-NLS-1$
		}

		@Override
		public String getLinkerLibrariesMacroName() {
			return ProductPathVariableResolver.canonicalizeVariableName("LIBRARIES", this); //$NON-NLS-1$
		}

		@Override
		public String getCompilerSymbolsMacroName() {
			return ProductPathVariableResolver.canonicalizeVariableName("SYMBOLS", this); //$NON-NLS-1$
		}

		@Override
		public String getSysConfigManifestMacroName() {
			return ProductPathVariableResolver.canonicalizeVariableName("SYSCONFIG_MANIFEST", this); //$NON-NLS-1$
		}

		@Override
		public synchronized Map<String, IPath> getExportLocations() {
			if (exportLocations == null) {
				exportLocations = ProductDiscoveryManager.discoverProductExportLocations(this);
			}
			return Collections.unmodifiableMap(exportLocations);
		}

		@Override
		public Map<String, String> getDeprecatedVariableMapping(boolean includeBuildVariables) {
			return Collections.emptyMap();
		}

		@Override
		public Set<String> getContributedMacroNames() {
			return (adapter != null) ? adapter.getContributedMacroNames() : rootAndExportMacroNames(this);
		}
	}

	/** @return the product's root macro name and the names of its exports */
	private static Set<String> rootAndExportMacroNames(IProduct product) {
		Set<String> names = new HashSet<String>(product.getExportLocations().keySet());
		names.add(product.getType().getRootMacroName());
		return names;
	}
}
