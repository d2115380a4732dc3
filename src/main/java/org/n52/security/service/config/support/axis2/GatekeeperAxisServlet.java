package org.n52.security.service.config.support.axis2;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.axis2.transport.http.AxisServlet;

/**
 * Axis2's servlet of the web application; once Axis2 has started, each enforcement point of the security
 * configuration is served as the Axis2 service of its id (<code>Axis2SecurityConfigUtil.deployEnforcementPoints</code>).
 */
public class GatekeeperAxisServlet extends AxisServlet {

    public void init(ServletConfig pConfig) throws ServletException {
        super.init(pConfig);
        try {
            Axis2SecurityConfigUtil.deployEnforcementPoints(pConfig.getServletContext());
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }
}
