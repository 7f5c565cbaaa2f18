/*
 * Describes one installed RTSC product at a given version and location and answers the build
 * system's queries about it. The constructor wraps the descriptor in an RTSCProduct adapter and
 * asks the definition's delegate factory for version-specific configuration delegates.
 * Package-private add and set methods accumulate build settings; public getters return
 * unmodifiable views. Several collections are built lazily on first read: repositories from the
 * RTSC server, resources from a "resources" subfolder, and export locations from product
 * discovery. The macro-name getters canonicalize fixed names for this product, and
 * getContributedMacroNames combines them with export and deprecated names.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core.products;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.build.IConfigurationBuildMacroSupplierDelegate;
import com.ti.common.project.core.internal.initializer.AConfigurationInitializerDelegate;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.tools.AToolDescriptor;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.core.variables.ProductPathVariableResolver;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.osgi.util.NLS;
import org.eclipse.rtsc.project.core.IVersionedDelegateFactory;
import org.eclipse.rtsc.project.core.RTSCProjectCoreMessages;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;

public class RTSCProductDescriptor 
extends AToolDescriptor
implements IProduct
{
	
	/**
	 * Extra facts fixed at construction; at present it only records whether the product ships
	 * platforms.
	 */
	public static class ProductInfo
	{
		public final boolean containsPlatforms;
		
		public ProductInfo(boolean containsPlatforms)
		{
			this.containsPlatforms = containsPlatforms;
		}
	}
	
	
	
	private final ProductInfo productInfo;
	private final RTSCProduct adapter;
	
	/**
	 * Both delegates are made for this descriptor's version and stay null when the definition has
	 * no delegate factory.
	 */
	private AConfigurationInitializerDelegate configurationInitializerDelegate;
	private IConfigurationBuildMacroSupplierDelegate configurationBuildMacroSupplierDelegate;
	
	/**
	 * Starts false and can only be switched on, through setRequresInstallation.
	 */
	private boolean requiresInstallation;
	/**
	 * Null until getPackageRepositoryLocations first runs, then cached as absolute paths under the
	 * product location.
	 */
	private Set<IPath> repositories;
	private Set<IPath> resourceLocations;
	private Set<String> compilerIncludePath;
	private Set<String> compilerSymbols;
	private Set<String> linkerLibraryPath;
	private Set<String> linkerLibraries;
	/**
	 * Stays null unless setSysConfigManifest is called, and getSysConfigManifest returns it
	 * unchanged.
	 */
	private IPath sysConfigManifest;
	/**
	 * Keys are canonicalized macro names. Null means nothing was added yet, and the first read
	 * then fills it by discovery.
	 */
	private Map<String,IPath> exportLocations;
	/**
	 * Holds only deprecated names that do not collide with a current export name.
	 */
	private Map<String,IPath> deprecatedExportLocations;
	
	
	protected RTSCProductDescriptor(Version version, IPath location, RTSCProductDefinition productDefinition, ProductInfo productInfo)
	{
		super(version, location, productDefinition);
		this.productInfo = productInfo;
		this.adapter = RTSCProduct.adapt(this);
		
		// When there is no factory, both delegate getters return null.
		IVersionedDelegateFactory delegateFactory = productDefinition.getDelegateFactory();
		if (delegateFactory != null) {
			configurationInitializerDelegate = delegateFactory.createConfigurationInitializerDelegate(version);
			configurationBuildMacroSupplierDelegate = delegateFactory.createConfigurationBuildMacroSupplierDelegate(version);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public RTSCProductType getType()
	{
		return getDefinition().getType();
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public RTSCProductDefinition getDefinition()
	{
		return (RTSCProductDefinition) super.getDefinition();
	}
	
	
	void setRequresInstallation()
	{
		this.requiresInstallation = true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean requiresInstallation()
	{
		return this.requiresInstallation;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean containsPlatforms()
	{
		// A null productInfo counts as having no platforms.
		if (this.productInfo != null && this.productInfo.containsPlatforms) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	   * {@inheritDoc}
	   */
	  public AConfigurationInitializerDelegate getConfigurationInitializerDelegate()
	  {
	    return this.configurationInitializerDelegate;
	  }

	  /**
	   * {@inheritDoc}
	   */
	  public IConfigurationBuildMacroSupplierDelegate getConfigurationBuildMacroSupplierDelegate()
	  {
	    return this.configurationBuildMacroSupplierDelegate;
	  }
	
	/**
	 * {@inheritDoc}
	 */
	public Set<IPath> getPackageRepositoryLocations() 
	{
		// This runs once per descriptor. The server lists repository folders relative to the
		// product location, and each is appended, so location /opt/p with "packages" yields
		// /opt/p/packages. A null list caches an empty set, and the server is not asked again.
		if (this.repositories == null) {
			this.repositories = new LinkedHashSet<IPath>();
			
			List<IPath> repositorySubfolderPaths = RTSCManagedBuildCorePlugin.getDefault().getRTSCServer().getPackageRepositories(getLocation());
			
			if (repositorySubfolderPaths != null) {
				for (IPath repositoryFolder : repositorySubfolderPaths) {
					this.repositories.add(getLocation().append(repositoryFolder));
				}
			}
		}
		
		return Collections.unmodifiableSet(this.repositories);
	}
	
	
	public Set<String> getPortablePackageRepositoryLocations()
	{
		return getPortablePackageRepositoryLocations(false);
	}
	
	/**
	 * With expanded false and a repo macro defined on the type, the result is a single macro
	 * reference. Otherwise each repository is rewritten as a path portable for this product, in
	 * repository order.
	 */
	public Set<String> getPortablePackageRepositoryLocations(boolean expanded)
	{
		final String repoMacroName = getDefinition().getType().getRepoMacroName();
		if (repoMacroName != null && !expanded) { 
			return Collections.singleton(CTIProjectCoreUtils.createMacroRef(repoMacroName));
		} else {
			final Set<String> portableRepositories = new LinkedHashSet<String>();
			for (IPath repository : getPackageRepositoryLocations()) {
				portableRepositories.add(ProductDiscoveryManager.toPortablePath(repository, this).toString());
			}
			return Collections.unmodifiableSet(portableRepositories);
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public Set<IPath> getToolLocations()
	{
		return Collections.emptySet();
	}
	
	
	/**
	 * Entries are separated by ";", trimmed, and blanks are dropped. For example, "a; ;b;a" adds a
	 * and b once each, in first-seen order. The other add methods parse input the same way.
	 */
	void addCompilerIncludePath(String encodedValue)
	{
		if (this.compilerIncludePath == null) {
			this.compilerIncludePath = new LinkedHashSet<String>();
		}
		
		for (String entry : encodedValue.split(";")) {
			entry = entry.trim();
			if (!entry.isEmpty()) {
				this.compilerIncludePath.add(entry);
			}
		}
	}
	
	public Set<String> getCompilerIncludePath()
	{
		// A read before any add stores an immutable empty set, so adds are expected to come before
		// the first read.
		if (this.compilerIncludePath == null) {
			this.compilerIncludePath = Collections.emptySet();
		}
		return Collections.unmodifiableSet(this.compilerIncludePath);
	}
	
	public String getCompilerIncludePathMacroName()
	{
		// The fixed base name is canonicalized for this product. The other macro-name getters
		// follow the same pattern with their own base names.
		return ProductPathVariableResolver.canonicalizeVariableName("INCLUDE_PATH", this);
	}
	
	
	
	
	void addLinkerLibraryPath(String encodedValue)
	{
		if (this.linkerLibraryPath == null) {
			this.linkerLibraryPath = new LinkedHashSet<String>();
		}
		
		for (String entry : encodedValue.split(";")) {
			entry = entry.trim();
			if (!entry.isEmpty()) {
				this.linkerLibraryPath.add(entry);
			}
		}
	}
	
	public Set<String> getLinkerLibraryPath()
	{
		if (this.linkerLibraryPath == null) {
			this.linkerLibraryPath = Collections.emptySet();
		}
		return Collections.unmodifiableSet(this.linkerLibraryPath);
	}
	
	public String getLinkerLibraryPathMacroName()
	{
		return ProductPathVariableResolver.canonicalizeVariableName("LIBRARY_PATH", this);
	}
	
	
	
	
	
	
	
	void addLinkerLibraries(String encodedValue)
	{
		if (this.linkerLibraries == null) {
			this.linkerLibraries = new LinkedHashSet<String>();
		}
		
		for (String entry : encodedValue.split(";")) {
			entry = entry.trim();
			if (!entry.isEmpty()) {
				this.linkerLibraries.add(entry);
			}
		}
	}
	
	public Set<String> getLinkerLibraries()
	{
		if (this.linkerLibraries == null) {
			this.linkerLibraries = Collections.emptySet();
		}
		return Collections.unmodifiableSet(this.linkerLibraries);
	}
	
	public String getLinkerLibrariesMacroName()
	{
		return ProductPathVariableResolver.canonicalizeVariableName("LIBRARIES", this);
	}
	
	
	
	
	
	void addCompilerSymbols(String encodedValue)
	{
		if (this.compilerSymbols == null) {
			this.compilerSymbols = new LinkedHashSet<String>();
		}
		
		for (String entry : encodedValue.split(";")) {
			entry = entry.trim();
			if (!entry.isEmpty()) {
				this.compilerSymbols.add(entry);
			}
		}
	}
	
	public Set<String> getCompilerSymbols()
	{
		if (this.compilerSymbols == null) {
			this.compilerSymbols = Collections.emptySet();
		}
		return Collections.unmodifiableSet(this.compilerSymbols);
	}
	
	public String getCompilerSymbolsMacroName()
	{
		return ProductPathVariableResolver.canonicalizeVariableName("SYMBOLS", this);
	}
	
	
	
	
	
	
	
	
	void setSysConfigManifest(IPath value)
	{
		this.sysConfigManifest = value;
	}
	
	public IPath getSysConfigManifest()
	{
		return this.sysConfigManifest;
	}
	
	public String getSysConfigManifestMacroName()
	{
		return ProductPathVariableResolver.canonicalizeVariableName("SYSCONFIG_MANIFEST", this);
	}
	
	
	
	
	
	
	
	
	
	void addResourceLocation(IPath location)
	{
		if (this.resourceLocations == null) {
			this.resourceLocations = new LinkedHashSet<IPath>();
		}
		this.resourceLocations.add(location);
	}
	
	/**
	 * The "resources" folder is probed only when nothing has been added yet. If
	 * addResourceLocation ran first, only the added paths are returned.
	 */
	public Set<IPath> getResourceLocations()
	{
		if (this.resourceLocations == null) {
			this.resourceLocations = new LinkedHashSet<IPath>();
			
			IPath resourcesDirPath = getLocation().append("resources");
			if (resourcesDirPath.toFile().isDirectory()) {
				addResourceLocation(resourcesDirPath);
			}
		}
		return Collections.unmodifiableSet(this.resourceLocations);
	}
	
	
	
	
	
	
	/**
	 * {@inheritDoc}
	 */
	public Set<IPath> getSourceLookupPath()
	{
		return Collections.emptySet();
	}
	

	
	
	
	

	void addExportLocation(String macroName, IPath location)
	{
		if (this.exportLocations == null) {
			this.exportLocations = new LinkedHashMap<String,IPath>();
		}
		// Keys go through the same canonicalization as the lookups. Adding the same name again
		// replaces its path.
		this.exportLocations.put( ProductPathVariableResolver.canonicalizeVariableName(macroName, this, true), location );
	}
	
	
	public Map<String,IPath> getExportLocations()
	{
		if (this.exportLocations == null) {
			// Discovery runs only when no export was added before the first read, and its result
			// is then cached.
			this.exportLocations = ProductDiscoveryManager.discoverProductExportLocations(this);
		}
		return Collections.unmodifiableMap(this.exportLocations);
	}
	
	
	void addDeprecatedExportLocation(String macroName, IPath location)
	{
		if (this.deprecatedExportLocations == null) {
			this.deprecatedExportLocations = new LinkedHashMap<String,IPath>();
		}
		String canonicalizedName = ProductPathVariableResolver.canonicalizeVariableName(macroName, this, true);
		// This lookup may trigger export discovery. A name that is already a current export is
		// skipped, so a name never appears as both current and deprecated.
		if (!getExportLocations().containsKey(canonicalizedName)) {
			this.deprecatedExportLocations.put(canonicalizedName, location);
		}
	}
	
	public Map<String,IPath> getDeprecatedExportLocations()
	{
		if (this.deprecatedExportLocations == null) {
			this.deprecatedExportLocations = Collections.emptyMap();
		}
		return Collections.unmodifiableMap(this.deprecatedExportLocations);
	}
	
	
	
	
	/**
	 * Builds a map from old macro names to current ones: deprecated root names go to the root
	 * macro, deprecated exports go to the current export with the same path, and optionally
	 * deprecated repo names go to the repo macro.
	 */
	public Map<String,String> getDeprecatedVariableMapping(boolean includeBuildVariables)
	{
		Map<String,String> map = new HashMap<String,String>();
		
		for (String deprecatedRootMacroName : getType().getDeprecatedRootMacroNames()) {
			map.put(deprecatedRootMacroName, getType().getRootMacroName());
		}
		
		// Maps path to export name. If two exports share a path, the one iterated last wins.
		Map<IPath,String> reversedExportLocationMap = new HashMap<IPath,String>();
		for (Map.Entry<String,IPath> e : getExportLocations().entrySet()) {
			reversedExportLocationMap.put(e.getValue(), e.getKey());
		}
		
		for (Map.Entry<String,IPath> e : getDeprecatedExportLocations().entrySet()) {
			// A deprecated export whose path no current export uses is mapped to null.
			map.put(e.getKey(), reversedExportLocationMap.get(e.getValue()));
		}
		
		if (includeBuildVariables) {
			for (String deprecatedRepoMacroName : getType().getDeprecatedRepoMacroNames()) {
				map.put(deprecatedRepoMacroName, getType().getRepoMacroName());
			}
		}
		
		return map;
	}
	
	
	
	
	/**
	 * An unordered union of every name this product can define, including deprecated ones with
	 * build variables, so callers can recognize all of them.
	 */
	public Set<String> getContributedMacroNames()
	{
		Set<String> macroNames = new HashSet<String>();
		
		macroNames.add(getType().getRootMacroName());
		macroNames.add(getCompilerIncludePathMacroName());
		macroNames.add(getLinkerLibraryPathMacroName());
		macroNames.add(getLinkerLibrariesMacroName());
		macroNames.add(getCompilerSymbolsMacroName());
		macroNames.add(getSysConfigManifestMacroName());
		
		macroNames.addAll(getExportLocations().keySet());
		macroNames.addAll(getDeprecatedVariableMapping(true).keySet());
		
		macroNames.add(getType().getRepoMacroName());
		
		return macroNames;
	}
	

	
	
	/**
	 * {@inheritDoc}
	 */
	public Map<String,String> getProperties()
	{
		return Collections.emptyMap();
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public List<HelpTocFileDescriptor> getHelpTocFiles()
	{
		// Returns null rather than an empty list, so callers must check for null. getDocsLocations
		// behaves the same way.
		return null;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public List<IPath> getDocsLocations()
	{
		return null;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public Set<ProductReference> getDependencies()
	{
		return Collections.emptySet();
	}
	
	
	@Override
	public String getWarning()
	{
		String warning = super.getWarning();
		if (warning != null) {
			return warning;
		} else {
			// Reached only when the superclass reports no warning. This check may trigger the lazy
			// repository query against the RTSC server.
			if (getPackageRepositoryLocations().isEmpty()) {
				return NLS.bind(RTSCProjectCoreMessages.rtscProductDescriptor_warning_noRepositories, getDefinition().getType().getName(), getVersion());
			} else {
				return null;
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Adapter getAdapter()
	{
		return this.adapter;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public void setAdapter(Adapter adapter)
	{
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public IDetailsProvider getDetailsProvider()
	{
		// The details provider comes from the adapter built in the constructor.
		return this.adapter.doGetDetailsProvider();
	}
	
	
}
