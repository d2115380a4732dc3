/*
 * Holds the endpoint for the GET and POST subclasses and gives them readResponse. That method
 * reads whatever the connection returns into a Transferable through TransferableFactory, using the
 * response's content type and encoding. The facade URL is only stored and returned here.
 */
package org.n52.security.enforcement.chain.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.n52.security.enforcement.chain.RequestForward;
import org.n52.security.service.base.ServiceException;

/**
 * Forwards a request to the protected service over HTTP; the response body becomes the payload of a
 * Transferable with the <code>Content-Type</code> and <code>Content-Encoding</code> of the response.
 */
public abstract class HttpRequestForward implements RequestForward {
    private static Logger sLogger = Logger.getLogger(HttpRequestForward.class);
    private URL mServiceEndpoint;
    private String mFacadeUrl;

    protected HttpRequestForward(URL pServiceEndpoint) {
        mServiceEndpoint = pServiceEndpoint;
    }

    public String getServiceEndpoint() {
        // Subclasses build their connection URLs from this text.
        return mServiceEndpoint.toString();
    }

    public String getFacadeUrl() {
        return mFacadeUrl;
    }

    public void setFacadeUrl(String pFacadeUrl) {
        mFacadeUrl = pFacadeUrl;
    }

    protected Transferable readResponse(HttpURLConnection pConnection) throws ServiceException {
        try {
            // A status of 400 or above is read from the error stream, so the service's error body
            // becomes the response instead of getInputStream throwing an IOException.
            InputStream lStream = pConnection.getResponseCode() >= 400 ? pConnection.getErrorStream()
                    : pConnection.getInputStream();
            try {
                // The stream is closed right after the factory returns, so the payload must take
                // its content during creation.
                return TransferableFactory.getInstance().createStreamTransferable(pConnection.getContentType(),
                        lStream, pConnection.getContentEncoding());
            } finally {
                lStream.close();
            }
        } catch (IOException e) {
            sLogger.error("Error reading the response of " + pConnection.getURL(), e);
            throw new ServiceException("Error reading the response of the protected service: " + e.getMessage(),
                    "ServiceError", e);
        } finally {
            // Runs on success and on failure alike, releasing the connection after each response.
            pConnection.disconnect();
        }
    }
}
