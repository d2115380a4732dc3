package org.n52.security.service.gatekeeper.enforcement.interceptor;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultElement;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.artifact.TextualPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.chain.Interceptor;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.chain.impl.HttpRequestForward;
import org.n52.security.enforcement.exception.EnforcementServiceException;
import org.xml.sax.SAXException;

public class ReplaceURLGetCapabilitiesInterceptor implements Interceptor {

	private static Logger sLogger = Logger.getLogger(ReplaceURLGetCapabilitiesInterceptor.class);
	private Map properties;

	public ReplaceURLGetCapabilitiesInterceptor(Map props) {
		this.properties = props;		
	}

	public org.n52.security.enforcement.chain.SecuredServiceRequest doRequest(
			Subject subject, InterceptorRequest serviceRequest)
			throws InterceptorException, EnforcementServiceException {
		return serviceRequest.getRequest();
	}

	public org.n52.security.enforcement.artifact.Transferable doResponse(
			Subject subject, InterceptorResponse iresponse)
			throws InterceptorException, EnforcementServiceException {
		sLogger.debug("intercepting response");
		SecuredServiceRequest req = iresponse.getRequest();
		
		// is it a WMS GetCapabilities request (QUERY_STRING_KVP)?
		if(!isGetCapabilitiesRequest(req)) {
			return iresponse.getResponse(); 
		}
		
		Transferable res = iresponse.getResponse();

		// get mime type
		String lMimeType = (String)res.getAttributeValue("Content-Type");

		// does the response contain text data?
		if(lMimeType == null || (lMimeType.indexOf("text") == -1 && lMimeType.indexOf("xml") == -1)) {
			return res;
		}

		// get service endpoint
		String lServiceEndpoint = ((HttpRequestForward)req.getForward()).getServiceEndpoint();

		// does service endpoint has to be replaced by facade URL? 
		String lFacadeUrl = ((HttpRequestForward)req.getForward()).getFacadeUrl();

		String lEncoding = (String)res.getAttributeValue("Content-Encoding");
		

		if(lFacadeUrl!=null && lFacadeUrl.length() > 0) {
			//replace service endpoint by facade url
			res.setPayload(replaceURLby(lServiceEndpoint, lFacadeUrl, res.getPayload().toString(), lEncoding, lMimeType));
		}

		return res;
	}
	
		
	private boolean isGetCapabilitiesRequest(SecuredServiceRequest pRequest) {
		Payload lReqPayload = pRequest.getPayload();
		String lRequestParam = null;

		// return false if the payload cannot be read as a QUERY_STRING_KVP request
		if (!(lReqPayload instanceof QueryStringPayload)) {
			try {
				lReqPayload = new QueryStringPayload(lReqPayload.toString());
			} catch (Exception e) {
				return false;
			}
		}

		// return false if request parameter is not set
		if ((lRequestParam = ((QueryStringPayload)lReqPayload).getParameterValue("REQUEST")) == null) {
			return false;
		}

		// return false if this is not a GetCapabilities request
		if (!lRequestParam.equalsIgnoreCase("GetCapabilities")) {
			return false;
		}

		// return true, because it is a GetCapabilities request
		return true;
	}


	/** Replaces all occurrences of a specified String against another String
	 * within a given content string.
	 * @param pOldURL The old URL.
	 * @param pNewURL the new URL.
	 * @param pMessage The content to perform the replacement on.
	 * @param pEncoding The encoding of the content.
	 * @param pMimeType The mime type of the content.
	 * @return A Payload object with replaced URLs.
	 */	
	public Payload replaceURLby(String pOldURL, String pNewURL,
			String pMessage, String pEncoding, String pMimeType) {

		//replace null by empty String 
		if(pNewURL==null) {
			pNewURL = "";
		}
		
		sLogger.debug("ResponseDocument before url replacement:\n" + pMessage);
		
		// if it is an xml document
		if(pMimeType.indexOf("xml") != -1) {

			//Get an SAXReader, which does not validate and does not load DTDs or external entities
            SAXReader reader = new SAXReader();
            try {
				reader.setFeature("http://xml.org/sax/features/validation", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				sLogger.warn("Could not disable dtd validation and loading", e);
			}
            Document document = null;
            
			try {
				// create template
				final Element lTemplate = new DefaultElement("OnlineResource");
				lTemplate.addAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink")
					.addAttribute("xlink:href", pNewURL + "?")
					.addAttribute("xlink:type", "simple");
				
				
				//Create a dom4j document out of it.
	            document = reader.read(new StringReader(pMessage));

	            //select nodes containing the url's of the service (its own and those of its operations)
	            List list = document.selectNodes("//Service/OnlineResource | //DCPType//OnlineResource");
	            
				//replace each selected node in place by a copy of the template
	            for(Iterator iter = list.iterator(); iter.hasNext();) {
	            	
	                final Element elem = (Element)iter.next();
	                final Element lParent = elem.getParent();
	                lParent.content().set(lParent.indexOf(elem), lTemplate.clone());
	            }

				// set changed xml document as message which should be returned 
				pMessage = document.asXML();

			} catch(DocumentException e) {
				sLogger.error("Error while replacing URLs", e);
			}
		}


		//pattern object to search "pOldURL" literally in the responsedocument
		Pattern lPattern = Pattern.compile(Pattern.quote(pOldURL));
		Matcher lMatcher = lPattern.matcher(pMessage);
		pMessage = lMatcher.replaceAll(Matcher.quoteReplacement(pNewURL));
		
		sLogger.debug("Modified ResponseDocument:\n" + pMessage);
		
		return new TextualPayload(pMessage, pEncoding);
	}
	
}
