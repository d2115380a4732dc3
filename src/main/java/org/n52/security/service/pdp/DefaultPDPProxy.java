package org.n52.security.service.pdp;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.n52.security.authentication.principals.RolePrincipal;
import org.n52.security.authentication.principals.UsernameIDPrincipal;
import org.n52.security.common.util.XPathHelper;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMParserOptions;
import org.n52.security.decision.DecisionProcessingException;
import org.n52.security.decision.PDPProxy;
import org.n52.security.decision.PDPRequest;
import org.n52.security.decision.PDPRequestCollection;
import org.n52.security.decision.PDPResponse;
import org.n52.security.decision.PDPResponseCollection;
import org.n52.security.decision.Target;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Answers PDP requests from a rights document loaded once at construction, with no namespace
 * awareness, so the XPath queries use plain unprefixed names.
 */
public class DefaultPDPProxy implements PDPProxy
{
	Document m_rightsDocument;
	private static Logger sLogger = Logger.getLogger(DefaultPDPProxy.class);

	/**
	 * Creates the proxy from a rights document.
	 *
	 * @param	rightsDocument	stream containing the rights document
	 */
	public DefaultPDPProxy(InputStream rightsDocument)
	{
		if (rightsDocument == null)
		{
			throw new IllegalArgumentException("parameter <rightsDocument> must not null");
		}

		// The whole stream is parsed here, so a malformed document fails at construction, not at
		// request time.
		m_rightsDocument = DOMParser.createNew(
			DOMParserOptions.getDefault().notNamespaceaware()).parse(
			new InputSource(rightsDocument)
		);
	}

	/**
	 * The PDP request.
	 * For each request a response is created which permits the request if a matching
	 * permission exists in the rights document and denies it otherwise.
	 *
	 * @param	pdpReqCol the requests to decide
	 * @return	PDPResponseCollection The response objects
	 */
	public PDPResponseCollection request(PDPRequestCollection pdpReqCol)
		throws DecisionProcessingException
	{
		PDPResponseCollection resColl = new PDPResponseCollection();

		sLogger.info("PDP performs request");

		Iterator it = pdpReqCol.iterator();
		while (it.hasNext())
		{
			PDPRequest request = (PDPRequest)it.next();
			// Get the target specified in the request
			Target target = request.getTarget();
			if (sLogger.isDebugEnabled()) sLogger.debug(request);

			int lDecision = PDPResponse.PERMIT;
			// We just need to know, if this permission exists in the document
			if (!permissionExists(target)) {
				lDecision = PDPResponse.DENY;
			}
			// Create response
			PDPResponse response = new PDPResponse(lDecision, request);
			if (sLogger.isDebugEnabled()) sLogger.debug(response);

			// Add a single response for single request
			resColl.add(response);
		}

		return resColl;
	}

	/**
	 * Creates a permission object for each permission node.
	 *
	 * @return list of permissions
	 */
	private List extractPermissions(NodeList pPermissionsList)
	{
		List permissions = new ArrayList();
		for (int i = 0; i < pPermissionsList.getLength(); i++)
		{
			Node allowedResource = pPermissionsList.item(i);

			permissions.add(getPermission(allowedResource));
		}
		return permissions;
	}

	/**
	 * Method getPermission ....
	 *
	 * @param     pAllowedResourceNode        a  Node
	 *
	 * @return	Permission
	 *
	 */
	public Permission getPermission(Node pAllowedResourceNode)
	{
		XPathHelper xpath = new XPathHelper(pAllowedResourceNode);
		// We assume just one subject
		String lSubject = xpath.querySimpleXPath("Subject/text()");

		String lType = xpath.querySimpleXPath("Subject/@type");

		String lResource = xpath.querySimpleXPath("Resource/text()");

		String lAction = xpath.querySimpleXPath("Action/text()");

		RolePrincipal subjectPrinc = new RolePrincipal(lSubject);
		return new Permission(subjectPrinc,lResource,lAction, Collections.EMPTY_LIST, "[unknown]");
	}

