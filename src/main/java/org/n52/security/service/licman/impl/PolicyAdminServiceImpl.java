package org.n52.security.service.licman.impl;

import com.sun.xacml.AbstractPolicy;
import com.sun.xacml.Policy;
import com.sun.xacml.PolicyReference;
import com.sun.xacml.PolicySet;

import java.util.Hashtable;
import java.util.List;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.n52.security.service.licman.License;
import org.n52.security.service.licman.LicenseAdministrationService;
import org.n52.security.service.licman.LicenseFilterCriterion;
import org.n52.security.service.licman.util.ConfigProperties;

/**
 * Implementation for {@link org.n52.security.service.licman.LicenseAdministrationService}
 *
 */
public class PolicyAdminServiceImpl implements LicenseAdministrationService {

	private static final Logger sLogger = Logger.getLogger(PolicyAdminServiceImpl.class);
	private static final boolean sDebug = sLogger.isDebugEnabled();

	private LicenseIndexService mLicenseIndexService;
	private PolicySetFilesystemHierCtx mContext;

	public PolicyAdminServiceImpl() {
		if(sDebug) sLogger.debug("PolicyAdminServiceImpl()");

		String licenseIndexFilename = ConfigProperties
				.getConfig("license.index.file");

		mLicenseIndexService = new LicenseIndexService(licenseIndexFilename);

		Hashtable lPAPEnv = new Hashtable();
		// set up PAP Environment
		String lLicenseSaveDir = ConfigProperties
				.getConfig("pap.file.savedir");
		lPAPEnv.put("pap.file.savedir",lLicenseSaveDir);

		mContext = new PolicySetFilesystemHierCtx(lPAPEnv);
	}

	public void add(Name pPath, License pLicense) throws NamingException {
		if(sDebug) sLogger.debug("add()");

		// The license is indexed before it is bound; if bind fails, the index entry is removed again.
		mLicenseIndexService.add(new LicenseIndexElement(pLicense));
		try {
			mContext.bind(pPath, pLicense);
		} catch (NamingException e) {
			mLicenseIndexService.delete(pLicense.getLicenseId());
			throw e;
		}
	}

	public void add(Name pPath, AbstractPolicy pPolicy) throws NamingException {
		if(sDebug) sLogger.debug("add(" + pPath.toString() + ")");
		// Only Policy and PolicySet are stored; both take the same bind call.
		if(pPolicy instanceof PolicySet){
			mContext.bind(pPath, pPolicy);
		} else if (pPolicy instanceof Policy) {
			mContext.bind(pPath, pPolicy);
		} else if (pPolicy instanceof PolicyReference) {
			// a PolicyReference has no real content to store
			throw new IllegalArgumentException(
					"PolicyReferences are not supported yet.");
		} else {
			throw new IllegalArgumentException
			 ("Policies of type " + pPolicy.getClass().getName() + " are not supported yet.");
		}
	}

	public void delete(Name pPolicyPath) throws NamingException {
		if(sDebug) sLogger.debug("delete()");
		// The index is keyed by the first path component, so a license's ID must equal that
		// component for delete and find to line up; a path below a license leaves its entry.
		if (pPolicyPath.size() == 1) {
			mLicenseIndexService.delete(pPolicyPath.get(0));
		}
		mContext.unbind(pPolicyPath);
	}

	/**
	 * Update meant to be used for Policies only.  Licenses are indexed and therefore
	 * defined in a more complex way.
	 *
	 * @param pPolicyPath path of the policy to replace
	 * @param pPolicy the new policy
	 * @throws NamingException
	 */
	public void update(Name pPolicyPath, AbstractPolicy pPolicy) throws NamingException {
		if(sDebug) sLogger.debug("touch()");
		// Goes through delete, which also removes any index entry of a one-component path,
		// while add for a policy never re-indexes it.
		sLogger.warn("Adding a license this way results in denying adding it to index service.");
		delete(pPolicyPath);
		add(pPolicyPath, pPolicy);
	}

	public void update(Name pPolicyPath, License license) throws NamingException {
		if(sDebug) sLogger.debug("touch()");
		try {
			// A failure here is only logged and the method goes on; delete and add below then
			// remove and re-add the index entry themselves.
			mLicenseIndexService.update(new LicenseIndexElement(license));
        } catch (Exception e) {
        	sLogger.error("The License Index couldn't be updated" + e.getMessage(),e);
        }
		delete(pPolicyPath);
		add(pPolicyPath, license);
	}

	public AbstractPolicy[] getPolicies(Name pSuperordinatePolicyPath) throws NamingException {
		if(sDebug) sLogger.debug("getPolicies()");
		AbstractPolicy lPolicy = getPolicy(pSuperordinatePolicyPath);
		// Anything other than a PolicySet, including a plain Policy, yields an empty array, never
		// null.
		AbstractPolicy[] lReturnPolicies = new AbstractPolicy[0];

		if(lPolicy instanceof PolicySet) {
			lReturnPolicies = (AbstractPolicy[])lPolicy.getChildren().toArray(new AbstractPolicy[lPolicy.getChildren().size()]);
		}
		return lReturnPolicies;
	}

	public AbstractPolicy getPolicy(Name pPolicyPath) throws NamingException {
		if(sDebug) sLogger.debug("getPolicy()");
		return (AbstractPolicy)(mContext.lookup(pPolicyPath));
	}

	public Name[] getPaths(Name pSuperordinatePolicyPath) throws NamingException {
		if(sDebug) sLogger.debug("getPaths()");
		AbstractPolicy[] lPolicies = getPolicies(pSuperordinatePolicyPath);

		Name[] lSubNames = new Name[lPolicies.length];

		for (int i=0; i<lSubNames.length; i++) {
			// The cast requires the given path to be a CompositeName; other Name types throw
			// ClassCastException.
			lSubNames[i] = (CompositeName)pSuperordinatePolicyPath.clone();
			// Each child path is the parent path plus the child's ID, for example "a/b" with child
			// ID "c" gives "a/b/c".
			lSubNames[i].add(lPolicies[i].getId().toString());
		}

		return lSubNames;
	}

	public License[] find(LicenseFilterCriterion pLicenseFilterCriterion)
	throws NamingException {
		if(sDebug) sLogger.debug("find()");
		List lLicIds = mLicenseIndexService.find(pLicenseFilterCriterion);
		License[] lLicenses = new License[lLicIds.size()];

		for (int i=0; i<lLicIds.size(); i++) {
			String lLicenseId = (String)lLicIds.get(i);
			// Each indexed license ID is looked up as a one-component path, so licenses are found
			// only when bound at top level under their ID.
			lLicenses[i] = (License)getPolicy(new CompositeName(lLicenseId));
		}

		return lLicenses;
	}

	public void deactivateLicense(String pLicenseId) throws Exception {
		sLogger.warn("Method currently not implemented");
		throw new Exception("Method currently not implemented");

	}

	public void activateLicense(String pLicenseId) throws Exception {
		sLogger.warn("Method currently not implemented");
		throw new Exception("Method currently not implemented");
	}

}
