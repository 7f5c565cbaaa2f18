package com.ti.common.project.core.templates;

import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.products.ProductReference;

import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * Host stand-in: a template that new projects are created from.
 */
public interface IProjectTemplate {

	/** A build configuration that the template declares. */
	class ConfigurationData {
	}

	/** A file that the template declares. */
	class FileData {
	}

	/** A path variable that the template declares. */
	class PathVariableData {
	}

	/** A build variable that the template declares. */
	class BuildVariableData {
	}

	/** An environment variable that the template declares. */
	class EnvVariableData {
	}

	/** A post-build tool that the template declares. */
	class CustomToolData {
	}

	String getId();

	String getName();

	String getDescription();

	Bundle getContributingBundle();

	boolean isFragment();

	OutputType getOutputType();

	Set<String> getConfigurationNames();

	Set<ConfigurationData> getConfigurations();

	Set<String> getRequiredVariables();

	Set<ProductReference> getProducts();

	FileData getLinkerCommandFile();

	FileData getRuntimeSupportLibrary();

	String getCompilerBuildOptions();

	String getCompilerBuildOptions_c();

	String getCompilerBuildOptions_cpp();

	String getCompilerBuildOptions_asm();

	String getLinkerBuildOptions();

	String getArchiverBuildOptions();

	String getSysConfigBuildOptions();

	String getOptiShareBuildOptions();

	String getOptiShareLinkerBuildOptions();

	String getOptiShareOptimizedOutputPattern();

	String getOptiShareOptimizedLinkInfoPattern();

	String getHexBuildOptions();

	String getObjcopyBuildOptions();

	boolean getEnableSysConfigTool();

	boolean getEnableOptiShareTool();

	boolean getEnableHexTool();

	boolean getEnableObjcopyTool();

	String getPreBuildStep();

	String getPostBuildStep();

	Set<String> getDeclaredImports();

	Map<String, String> getDefinedExports();

	Set<FileData> getFiles();

	Set<PathVariableData> getPathVariables();

	Set<BuildVariableData> getBuildVariables();

	Set<EnvVariableData> getEnvVariables();

	Set<CustomToolData> getCustomPostBuildTools();

	/** @return the property with its macros resolved for the project, or null */
	String getProperty(String name);

	String getRawProperty(String name);

	Map<String, String> getRawProperties();

	Set<String> getParentGroups();

	IProjectInitializer getInitializer();
}
