package org.n52.security.service.pdp;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.n52.security.authentication.principals.AttributePrincipal;
import org.n52.security.authentication.principals.RolePrincipal;

/**
 * Permission class.
 *
 */
public class Permission
{
	/**
	 * Public and not final, so assigning to it changes the wildcard for every instance.
	 */
	public static String sAny = "*";
	private String mResource;
	private String mAction;
	private List mObligations;
	private String mId;

	// Principals the permission applies to
	private Set mPrincipals = new HashSet();

	/**
	 * Constructor for permission.
	 *
	 * @param	pRole	role
	 * @param	pResource	resource
	 * @param	pAction	action
	 */
 	public Permission(String pRole, String pResource, String pAction)
	{
		this(pRole, pResource, pAction, new ArrayList(0));
	}

	/**
	 * Constructor for permission.
	 *
	 * @param	pRole	role
	 * @param	pResource	resource
	 * @param	pAction	action
	 * @param	pObligations  obligations as list
	 */

 	public Permission(String pRole, String pResource, String pAction, List pObligations)
	{
		this(pRole, pResource, pAction, pObligations, "[unknown]");
 	}

	/**
	 * Constructor for permission.
	 *
	 * @param	pResource	resource
	 * @param	pAction	action
	 * @param	pObligations  obligations as list
	 * @param	pId   id
	 */
	public Permission(String pRole, String pResource, String pAction, List pObligations, String pId)
	{
		this.initPermission(new RolePrincipal(pRole), pResource, pAction, pObligations, pId);
	}

	/**
	 * Constructor for permission.
	 *
	 * @param	pResource	resource
	 * @param	pAction	action
	 * @param	pObligations  obligations as list
	 * @param	pId   id
	 */
	public Permission(Principal pPrincipal, String pResource, String pAction, List pObligations, String pId)
	{
		this.initPermission(pPrincipal, pResource, pAction, pObligations, pId);
	}

	/**
	 * Constructor for permission.
	 *
	 * @param	pResource	resource
	 * @param	pAction	action
	 * @param	pObligations  obligations as list
	 * @param	pId   id
	 */
	public Permission(Set pPrincipals, String pResource, String pAction, List pObligations, String pId)
	{
		this.initPermission(pPrincipals, pResource, pAction, pObligations, pId);
	}

	/**
	 * init method for permission.
	 *
	 * @param	pPrincipal  Principal
	 * @param	pResource	resource
	 * @param	pAction	action
	 * @param	pObligations  obligations as list
	 * @param	pId   id
	 */
	private void initPermission(Principal pPrincipal, String pResource, String pAction, List pObligations, String pId)
	{
		Set lPrincs = new HashSet();
		lPrincs.add(pPrincipal);
		this.initPermission(lPrincs, pResource, pAction, pObligations, pId);
	}

	/**
	 * init method for permission.
	 *
	 * @param	pPrincipals  set of Principals
	 * @param	pResource	resource
	 * @param	pAction	action
	 * @param	pObligations  obligations as list
	 * @param	pId   id
	 */
	private void initPermission(Set pPrincipals, String pResource, String pAction, List pObligations, String pId)
	{
		// Adds to the existing set instead of replacing it, and a null pPrincipals throws
		// NullPointerException.
		mPrincipals.addAll(pPrincipals);
		mResource = pResource;
		mAction = pAction;
		mId = pId;
		// The list passed in is kept as it is, so later changes to it change this permission; null
		// becomes an empty list.
		mObligations = (pObligations == null
			? new ArrayList(0)
			: pObligations);

	}

	/**
	 * Layer accessor.
	 *
	 * @return	Layer
	 */
	public String getResource()
	{
		return mResource;
	}

	/**
	 * Layer Setter
	 *
	 * @param	layer		layer
	 */
	public void setResource(String layer)
	{
		mResource = layer;
	}

	/**
	 * Operation getter
	 *
	 * @return	operation		operation
	 */
	public String getAction()
	{
		return mAction;
	}

	/**
	 * Operation setter
	 *
	 * @param	operation		operation
	 */

	public void setAction(String operation)
	{
		mAction = operation;
	}

	/**
	 * Principal getter
	 *
	 * @return	principal		Principal
	 */
	public Set getPrincipals()
	{
		// Returns a copy, so changes to the result leave this permission unchanged.
		return new HashSet(mPrincipals);
	}

