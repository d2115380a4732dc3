/*
 * Holds the state of the Struts form used to add or edit one enforcement point spec, and checks
 * the values the user submits. An action fills it either from an existing spec through
 * init(epSpec, data), or for a new point through init(data), which marks the form new and loads
 * the PolicyEnforcementServiceImpl template. On every request, reset clears the three checkbox
 * flags and reloads the interceptor and exception handler choice lists from the MgmtSessionData in
 * the session, so that session attribute must exist. validate checks the id, endpoint type and
 * endpoint URL, and uses the session's edited spec to tell whether the id was changed.
 */
package org.n52.security.service.config.support.mgmt.struts;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.n52.security.enforcement.interceptors.LicenseReferenceToPrincipalInterceptor;
import org.n52.security.service.config.support.mgmt.spec.EnforcementPointSpec;
import org.n52.security.service.config.support.mgmt.spec.InterceptorSpec;

public class EnforcementPointEditForm extends ActionForm {
	
	private static final long serialVersionUID = -3450412260329959684L;
	/**
	 * An id must be one or more letters, digits, hyphens or underscores; for example "wss-1_a"
	 * matches, while "my point" fails because of the space.
	 */
	private static final Pattern ENFORCEMENTPOINT_ID_PATTERN = Pattern.compile("[0-9a-zA-Z-_]+");
	private String m_actionType;
	
    private boolean m_new = false;
    
	private String m_selectedEnforcementPointId; //currently selected EnforcementPointId from the listbox
	
    //these are all fields from the base EnforcementPointSpec
	private String m_id;
	private String m_endpointType;
	/**
	 * Stays empty until init fills it or request binding replaces it with the names the user
	 * picked.
	 */
	private String[] m_selectedInterceptorNames = new String[]{};
	private List m_interceptors = Collections.EMPTY_LIST;
	
	private List m_excHandlers = Collections.EMPTY_LIST;
	private String m_selectedExceptionHandler;
	
	private String m_endpointUrl;
	
	private boolean m_licenseEnabled;
	
	private boolean m_httpAuthEnabled;
	
	private boolean m_anonymousTempFileAccessEnabled = false;
	
