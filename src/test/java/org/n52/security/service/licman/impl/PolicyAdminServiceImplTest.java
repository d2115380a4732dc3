/*
 * Exercises PolicyAdminServiceImpl as a store of licenses and XACML policy sets addressed by
 * composite names, kept in step with its license index. The first test adds a license, finds it by
 * each filter field and by validity windows, rejects a second add of the same license id, updates
 * and deletes it, then stores a bare PolicySet and lists its policies and child paths. The second
 * test checks that paths below a nested PolicySet resolve to the right child policies. Each test
 * first deletes the configured store directory so that earlier state cannot leak in.
 */
package org.n52.security.service.licman.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.xacml.AbstractPolicy;
import com.sun.xacml.PolicySet;
import com.sun.xacml.Target;
import com.sun.xacml.combine.FirstApplicablePolicyAlg;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Date;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.n52.security.service.licman.License;
import org.n52.security.service.licman.LicenseFactory;
import org.n52.security.service.licman.LicenseFactoryTest;
import org.n52.security.service.licman.LicenseFilterCriterion;
import org.n52.security.service.licman.util.ConfigProperties;
import org.w3c.dom.Document;

public class PolicyAdminServiceImplTest {

	@Test
	public void testLicensesAndPolicySets() throws Exception {
		FileUtils.deleteQuietly(new File(ConfigProperties.getConfig("pap.file.savedir")));
		FileUtils.deleteQuietly(new File(ConfigProperties.getConfig("license.index.file")));
		PolicyAdminServiceImpl lService = new PolicyAdminServiceImpl();
		// Policies are read, so the stored license is expected to carry the two policies p1 and
		// p2.
		License lLicense = LicenseFactory.getInstance().create(LicenseFactoryTest.licenseDocument(), false, true);
		Name lName = new CompositeName("lic-1");
		lService.add(lName, lLicense);

		License lStored = (License) lService.getPolicy(lName);
		assertEquals("lic-1", lStored.getLicenseId());
		assertEquals(2, lStored.getPolicies().size());
		assertFound(lService, "lic-1", "", "", null, null, 1);
		assertFound(lService, "", "product-1", "", null, null, 1);
		assertFound(lService, "", "", "order-1", null, null, 1);
		assertFound(lService, "", "", "order-2", null, null, 0);
		// The license is valid from 1577836800000 to 1893456000000 ms. The window 1600000000000 to
		// 1700000000000 lies inside that range and matches. The next two windows start before the
		// range (1500000000000) or end after it (1900000000000), and neither matches. The license
		// must cover the whole window.
		assertFound(lService, "", "", "", new Date(1600000000000L), new Date(1700000000000L), 1);
		assertFound(lService, "", "", "", new Date(1500000000000L), new Date(1700000000000L), 0);
		assertFound(lService, "", "", "", new Date(1600000000000L), new Date(1900000000000L), 0);
		try {
			// The name differs but the license id does not; the store refuses duplicates by
			// license id.
			lService.add(new CompositeName("other"), lLicense);
			fail("same license id added twice");
		} catch (NameAlreadyBoundException e) {
			// expected
		}

		Document lChanged = LicenseFactoryTest.licenseDocument();
		// The second SAML AttributeValue holds the product id, so the changed license carries
		// product-2.
		lChanged.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "AttributeValue").item(1).setTextContent("product-2");
		// update re-indexes the license, so the old product id is no longer found and the new one
		// is.
		lService.update(lName, LicenseFactory.getInstance().create(lChanged, false, true));
		assertFound(lService, "", "product-1", "", null, null, 0);
		assertFound(lService, "", "product-2", "", null, null, 1);
		assertEquals("product-2", ((License) lService.getPolicy(lName)).getProductID());

		// a policy below the license leaves the license's index entry
		Name lNested = new CompositeName("lic-1/extra");
		// A policy stored at a path below the license name; deleting it must leave the index entry
		// for lic-1 in place.
		lService.update(lNested, lLicense.getAbstractPolicy());
		lService.delete(lNested);
		assertFound(lService, "lic-1", "", "", null, null, 1);

		lService.delete(lName);
		assertFound(lService, "lic-1", "", "", null, null, 0);
		try {
			lService.getPolicy(lName);
			fail("deleted license still stored");
		} catch (NameNotFoundException e) {
			// expected
		}

		Name lSetName = new CompositeName("ps-1");
		// The license's own PolicySet ps-1, stored under its id with no license around it.
		lService.add(lSetName, lLicense.getAbstractPolicy());
		AbstractPolicy[] lPolicies = lService.getPolicies(lSetName);
		assertEquals(2, lPolicies.length);
		// Child policies keep document order: p1 first, p2 second.
		assertEquals("p2", lPolicies[1].getId().toString());
		Name[] lPaths = lService.getPaths(lSetName);
		// Each child path is the set's name extended by the policy id.
		assertEquals(new CompositeName("ps-1/p1"), lPaths[0]);
		assertEquals(new CompositeName("ps-1/p2"), lPaths[1]);
	}

	@Test
	public void testGetPolicyOfPathsBelowAPolicySet() throws Exception {
		FileUtils.deleteQuietly(new File(ConfigProperties.getConfig("pap.file.savedir")));
		PolicyAdminServiceImpl lService = new PolicyAdminServiceImpl();
		AbstractPolicy lInner = LicenseFactory.getInstance().create(LicenseFactoryTest.licenseDocument(), false, true)
				.getAbstractPolicy();
		Name lName = new CompositeName("sets/ps-oak");
		// Wraps ps-1 in an outer PolicySet that has an empty target and the first-applicable
		// combining algorithm.
		lService.add(lName, new PolicySet(URI.create("ps-oak"), new FirstApplicablePolicyAlg(),
				new Target(null, null, null), Collections.singletonList(lInner)));
		// the inner PolicySet ps-1 is read through its path, then each of its policies p1, p2
		Name[] lPaths = lService.getPaths(lService.getPaths(lName)[0]);
		assertEquals(new CompositeName("sets/ps-oak/ps-1/p2"), lPaths[1]);
		for (int i = 0; i < lPaths.length; i++) {
			// In sets/ps-oak/ps-1/p2, component 0 is sets, 1 is ps-oak, 2 is ps-1 and 3 is p2, so
			// each fetched policy must carry the id of its last path part.
			assertEquals(lPaths[i].get(3), lService.getPolicy(lPaths[i]).getId().toString());
		}
	}

	/**
	 * Asserts the number of licenses matching the criterion; when exactly one is expected, it must
	 * be lic-1.
	 */
	private void assertFound(PolicyAdminServiceImpl pService, String pLicenseId, String pProductId, String pOrderId,
			Date pNotBefore, Date pNotOnOrAfter, int pCount) throws Exception {
		License[] lFound = pService.find(new LicenseFilterCriterion(pLicenseId, pProductId, pOrderId, pNotBefore,
				pNotOnOrAfter));
		assertEquals(pCount, lFound.length);
		if (pCount == 1) {
			assertEquals("lic-1", lFound[0].getLicenseId());
		}
	}
}
