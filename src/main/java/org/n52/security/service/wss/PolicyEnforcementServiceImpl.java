package org.n52.security.service.wss;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.n52.security.enforcement.exception.ExceptionHandler;
import org.n52.security.service.config.EnforcementPointConfig;

/**
 * The enforcement point that an <code>EnforcementPoint</code> of the security configuration names
 * by its <code>class</code>: made with the map of its properties, then given id, endpoint, endpoint
 * type, interceptors and exception handler by <code>XmlSecurityConfig</code>.
 */
public class PolicyEnforcementServiceImpl implements EnforcementPointConfig {

    private final Map m_properties;
    private String m_id;
    private String m_endpoint;
    private String m_endpointType;
    private List m_interceptors = Collections.EMPTY_LIST;
    private ExceptionHandler m_exceptionHandler;

    public PolicyEnforcementServiceImpl(Map pProperties) {
        m_properties = Collections.unmodifiableMap(pProperties);
    }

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

    public Map getProperties() {
        return m_properties;
    }

    public Iterator getInterceptors() {
        return m_interceptors.iterator();
    }

    /**
     * @param pInterceptors the <code>Interceptor</code>s in chain order.
     */
    public void setInterceptors(List pInterceptors) {
        m_interceptors = Collections.unmodifiableList(pInterceptors);
    }

    public ExceptionHandler getExceptionHandler() {
        return m_exceptionHandler;
    }

    public void setExceptionHandler(ExceptionHandler pExceptionHandler) {
        m_exceptionHandler = pExceptionHandler;
    }
}
