package org.n52.security.service.pdp.xacml;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.axis.MessageContext;
import org.n52.security.service.pdp.xacml.policyfinder.LicensePolicyFinderModule;

/**
 * The Axis 1 message service <code>DecisionService</code>: an {@link XACML1DecisionServiceImpl} whose licenses come
 * from the License Manager each license reference names. The service option <code>policyFiles</code> (in
 * <code>server-config.wsdd</code>, space-separated file names) gives the service's own policy files.
 */
public class XACML1SOAPDecisionService extends XACML1SOAPDecisionServiceAdapter {

    private XACML1DecisionService m_decisionService;

    protected synchronized XACML1DecisionService getXACML1DecisionService() {
        if (m_decisionService == null) {
            List lPolicyFiles = new ArrayList();
            MessageContext lContext = MessageContext.getCurrentContext();
            Object lOption = lContext == null ? null : lContext.getService().getOption("policyFiles");
            if (lOption != null) {
                for (StringTokenizer lFiles = new StringTokenizer(lOption.toString()); lFiles.hasMoreTokens();) {
                    lPolicyFiles.add(lFiles.nextToken());
                }
            }
            m_decisionService = new XACML1DecisionServiceImpl(new LicensePolicyFinderModule(), lPolicyFiles);
        }
        return m_decisionService;
    }
}
