package org.n52.security.enforcement.interceptors;

import java.util.LinkedList;
import java.util.List;

import org.n52.security.enforcement.interceptors.wms.simplepermission.DefaultWMSGetFeatureInfoInterceptor;
import org.n52.security.enforcement.interceptors.wms.simplepermission.DefaultWMSGetMapInterceptor;
import org.n52.security.enforcement.interceptors.wms.simplepermission.FilterLayerFromCapabilitiesInterceptor;

/**
 * Lists the class names of the interceptors that the management pages offer, in chain order: those of
 * <code>DefaultInterceptorSpecTemplateProvider</code>, except <code>LicenseReferenceToPrincipalInterceptor</code>,
 * which the license checkbox of the edit page puts first.
 */
public class DefaultInterceptorInfoProvider {
    private LinkedList m_interceptorInfos = new LinkedList();

    public DefaultInterceptorInfoProvider() {
        register();
    }

    protected void register() {
        add(DefaultWMSGetMapInterceptor.class.getName());
        add(DefaultWMSGetFeatureInfoInterceptor.class.getName());
        add(FilterLayerFromCapabilitiesInterceptor.class.getName());
        add(DefaultGetCapabilitiesInterceptor.class.getName());
    }

    protected void add(String pInterceptorClassName) {
        m_interceptorInfos.add(pInterceptorClassName);
    }

    /**
     * @return the interceptor class names (String).
     */
    public List getInterceptorInfo() {
        return m_interceptorInfos;
    }
}
