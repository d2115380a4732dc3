package org.n52.security.service.config.support.mgmt.spec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The editable form of an enforcement point of the security configuration: id, endpoint, endpoint
 * type, class, properties, authentication schemes, interceptors and exception handler class.
 */
public class EnforcementPointSpec {

    private String m_id;
    private String m_endpoint;
    private String m_endpointType;
    private String m_clazz;
    private String m_exceptionHandlerClass;
    private final List m_properties = new ArrayList();
    private final List m_interceptors = new ArrayList();
    private AuthSchemesSpec m_authSchemes = new AuthSchemesSpec();

    public String getId() {
        return m_id;
    }

    public void setId(String pId) {
        m_id = pId;
    }

    public String getEndpoint() {
        return m_endpoint;
    }

    public void setEndpoint(String pEndpoint) {
        m_endpoint = pEndpoint;
    }

    public String getEndpointType() {
        return m_endpointType;
    }

    public void setEndpointType(String pEndpointType) {
        m_endpointType = pEndpointType;
    }

    public String getClazz() {
        return m_clazz;
    }

    public void setClazz(String pClazz) {
        m_clazz = pClazz;
    }

    public String getExceptionHandlerClass() {
        return m_exceptionHandlerClass;
    }

    public void setExceptionHandlerClass(String pExceptionHandlerClass) {
        m_exceptionHandlerClass = pExceptionHandlerClass;
    }

    /**
     * @return the properties (<code>AbstractPropertySpec</code>) in order.
     */
    public List getProperties() {
        return m_properties;
    }

    /**
     * Adds a property; <code>null</code> (a property no spec stands for, such as a set) is left out.
     */
    public void addProperty(AbstractPropertySpec pProperty) {
        if (pProperty != null) {
            m_properties.add(pProperty);
        }
    }

    /**
     * @return the interceptors (<code>InterceptorSpec</code>) in chain order.
     */
    public List getInterceptors() {
        return m_interceptors;
    }

    /**
     * Appends an interceptor; <code>null</code> (a template provider's answer for an unknown class)
     * is left out.
     */
    public void addInterceptor(InterceptorSpec pInterceptor) {
        if (pInterceptor != null) {
            m_interceptors.add(pInterceptor);
        }
    }

    public void clearInterceptors() {
        m_interceptors.clear();
    }

    /**
     * @return the authentication schemes, never <code>null</code>.
     */
    public AuthSchemesSpec getAuthSchemes() {
        return m_authSchemes;
    }

    public void setAuthScheme(AuthSchemesSpec pAuthSchemes) {
        m_authSchemes = pAuthSchemes;
    }

    /**
     * @return a deep copy: changing it (or its properties, interceptors, schemes) never changes this spec.
     */
    public EnforcementPointSpec copy() {
        EnforcementPointSpec lCopy = new EnforcementPointSpec();
        lCopy.setId(m_id);
        lCopy.setEndpoint(m_endpoint);
        lCopy.setEndpointType(m_endpointType);
        lCopy.setClazz(m_clazz);
        lCopy.setExceptionHandlerClass(m_exceptionHandlerClass);
        for (Iterator i = m_properties.iterator(); i.hasNext();) {
            lCopy.addProperty(((AbstractPropertySpec) i.next()).copy());
        }
        for (Iterator i = m_interceptors.iterator(); i.hasNext();) {
            lCopy.addInterceptor(((InterceptorSpec) i.next()).copy());
        }
        for (Iterator i = m_authSchemes.getAuthSchemes().iterator(); i.hasNext();) {
            lCopy.getAuthSchemes().addAuthScheme((String) i.next());
        }
        return lCopy;
    }
}
