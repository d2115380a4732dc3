/*
 * Runs a local JDK HTTP server as the protected service and sends requests through
 * SecuredServiceHttpRequest with a GET and a POST forward. The echo handler writes the method, the
 * raw query and the body back as plain text, so each response string shows exactly how the forward
 * built the outgoing request.
 */
package org.n52.security.enforcement.chain.impl;

import java.net.InetSocketAddress;
import java.net.URL;

import static org.junit.Assert.*;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.artifact.TextualPayload;
import org.n52.security.enforcement.artifact.Transferable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpRequestForwardTest {

    /** The protected service: echoes method, query and body. */
    private static void echo(HttpExchange pExchange) throws java.io.IOException {
        byte[] lBody = (pExchange.getRequestMethod() + " " + pExchange.getRequestURI().getRawQuery() + " "
                + IOUtils.toString(pExchange.getRequestBody(), "UTF-8")).getBytes("UTF-8");
        pExchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        // Paths ending in fail get status 500; the third forward shows the body is still returned
        // as a normal response.
        pExchange.sendResponseHeaders(pExchange.getRequestURI().getPath().endsWith("fail") ? 500 : 200, lBody.length);
        pExchange.getResponseBody().write(lBody);
        pExchange.close();
    }

    @Test
    public void forwardsGetAndPostToService() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer lServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        lServer.createContext("/", HttpRequestForwardTest::echo);
        lServer.start();
        try {
            String lBase = "http://localhost:" + lServer.getAddress().getPort();
            Transferable lResponse = new SecuredServiceHttpRequest(new QueryStringPayload("REQUEST=GetMap&LAYERS=a%20b"),
                    new HttpGetRequestForward(new URL(lBase + "/wms?map=x"))).forward();
            // The payload parameters are appended after the URL's own query map=x with an
            // ampersand, and the decoded space is re-encoded as a plus sign; GET sends no body,
            // hence the trailing space.
            assertEquals("GET map=x&REQUEST=GetMap&LAYERS=a+b ", lResponse.toString());
            assertEquals("text/plain; charset=UTF-8", lResponse.getAttributeValue("Content-Type"));

            lResponse = new SecuredServiceHttpRequest(new TextualPayload("<GetMap/>", null),
                    new HttpPostRequestForward(new URL(lBase + "/wms"), null)).forward();
            // POST sends the text as the body and no query, so getRawQuery returns null and the
            // echo shows the word null.
            assertEquals("POST null <GetMap/>", lResponse.toString());

            lResponse = new SecuredServiceHttpRequest(new QueryStringPayload("REQUEST=x"),
                    new HttpGetRequestForward(new URL(lBase + "/fail"))).forward();
            assertEquals("GET REQUEST=x ", lResponse.toString());
        } finally {
            // Stopped in finally with no delay so a failed assertion does not leave the port
            // bound.
            lServer.stop(0);
        }
    }
}
