<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html:html>
<head><title><bean:message key="mgmt.enfpoint.edit.title"/></title></head>
<body>
<h1><bean:message key="mgmt.enfpoint.edit.title"/></h1>
<html:form action="/enforcementPointSaveEdit">
  <html:hidden property="new"/>
  <table>
    <tr><td><bean:message key="mgmt.label.id"/></td>
        <td><html:text property="id"/> <html:errors property="enforcementPointId"/></td></tr>
    <tr><td><bean:message key="mgmt.label.endpointType"/></td>
        <td><html:text property="endpointType"/> <html:errors property="endpointType"/></td></tr>
    <tr><td><bean:message key="mgmt.label.endpointUrl"/></td>
        <td><html:text property="endpointUrl" size="60"/> <html:errors property="endpointUrl"/></td></tr>
    <tr><td><bean:message key="mgmt.label.interceptors"/></td><td>
      <logic:iterate name="enforcementPointEditForm" property="interceptors" id="interceptor">
        <html:multibox property="selectedInterceptorNames"><bean:write name="interceptor"/></html:multibox>
        <bean:write name="interceptor"/><br/>
      </logic:iterate></td></tr>
    <tr><td><bean:message key="mgmt.label.exceptionHandler"/></td><td>
      <html:select property="selectedExceptionHandler">
        <html:optionsCollection property="excHandlers" value="handlerClassName" label="handlerClassName"/>
      </html:select></td></tr>
    <tr><td></td><td><html:checkbox property="licenseEnabled"/> <bean:message key="mgmt.label.license"/></td></tr>
    <tr><td></td><td><html:checkbox property="httpAuthEnabled"/> <bean:message key="mgmt.label.httpAuth"/></td></tr>
    <tr><td></td><td><html:checkbox property="anonymousTempFileAccessEnabled"/>
        <bean:message key="mgmt.label.anonymousTempFileAccess"/></td></tr>
  </table>
  <button type="submit" name="actionType" value="save"><bean:message key="mgmt.button.save"/></button>
  <button type="submit" name="actionType" value="cancel"><bean:message key="mgmt.button.cancel"/></button>
</html:form>
</body>
</html:html>
