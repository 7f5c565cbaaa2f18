/*
 * Turns a CDT string-list option into a single command-line argument: the option's command
 * followed by one quoted, semicolon-terminated list of macro-resolved items, with path items
 * normalized; parseValue splits such a string back into a list.
 */
package org.eclipse.rtsc.project.core.options;

import com.ti.common.project.core.internal.options.IXOptionCommandGenerator;
import com.ti.common.project.core.internal.options.QuotedOptionCommandGenerator;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.utils.cdtvariables.CdtVariableResolver;
import org.eclipse.cdt.utils.cdtvariables.IVariableSubstitutor;
import org.eclipse.core.runtime.Path;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;

public class SemicolonSeparatedListOptionCommandGenerator extends QuotedOptionCommandGenerator implements IXOptionCommandGenerator {
	@Override
	public String generateCommand(IOption option, IVariableSubstitutor macroSubstitutor) {
		// Only directory or file browse types get path normalization below.
		boolean isPath = option.getBrowseType() == IOption.BROWSE_DIR || option.getBrowseType() == IOption.BROWSE_FILE;

		try {
			// The stored value is unquoted before macro resolution so surrounding quotes are not
			// resolved as part of the list.
			String value = CTIProjectCoreUtils.unquote(option.getBasicStringListValue());

			String[] list = CdtVariableResolver.resolveStringListValues(value, macroSubstitutor, true);
			// No resolved list produces no command at all rather than an empty quoted string.
			if (list == null) {
				return ""; //$NON-NLS-1$
			}

			StringBuilder sb = new StringBuilder();
			for (String item : list) {
				// Blank items are dropped so the output never contains empty segments such as
				// ";;".
				item = item.trim();
				if (item.length() == 0) {
					continue;
				}
				if (isPath) {
					// IPath.toString uses '/' separators, so OS-specific separators are normalized
					// for directory and file options.
					item = Path.fromOSString(CTIProjectCoreUtils.unquote(item)).toString();
				}
				// Every item, including the last, is followed by ';'; e.g. items "a" and "b" give
				// quote("a;b;") appended to the option's command.
				sb.append(CTIProjectCoreUtils.unquote(item)).append(';');
			}

			return option.getCommand() + CTIProjectCoreUtils.quote(sb.toString());
		}
		catch (Exception x) {
			RTSCManagedBuildCorePlugin.log(x);
		}

		return ""; //$NON-NLS-1$
	}

	@Override
	public Object parseValue(IOption option, String value) {
		List<String> parsedValue = new LinkedList<String>();

		// String.split drops trailing empty strings, so "a;b;" becomes [a, b], while an empty
		// segment in the middle is kept.
		for (String token : CTIProjectCoreUtils.unquote(value).split(";")) { //$NON-NLS-1$
			parsedValue.add(token);
		}

		return parsedValue;
	}
}
