package org.n52.security.service.config.support.mgmt.struts;

import java.util.Iterator;

import org.n52.security.enforcement.exception.DefaultExceptionHandlerInfoProvider;
import org.n52.security.enforcement.exception.ExceptionHandlerInfoProvider;
import org.n52.security.enforcement.interceptors.DefaultInterceptorInfoProvider;
import org.n52.security.service.config.support.mgmt.XmlSecurityConfigEditor;
import org.n52.security.service.config.support.mgmt.spec.DefaultEnfPointSpecTemplateProvider;
import org.n52.security.service.config.support.mgmt.spec.DefaultInterceptorSpecTemplateProvider;
import org.n52.security.service.config.support.mgmt.spec.EnfPointSpecTemplateProvider;
import org.n52.security.service.config.support.mgmt.spec.EnforcementPointSpec;
import org.n52.security.service.config.support.mgmt.spec.InterceptorSpecTemplateProvider;

/**
 * What the management pages of one session work on (session attribute <code>mgmtSessionData</code>): the
 * editor of the configuration file, the service whose enforcement points are edited, the enforcement point
 * spec on the edit page, and the template and info providers.
 */
public class MgmtSessionData {
    private final XmlSecurityConfigEditor m_editor;
    private final String m_service;
    private final EnfPointSpecTemplateProvider m_enfPointSpecTemplateProvider = new DefaultEnfPointSpecTemplateProvider();
    private final InterceptorSpecTemplateProvider m_interceptorSpecTemplateProvider = new DefaultInterceptorSpecTemplateProvider();
    private final DefaultInterceptorInfoProvider m_interceptorInfoProvider = new DefaultInterceptorInfoProvider();
    private final ExceptionHandlerInfoProvider m_excHandlerInfoProvider = new DefaultExceptionHandlerInfoProvider();
    private EnforcementPointSpec m_editedSpec;

    public MgmtSessionData(XmlSecurityConfigEditor pEditor, String pService) {
        m_editor = pEditor;
        m_service = pService;
    }

    public XmlSecurityConfigEditor getEditor() {
        return m_editor;
    }

    /**
     * @return the id of the service whose enforcement points are edited.
     */
    public String getService() {
        return m_service;
    }

    public EnfPointSpecTemplateProvider getEnfPointSpecTemplateProvider() {
        return m_enfPointSpecTemplateProvider;
    }

    public InterceptorSpecTemplateProvider getInterceptorSpecTemplateProvider() {
        return m_interceptorSpecTemplateProvider;
    }

    public DefaultInterceptorInfoProvider getInterceptorInfoProvider() {
        return m_interceptorInfoProvider;
    }

    public ExceptionHandlerInfoProvider getExcHandlerInfoProvider() {
        return m_excHandlerInfoProvider;
    }

    /**
     * @return the spec on the edit page (a new one from a template, or one read from the editor), else null.
     */
    public EnforcementPointSpec getEditedSpec() {
        return m_editedSpec;
    }

    public void setEditedSpec(EnforcementPointSpec pEditedSpec) {
        m_editedSpec = pEditedSpec;
    }

    /**
     * @return the spec of the service's enforcement point with the id as the editor holds it, or null.
     */
    public EnforcementPointSpec getEnforcementPoint(String pId) {
        for (Iterator i = m_editor.getEnforcementPointsFrom(m_service).iterator(); i.hasNext();) {
            EnforcementPointSpec lSpec = (EnforcementPointSpec) i.next();
            if (lSpec.getId().equals(pId)) {
                return lSpec;
            }
        }
        return null;
    }
}
