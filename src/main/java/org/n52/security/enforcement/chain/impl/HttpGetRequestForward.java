/*
 * Builds the GET URL by appending the request payload's text to the endpoint, then lets the base
 * class turn the connection's answer into a Transferable. A failure to open the connection becomes
 * a ServiceException naming the URL.
 */
package org.n52.security.enforcement.chain.impl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.service.base.ServiceException;

/**
 * Forwards a KVP request as HTTP GET of the endpoint with the payload as query string.
 */
public class HttpGetRequestForward extends HttpRequestForward {

    public HttpGetRequestForward(URL pServiceEndpoint) {
        super(pServiceEndpoint);
    }

    public Transferable forward(Transferable pRequest) throws ServiceException {
        String lEndpoint = getServiceEndpoint();
        // Example: endpoint host/wms?map=a with payload SERVICE=WMS gives
        // host/wms?map=a&SERVICE=WMS; an endpoint without '?' gets '?' as the separator.
        String lUrl = lEndpoint + (lEndpoint.indexOf('?') < 0 ? "?" : "&") + pRequest.getPayload();
        try {
            return readResponse((HttpURLConnection) new URL(lUrl).openConnection());
        } catch (IOException e) {
            throw new ServiceException("Could not connect to " + lUrl, "ServiceError", e);
        }
    }
}
