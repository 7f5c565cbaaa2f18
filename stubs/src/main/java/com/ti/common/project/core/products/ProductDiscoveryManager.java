package com.ti.common.project.core.products;

import com.ti.common.core.XTIPath;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.core.internal.IIDESettings;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.tools.ADiscoveryManager;
import com.ti.common.project.core.products.reader.ProductDescriptor;
import com.ti.common.project.core.products.reader.ProductManifestReader;
import com.ti.common.project.core.tools.AToolType;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.core.variables.ProductPathVariableResolver;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * Host stand-in: the host's product discovery. Keeps the discovery path (the host's install
 * folder, then the folders added to it, kept in the IDE settings), asks the participants
 * registered through the host's productDiscoveryParticipants extension point for product types
 * and products, and reads the products that manifests in the discovery path declare.
 */
public class ProductDiscoveryManager extends ADiscoveryManager {
	public static final ProductDiscoveryManager INSTANCE = new ProductDiscoveryManager();

	private static final String STG__DISCOVERY_PATH = ProductDiscoveryManager.class.getName() + ".DISCOVERY_PATH"; //$NON-NLS-1$

	/** Gives the product types and products that a plug-in discovers. */
	public interface IParticipant {
		Set<? extends IProductType> getProductTypes();

		IProductType getProductType(String id);

		Set<? extends IProduct> getProducts(IProductType type);

		IProduct getProduct(IProductType type, Version version);
	}

	private List<IParticipant> participants;
	private Set<IProduct> declaredProducts;
	private final Map<String, IProductType> declaredTypes = new HashMap<String, IProductType>();

	private ProductDiscoveryManager() {
	}

	private synchronized List<IParticipant> participants() {
		if (participants == null) {
			participants = CommonCorePlugin.getContributions("com.ti.common.core.productDiscoveryParticipants", IParticipant.class); //$NON-NLS-1$
		}
		return participants;
	}

	private synchronized Set<IProduct> declaredProducts() {
		if (declaredProducts == null) {
			declaredProducts = new LinkedHashSet<IProduct>();
			for (File dir : getProductDiscoverySearchPath(true)) {
				ProductManifestReader.ProductManifest manifest = ProductManifestReader.INSTANCE.getManifest(dir);
				String id = (manifest != null) ? manifest.properties.get("id") : null; //$NON-NLS-1$
				Version version = (manifest != null) ? Version.parse(manifest.properties.get("version")) : null; //$NON-NLS-1$
				if (id == null || version == null) {
					continue;
				}
				IProductType type = participantProductType(id);
				if (type == null) {
					type = declaredTypes.computeIfAbsent(id, i -> new DeclaredProductType(i, manifest.properties.get("name"))); //$NON-NLS-1$
				}
				ProductDescriptor descriptor = new ProductDescriptor(id, type.getName(), version,
						XTIPath.fromOSString(dir.getAbsolutePath()), ProductDescriptor.Style.DECLARED, ProductDescriptor.Status.READY);
				IProduct.Impl product = new IProduct.Impl(type, version, Path.fromOSString(dir.getAbsolutePath()), manifest.properties);
				ProductManifestReader.INSTANCE.initializeDeclaredProduct(product, descriptor);
				declaredProducts.add(product);
			}
		}
		return declaredProducts;
	}

	@Override
	protected synchronized void doRefresh(IProgressMonitor monitor) {
		declaredProducts = null;
	}

	public Set<IProductType> getProductTypes() {
		Set<IProductType> types = new LinkedHashSet<IProductType>();
		for (IParticipant participant : participants()) {
			types.addAll(participant.getProductTypes());
		}
		for (IProduct product : declaredProducts()) {
			types.add(product.getType());
		}
		return types;
	}

	public IProductType getProductType(String id) {
		IProductType type = participantProductType(id);
		if (type == null) {
			declaredProducts();
			type = declaredTypes.get(id);
		}
		return type;
	}

	private IProductType participantProductType(String id) {
		for (IParticipant participant : participants()) {
			IProductType type = participant.getProductType(id);
			if (type != null) {
				return type;
			}
		}
		return null;
	}

	public Set<IProduct> getProducts(IProductType type) {
		Set<IProduct> products = new LinkedHashSet<IProduct>();
		for (IParticipant participant : participants()) {
			products.addAll(participant.getProducts(type));
		}
		for (IProduct product : declaredProducts()) {
			if (product.getType() == type) {
				products.add(product);
			}
		}
		return products;
	}

