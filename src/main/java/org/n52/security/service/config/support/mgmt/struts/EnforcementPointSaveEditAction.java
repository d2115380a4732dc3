/*
 * Handles a submission of the enforcement point edit form. A cancel request only queues a cancel
 * message and forwards to "cancel". Otherwise the session's edited spec is overwritten with the
 * form values, its interceptor list and auth schemes are rebuilt, and the spec is passed to the
 * session's editor together with its previous id before forwarding to "success". Whatever the
 * outcome, the finally block clears the edited spec from the session.
 */
package org.n52.security.service.config.support.mgmt.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.n52.security.enforcement.interceptors.LicenseReferenceToPrincipalInterceptor;
import org.n52.security.service.config.support.mgmt.spec.AuthSchemesSpec;
import org.n52.security.service.config.support.mgmt.spec.EnforcementPointSpec;
import org.n52.security.service.config.support.mgmt.spec.InterceptorSpecTemplateProvider;
import org.n52.security.service.config.support.mgmt.spec.SimplePropertySpec;

public class EnforcementPointSaveEditAction extends MgmtBaseAction {

	/* 
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {

		EnforcementPointEditForm epForm = (EnforcementPointEditForm) form;
		MgmtSessionData mgmtSessionData =
			getMgmtSessionData(request.getSession());

		try {
			if(epForm.getActionType().equalsIgnoreCase("cancel")) {
				//do nothing and exit
				ActionMessages messages = getMessages(request);
				// The message key tells an aborted edit apart from an aborted add; both use the
				// form's id as their argument.
				if(!epForm.isNew()) {
					messages.add(
						ActionMessages.GLOBAL_MESSAGE,
						new ActionMessage(
							"mgmt.enfpoint.edit.cancel",
							epForm.getId()));
				}
				else {
					messages.add(
						ActionMessages.GLOBAL_MESSAGE,
						new ActionMessage(
							"mgmt.enfpoint.add.cancel",
							epForm.getId()));
				}
				
				saveMessages(request, messages);
				
				return mapping.findForward("cancel");
			}
				
			
			EnforcementPointSpec epSpec = mgmtSessionData.getEditedSpec();
			// The previous id must be read before setId overwrites it. It stays null for a new
			// spec and is passed to addFor, so a renamed point reaches the editor with both its
			// old and its new id.
			String oldId = null;
			if (epForm.isNew() == false) {
				oldId = epSpec.getId();
			}
			epSpec.setId(epForm.getId());
			epSpec.setEndpointType(epForm.getEndpointType());
			epSpec.setEndpoint(epForm.getEndpointUrl());
			epSpec.setExceptionHandlerClass(epForm.getSelectedExceptionHandler());
			InterceptorSpecTemplateProvider interceptorSpecTemplateProvider = mgmtSessionData.getInterceptorSpecTemplateProvider();
			
			String[] selectedInterceptorNames = epForm.getSelectedInterceptorNames();
			
			// Interceptors are rebuilt from scratch. When licensing is enabled, the license
			// interceptor goes ahead of the user's selected ones. Templates come from the
			// session's provider, and the default provider returns null for a name that was never
			// registered.
			epSpec.clearInterceptors();
			if(epForm.isLicenseEnabled()) {
				epSpec.addInterceptor(interceptorSpecTemplateProvider.getTemplate(LicenseReferenceToPrincipalInterceptor.class.getName()));
				// Turning licensing on also adds a capabilitiesFileName property that names the
				// license variant of the capabilities file.
				epSpec.addProperty(new SimplePropertySpec("capabilitiesFileName", "WSSv1_1_01Capabilities_License.xml"));
 
			}
			
			// A fresh scheme set replaces the old one, so clearing a checkbox removes its scheme,
			// and clearing both boxes leaves the spec with an empty set.
			AuthSchemesSpec schemesSpec = new AuthSchemesSpec();
			if(epForm.isHttpAuthEnabled()) {
				schemesSpec.addAuthScheme("httpauth");
			}
			if(epForm.isAnonymousTempFileAccessEnabled()) {
				schemesSpec.addAuthScheme("noauth");
			}
			epSpec.setAuthScheme(schemesSpec);
			
			for (int i = 0; i <  selectedInterceptorNames.length; i++) {				
				epSpec.addInterceptor(interceptorSpecTemplateProvider.getTemplate(selectedInterceptorNames[i]));
			}
			
			mgmtSessionData.getEditor().addFor(epSpec, oldId, mgmtSessionData.getService());
			
			ActionMessages messages = getMessages(request);
			if(!epForm.isNew()) {
				messages.add(
					ActionMessages.GLOBAL_MESSAGE,
					new ActionMessage(
						"mgmt.enfpoint.edit.saved",
						epSpec.getId()));
			}
			else {
				messages.add(
					ActionMessages.GLOBAL_MESSAGE,
					new ActionMessage(
						"mgmt.enfpoint.add.saved",
						epSpec.getId()));
			}
			
			saveMessages(request, messages);
			return mapping.findForward("success");
				
		} finally {
			// This runs on cancel, on success and on exceptions alike, so every later save needs
			// the edited spec to be placed in the session again.
			mgmtSessionData.setEditedSpec(null);
		}
	}

}
