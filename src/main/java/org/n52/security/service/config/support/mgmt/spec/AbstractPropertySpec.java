package org.n52.security.service.config.support.mgmt.spec;

/**
 * A named property of an enforcement point or interceptor specification.
 */
public abstract class AbstractPropertySpec {

    /** The name of the property, set by the subclasses. */
    protected String m_name;

    public String getName() {
        return m_name;
    }

    /**
     * @return an independent copy of this property specification.
     */
    public abstract AbstractPropertySpec copy();
}
