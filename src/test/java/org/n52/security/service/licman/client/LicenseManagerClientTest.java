/*
 * Runs the web application in an embedded Jetty server and calls its Axis License Manager service
 * through LicenseManagerClient. start wipes the configured policy store and license index, stores
 * two signed licenses built from the shared fixture, and only then starts the server so that the
 * service finds them. The tests cover lookup by id, with a fault for unknown ids, reference search
 * by subject and optional resource, and refusal of unsigned or unparseable requests. The server
 * and endpoint are static: all tests share them, and they are stopped once after the last test.
 */
package org.n52.security.service.licman.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.net.URL;

import javax.naming.CompositeName;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.security.authentication.LicenseReference;
import org.n52.security.service.licman.LicenseFactory;
import org.n52.security.service.licman.LicenseFactoryTest;
import org.n52.security.service.licman.exception.LicenseManagerInvocationExceptionType;
import org.n52.security.service.licman.impl.PolicyAdminServiceImpl;
import org.n52.security.service.licman.license.LicenseReferenceType;
import org.n52.security.service.licman.util.ConfigProperties;
import org.n52.security.service.licman.util.LicenseManagerSecurityReceiver;
import org.w3c.dom.Document;

/**
 * The License Manager service served by Axis 1 from the web application, called by LicenseManagerClient;
 * the store holds lic-1 (alice; PolicySet subjects alice, bob on layerA) and lic-2 (bob; layerB).
 */
public class LicenseManagerClientTest {
	private static Server sServer;
	/**
	 * Full URL of the License Manager service, known only after the server has started on its
	 * chosen port.
	 */
	private static String sEndpoint;

	@BeforeClass
	public static void start() throws Exception {
		// Clearing the store directory and index file first keeps licenses from earlier runs from
		// colliding with the names added below.
		FileUtils.deleteQuietly(new File(ConfigProperties.getConfig("pap.file.savedir")));
		FileUtils.deleteQuietly(new File(ConfigProperties.getConfig("license.index.file")));
		PolicyAdminServiceImpl lStore = new PolicyAdminServiceImpl();
		// Signed and with policies read; the PolicySet subjects taken from these policies are what
		// make bob match lic-1 for layerA.
		lStore.add(new CompositeName("lic-1"), LicenseFactory.getInstance().create(LicenseFactoryTest.licenseDocument(), true, true));
		Document lOther = LicenseFactoryTest.licenseDocument();
		// The copy becomes lic-2 by its ID attribute, gets subject bob, and its third
		// AttributeValue, the resource per the class comment, is set to layerB.
		lOther.getDocumentElement().setAttribute("ID", "lic-2");
		lOther.getElementsByTagNameNS("*", "NameID").item(0).setTextContent("bob");
		lOther.getElementsByTagNameNS("*", "AttributeValue").item(2).setTextContent("layerB");
		lStore.add(new CompositeName("lic-2"), LicenseFactory.getInstance().create(lOther, true, true));
		// Port 0 lets the operating system choose a free port, which getURI reports later.
		sServer = new Server(0);
		WebAppContext lWebApp = new WebAppContext("src/main/webapp", "/security");
		// Parent-first class loading makes the web application load classes from the test
		// classpath, so it reads the same configuration and store files that start has just
		// filled.
		lWebApp.setParentLoaderPriority(true);
		sServer.setHandler(lWebApp);
		sServer.start();
		// The trailing slash of the server URI is trimmed so that appending the service path does
		// not produce a double slash.
		sEndpoint = sServer.getURI().toString().replaceAll("/$", "") + "/axis/services/LicenseManager";
	}

	@AfterClass
	public static void stop() throws Exception {
		sServer.stop();
	}

