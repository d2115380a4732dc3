package org.n52.security.service.pdp;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Permission collection class.
 *
 */
public class PermissionCollection
{
	/**
	 * Keeps permissions in list order, so lookups return the earliest match.
	 */
	Logger sLogger = Logger.getLogger(PermissionCollection.class);
	private String mId;
	private List mPermissions;
/**
 * Constructor for permission collection
 *
 * @param	pId	id
 * @param	pPermissions permissions
 */
	public PermissionCollection(String pId, List pPermissions)
	{
		this.mId = pId;
		// The given list is kept as it is, so additions through addPermission also appear in the
		// caller's list.
		this.mPermissions = (pPermissions == null ? new ArrayList() : pPermissions);
	}

	/**
	 * Add a permission
	 *
	 * @param	pPermission		permission
	 */
	public void addPermission(Permission pPermission)
	{
		this.mPermissions.add(pPermission);
	}

	/**
	 * Get permissions
	 *
	 * @return	list of permissions
	 */
	public List getPermissions() {
		return this.mPermissions;
	}

	/**
	 * get id
	 *
	 * @return	pId		pId
	 */
	public String getId() {
		return this.mId;
	}

	/**
	 * Get a permission
	 *
	 * @param	pPrincipal		Principal
	 * @param	pResource       Resource
	 * @param	pAction         Action
	 */
	public Permission getPermission(Principal pPrincipal, String pResource, String pAction)
	{
		Set lPrincSet = new HashSet();
		lPrincSet.add(pPrincipal);
		return getPermission(lPrincSet, pResource, pAction);
	}

	/**
	 * Get a permission
	 *
	 * @param	pPrincipals		Set of Principals
	 * @param	pResource       Resource
	 * @param	pAction         Action
	 */
	public Permission getPermission(Set pPrincipals, String pResource, String pAction) {
		Iterator iter = this.mPermissions.iterator();

		while (iter.hasNext()) {
			Permission tPermission = (Permission) iter.next();

			if (tPermission.matches(pPrincipals, pResource, pAction)) {
				return tPermission;
			}
		}

		return null;
	}
}
