/*
 * Opens a connection to the fixed endpoint and writes the payload's text as UTF-8 bytes into a
 * POST body labelled with the configured content type. It then hands the connection to the base
 * class, which reads the answer. IO failures become a ServiceException naming the endpoint.
 */
package org.n52.security.enforcement.chain.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.service.base.ServiceException;

/**
 * Forwards a request as HTTP POST of the payload's text (<code>text/xml</code> when no content type
 * is given).
 */
public class HttpPostRequestForward extends HttpRequestForward {
    private String mContentType;

    public HttpPostRequestForward(URL pServiceEndpoint, String pContentType) {
        super(pServiceEndpoint);
        // A null content type falls back to text/xml, so the Content-Type header is always sent.
        mContentType = pContentType == null ? "text/xml" : pContentType;
    }

    public Transferable forward(Transferable pRequest) throws ServiceException {
        try {
            HttpURLConnection lConnection = (HttpURLConnection) new URL(getServiceEndpoint()).openConnection();
            lConnection.setRequestMethod("POST");
            // Must be set before getOutputStream, which otherwise refuses to give a body stream.
            lConnection.setDoOutput(true);
            lConnection.setRequestProperty("Content-Type", mContentType);
            OutputStream lOut = lConnection.getOutputStream();
            lOut.write(pRequest.getPayload().toString().getBytes("UTF-8"));
            // The body stream is closed before readResponse, so the whole request body has been
            // written when the response is read.
            lOut.close();
            return readResponse(lConnection);
        } catch (IOException e) {
            throw new ServiceException("Could not connect to " + getServiceEndpoint(), "ServiceError", e);
        }
    }
}
