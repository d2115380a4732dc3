<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html:html>
<head><title><bean:message key="mgmt.enfpoint.list.title"/></title></head>
<body>
<h1><bean:message key="mgmt.enfpoint.list.title"/></h1>
<html:messages id="message" message="true"><p><bean:write name="message"/></p></html:messages>
<html:errors/>
<html:form action="/enforcementPointMgmt">
  <table border="1">
    <tr><th></th><th><bean:message key="mgmt.label.id"/></th><th><bean:message key="mgmt.label.endpointType"/></th>
        <th><bean:message key="mgmt.label.endpointUrl"/></th></tr>
    <logic:iterate name="enforcementPointMgmtForm" property="enforcementPoints" id="point">
    <tr><td><html:radio property="selectedEnforcementPointId" idName="point" value="id"/></td>
        <td><bean:write name="point" property="id"/></td><td><bean:write name="point" property="endpointType"/></td>
        <td><bean:write name="point" property="endpoint"/></td></tr>
    </logic:iterate>
  </table>
  <button type="submit" name="actionType" value="add"><bean:message key="mgmt.button.add"/></button>
  <button type="submit" name="actionType" value="edit"><bean:message key="mgmt.button.edit"/></button>
  <button type="submit" name="actionType" value="delete"><bean:message key="mgmt.button.delete"/></button>
  <button type="submit" name="actionType" value="save"><bean:message key="mgmt.button.save"/></button>
</html:form>
</body>
</html:html>
