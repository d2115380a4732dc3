package org.n52.security.service.config.support.mgmt.spec;

/**
 * A decision point of the security configuration, known by its id.
 */
public class DecisionPointSpec {

    private final String m_id;

    public DecisionPointSpec(String pId) {
        m_id = pId;
    }

    public String getId() {
        return m_id;
    }
}
