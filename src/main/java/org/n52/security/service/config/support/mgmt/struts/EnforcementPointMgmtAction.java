package org.n52.security.service.config.support.mgmt.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.n52.security.service.config.support.axis2.Axis2SecurityConfigUtil;

/**
 * The action of the enforcement point list page. By the form's action type it opens the edit page
 * (forward <code>edit</code>) for a new enforcement point made from the
 * <code>PolicyEnforcementServiceImpl</code> template (<code>add</code>) or for the selected one
 * (<code>edit</code>), deletes the selected one from the session's editor (<code>delete</code>), or writes
 * the editor's configuration to its file and into the live configuration, whose points the Gatekeeper then
 * serves (<code>save</code>); then it
 * shows the list (forward <code>list</code>).
 */
public class EnforcementPointMgmtAction extends MgmtBaseAction {

    /** The request attribute of the edit page's form (its form bean name in struts-config.xml). */
    public static final String EDIT_FORM = "enforcementPointEditForm";

    public ActionForward execute(ActionMapping pMapping, ActionForm pForm, HttpServletRequest pRequest,
            HttpServletResponse pResponse) throws Exception {
        EnforcementPointMgmtForm lForm = (EnforcementPointMgmtForm) pForm;
        MgmtSessionData lData = getMgmtSessionData(pRequest.getSession());
        String lType = lForm.getActionType();
        String lSelectedId = lForm.getSelectedEnforcementPointId();

        if ("add".equalsIgnoreCase(lType) || "edit".equalsIgnoreCase(lType)) {
            EnforcementPointEditForm lEditForm = new EnforcementPointEditForm();
            if ("add".equalsIgnoreCase(lType)) {
                lEditForm.init(lData);
            } else {
                lEditForm.init(lData.getEnforcementPoint(lSelectedId), lData);
            }
            lData.setEditedSpec(lEditForm.getEnforcementPointSpec());
            pRequest.setAttribute(EDIT_FORM, lEditForm);
            return pMapping.findForward("edit");
        }

        ActionMessages lMessages = getMessages(pRequest);
        if ("delete".equalsIgnoreCase(lType)) {
            lData.getEditor().deleteFor(lSelectedId, lData.getService());
            lMessages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("mgmt.enfpoint.deleted", lSelectedId));
        } else if ("save".equalsIgnoreCase(lType)) {
            lData.getEditor().update(
                    Axis2SecurityConfigUtil.getSecurityConfig(pRequest.getSession().getServletContext()));
            Axis2SecurityConfigUtil.deployEnforcementPoints(pRequest.getSession().getServletContext());
            lMessages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("mgmt.config.saved"));
        }
        saveMessages(pRequest, lMessages);
        lForm.setEnforcementPoints(lData.getEditor().getEnforcementPointsFrom(lData.getService()));
        return pMapping.findForward("list");
    }
}
