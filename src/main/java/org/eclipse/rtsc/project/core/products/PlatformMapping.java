/*
 * Loads a JSON array of platform entries in which the "platform" field is the result and every
 * other field is a regular expression keyed by property name. getPlatforms turns a target and
 * device into a query map and returns, in file order and without duplicates, the platforms of all
 * entries whose patterns find a match in the corresponding query values. Generic platform names
 * are given a ":$DeviceId$" suffix before being returned. If loading fails, isValid stays false
 * and the getters return null instead of collections.
 */
package org.eclipse.rtsc.project.core.products;

import com.ti.common.project.core.initializer.ProjectAttributes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.rtsc.project.core.RTSCProjectCoreTracing;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PlatformMapping {
	/**
	 * One JSON entry: property name to regex, plus the platform string returned when all of them
	 * match.
	 */
	private static class SearchPattern {
		Map<String, String> pattern;
		String value;
		
		SearchPattern(Map<String, String> m, String v) {
			pattern = m;
			value = v;
		}
	}

	/**
	 * Platforms that take a device id; exact names here get ":$DeviceId$" appended in results.
	 */
	private static final List<String> genericPlatformArray = Arrays.asList(new String[] {
			"ti.platforms.stellaris",    //$NON-NLS-1$
			"ti.platforms.tms320x28",    //$NON-NLS-1$
			"ti.platforms.msp430",    //$NON-NLS-1$
			"ti.platforms.tiva", //$NON-NLS-1$
			"ti.platforms.cc26xx", //$NON-NLS-1$
			"ti.platforms.concertoM3", //$NON-NLS-1$
			"ti.platforms.concertoC28", //$NON-NLS-1$
			"ti.platforms.simplelink", //$NON-NLS-1$
			"ti.platforms.tm0sxx",
			"ti.platforms.msp432"
		});
	
	/**
	 * Entries in file order; this order decides the order of getPlatforms results.
	 */
	private final List<SearchPattern> platList = new Vector<SearchPattern>();
	/**
	 * Union of all property names except "platform" across entries; returned live by getKeys.
	 */
	private final Set<String> keys = new HashSet<String>();
	private final Set<String> platforms = new HashSet<String>();
	/**
	 * Set only after the whole array is read, so a failure part-way leaves earlier entries loaded
	 * but every getter returning null.
	 */
	private boolean isValid = false;
	
	public PlatformMapping(File jsonFile) {
		trace("Reading "+jsonFile.getAbsolutePath());  //$NON-NLS-1$

        InputStream is = null;

        try {
			is = new BufferedInputStream(new FileInputStream(jsonFile));
			JSONTokener parser = new JSONTokener(is);
		
			// The top-level value must be an array and each element an object; otherwise the cast
			// throws, is logged, and the mapping stays invalid.
			JSONArray parsedObj = (JSONArray)parser.nextValue();
			for (int i = 0; i < parsedObj.length(); i++) {
				JSONObject o = (JSONObject)parsedObj.get(i);
				/* Platform entry format
				 * {
				 *     "platform"    : "ti.platforms.stellaris:$DeviceId$",
				 *     "device"      : "ARM7TDMI"
				 * },
				 */
				String[] fieldNames = JSONObject.getNames(o);
				Map<String, String> key = new HashMap<String, String>();
				String value = null;
				String logMessage = ""; //$NON-NLS-1$
				for (int j = 0; j < fieldNames.length; j++) {
					String prop = fieldNames[j];
					String propValue = o.getString(prop);
					if (prop.equals("platform")) { //$NON-NLS-1$
						// set the value, don't add to the keys
						value = propValue;
					} else {
						key.put(prop, propValue);
						keys.add(prop);
						logMessage += "    " + prop + ": " + propValue + "   "; //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				
				platList.add(new SearchPattern(key, value));
				trace("Platform: "+value); //$NON-NLS-1$
				trace(logMessage);
				
				platforms.add(value);
			}
			isValid = true;
        } catch (Exception x) {
			RTSCManagedBuildCorePlugin.log(x);
        } finally {
		    // Close errors are ignored, since the data has already been read or loading has
		    // already failed.
		    if (is != null) {
		        try {is.close(); } catch (IOException x) {}
		    }
        }
		
	}

	/**
	 * Only target and device are queried; null inputs leave those keys out of the map.
	 */
	public List<String> getPlatforms(String target, ProjectAttributes projectAttributes) {
		Map<String, String> queryMap = new HashMap<String, String>();
		if (target != null) {
			queryMap.put("target", target);  //$NON-NLS-1$
		}
		if (projectAttributes != null) {
			if (projectAttributes.devicePartNumber != null) {
				queryMap.put("device", projectAttributes.devicePartNumber); //$NON-NLS-1$
			}
		}
		return getPlatforms(queryMap);
	}

	public List<String> getPlatforms(Map<String, String> map) {
		if (!isValid)	return null;
		
		String mapLog = "Search Map: "; //$NON-NLS-1$
		Iterator<String> iterator = map.keySet().iterator();
		while(iterator.hasNext()) {
			String mapProp = iterator.next();
			mapLog += mapProp+": "+map.get(mapProp)+"   ";  //$NON-NLS-1$//$NON-NLS-2$
		}
		trace(mapLog);

		Pattern pat;
		Matcher mat;

		Set<String> res = new LinkedHashSet<String>();
		
		// target is not specified, so return empty list
		if (map.get("target") == null) {
			trace("WARNING! PlatformMapping: 'target' is not supplied.");
			return new LinkedList<String>(res);
		}
		
		for (SearchPattern jsonFileEntry : platList) {
			
			boolean matchFound = true;
			
			trace("New JSON entry");
			
			// go through every key in the search map, and check it against the entry's pattern for that key, if any
			Iterator<String> searchPropertiesIter = map.keySet().iterator();
			while (searchPropertiesIter.hasNext()) {
				String searchProperty = searchPropertiesIter.next();

				String jsonValue = jsonFileEntry.pattern.get(searchProperty);
				
				// An entry with no pattern for this property places no constraint on it.
				if (jsonValue == null) {
					continue;
				}
				
				String mapValue = map.get(searchProperty);
				
				if (mapValue == null) {
					continue;
				}

				pat = Pattern.compile(jsonValue);
				mat = pat.matcher(mapValue);
				
				// find() allows partial matches: a pattern "MSP430" matches the value
				// "MSP430F5529" unless it is anchored; an invalid pattern throws
				// PatternSyntaxException to the caller.
				if (!mat.find()) {
					matchFound = false;
					trace("map does not match at "+ searchProperty); //$NON-NLS-1$
					break;
				}
			}
			
			if (matchFound) {
				String platform = jsonFileEntry.value;
				// Duplicate platform strings from later matching entries are ignored, keeping the
				// first match's position.
				if (!res.contains(platform)) {
					// append default deviceId used in generic platforms
					if (genericPlatformArray.contains(platform) && (platform.indexOf(":$DeviceId$") == -1)) {
						platform += ":$DeviceId$";                  //$NON-NLS-1$
					}
					res.add(platform);
					trace("Match found - platform: "+platform); //$NON-NLS-1$
				}
			}
		}
		
		return new LinkedList<String>(res);
	}
	
	public List<String> getAllPlatforms() {
		if (!isValid) return null;
		
		// A HashSet removes duplicates, but the returned list's order is unspecified, unlike
		// getPlatforms.
		Set<String> res = new HashSet<String>();
				
		Iterator<SearchPattern> platIterator = platList.iterator();
		while (platIterator.hasNext()) {
			SearchPattern sp = platIterator.next();
			
			String platform = sp.value;
			// append default deviceId used in generic platforms
			if (genericPlatformArray.contains(platform) && (platform.indexOf(":$DeviceId$") == -1)) {
				platform += ":$DeviceId$";         //$NON-NLS-1$
			}
			res.add(platform);
		}
		
		return new LinkedList<String>(res);
	}
	
	public Set<String> getKeys() {
		if (!isValid) return null;
		
		// Returns the internal set itself, so changes by the caller affect this mapping.
		return keys;
	}
	
	private static void trace(String message) {
		if (RTSCProjectCoreTracing.TRACE__PLATFORM_MAPPINGS) {
			RTSCProjectCoreTracing.trace(PlatformMapping.class, message);
		}
	}
}
