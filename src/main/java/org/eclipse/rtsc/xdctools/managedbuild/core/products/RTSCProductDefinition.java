package org.eclipse.rtsc.xdctools.managedbuild.core.products;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.tools.AToolDefinition;
import com.ti.common.project.core.tools.AToolDescriptor;

import org.eclipse.core.runtime.Assert;
import org.eclipse.rtsc.project.core.IVersionedDelegateFactory;

/**
 * Tool definition for an RTSC product type that carries an optional versioned delegate factory and
 * an optional version compatibility boundary.
 */
public class RTSCProductDefinition extends AToolDefinition {
    private final IVersionedDelegateFactory delegateFactory;
    private Version versionCompatibilityBoundary;

    public RTSCProductDefinition(RTSCProductType type) {
        // Version.ZERO with newer versions supported and no delegate factory.
        this(Version.ZERO, type, null, true);
    }

    public RTSCProductDefinition(Version version, RTSCProductType type,
            IVersionedDelegateFactory delegateFactory, boolean supportsNewerVersions) {
        super(version.setSupportsNewerVersions(supportsNewerVersions), type);
        this.delegateFactory = delegateFactory;
    }

    public RTSCProductDefinition(Version version, RTSCProductType type,
            IVersionedDelegateFactory delegateFactory, Version supportsNewerVersionsUpto) {
        super(version.setSupportsNewerVersionsUpto(supportsNewerVersionsUpto), type);
        this.delegateFactory = delegateFactory;
    }

    public void setVersionCompatibilityBoundary(Version boundary) {
        this.versionCompatibilityBoundary = boundary;
    }

    @Override
    public RTSCProductType getType() {
        return (RTSCProductType) super.getType();
    }

    /**
     * {@inheritDoc}
     * <p>
     * If a version compatibility boundary is defined, the method performs additional
     * check whether present version and reference version are on the same side of the defined
     * boundary. For example, if version present is less then the boundary, the reference
     * version must be less as well in order for the check to pass. If versions are on the
     * opposite sides of the boundary, the check fails.
     */
    @Override
    public boolean validateAsCompatible(AToolDescriptor tool, Version referenceVersion) {
        // Fails if the tool was created from a different definition.
        Assert.isTrue(tool.getDefinition() == this);

        if (!tool.getVersion().isCompatibleWith(referenceVersion)) {
            return false;
        }

        if (versionCompatibilityBoundary != null) {

            // With boundary 3.30 and both checks otherwise passing: tool 3.25 with reference 3.20
            // passes, tool 3.25 with reference 3.30 fails, and tool 3.30 with reference 3.32
            // passes.
            if (tool.getVersion().isOlderThan(versionCompatibilityBoundary)) {
                // actual version is lower than upper boundary, ref. version must be less too
                return referenceVersion.isOlderThan(versionCompatibilityBoundary);
            }
            // the other way around: actual version is higher or equal to upper boundary;
            // reference version may not be less then that to pass compatibility test
            return !referenceVersion.isOlderThan(versionCompatibilityBoundary);
        }

        return true;
    }

    @Override
    public boolean validateAsLastResort(AToolDescriptor tool, Version referenceVersion) {
        // The last-resort check applies the same rules as the compatibility check and is no
        // looser.
        return validateAsCompatible(tool, referenceVersion);
    }

    public IVersionedDelegateFactory getDelegateFactory() {
        return delegateFactory;
    }

}
