package org.n52.security.service.config.support.mgmt.spec;

import java.util.HashMap;
import java.util.Map;

import org.n52.security.service.wss.PolicyEnforcementServiceImpl;

/**
 * This class provides well-known templates for enforcement point specifications.
 * 
 * @see  EnforcementPointSpec
 */
public class DefaultEnfPointSpecTemplateProvider implements EnfPointSpecTemplateProvider {

    /** The <code>HashMap</code> that holds the <code>EnforcementPointSpec</code>s. */
    private Map m_templates = new HashMap();


    /**
     * Templates are registered eagerly, so getTemplate works as soon as the provider is built;
     * register() is overridable and runs from the constructor before subclass fields are set.
     */
    public DefaultEnfPointSpecTemplateProvider() {
        register();
    }


    /**
     * Register the known <code>EnforcementPointSpec</code>s.
     */
    protected void register() {
        EnforcementPointSpec spec = null;

        spec = new EnforcementPointSpec();
        spec.setClazz(PolicyEnforcementServiceImpl.class.getName());
        spec.addProperty(new IdRefPropertySpec("sessionService", "sessionService"));
        spec.addProperty(new SimplePropertySpec("capabilitiesFileName", "WSSv1_1_01Capabilities.xml"));
        add(spec);

        // add more spec templates here.
    }


    /**
     * Add an <code>EnforcementPointSpec</code> instance. 
     *  
     * @param spec the <code>EnforcementPointSpec</code> to be added.
     */
    protected void add(EnforcementPointSpec spec) {
        // Templates are keyed by class name, so a second spec for the same class replaces the
        // first.
        m_templates.put(spec.getClazz(), spec);
    }

    /**
     * @see org.n52.security.service.config.support.mgmt.spec.EnfPointSpecTemplateProvider#getTemplate(java.lang.String)
     */
    public EnforcementPointSpec getTemplate(String templateSpecClass) {
        // Callers get a copy so that editing a returned spec never changes the stored template; an
        // unknown class name yields null.
        EnforcementPointSpec enforcementPointSpec = (EnforcementPointSpec) m_templates.get(templateSpecClass);
        if (enforcementPointSpec == null)
            return null;
        else
            return enforcementPointSpec.copy();
    }
}
