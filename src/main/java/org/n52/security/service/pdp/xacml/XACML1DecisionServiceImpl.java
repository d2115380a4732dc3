package org.n52.security.service.pdp.xacml;

import com.sun.xacml.PDP;
import com.sun.xacml.PDPConfig;
import com.sun.xacml.ParsingException;
import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.ctx.ResponseCtx;
import com.sun.xacml.ctx.Result;
import com.sun.xacml.ctx.Status;
import com.sun.xacml.finder.AttributeFinder;
import com.sun.xacml.finder.PolicyFinder;
import com.sun.xacml.finder.impl.CurrentEnvModule;
import com.sun.xacml.finder.impl.FilePolicyModule;
import com.sun.xacml.finder.impl.SelectorModule;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMParserOptions;
import org.n52.security.common.xml.XMLPrefixRemover;
import org.n52.security.service.pdp.xacml.policyfinder.LicensePolicyFinderModule;
import org.n52.security.service.pdp.xacml.policyfinder.SelectFirstApplicablePolicyFinderModule;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The XACML 1.x decision service on sunxacml's PDP. Its policy finder asks first the license that the request's
 * license reference (environment attribute <code>urn:conterra:names:sdi-suite:policy:attribute:license-ref</code>)
 * names, then the service's own policy files, if any.
 */
public class XACML1DecisionServiceImpl implements XACML1DecisionService {

    private static final Logger sLogger = Logger.getLogger(XACML1DecisionServiceImpl.class);

    /** Namespace of the XACML 1.x request and response contexts. */
    private static final String CONTEXT_NAMESPACE = "urn:oasis:names:tc:xacml:1.0:context";

    private LicensePolicyFinderModule m_licensePolicyFinderModule;

    private List m_policyFiles;

    private PDP m_pdp;

    /**
     * @param pLicensePolicyFinderModule finds the policy in the referenced license
     * @param pPolicyFiles names of the service's own XACML policy files (may be empty or null)
     */
    public XACML1DecisionServiceImpl(LicensePolicyFinderModule pLicensePolicyFinderModule, List pPolicyFiles) {
        new DefaultPDPStaticEnvironmentConfigurer().initEnvironment();
        m_licensePolicyFinderModule = pLicensePolicyFinderModule;
        m_policyFiles = pPolicyFiles == null ? Collections.EMPTY_LIST : pPolicyFiles;
        update();
    }

    /**
     * Builds a new PDP, which reads the policy files again.
     */
    public synchronized void update() {
        List lModules = new ArrayList();
        lModules.add(m_licensePolicyFinderModule);
        if (!m_policyFiles.isEmpty()) {
            lModules.add(new FilePolicyModule(m_policyFiles));
        }
        SelectFirstApplicablePolicyFinderModule lFirstApplicable = new SelectFirstApplicablePolicyFinderModule();
        lFirstApplicable.setChildPolicyFinderModules(lModules);
        PolicyFinder lPolicyFinder = new PolicyFinder();
        lPolicyFinder.setModules(Collections.singleton(lFirstApplicable));

        List lAttributeModules = new ArrayList();
        lAttributeModules.add(new CurrentEnvModule());
        lAttributeModules.add(new SelectorModule());
        AttributeFinder lAttributeFinder = new AttributeFinder();
        lAttributeFinder.setModules(lAttributeModules);

        // the PDP initialises the policy finder, whose FilePolicyModule then reads the files
        m_pdp = new PDP(new PDPConfig(lAttributeFinder, lPolicyFinder, null));
        sLogger.info("XACML decision service ready, policy files: " + m_policyFiles);
    }

    private synchronized PDP getPDP() {
        return m_pdp;
    }

    public Element evaluate(Element pXacmlRequest) {
        ResponseCtx lResponse;
        try {
            // sunxacml reads node names, so the request is read without prefixes
            lResponse = getPDP().evaluate(RequestCtx.getInstance(new XMLPrefixRemover().removePrefixes(pXacmlRequest)));
        } catch (ParsingException e) {
            sLogger.warn("invalid XACML request: " + e.getMessage());
            lResponse = new ResponseCtx(new Result(Result.DECISION_INDETERMINATE, new Status(
                    Collections.singletonList(Status.STATUS_SYNTAX_ERROR), e.getMessage())));
        }
        ByteArrayOutputStream lOut = new ByteArrayOutputStream();
        lResponse.encode(lOut);
        String lXml;
        try {
            lXml = lOut.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
        // sunxacml writes the Response without a namespace; clients read it as the context's Response
        lXml = lXml.replaceFirst("<Response>", "<Response xmlns=\"" + CONTEXT_NAMESPACE + "\">");
        return DOMParser.createNew(DOMParserOptions.getDefault()).parse(new InputSource(new StringReader(lXml)))
                .getDocumentElement();
    }
}
