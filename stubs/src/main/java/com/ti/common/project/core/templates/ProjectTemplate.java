package com.ti.common.project.core.templates;

import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.products.ProductReference;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * Host stand-in: a project template with string properties, an output type and the products it
 * uses; it declares no files, variables, tools or build options.
 */
public class ProjectTemplate implements IProjectTemplate {
	private final String id;
	private final String name;
	private OutputType outputType;
	private final Map<String, String> properties;
	private final Set<ProductReference> products;

	public ProjectTemplate(String id, String name) {
		this.id = id;
		this.name = name;
		this.properties = new LinkedHashMap<String, String>();
		this.products = new LinkedHashSet<ProductReference>();
	}

	/** A view of the same template. */
	protected ProjectTemplate(ProjectTemplate template) {
		this.id = template.id;
		this.name = template.name;
		this.outputType = template.outputType;
		this.properties = template.properties;
		this.products = template.products;
	}

	public void setOutputType(OutputType outputType) {
		this.outputType = outputType;
	}

	/** A null value removes the property. */
	public void setProperty(String name, String value) {
		if (value == null) {
			properties.remove(name);
		}
		else {
			properties.put(name, value);
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public Bundle getContributingBundle() {
		return null;
	}

	@Override
	public boolean isFragment() {
		return false;
	}

	@Override
	public OutputType getOutputType() {
		return outputType;
	}

	@Override
	public Set<String> getConfigurationNames() {
		return Collections.emptySet();
	}

	@Override
	public Set<ConfigurationData> getConfigurations() {
		return Collections.emptySet();
	}

	@Override
	public Set<String> getRequiredVariables() {
		return Collections.emptySet();
	}

	/** @return the products that the template uses; the set can be added to */
	@Override
	public Set<ProductReference> getProducts() {
		return products;
	}

	@Override
	public FileData getLinkerCommandFile() {
		return null;
	}

	@Override
	public FileData getRuntimeSupportLibrary() {
		return null;
	}

	@Override
	public String getCompilerBuildOptions() {
		return null;
	}

	@Override
	public String getCompilerBuildOptions_c() {
		return null;
	}

	@Override
	public String getCompilerBuildOptions_cpp() {
		return null;
	}

	@Override
	public String getCompilerBuildOptions_asm() {
		return null;
	}

	@Override
	public String getLinkerBuildOptions() {
		return null;
	}

	@Override
	public String getArchiverBuildOptions() {
		return null;
	}

	@Override
	public String getSysConfigBuildOptions() {
		return null;
	}

	@Override
	public String getOptiShareBuildOptions() {
		return null;
	}

	@Override
	public String getOptiShareLinkerBuildOptions() {
		return null;
	}

	@Override
	public String getOptiShareOptimizedOutputPattern() {
		return null;
	}

	@Override
	public String getOptiShareOptimizedLinkInfoPattern() {
		return null;
	}

	@Override
	public String getHexBuildOptions() {
		return null;
	}

	@Override
	public String getObjcopyBuildOptions() {
		return null;
	}

	@Override
	public boolean getEnableSysConfigTool() {
		return false;
	}

	@Override
	public boolean getEnableOptiShareTool() {
		return false;
	}

	@Override
	public boolean getEnableHexTool() {
		return false;
	}

	@Override
	public boolean getEnableObjcopyTool() {
		return false;
	}

	@Override
	public String getPreBuildStep() {
		return null;
	}

	@Override
	public String getPostBuildStep() {
		return null;
	}

	@Override
	public Set<String> getDeclaredImports() {
		return Collections.emptySet();
	}

	@Override
	public Map<String, String> getDefinedExports() {
		return Collections.emptyMap();
	}

	@Override
	public Set<FileData> getFiles() {
		return Collections.emptySet();
	}

	@Override
	public Set<PathVariableData> getPathVariables() {
		return Collections.emptySet();
	}

	@Override
	public Set<BuildVariableData> getBuildVariables() {
		return Collections.emptySet();
	}

	@Override
	public Set<EnvVariableData> getEnvVariables() {
		return Collections.emptySet();
	}

	@Override
	public Set<CustomToolData> getCustomPostBuildTools() {
		return Collections.emptySet();
	}

	@Override
	public String getProperty(String name) {
		return getRawProperty(name);
	}

	@Override
	public String getRawProperty(String name) {
		return properties.get(name);
	}

	@Override
	public Map<String, String> getRawProperties() {
		return Collections.unmodifiableMap(properties);
	}

	@Override
	public Set<String> getParentGroups() {
		return Collections.emptySet();
	}

	@Override
	public IProjectInitializer getInitializer() {
		return null;
	}
}
