package org.n52.security.service.config.support.mgmt.spec;

/**
 * Gives enforcement point specification templates by enforcement point class name.
 */
public interface EnfPointSpecTemplateProvider {

    /**
     * @return a copy of the template for the class, or <code>null</code> if there is none.
     */
    EnforcementPointSpec getTemplate(String pClassName);
}
