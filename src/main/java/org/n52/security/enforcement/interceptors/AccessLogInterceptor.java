package org.n52.security.enforcement.interceptors;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;
import org.n52.security.authentication.principals.UsernameIDPrincipal;
import org.n52.security.enforcement.artifact.TransferAttribute;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.chain.Interceptor;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.exception.EnforcementServiceException;

/**
 * This interceptor logs all access to the secured services. For more information on the configuration see the java 
 * doc of {@link LogFileConfigRequest} and {@link LogFileConfigResponse}.
 * 
 * 
 */
public class AccessLogInterceptor implements Interceptor {

    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static Logger sLogger = Logger.getLogger(AccessLogInterceptor.class);
    private final LogFileConfigRequest mRequestConfig;
    private final LogFileConfigResponse mResponseConfig;

    /*
     * Code: -Date - User name - Request -
     * 
     * @param Map a map containing configuration parameters for this interceptor
     */
    public AccessLogInterceptor(Map properties) {
        mRequestConfig = LogFileConfigRequest.createFromConfig(properties);
        mResponseConfig = LogFileConfigResponse.createFromConfig(properties);

        if (sLogger.isInfoEnabled()) {
            sLogger.info("Request logging config: " + mRequestConfig);
            sLogger.info("Response logging config: " + mResponseConfig);
        }
    }

    public SecuredServiceRequest doRequest(Subject pSubject, InterceptorRequest pRequest) throws InterceptorException,
            EnforcementServiceException {

        if (!mRequestConfig.isEnabled()) {
            return pRequest.getRequest();
        }

        sLogger.debug("intercepting request");

        String lServiceRequest = pRequest.getRequest().getPayload().toString();

        // Get the user who performed the request
        String lUSerInfo = getUserDesignator(pSubject);

        // build log line
        StringBuffer lLogLine = new StringBuffer();
        // the formatter is shared by all requests and not thread-safe
        synchronized (formatter) {
            lLogLine.append(formatter.format(new Date()));
        }
        lLogLine.append("\t").append(lUSerInfo).append("\t").append(
                lServiceRequest);

        // write log entry
        mRequestConfig.getLogFile().logLine(lLogLine.toString());

        // Proceed unchanged.
        return pRequest.getRequest();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.n52.security.enforcement.chain.Interceptor#doResponse(javax.security.auth.Subject, org.n52.security.enforcement.chain.InterceptorResponse)
     */
    public Transferable doResponse(Subject pSubject, InterceptorResponse pResponse) throws InterceptorException,
            EnforcementServiceException {

        sLogger.debug("intercepting response");

        if (!mResponseConfig.isEnabled()) {
            return pResponse.getResponse();
        }

        TransferAttribute lContentType = pResponse.getResponse().getAttribute("Content-Type");
        if (lContentType == null || lContentType.getValue() == null) {
            sLogger.warn("HTTP header  Content-Type is null. Returning response.");
            return pResponse.getResponse();
        }

        String lActualMimeType = (String) lContentType.getValue();
        int lSemicolonPos = lActualMimeType.indexOf(";");
        if (lSemicolonPos > -1) {
            lActualMimeType = lActualMimeType.substring(0, lSemicolonPos);
        }
        if (sLogger.isDebugEnabled())
            sLogger.debug("Response has MIME type " + lActualMimeType);

        // check whether response is supposed to be logged
        if (!mResponseConfig.logMimeType(lActualMimeType)) {
            if (sLogger.isDebugEnabled())
                sLogger.debug(lActualMimeType + " is not part of the MIME types to be logged. Returning response.");
            return pResponse.getResponse();
        }

        String lPayloadAsString = pResponse.getResponse().getPayload().toString();

        // Get the user who performed the request
        String lUSerInfo = getUserDesignator(pSubject);

        // build log line
        StringBuffer lLogLine = new StringBuffer();
        // the formatter is shared by all requests and not thread-safe
        synchronized (formatter) {
            lLogLine.append(formatter.format(new Date()));
        }
        lLogLine.append("\t").append(lUSerInfo).append("\t").append(
                lPayloadAsString.replaceAll("\n", " ").replaceAll("\r", " ").replaceAll("\t", " "));

        // write log entry
        mResponseConfig.getLogFile().logLine(lLogLine.toString());

        // Proceed unchanged.
        return pResponse.getResponse();
    }

    private String getUserDesignator(Subject pSubject) {
        String lUSerInfo = "[unknown user]";
        Set lUsernameIdPrincipals = pSubject.getPrincipals(UsernameIDPrincipal.class);

        if (lUsernameIdPrincipals.size() > 0) {
            if (lUsernameIdPrincipals.size() > 1) {
                sLogger.info("Found more than one UsernameIDPrincipal. Taking the first one: "
                        + lUsernameIdPrincipals);
            }

            UsernameIDPrincipal lPrinc = (UsernameIDPrincipal) lUsernameIdPrincipals.iterator().next();
            // make one token from principals name to make log file writing easier
            lUSerInfo = lPrinc.getName().replaceAll("\\s", " ");
        }
        return lUSerInfo;
    }
}