	@Test
	public void getLicenseAnswersTheStoredLicenseAndAFaultForAnUnknownId() throws Exception {
		LicenseManagerClient lClient = new LicenseManagerClient(sEndpoint);
		assertEquals("alice", lClient.getLicense("lic-1").getSubject().getNameID().getStringValue());
		assertEquals("bob", lClient.getLicense("lic-2").getSubject().getNameID().getStringValue());
		try {
			lClient.getLicense("nope");
			fail();
		} catch (LicenseManagerClientException e) {
			// An unknown id arrives as a LicenseManagerClientException that carries the service
			// message; two causes down sits the fault detail, whose error code is 1.
			assertTrue(e.getMessage(), e.getMessage().contains("Unknown license id 'nope'"));
			assertEquals(1, ((LicenseManagerInvocationExceptionType) e.getCause().getCause()).getErrorcode());
		}
	}

	@Test
	public void getLicenseReferencesAnswersTheLicensesOfSubjectAndResource() throws Exception {
		LicenseManagerClient lClient = new LicenseManagerClient(sEndpoint);
		assertReferences(lClient.getLicenseReferences("alice", "layerA"), "lic-1");
		// bob holds no license of his own for layerA, but he is a PolicySet subject of lic-1, so
		// lic-1 is answered.
		assertReferences(lClient.getLicenseReferences("bob", "layerA"), "lic-1");
		assertReferences(lClient.getLicenseReferences("bob", "layerB"), "lic-2");
		// No match gives an empty array, not null, because assertReferences reads its length.
		assertReferences(lClient.getLicenseReferences("carol", "layerA"), null);
		assertReferences(lClient.getLicenseReferencesResponseDocument("alice", "layerA").getGetLicenseReferencesResponse()
				.getLicenseReferenceArray(), "lic-1");
		assertReferences(lClient.getLicenseReferencesResponseDocument("carol", "layerB").getGetLicenseReferencesResponse()
				.getLicenseReferenceArray(), null);
		assertReferences(lClient.getLicenseReferences("alice"), "lic-1");
		// With the subject alone, bob gets only lic-2. Unlike the query with layerA, this form
		// does not return lic-1 through the PolicySet subjects.
		assertReferences(lClient.getLicenseReferences("bob"), "lic-2");
		assertReferences(lClient.getLicenseReferences("carol"), null);
	}

	@Test
	public void unsignedRequestIsRefused() throws Exception {
		// A bare Axis call without the client's signing, so the service-side security handling
		// must reject it with a fault.
		Call lCall = (Call) new Service().createCall();
		lCall.setTargetEndpointAddress(new URL(sEndpoint));
		SOAPEnvelope lRequest = new SOAPEnvelope();
		lRequest.addBodyElement(new SOAPBodyElement(new XMLBeansRequestBuilder().createGetLicenseRequest("lic-1")
				.getDocumentElement()));
		try {
			lCall.invoke(lRequest);
			fail();
		} catch (AxisFault e) {
			assertTrue(e.getFaultString(), e.getFaultString().contains("Security"));
		}
	}

	@Test
	public void unreadableRequestIsRefused() throws Exception {
		// Drives the security receiver directly, without a server, on an envelope that is cut off
		// after the Body start tag and cannot be parsed.
		MessageContext lContext = new MessageContext(null);
		lContext.setRequestMessage(new Message("<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body>"));
		try {
			new LicenseManagerSecurityReceiver().invoke(lContext);
			fail();
		} catch (AxisFault e) {
			// not checked, so not passed on
		}
	}

	/** One reference that LicenseReference reads as the given license at the configured manager, or none. */
	private static void assertReferences(LicenseReferenceType[] pReferences, String pLicenseId) {
		// A license id expects exactly one reference; null expects none.
		assertEquals(pLicenseId == null ? 0 : 1, pReferences.length);
		if (pLicenseId != null) {
			// The reference XML is read back through LicenseReference, so the test checks that the
			// consumer side accepts the wire form and finds the configured manager URI in it.
			LicenseReference lReference = LicenseReference.createFrom(new StringReader(pReferences[0].xmlText()));
			assertEquals(pLicenseId, lReference.getLicenseId());
			assertEquals(ConfigProperties.getLicenseManagerURI(), lReference.getLicenseManagerURL());
			lReference.validate(0);
		}
	}
}
