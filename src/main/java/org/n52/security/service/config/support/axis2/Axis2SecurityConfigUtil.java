package org.n52.security.service.config.support.axis2;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.kernel.http.HTTPConstants;
import org.apache.log4j.Logger;
import org.n52.security.service.config.ConfigurationException;
import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.XmlSecurityConfig;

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
}
