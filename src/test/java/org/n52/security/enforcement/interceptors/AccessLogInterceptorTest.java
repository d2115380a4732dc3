/*
 * Checks that the access log interceptor writes nothing until its enable keys are set, then logs
 * each request's query and only those responses whose MIME type is listed in the configuration.
 * Entries are tab-separated lines with the subject's user name in the second field.
 */
package org.n52.security.enforcement.interceptors;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import static org.junit.Assert.*;

import org.junit.Test;
import org.n52.security.authentication.principals.UsernameIDPrincipal;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.n52.security.enforcement.chain.InterceptorHandover;
import org.n52.security.enforcement.chain.impl.SecuredServiceHttpRequest;

public class AccessLogInterceptorTest {

    @Test
    public void logsRequestAndConfiguredResponseTypesOnlyWhenEnabled() throws Exception {
        File lDir = Files.createTempDirectory("accesslog").toFile();
        Map lConfig = new HashMap();
        lConfig.put("request.logfile.path", new File(lDir, "req.log").getPath());
        lConfig.put("response.logfile.path", new File(lDir, "res.log").getPath());
        Subject lSubject = new Subject();
        lSubject.getPrincipals().add(new UsernameIDPrincipal("bob smith"));
        InterceptorHandover lHandover = new InterceptorHandover(new HashMap());
        lHandover.setRequest(new SecuredServiceHttpRequest(new QueryStringPayload("REQUEST=GetMap"), null));

        // Only the file paths are configured here, so the request log file is not even created.
        new AccessLogInterceptor(lConfig).doRequest(lSubject, lHandover);
        assertFalse(new File(lDir, "req.log").exists());

        lConfig.put("request.log.enabled", "true");
        lConfig.put("response.log.enabled", "true");
        // Only text/xml is listed; the second response still matches despite its charset
        // parameter, while image/png and the response with no type are skipped.
        lConfig.put("response.log.mimetypes", "text/xml");
        AccessLogInterceptor lInterceptor = new AccessLogInterceptor(lConfig);
        lInterceptor.doRequest(lSubject, lHandover);
        lHandover.setResponse(TransferableFactory.getInstance().createTextualTransferable("image/png", "png", null));
        lInterceptor.doResponse(lSubject, lHandover);
        lHandover.setResponse(TransferableFactory.getInstance().createTextualTransferable("text/xml; charset=UTF-8",
                "<a>\n\tb</a>", null));
        lInterceptor.doResponse(lSubject, lHandover);
        lHandover.setResponse(TransferableFactory.getInstance().createTextualTransferable(null, "<a/>", null));
        lInterceptor.doResponse(lSubject, lHandover);

        // Field 1 is the principal name with its space kept; field 2 is the query followed by the
        // line's newline.
        String[] lRequestLine = Files.readString(new File(lDir, "req.log").toPath()).split("\t");
        assertEquals("bob smith", lRequestLine[1]);
        assertEquals("REQUEST=GetMap\n", lRequestLine[2]);
        String lResponseLog = Files.readString(new File(lDir, "res.log").toPath());
        // The newline and tab inside the body come out as two spaces, keeping the entry on one
        // tab-separated line.
        assertTrue(lResponseLog, lResponseLog.endsWith("\tbob smith\t<a>  b</a>\n"));
        // One line in total shows that the png response and the typeless response were not logged.
        assertEquals(1, lResponseLog.split("\n").length);
    }
}