	/**
	 * Test if a principal has permission
	 *
	 * @param	pPrincipal    Principal
	 * @return	boolean       hasPrincipal
	 */
	public boolean hasPrincipal(Principal pPrincipal)
	{
		// Check, if simple principal exists.
		if (this.mPrincipals.contains(pPrincipal)) {
			return true;
		}
		else {
			// Find out, if any permission is defined about wildcards by
			// AttrPrincipal
			boolean rFoundWildcard = false;
			Iterator iter = this.mPrincipals.iterator();

			while (iter.hasNext() && !rFoundWildcard) {
				Principal element = (Principal) iter.next();
				if (element instanceof AttributePrincipal) {
					AttributePrincipal attrPrinc = (AttributePrincipal) element;
					rFoundWildcard = attrPrinc.getValue().equals(this.sAny);
				}
				else if (element instanceof RolePrincipal) {
					RolePrincipal rolePrinc = (RolePrincipal) element;
					rFoundWildcard = rolePrinc.getName().equals(this.sAny);
				}
			}
			return rFoundWildcard;
		}
	}

	/**
	 * Test if any other principal has permission.
	 *
	 * @param	pPrincipals    set of Principals
	 * @return	boolean       hasPrincipal
	 */
	public boolean hasPrincipal(Set pPrincipals)
	{
		boolean lPrincExists = false;

		Iterator iter = pPrincipals.iterator();

		while (iter.hasNext() && !lPrincExists)
		{
			lPrincExists = this.hasPrincipal((Principal) iter.next());
		}

		return lPrincExists;
	}

	/**
	 * Principal setter
	 *
	 * @param	pPrincipals  Principal
	 */
	public void setPrincipals(Set pPrincipals)
	{
		// Null clears the principals, while a non-null set adds to those already held.
		if(pPrincipals==null) {
			this.mPrincipals = new HashSet();
		}
		else {
			this.mPrincipals.addAll(pPrincipals);
		}
	}

	/**
	 * Add a principal
	 *
	 * @param	pPrincipal  Principal
	 */
	public void addPrincipal(Principal pPrincipal)
	{
		this.mPrincipals.add(pPrincipal);
	}

	/**
	 * Set obligations
	 *
	 * @param	pObligations  obligations as list
	 */
	public void setObligations(List pObligations)
	{
		this.mObligations = (pObligations == null
			? new ArrayList(0)
			: pObligations);
	}

	/**
	 * Get obligations
	 *
	 * @return	pObligations  obligations as list
	 */
	public List getObligations()
	{
		return this.mObligations;
	}

	/**
	 * Does it have obligations.
	 *
	 * @return	if the permission has obligation
	 */
	public boolean hasObligations()
	{
		// getObligations returns the list itself, so callers can change it.
		return (mObligations != null && this.mObligations.size() > 0);
	}

	/**
	 * Get id
	 *
	 * @return	pId   id
	 */
	public String getId()
	{
		return this.mId;
	}

	/**
	 * Set id
	 *
	 * @param	pId   id
	 */
	public void setId(String id)
	{
		this.mId = id;
	}

	/**
	 * Permission matches method.
	 *
	 * @param	pPrincipals    Subject as set of principals
	 * @param	pResource   Resource
	 * @param	pOperation  action
	 */
	public boolean matches(Set pPrincipals, String pResource, String pOperation)
	{
		// The action and resource compare ignoring case or accept a stored "*"; a null mAction or
		// mResource throws NullPointerException.
		return
			this.hasPrincipal(pPrincipals) &&
			(this.mAction.equalsIgnoreCase(pOperation) || (this.mAction.equals(sAny))) &&
			(this.mResource.equalsIgnoreCase(pResource) || (this.mResource.equals(sAny)));
	}

	public String toString()
	{
		StringBuffer text = new StringBuffer();
		// Just used first principal of set
		Iterator lPrincItr = this.mPrincipals.iterator();

		// Set order is not defined, so the principal shown can vary when there are several.
		String lFirstPrincStr = (lPrincItr.hasNext() ?
			lPrincItr.next().toString() : "[n/a]");

		text.append("Permission: ")
			.append(this.getId())
			.append(" | Subject: ")
			.append(lFirstPrincStr)
			.append(" | Action: ")
			.append(this.getAction())
			.append(" | Resource: ")
			.append(this.getResource())
			.append(" | #Obligations ")
			.append(this.getObligations().size());

		return text.toString();
	}
}
