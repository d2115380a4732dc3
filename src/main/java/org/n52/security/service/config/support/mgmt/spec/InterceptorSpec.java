package org.n52.security.service.config.support.mgmt.spec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An interceptor of an enforcement point specification: its class and properties.
 */
public class InterceptorSpec {

    private final String m_clazz;
    private final List m_properties = new ArrayList();

    public InterceptorSpec(String pClassName) {
        m_clazz = pClassName;
    }

    public String getClazz() {
        return m_clazz;
    }

    /**
     * @return the properties (<code>AbstractPropertySpec</code>) in order.
     */
    public List getProperties() {
        return m_properties;
    }

    /**
     * Adds a property; <code>null</code> (a property no spec stands for) is left out.
     */
    public void addProperty(AbstractPropertySpec pProperty) {
        if (pProperty != null) {
            m_properties.add(pProperty);
        }
    }

    /**
     * @return a deep copy: changing it never changes this spec.
     */
    public InterceptorSpec copy() {
        InterceptorSpec lCopy = new InterceptorSpec(m_clazz);
        for (Iterator i = m_properties.iterator(); i.hasNext();) {
            lCopy.addProperty(((AbstractPropertySpec) i.next()).copy());
        }
        return lCopy;
    }
}