	/**
	 * Returns the permissions of a subject.
	 *
	 * @param     pSubject       Name of subject
	 *
	 * @return   list of permissions
	 */
	public List getPermissions(String pSubject)
	{
		XPathHelper xPathHelper = new XPathHelper(m_rightsDocument);
		// Values are quoted through toXPathLiteral so quotes inside a subject cannot end the
		// literal early and change the query.
		NodeList allowedResources = xPathHelper.queryXPath("//Permission[Subject[text()=" + toXPathLiteral(pSubject) + "]]/.");
		return extractPermissions(allowedResources);
	}

	/**
	 * Method getPermissions ....
	 *
	 * @param     pAction        a  String
	 * @param     pSubject       a  Sting
	 *
	 * @return
	 *
	 */
	public List getPermissions(String pSubject, String pAction)
	{
		XPathHelper xPathHelper = new XPathHelper(m_rightsDocument);
		NodeList allowedResources = xPathHelper.queryXPath("//Permission[Subject[text()=" + toXPathLiteral(pSubject) + "] and Action[text()=" + toXPathLiteral(pAction) + "]]/.");
		return extractPermissions(allowedResources);
	}


	/**
	 * Returning the permissions matching the passed parameters.
	 *
	 * @param     pAction        Name of action from target
	 * @param     pResource      Name of resource from target
	 * @param     pSubject       Name of subject from target
	 *
	 * @return   list of permissions
	 *
	 */
	public List getPermissions(String pSubject, String pAction, String pResource)
	{
		XPathHelper xPathHelper = new XPathHelper(m_rightsDocument);
		NodeList allowedResources = xPathHelper.queryXPath("//Permission[Subject[text()=" + toXPathLiteral(pSubject) + "] and Action[text()=" + toXPathLiteral(pAction) + "] and Resource[text()="+ toXPathLiteral(pResource) +"]]/.");
		return extractPermissions(allowedResources);
	}

	/**
	 * Returning the permissions matching the passed target.
	 *
	 * @param     pTarget Target object containing information about action, resource and the subject
	 *
	 * @return   list of permissions
	 * @throws	DecisionProcessingException
	 *
	 */
	public List getPermissions(Target pTarget) throws DecisionProcessingException
	{
		String lSubject;

		// Extract username
		Iterator principalIterator = pTarget.getSubject().getPrincipals(UsernameIDPrincipal.class).iterator();
		UsernameIDPrincipal userNameIDprincipal = principalIterator.hasNext()
			? (UsernameIDPrincipal)principalIterator.next()
			: null;
		// userNameIDprincipal is the first principal found
		if (userNameIDprincipal == null) {
			throw new DecisionProcessingException("Subject for PDP request contains no username or id");
		}
		lSubject = userNameIDprincipal.getName();
		return getPermissions(lSubject, pTarget.getAction(), pTarget.getResource());
	}

	/**
	 * Returning information, if a permission exists concerning the passed target.
	 *
	 * @param     pTarget        Target object containing action, resource and subject
	 *
	 * @return   information, if permission exists
	 *
	 */
	public boolean permissionExists(Target pTarget)
		throws DecisionProcessingException
	{
		// The text comparison is exact and case sensitive, and "*" gets no special meaning here,
		// unlike Permission.matches.
		return (getPermissions(pTarget).size() >= 1);
	}
	public List getPermissions()
	{
		XPathHelper xPathHelper = new XPathHelper(m_rightsDocument);
		NodeList allowedResources = xPathHelper.queryXPath("//Permission/.");
		return extractPermissions(allowedResources);
	}

	/**
	 * Quotes a value as an XPath string literal, using concat() if it contains both quote types.
	 */
	private static String toXPathLiteral(String pValue)
	{
		// String.valueOf turns null into the text "null", which is then matched as that word.
		String lValue = String.valueOf(pValue);
		if (lValue.indexOf('"') < 0) return "\"" + lValue + "\"";
		if (lValue.indexOf('\'') < 0) return "'" + lValue + "'";
		return "concat(\"" + lValue.replace("\"", "\",'\"',\"") + "\")";
	}
}
