package org.n52.security.service.gatekeeper.pdpproxy;

import org.n52.security.decision.PDPProxy;

/**
 * A factory used to configure and instantiate
 * {@link RemotePDPProxy} PDPProxy objects.
 */
public class RemotePDPFactory {

    private String m_remoteLocation;

    /**
     * @return Returns the remoteLocation of the PDP.
     */
    public String getRemoteLocation() {
        // Null or empty location is rejected here rather than in the setter, so the check runs
        // only when a proxy is created.
        if (m_remoteLocation == null || m_remoteLocation.length() == 0)
            throw new IllegalStateException("property <remoteLocation> not configured properly");
        return m_remoteLocation;
    }

    /**
     * @param remoteLocation The remote location to set.
     */
    public void setRemoteLocation(String remoteLocation) {
        this.m_remoteLocation = remoteLocation;
    }

    /**
     * Creates a configured RemotePDPProxy object and send it back.
     * 
     * @return the created PDPProxy object.
     */
    public PDPProxy create() {
        // Each call yields a new proxy with its own prepared Axis call; instances are never cached
        // or shared.
        return new RemotePDPProxy(getRemoteLocation());
    }

}
