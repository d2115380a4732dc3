package org.n52.security.service.config.support.mgmt.spec;

/**
 * Gives interceptor specification templates by interceptor class name.
 */
public interface InterceptorSpecTemplateProvider {

    /**
     * @return a copy of the template for the class, or <code>null</code> if there is none.
     */
    InterceptorSpec getTemplate(String pClassName);
}