	//reference to the original spec
    private EnforcementPointSpec m_enforcementPointSpec;
	
	
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);
		// Browsers send nothing for an unchecked checkbox, so these flags are cleared here and
		// become true again only when the request carries them.
		m_licenseEnabled = false;
		m_httpAuthEnabled = false;
		m_anonymousTempFileAccessEnabled = false;
		
		MgmtSessionData data =
		(MgmtSessionData) request.getSession().getAttribute(MgmtBaseAction.SESSION_DATA);
		m_interceptors = data.getInterceptorInfoProvider().getInterceptorInfo();
		m_excHandlers = data.getExcHandlerInfoProvider().getExceptionHandlerInfos();

	}
	
	public void init(EnforcementPointSpec epSpec, MgmtSessionData data) {
        m_enforcementPointSpec = epSpec;
        
		m_id = epSpec.getId();
		m_endpointType = epSpec.getEndpointType();
		m_endpointUrl = epSpec.getEndpoint();
		
		List interceptors = epSpec.getInterceptors();
		// The array is sized to the spec's interceptor list and filled with each interceptor's
		// class name in list order.
		m_selectedInterceptorNames = new String[interceptors.size()];
		int i = 0;
		Iterator iterator = interceptors.iterator();
		while(iterator.hasNext()) {
			InterceptorSpec icSpec = (InterceptorSpec)iterator.next();
			m_selectedInterceptorNames[i] = icSpec.getClazz();
			// The license checkbox is derived from the spec: it is set when
			// LicenseReferenceToPrincipalInterceptor is among the interceptors, and nothing here
			// sets it back to false, so a false value comes from the field default or from reset.
			if(icSpec.getClazz().equals(LicenseReferenceToPrincipalInterceptor.class.getName())) {
				m_licenseEnabled=true;
			}
			i++;
		}
		
		// The two auth checkboxes mirror the scheme strings "httpauth" and "noauth", the same
		// strings the save action writes back into the spec.
		m_httpAuthEnabled = epSpec.getAuthSchemes().getAuthSchemes().contains("httpauth");
		m_anonymousTempFileAccessEnabled = epSpec.getAuthSchemes().getAuthSchemes().contains("noauth");
		
		
		m_selectedExceptionHandler = epSpec.getExceptionHandlerClass();

		m_interceptors = data.getInterceptorInfoProvider().getInterceptorInfo();
		m_excHandlers = data.getExcHandlerInfoProvider().getExceptionHandlerInfos();
		
		// The listbox selection starts out as the id of the spec being edited.
		m_selectedEnforcementPointId = epSpec.getId();
	}
	
	public void init(MgmtSessionData data) {
        setNew(true);
		// A new enforcement point starts from the PolicyEnforcementServiceImpl template;
		// init(epSpec, data) then copies its values into the form and keeps that template as the
		// form's spec reference.
		EnforcementPointSpec epSpec = data.getEnfPointSpecTemplateProvider().getTemplate("org.n52.security.service.wss.PolicyEnforcementServiceImpl");
		init(epSpec, data);
	}
	
	public String getId() {
		return m_id;
	}
	
	public void setId(String id) {
		this.m_id = id;
	}

	public String getEndpointType() {
		return m_endpointType;
	}
	
	public void setEndpointType(String endpointType) {
		m_endpointType = endpointType;
	}
	
	public String[] getSelectedInterceptorNames() {
		return m_selectedInterceptorNames;
	}
	
	public void setSelectedInterceptorNames(String[] selectedInterceptorNames) {
		m_selectedInterceptorNames = selectedInterceptorNames;
	}
	
	public List getInterceptors() {
		return m_interceptors;
	}
	
	public void setInterceptors(List interceptors) {
		m_interceptors = interceptors;
	}
	
	public String getEndpointUrl() {
		return m_endpointUrl;
	}
	
	public void setEndpointUrl(String endpointUrl) {
		m_endpointUrl = endpointUrl;
	}

	/**
	 * @return Returns the enforcementPointSpec.
	 */
	public EnforcementPointSpec getEnforcementPointSpec() {
		return m_enforcementPointSpec;
	}

    public List getExcHandlers() {
		return m_excHandlers;
	}

	public void setExcHandlers(List excHandlers) {
		m_excHandlers = excHandlers;
	}

	public String getSelectedExceptionHandler() {
		return m_selectedExceptionHandler;
	}

	public void setSelectedExceptionHandler(String selectedExceptionHandler) {
		m_selectedExceptionHandler = selectedExceptionHandler;
	}

	public String getActionType() {
		return m_actionType;
	}
	
	public void setActionType(String actionType) {
		m_actionType = actionType;
	}
	
    public boolean isNew() {
		return m_new;
	}
	
    public void setNew(boolean pNew) {
		m_new = pNew;
	}
	
	public String getSelectedEnforcementPointId() {
       				return this.m_selectedEnforcementPointId;
       			}
	
	public void setSelectedEnforcementPointId(String selectedEnforcementPointId) {
       			this.m_selectedEnforcementPointId = selectedEnforcementPointId;
    }
	
	public boolean isLicenseEnabled() {
		return m_licenseEnabled;
	}
	
	public void setLicenseEnabled(boolean licenseEnabled) {
		this.m_licenseEnabled = licenseEnabled;
	}
	
	public boolean isHttpAuthEnabled() {
		return m_httpAuthEnabled;
	}
	
	public void setHttpAuthEnabled(boolean httpAuthEnabled) {
		this.m_httpAuthEnabled = httpAuthEnabled;
	}
	
	public boolean isAnonymousTempFileAccessEnabled() {
		return m_anonymousTempFileAccessEnabled;
	}
	
	public void setAnonymousTempFileAccessEnabled(boolean pAnonymousTempFileAccessEnabled) {
		m_anonymousTempFileAccessEnabled = pAnonymousTempFileAccessEnabled;
	}
	
	/**
	 * Method validate
	 *
	 * @param mapping
	 * @param request
	 *
	 * @return Returns an ActionErrors object.
	 */
	public ActionErrors validate(
	ActionMapping mapping,
	HttpServletRequest request) {
	    MgmtSessionData data =
	            (MgmtSessionData) request.getSession().getAttribute(MgmtBaseAction.SESSION_DATA);       
		ActionErrors errors = new ActionErrors();
        
		if(m_actionType != null && m_actionType.equalsIgnoreCase("cancel")) //if the cancel button pressed, skip validation and returns empty errors object
			return errors;

		if (m_id == null || m_id.equals("")) {
			errors.add(
			"enforcementPointId",
			new ActionMessage("mgmt.error.edit.enforcementPointId.missing"));
		}
		else
		{
			// The id is looked up among existing points only when the edited spec has no id or the
			// user changed it, so saving an unchanged id is not reported as in use.
			String editSpecId = data.getEditedSpec().getId();
			if(editSpecId==null || !editSpecId.equals(m_id)) {
				//changed the id, check for conflict
				EnforcementPointSpec epSpec = data.getEnforcementPoint(m_id);
				if (epSpec != null) {
					errors.add(
					"enforcementPointId",
					new ActionMessage("mgmt.error.edit.enforcementPointId.inuse"));
				}
				
			}
			// The format check runs apart from the conflict check, so a single id can receive both
			// the in-use message and the format message.
			if(!ENFORCEMENTPOINT_ID_PATTERN.matcher(m_id).matches()) {
				errors.add(
				"enforcementPointId",
				new ActionMessage("mgmt.error.edit.enforcementPointId.format"));
			}
		}
				
		if(m_endpointType == null || m_endpointType.equals("")) {
			errors.add(
			"endpointType",
			new ActionMessage("mgmt.error.edit.endpointType.missing"));
		}

		if (m_endpointUrl == null || m_endpointUrl.equals("")) {
			errors.add(
					"endpointUrl",
					new ActionMessage("mgmt.error.edit.endpointUrl.invalid"));
		}
		else
		{
			try {
				new URL(m_endpointUrl);
			} catch (MalformedURLException e) {
				errors.add(
				"endpointUrl",
				new ActionMessage("mgmt.error.edit.endpointUrl.invalid"));
			}
		}
		
		return errors;
	}
    
    public void setEnforcementPointSpec(EnforcementPointSpec enforcementPointSpec) {
        this.m_enforcementPointSpec = enforcementPointSpec;
        
    }

}
