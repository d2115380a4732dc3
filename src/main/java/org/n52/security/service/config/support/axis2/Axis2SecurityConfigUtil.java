package org.n52.security.service.config.support.axis2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletContext;

import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.Constants;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.deployment.DeploymentEngine;
import org.apache.axis2.deployment.ServiceBuilder;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.AxisServiceGroup;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.kernel.http.HTTPConstants;
import org.apache.axis2.transport.http.AxisServlet;
import org.apache.log4j.Logger;
import org.n52.security.service.config.ConfigurationException;
import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.ServiceConfig;
import org.n52.security.service.config.XmlSecurityConfig;
import org.n52.security.service.gatekeeper.Gatekeeper;

/**
 * Finds the one live <code>XmlSecurityConfig</code> of the web application: kept as a servlet context
 * attribute, read once from the file that the context parameter <code>securityConfigFile</code> names
 * (a path inside the web application, e.g. <code>/WEB-INF/security-config.xml</code>).
 */
public class Axis2SecurityConfigUtil {

    private static final Logger LOG = Logger.getLogger(Axis2SecurityConfigUtil.class);

    /** The context parameter naming the configuration file. */
    public static final String CONFIG_FILE_PARAM = "securityConfigFile";

    /** The servlet context attribute holding the live configuration. */
    public static final String CONFIG_ATTRIBUTE = XmlSecurityConfig.class.getName();

    /** The Axis2 service of one enforcement point (its name is left to the point's id). */
    public static final String GATEKEEPER_SERVICE = "/WEB-INF/gatekeeper/services.xml";

    /**
     * @return the live configuration of the web application the message came through.
     */
    public static SecurityConfig getSecurityConfig(MessageContext pMsgCtx) throws AxisFault {
        ServletContext lContext = (ServletContext) pMsgCtx.getProperty(HTTPConstants.MC_HTTP_SERVLETCONTEXT);
        if (lContext == null) {
            throw new AxisFault("no servlet context in the message context");
        }
        try {
            return getSecurityConfig(lContext);
        } catch (IOException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * @return the live configuration of the web application, read from its file on the first call.
     */
    public static XmlSecurityConfig getSecurityConfig(ServletContext pContext) throws IOException {
        synchronized (pContext) {
            XmlSecurityConfig lConfig = (XmlSecurityConfig) pContext.getAttribute(CONFIG_ATTRIBUTE);
            if (lConfig == null) {
                File lFile = getConfigFile(pContext);
                LOG.info("loading security configuration " + lFile);
                lConfig = new XmlSecurityConfig(lFile);
                pContext.setAttribute(CONFIG_ATTRIBUTE, lConfig);
            }
            return lConfig;
        }
    }

    /**
     * @return the configuration file that the context parameter names.
     */
    public static File getConfigFile(ServletContext pContext) {
        String lName = pContext.getInitParameter(CONFIG_FILE_PARAM);
        if (lName == null) {
            throw new ConfigurationException("context parameter '" + CONFIG_FILE_PARAM + "' is missing");
        }
        String lPath = pContext.getRealPath(lName);
        return new File(lPath != null ? lPath : lName);
    }

    /**
     * Serves each enforcement point of the live service config <code>Gatekeeper</code> as the Axis2 service
     * of its id, made from <code>GATEKEEPER_SERVICE</code>, and removes the Gatekeeper services of points no
     * longer configured; nothing to do where no Axis2 runs in the web application.
     */
    public static void deployEnforcementPoints(ServletContext pContext) throws IOException {
        ConfigurationContext lAxisContext = (ConfigurationContext) pContext.getAttribute(AxisServlet.CONFIGURATION_CONTEXT);
        if (lAxisContext == null) {
            return;
        }
        AxisConfiguration lAxisConfig = lAxisContext.getAxisConfiguration();
        ServiceConfig lConfig = getSecurityConfig(pContext).getServiceConfig("Gatekeeper");
        synchronized (lAxisConfig) {
            for (Iterator iter = new ArrayList(lAxisConfig.getServices().values()).iterator(); iter.hasNext();) {
                AxisService tService = (AxisService) iter.next();
                if (Gatekeeper.class.getName().equals(tService.getParameterValue(Constants.SERVICE_CLASS))
                        && lConfig.getEnforcementPointConfig(tService.getName()) == null) {
                    LOG.info("removing the Gatekeeper service " + tService.getName());
                    lAxisConfig.removeService(tService.getName());
                }
            }
            for (Iterator iter = lConfig.getEnforcementPointIds().iterator(); iter.hasNext();) {
                String tId = (String) iter.next();
                if (lAxisConfig.getService(tId) == null) {
                    LOG.info("serving the enforcement point " + tId);
                    AxisServiceGroup tGroup = new AxisServiceGroup(lAxisConfig);
                    tGroup.setServiceGroupName(tId);
                    AxisService tService = new AxisService(tId);
                    tService.setParent(tGroup);
                    tService.setClassLoader(Gatekeeper.class.getClassLoader());
                    ArrayList tServices = new ArrayList();
                    tServices.add(new ServiceBuilder(lAxisContext, tService).populateService(OMXMLBuilderFactory
                            .createOMBuilder(pContext.getResourceAsStream(GATEKEEPER_SERVICE)).getDocumentElement()));
                    DeploymentEngine.addServiceGroup(tGroup, tServices, null, null, lAxisConfig);
                }
            }
        }
    }
}