	/** @return the product of the type that serves for the version, or null */
	public IProduct getProduct(IProductType type, Version version) {
		for (IParticipant participant : participants()) {
			IProduct product = participant.getProduct(type, version);
			if (product != null) {
				return product;
			}
		}
		for (IProduct product : declaredProducts()) {
			if (product.getType() == type && product.getVersion().isEquivalentTo(version, false)) {
				return product;
			}
		}
		return null;
	}

	/** @return the product whose folder holds the path most closely, or null */
	public IProduct findOwnerProduct(IPath path) {
		IProduct owner = null;
		for (IProductType type : getProductTypes()) {
			for (IProduct product : getProducts(type)) {
				if (product.getLocation().isPrefixOf(path)
						&& (owner == null || owner.getLocation().segmentCount() < product.getLocation().segmentCount())) {
					owner = product;
				}
			}
		}
		return owner;
	}

	public Set<IPath> super_getDefaultDiscoveryPath() {
		return Collections.singleton(Path.fromOSString(new File(Platform.getInstallLocation().getURL().getPath()).getAbsolutePath()));
	}

	public Set<IPath> getDefaultDiscoveryPath() {
		return super_getDefaultDiscoveryPath();
	}

	public Set<PathEntry> getDiscoveryPath() {
		Set<PathEntry> entries = new LinkedHashSet<PathEntry>();
		for (IPath path : getDefaultDiscoveryPath()) {
			entries.add(new PathEntry(path));
		}
		for (String path : CommonCorePlugin.getDefault().getIDEServices().getSetting(STG__DISCOVERY_PATH)) {
			entries.add(new PathEntry(Path.fromOSString(path)));
		}
		return entries;
	}

	public Set<IPath> getProductDiscoveryPath() {
		return getProductDiscoveryPath(false);
	}

	/** @param filtered if true, only the folders that exist */
	public Set<IPath> getProductDiscoveryPath(boolean filtered) {
		Set<IPath> path = new LinkedHashSet<IPath>();
		for (PathEntry entry : getDiscoveryPath()) {
			if (!filtered || entry.path.toFile().isDirectory()) {
				path.add(entry.path);
			}
		}
		return path;
	}

	public Set<File> getProductDiscoverySearchPath(boolean filtered) {
		return toSearchPath(getProductDiscoveryPath(filtered));
	}

	/** Adds folders to the discovery path, keeps it in the IDE settings and discovers anew. */
	public void addToDiscoveryPath(Set<IPath> dirs, IProgressMonitor monitor) {
		IIDESettings settings = CommonCorePlugin.getDefault().getIDEServices();
		Set<String> path = new LinkedHashSet<String>(settings.getSetting(STG__DISCOVERY_PATH));
		for (IPath dir : dirs) {
			path.add(dir.toOSString());
		}
		settings.setSetting(STG__DISCOVERY_PATH, path);
		settings.persistSettings();
		refresh(monitor);
	}

	/** @return each location, followed by its sub-folders in name order */
	public static Set<File> toSearchPath(Collection<IPath> locations) {
		Set<File> searchPath = new LinkedHashSet<File>();
		for (IPath location : locations) {
			File dir = location.toFile();
			if (!dir.isDirectory()) {
				continue;
			}
			searchPath.add(dir);
			File[] children = dir.listFiles(File::isDirectory);
			Arrays.sort(children);
			searchPath.addAll(Arrays.asList(children));
		}
		return searchPath;
	}

	/** @return the path written relative to the product's root macro, if it lies in the product */
	public static IPath toPortablePath(IPath path, IProduct product) {
		IPath location = product.getLocation();
		if (!location.isPrefixOf(path)) {
			return path;
		}
		return new Path(CTIProjectCoreUtils.createMacroRef(product.getType().getRootMacroName()))
				.append(path.removeFirstSegments(location.segmentCount()).setDevice(null));
	}

	/** @return the product's folder, exported under its root macro name */
	public static Map<String, IPath> discoverProductExportLocations(IProduct product) {
		Map<String, IPath> exports = new LinkedHashMap<String, IPath>();
		exports.put(ProductPathVariableResolver.canonicalizeVariableName(product.getType().getRootMacroName()), product.getLocation());
		return exports;
	}

	private static class DeclaredProductType extends AToolType implements IProductType {
		DeclaredProductType(String id, String name) {
			super(id, (name != null) ? name : id, ProductPathVariableResolver.generateDefaultRootMacroName(id));
		}

		@Override
		public ToolProperties readToolProperties(File toolDirectory) {
			return null;
		}

		@Override
		public Version testForRecognizedToolVersion(ToolProperties toolProperties) {
			return null;
		}
	}
}
