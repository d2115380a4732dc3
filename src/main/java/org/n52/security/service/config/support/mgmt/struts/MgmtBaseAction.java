package org.n52.security.service.config.support.mgmt.struts;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.n52.security.service.config.support.axis2.Axis2SecurityConfigUtil;
import org.n52.security.service.config.support.mgmt.XmlSecurityConfigEditor;

/**
 * Base of the actions of the enforcement point management pages: gives each session its
 * <code>MgmtSessionData</code>, an editor over the web application's configuration file for the service
 * <code>Gatekeeper</code>.
 */
public abstract class MgmtBaseAction extends Action {
    private static final Logger LOG = Logger.getLogger(MgmtBaseAction.class);

    /** The session attribute holding the <code>MgmtSessionData</code>. */
    public static final String SESSION_DATA = "mgmtSessionData";

    /** The service of the security configuration whose enforcement points the pages edit. */
    public static final String SERVICE_ID = "Gatekeeper";

    /**
     * @return the session's <code>MgmtSessionData</code>, made on the first call.
     * @throws IOException if the configuration file can't be read.
     */
    protected MgmtSessionData getMgmtSessionData(HttpSession pSession) throws IOException {
        MgmtSessionData lData = (MgmtSessionData) pSession.getAttribute(SESSION_DATA);
        if (lData == null) {
            File lFile = Axis2SecurityConfigUtil.getConfigFile(pSession.getServletContext());
            LOG.info("editing security configuration " + lFile);
            lData = new MgmtSessionData(new XmlSecurityConfigEditor(lFile), SERVICE_ID);
            pSession.setAttribute(SESSION_DATA, lData);
        }
        return lData;
    }
}
