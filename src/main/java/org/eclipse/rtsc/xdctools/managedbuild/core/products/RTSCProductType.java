/*
 * Defines one kind of RTSC product and recognizes its install folders by name. The constructor
 * canonicalizes the root macro, or generates one from the id, and the repo macro, and it treats a
 * blank folder prefix as none. readToolProperties parses the version that follows the prefix in a
 * folder name, applies the SYS/BIOS versus DSP/BIOS split at version 6.00, and stores the version
 * and prefix in ToolProperties tagged with this class. testForRecognizedToolVersion reads those
 * properties back and accepts only ones carrying this type's prefix. The deprecated macro-name
 * setters canonicalize their input and drop names equal to the current ones.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core.products;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.tools.AToolType;
import com.ti.common.project.core.variables.ProductPathVariableResolver;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * NOTE: Folder prefix can be null for product types that
 * cannot be automatically discovered through folder names.
 */
public class RTSCProductType
extends AToolType
implements IProductType
{
	public static final String ID_XDC             = "com.ti.rtsc.XDCtools";
	public static final String ID_DSPBIOS         = "com.ti.rtsc.DSPBIOS";
	public static final String ID_SYSBIOS         = "com.ti.rtsc.SYSBIOS";
	/**
	 * This single threshold separates the two BIOS types: SYSBIOS folders must be at least this
	 * version, and DSPBIOS folders must be older.
	 */
	public static final Version MIN_SYSBIOS_VERSION = Version.parse("6.00");
	
	
	/**
	 * Carries the folder prefix inside a serializable ToolProperties. adapt returns null for
	 * properties that another class created.
	 */
	private static class RTSCToolProperties
	{
		private static final String PROP__FOLDER_PREFIX = "folderPrefix"; //$NON-NLS-1$
		
		public final ToolProperties serializable;
		
		public final String folderPrefix;
		
		
		public static RTSCToolProperties adapt(ToolProperties serializable)
		{
			return (serializable.wasCreatedBy(RTSCProductType.class)) ? new RTSCToolProperties(serializable) : null;
		}
		
		public RTSCToolProperties(String version, String folderPrefix)
		{
			this.serializable = new ToolProperties(version, RTSCProductType.class);
			
			this.folderPrefix = folderPrefix;
			this.serializable.set(PROP__FOLDER_PREFIX, folderPrefix);
		}
		
		private RTSCToolProperties(ToolProperties serializable)
		{
			this.serializable = serializable;
			
			this.folderPrefix = serializable.get(PROP__FOLDER_PREFIX);
		}
	}
	
	
	private final String folderPrefix;
	private final String repoMacroName;
	private final boolean requiresExplicitDefinition;
	
	private Set<String> deprecatedRootMacroNames;
	private Set<String> deprecatedRepoMacroNames;
	
	
	/**
	 * @param id
	 * @param name
	 * @param folderPrefix if it is <code>null</code> then the tool cannot be automatically discovered through folder locations.
	 */
	public RTSCProductType(String id, String name, String folderPrefix, String rootMacroName, String repoMacroName, boolean requiresExplicitDefinition)
	{
		super(
			id,
			name,
			(rootMacroName != null) 
				? ProductPathVariableResolver.canonicalizeVariableName(rootMacroName) 
				: ProductPathVariableResolver.generateDefaultRootMacroName(id));
		
		// An all-blank prefix is stored as null, so readToolProperties rejects every folder
		// instead of matching on whitespace.
		if (folderPrefix != null && folderPrefix.trim().isEmpty()) { 
			folderPrefix = null;
		}
		
		this.folderPrefix = folderPrefix;
		this.repoMacroName = ProductPathVariableResolver.canonicalizeVariableName(repoMacroName, this);
		this.requiresExplicitDefinition = requiresExplicitDefinition;
		
	}
	
	
	/**
	 * If the folder prefix is <code>null</code> then we cannot 
	 * discover product install locations without explicit search 
	 * paths.
	 *   
	 * @return May be <code>null</code>.
	 */
	public String getFolderPrefix()
	{
		return this.folderPrefix;
	}
	
	
	public String getRepoMacroName()
	{
		return this.repoMacroName;
	}
	
	
	public boolean requiresExplicitDefinition()
	{
		return this.requiresExplicitDefinition;
	}
	
	
	/**
	 * Each name is canonicalized, and any that equals the current root macro is dropped so it
	 * never maps to itself. Passing null clears the set, and the getter then reads it back as
	 * empty.
	 */
	public void setDeprecatedRootMacroNames(Set<String> names)
	{
		if (names != null) {
			Set<String> set = new LinkedHashSet<String>();
			for (String name : names) {
				String canonicalizedName = ProductPathVariableResolver.canonicalizeVariableName(name);
				if (!canonicalizedName.equals(getRootMacroName())) {
					set.add(canonicalizedName);
				}
			}
			this.deprecatedRootMacroNames = Collections.unmodifiableSet(set);
		} else {
			this.deprecatedRootMacroNames = null;
		}
	}
	
	
	/**
	 * Null is replaced by an empty set on first read, so callers never see null.
	 */
	public Set<String> getDeprecatedRootMacroNames()
	{
		if (this.deprecatedRootMacroNames == null) {
			this.deprecatedRootMacroNames = Collections.emptySet();
		}
		return this.deprecatedRootMacroNames;
	}
	
	/**
	 * Works like setDeprecatedRootMacroNames, but canonicalizes in this type's context and
	 * compares against the repo macro.
	 */
	public void setDeprecatedRepoMacroNames(Set<String> names)
	{
		if (names != null) {
			Set<String> set = new LinkedHashSet<String>();
			for (String name : names) {
				String canonicalizedName = ProductPathVariableResolver.canonicalizeVariableName(name, this);
				if (!canonicalizedName.equals(getRepoMacroName())) {
					set.add(canonicalizedName);
				}
			}
			this.deprecatedRepoMacroNames = Collections.unmodifiableSet(set);
		} else {
			this.deprecatedRepoMacroNames = null;
		}
	}
	
	
	public Set<String> getDeprecatedRepoMacroNames()
	{
		if (this.deprecatedRepoMacroNames == null) {
			this.deprecatedRepoMacroNames = Collections.emptySet();
		}
		return this.deprecatedRepoMacroNames;
	}
	
	
	public void setContributingProductVersion(Version version)
	{
		
	}
	
	public Version getContributingProductVersion()
	{
		return Version.ZERO;
	}
	
	
	public void setLegacyIds(Set<String> ids)
	{
		
	}
	
	public Set<String> getLegacyIds()
	{
		return Collections.emptySet();
	}
	
	
	public ToolProperties readToolProperties(File toolDirectory)
	{
		// A type with no prefix cannot be found from folder names.
		if (this.folderPrefix == null) { return null; }
		
		Version version = null;
		String folderName = toolDirectory.getName();
		// With prefix "bios_" and folder "bios_6.00", the text "6.00" is parsed. A folder without
		// the prefix leaves the version null and is rejected.
		if (folderName != null && folderName.startsWith(this.folderPrefix)) {
			version = Version.parse(folderName.substring(this.folderPrefix.length()));
		}
		
		if (version == null || version == Version.ZERO) { 
			return null;
		} 
		
		// For example, version 5.41 is rejected for SYSBIOS and accepted for DSPBIOS, while 6.00
		// is the reverse.
		if (this.id.equals(ID_SYSBIOS) && version.isOlderThan(MIN_SYSBIOS_VERSION)) { 
			return null;
		} else {
			if (this.id.equals(ID_DSPBIOS) && !version.isOlderThan(MIN_SYSBIOS_VERSION)) { 
				return null;
			}
		}
		
		// Only the serializable part is returned. testForRecognizedToolVersion later re-adapts it.
		return new RTSCToolProperties(version.toString(), this.folderPrefix).serializable;
	}
	
	
	public Version testForRecognizedToolVersion(ToolProperties toolProperties)
	{
		// Properties created by another class are rejected. The prefix must then also match, so
		// two RTSC types with different prefixes never claim each other's folders.
		RTSCToolProperties rtscToolProperties = RTSCToolProperties.adapt(toolProperties);
		if (rtscToolProperties == null) { return null; }
		
		if (!rtscToolProperties.folderPrefix.equals(this.folderPrefix)) { 
			return null;
		}
		
		return Version.parse(toolProperties.version);
	}
	
	
}
