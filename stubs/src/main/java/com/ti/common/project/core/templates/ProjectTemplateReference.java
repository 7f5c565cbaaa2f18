package com.ti.common.project.core.templates;

import com.ti.common.project.core.initializer.ProjectAttributes;

/**
 * Host stand-in: a template as it is used for one new project; its properties resolve their
 * macros against the project's attributes.
 */
public class ProjectTemplateReference extends ProjectTemplate {
	protected final ProjectAttributes context;

	public ProjectTemplateReference(ProjectTemplate template, ProjectAttributes context) {
		super(template);
		this.context = context;
	}

	public ProjectTemplateReference(ProjectTemplateReference reference) {
		this(reference, reference.context);
	}

	@Override
	public String getProperty(String name) {
		return context.resolveMacros(getRawProperty(name));
	}
}
