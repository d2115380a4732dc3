/*
 * Carries the list of enforcement points shown in the management overview, the id picked from that
 * list, and the action type the user chose; validate demands a selection only for actions that
 * work on an existing point.
 */
package org.n52.security.service.config.support.mgmt.struts;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class EnforcementPointMgmtForm extends ActionForm {
	private static final long serialVersionUID = -4025453153021970505L;

	private List m_EnforcementPoints;
	private String m_actionType;
	
	private String m_selectedEnforcementPointId; //currently selected EnforcementPointId from the listbox

	public String getActionType() {
		return m_actionType;
	}
	
	public void setActionType(String actionType) {
		m_actionType = actionType;
	}
	
	public String getSelectedEnforcementPointId() {
		return this.m_selectedEnforcementPointId;
	}
	
	public void setSelectedEnforcementPointId(String selectedEnforcementPointId) {
		this.m_selectedEnforcementPointId = selectedEnforcementPointId;
	}
	
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);
	}
	
	public ActionErrors validate(
	ActionMapping mapping,
	HttpServletRequest request) {

		ActionErrors errors = new ActionErrors();
		// Only edit and delete, compared without regard to letter case, need a selection; a null
		// action type or any other action gives an empty error set.
		if(m_actionType == null) 
			return errors;
		if(!m_actionType.equalsIgnoreCase("edit") && !m_actionType.equalsIgnoreCase("delete"))
			return errors;

		// An empty string counts as no selection, just as null does.
		if(m_selectedEnforcementPointId==null || m_selectedEnforcementPointId.equals(""))
			errors.add("selectedEnforcementPoint",new ActionMessage("mgmt.error.selectEnforcementPoint"));

			
		return errors;
	}
	
	public void setEnforcementPoints(List enforcementPoints)
	{
		this.m_EnforcementPoints=enforcementPoints;
	}
	
	public List getEnforcementPoints()
	{
		return this.m_EnforcementPoints;
	}
	

}
