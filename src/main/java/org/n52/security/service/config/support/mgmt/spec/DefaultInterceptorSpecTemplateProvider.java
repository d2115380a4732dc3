/*
 * Builds a fixed registry of interceptor spec templates when the provider is constructed, keyed by
 * interceptor class name, and hands out copies through getTemplate. The constructor calls
 * register, which creates each spec and passes it to add. add stores each spec under its getClazz
 * value, so a later spec with the same class name replaces an earlier one. The three WMS templates
 * share the same two id-reference property objects, while the capabilities and license templates
 * carry no properties at all.
 */
package org.n52.security.service.config.support.mgmt.spec;

import java.util.HashMap;
import java.util.Map;

import org.n52.security.enforcement.interceptors.DefaultGetCapabilitiesInterceptor;
import org.n52.security.enforcement.interceptors.LicenseReferenceToPrincipalInterceptor;
import org.n52.security.enforcement.interceptors.wms.simplepermission.FilterLayerFromCapabilitiesInterceptor;

public class DefaultInterceptorSpecTemplateProvider implements
		InterceptorSpecTemplateProvider {
	
	private final Map m_templates = new HashMap();
	
	public DefaultInterceptorSpecTemplateProvider() {
		super();
		register();
	}
	
	protected void register() {
		InterceptorSpec icSpec = null;
		
		AbstractPropertySpec insuffRightsMessage = null;
		// These two property specs are created once and added to three templates, so the stored
		// templates hold the very same property objects rather than separate ones.
		insuffRightsMessage = new IdRefPropertySpec("insufficientRightsMessage", "insufficientRightsMessage");
		
		AbstractPropertySpec defDecPoint = null;
		defDecPoint = new IdRefPropertySpec("decisionService", "defaultDecisionPoint");
		
		// org.n52.security.enforcement.interceptors.wms.simplepermission.FilterLayerFromCapabilitiesInterceptor
		icSpec = new InterceptorSpec(FilterLayerFromCapabilitiesInterceptor.class.getName());
		icSpec.addProperty(insuffRightsMessage);
		icSpec.addProperty(defDecPoint);
		add(icSpec);
		
		// org.n52.security.enforcement.interceptors.wms.simplepermission.DefaultWMSGetMapInterceptor
		icSpec = new InterceptorSpec(org.n52.security.enforcement.interceptors.wms.simplepermission.DefaultWMSGetMapInterceptor.class.getName());
		icSpec.addProperty(insuffRightsMessage);
		icSpec.addProperty(defDecPoint);
		add(icSpec);
		
		// org.n52.security.enforcement.interceptors.wms.simplepermission.DefaultWMSGetFeatureInfoInterceptor
		icSpec = new InterceptorSpec(org.n52.security.enforcement.interceptors.wms.simplepermission.DefaultWMSGetFeatureInfoInterceptor.class.getName());
		icSpec.addProperty(insuffRightsMessage);
		icSpec.addProperty(defDecPoint);
		// Only the feature-info template also carries catchbox.delta.x and catchbox.delta.y, both
		// preset to the string "2".
		icSpec.addProperty(new SimplePropertySpec("catchbox.delta.x", "2"));
		icSpec.addProperty(new SimplePropertySpec("catchbox.delta.y", "2"));
		add(icSpec);
		
		// org.n52.security.enforcement.interceptors.DefaultGetCapabilitiesInterceptor
		icSpec = new InterceptorSpec(DefaultGetCapabilitiesInterceptor.class.getName());
		add(icSpec);
		
		// org.n52.security.enforcement.interceptors.LicenseReferenceToPrincipalInterceptor
		icSpec = new InterceptorSpec(LicenseReferenceToPrincipalInterceptor.class.getName());
		add(icSpec);
	}
	
	protected void add(InterceptorSpec icSpec) {
		m_templates.put(icSpec.getClazz(), icSpec);
	}

	/**
	 * @see org.n52.security.service.config.support.mgmt.spec.InterceptorSpecTemplateProvider#getTemplate(java.lang.String)
	 */
	public InterceptorSpec getTemplate(String templateSpecClass) {
		// A name that was never registered gives null; otherwise the caller gets the result of
		// copy() instead of the stored registry entry itself.
		InterceptorSpec interceptorSpec = (InterceptorSpec) m_templates.get(templateSpecClass);
        if (interceptorSpec == null)
            return null;
        else
            return interceptorSpec.copy();
	}
}
