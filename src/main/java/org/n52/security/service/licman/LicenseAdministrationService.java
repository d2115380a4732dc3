/*
 * Defines administration of a license manager store: licenses and XACML policies are added,
 * updated and deleted under hierarchical names, and policies and child paths are listed below a
 * superordinate path. Licenses are found by a LicenseFilterCriterion, and single licenses are
 * switched on or off by id.
 */
package org.n52.security.service.licman;

import com.sun.xacml.AbstractPolicy;

import javax.naming.Name;
import javax.naming.NamingException;

/**
 * Administration of the licenses and policies of the license manager, stored under hierarchical names.
 */
public interface LicenseAdministrationService {

	void add(Name pPath, License pLicense) throws NamingException;

	void add(Name pPath, AbstractPolicy pPolicy) throws NamingException;

	void delete(Name pPath) throws NamingException;

	void update(Name pPath, AbstractPolicy pPolicy) throws NamingException;

	void update(Name pPath, License pLicense) throws NamingException;

	AbstractPolicy[] getPolicies(Name pSuperordinatePolicyPath) throws NamingException;

	AbstractPolicy getPolicy(Name pPath) throws NamingException;

	Name[] getPaths(Name pSuperordinatePolicyPath) throws NamingException;

	License[] find(LicenseFilterCriterion pLicenseFilterCriterion) throws NamingException;

	/**
	 * Activation works by license id rather than by path, and may throw any Exception.
	 */
	void deactivateLicense(String pLicenseId) throws Exception;

	void activateLicense(String pLicenseId) throws Exception;
}
