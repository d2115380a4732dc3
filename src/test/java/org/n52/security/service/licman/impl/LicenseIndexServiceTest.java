/*
 * Checks that LicenseIndexService keeps its entries in its file rather than only in memory. An
 * entry added through one instance is found by a fresh instance on the same path, and a delete
 * made through that instance is gone for a third instance. TemporaryFolder gives every run its own
 * empty file.
 */
package org.n52.security.service.licman.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.n52.security.service.licman.LicenseFactory;
import org.n52.security.service.licman.LicenseFactoryTest;
import org.n52.security.service.licman.LicenseFilterCriterion;

public class LicenseIndexServiceTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void testIndexSurvivesRestart() throws Exception {
		String lFile = new File(mFolder.getRoot(), "license.index").getPath();
		new LicenseIndexService(lFile).add(new LicenseIndexElement(LicenseFactory.getInstance().create(
				LicenseFactoryTest.licenseDocument())));
		// Filters by product id alone, which the fixture license carries.
		LicenseFilterCriterion lProduct1 = new LicenseFilterCriterion("", "product-1", "", null, null);

		// A new instance on the same file: finding lic-1 here proves that the add was written out.
		LicenseIndexService lRestarted = new LicenseIndexService(lFile);
		assertEquals(Collections.singletonList("lic-1"), lRestarted.find(lProduct1));
		lRestarted.delete("lic-1");
		// A third instance confirms that the delete was persisted as well.
		assertTrue(new LicenseIndexService(lFile).find(lProduct1).isEmpty());
	}
}
