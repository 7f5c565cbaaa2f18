/*
 * Loads a JSON array of target entries, building each entry's target name from its packageName,
 * baseTargetName and elf fields, while the remaining fields, with any "Pattern" suffix stripped
 * and deviceName renamed to device, become regular expressions. getTarget turns ProjectAttributes
 * into a query map and returns the first entry, in file order, every one of whose patterns is
 * present in the query and finds a match, then adjusts the name for ELF output and big-endian
 * devices. Load errors are logged, and entries read before the failure are kept.
 */
package org.eclipse.rtsc.project.core.products;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.initializer.ProjectAttributes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.rtsc.project.core.RTSCProjectCoreTracing;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TargetMapping {
	/**
	 * One entry: property name to regex, plus the target name built at load time.
	 */
	static class TargetSearchPattern {
		Map<String, String> pattern;
		String target;
		
		TargetSearchPattern(Map<String, String> m, String t) {
			pattern = m;
			target = t;
		}
	}

	protected Set<String> keys = new HashSet<String>();
	protected Set<String> targets = new HashSet<String>();
	/**
	 * Entries in file order; getTarget returns the first match, so earlier entries take priority.
	 */
	protected List<TargetSearchPattern> tsp = new Vector<TargetSearchPattern>();
	
	public TargetMapping(File jsonFile) {
		trace("Reading "+jsonFile); //$NON-NLS-1$
		
        InputStream is = null;
        
        try {
			is = new BufferedInputStream(new FileInputStream(jsonFile));
			JSONTokener parser = new JSONTokener(is);
			
			JSONArray parsedObj = (JSONArray)parser.nextValue();
			for (int i = 0; i < parsedObj.length(); i++) {
				JSONObject o = (JSONObject)parsedObj.get(i);
				
				String[] fieldNames = JSONObject.getNames(o);
				Map<String, String> key = new HashMap<String, String>();
				// The name starts as ".elf"; packageName is prepended and baseTargetName appended,
				// so field order does not matter: "ti.targets.arm" and "M3" give
				// "ti.targets.arm.elf.M3".
				String targetName = ".elf"; //$NON-NLS-1$
				String logMessage = ""; //$NON-NLS-1$
				for (int j = 0; j < fieldNames.length; j++) {
					String prop = fieldNames[j];
					String propValue = o.getString(prop);
					// For example "devicePattern" becomes "device", and "deviceNamePattern"
					// becomes "deviceName" and then "device".
					if (prop.matches(".*Pattern$")) { //$NON-NLS-1$
						prop = prop.substring(0, prop.lastIndexOf("Pattern")); //$NON-NLS-1$
					}
					
					if (prop.equals("deviceName")) { //$NON-NLS-1$
						prop = "device"; //$NON-NLS-1$
					}
					
					if (prop.equals("baseTargetName")) { //$NON-NLS-1$
						targetName = targetName + "." + propValue; //$NON-NLS-1$
					} else if (prop.equals("packageName")) { //$NON-NLS-1$
						targetName = propValue + targetName;
					} else {
						// Deal with the elf=false case
						if (prop.equals("elf") && propValue.equals("false")) { //$NON-NLS-1$ //$NON-NLS-2$
							targetName = targetName.replace(".elf", ""); //$NON-NLS-1$ //$NON-NLS-2$
						}

						keys.add(prop);
						key.put(prop, propValue);
						logMessage += "    " + prop + ": " + propValue + "   "; //$NON-NLS-1$ //$NON-NLS-2$
					}
				}

				// Example: package "gnu.targets.arm" with base "M3" is stored as
				// "gnu.targets.arm.M3".
				if (!targetName.startsWith("ti.")) { //$NON-NLS-1$
					// only target names starting with "ti." keep the ".elf" part
					targetName = targetName.replace(".elf", ""); //$NON-NLS-1$ //$NON-NLS-2$
				}

				TargetSearchPattern pattern = new TargetSearchPattern(key, targetName);
				targets.add(targetName);
				trace("Target: "+targetName); //$NON-NLS-1$
				trace(logMessage);
				tsp.add(pattern);
			}
        } catch (Exception x) {
        	RTSCManagedBuildCorePlugin.log(x);
        } finally {
            if (is != null) {
                try {is.close(); } catch (IOException x) {}
            }
        }
	}
	
	/**
	 * projectAttributes must not be null. deviceProperties are added last and overwrite earlier
	 * keys of the same name.
	 */
	public String getTarget(ProjectAttributes projectAttributes) {
		// Values are the attribute enum names, except that endianness is lowercased and elf is
		// "true" or "false", so JSON patterns must be written to match those forms.
		Map<String, String> queryMap = new HashMap<String, String>();
		if (projectAttributes.devicePartNumber != null) {
			queryMap.put("device", projectAttributes.devicePartNumber);  //$NON-NLS-1$
		}
		if (projectAttributes.deviceVariant != null) {
			queryMap.put("deviceVariant", projectAttributes.deviceVariant.name()); //$NON-NLS-1$
		}
		if (projectAttributes.deviceFamily != null) {
			queryMap.put("deviceFamily", projectAttributes.deviceFamily.name()); //$NON-NLS-1$
		}
		if (projectAttributes.outputFormat != null) {
			queryMap.put("elf", Boolean.toString(projectAttributes.outputFormat == ICommonTypes.OutputFormat.ELF));  //$NON-NLS-1$
		}
		if (projectAttributes.endianness != null) {
			queryMap.put("endianness", projectAttributes.endianness.name().toLowerCase());  //$NON-NLS-1$
		}
		if (projectAttributes.toolChain != null) {
			queryMap.put("toolChain", projectAttributes.toolChain.name());  //$NON-NLS-1$
		}

		if (projectAttributes.deviceProperties != null) {
			for (String propKey : projectAttributes.deviceProperties.keySet()) {
				queryMap.put(propKey, projectAttributes.deviceProperties.get(propKey));
			}
		}
		
		return getTarget(queryMap);
	}

	public String getTarget(Map<String, String> map) {
		// Rewrites the caller's map in place so deviceName queries use the "device" key the
		// patterns were normalized to.
		if (map.containsKey("deviceName")) { //$NON-NLS-1$
			String deviceName = map.get("deviceName"); //$NON-NLS-1$
			map.put("device", deviceName); //$NON-NLS-1$
			map.remove("deviceName"); //$NON-NLS-1$
		}
		String mapLog = "Search Map: "; //$NON-NLS-1$
		Iterator<String> iterator = map.keySet().iterator();
		while(iterator.hasNext()) {
			String mapProp = iterator.next();
			mapLog += mapProp+": "+map.get(mapProp)+"   ";  //$NON-NLS-1$//$NON-NLS-2$
		}
		trace(mapLog);

		for (TargetSearchPattern target : tsp) {
			boolean matchFound = true;
			
			trace("New JSON entry"); //$NON-NLS-1$
			Iterator<String> propIter = target.pattern.keySet().iterator();
			while (propIter.hasNext()) {
				String prop = propIter.next();

				// Unlike PlatformMapping, every property an entry constrains must be present in
				// the query, or the entry is rejected.
				if (map.get(prop) == null) {
					matchFound = false;
					trace("map does not contain "+ prop); //$NON-NLS-1$
					break;
				}
				try {
					String jsonPattern = target.pattern.get(prop);
					String ccsinput = map.get(prop);
					// Patterns are compiled for each comparison; find() accepts a match anywhere
					// in the value.
					Pattern pat = Pattern.compile(jsonPattern);
					Matcher mat = pat.matcher(ccsinput);

					if (!mat.find()) {
						matchFound = false;
						trace("map does not match at "+ prop + ": " + jsonPattern); //$NON-NLS-1$ //$NON-NLS-2$						
						break;					
					}
				} catch (PatternSyntaxException pse) {
					trace("WARNING! TargetMapping: invalid pattern " + pse.getMessage()); //$NON-NLS-1$
					matchFound = false;
					break;
				}
			}

			if(matchFound) {
				String targetName = target.target;
				
				// Deal with ".elf" suffix in some target names
				if (map.get("elf") == null || !map.get("elf").equals("true")) { //$NON-NLS-1$ //$NON-NLS-2$
					targetName = targetName.replace(".elf", ""); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// big, be32 and be8 are compared case-insensitively; e.g. "ti.targets.arm.elf.M3"
				// with elf "true" and endianness "BE8" returns "ti.targets.arm.elf.M3_big_endian".
				if (map.get("endianness") != null && (map.get("endianness").toLowerCase().equals("big") || map.get("endianness").toLowerCase().equals("be32") || map.get("endianness").toLowerCase().equals("be8"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					targetName += "_big_endian";          //$NON-NLS-1$
				}
				
				trace("Match found - target: "+targetName);  //$NON-NLS-1$
				return targetName;
			}
		}

		trace("No match found"); //$NON-NLS-1$
		// No matching entry, or an empty mapping after a failed load, gives null.
		return null;
	}

	public Set<String> getAllTargets() {
		// Names as built at load time, before the query-time ".elf" and "_big_endian" adjustments;
		// the internal set is returned.
		return targets;
	}
	
	public Set<String> getKeys() {
		return keys;
	}
	
	private static void trace(String message) {
		if (RTSCProjectCoreTracing.TRACE__TARGET_MAPPINGS) {
			RTSCProjectCoreTracing.trace(TargetMapping.class, message);
		}
	}
}
