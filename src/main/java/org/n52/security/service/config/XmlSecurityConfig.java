package org.n52.security.service.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.n52.security.authentication.AuthenticationService;
import org.n52.security.enforcement.chain.Interceptor;
import org.n52.security.enforcement.exception.ExceptionHandler;
import org.n52.security.service.config.xb.XmlDecisionPointType;
import org.n52.security.service.config.xb.XmlEnforcementPointType;
import org.n52.security.service.config.xb.XmlParametrisedClassType;
import org.n52.security.service.config.xb.XmlPropertyType;
import org.n52.security.service.config.xb.XmlSecurityConfigDocument;
import org.n52.security.service.config.xb.XmlServiceType;
import org.n52.security.service.pdp.DefaultPDPProxy;
import org.n52.security.service.wss.PolicyEnforcementServiceImpl;

/**
 * The security configuration read from an XML <code>SecurityConfig</code> document. Every element
 * with a <code>class</code> becomes an object: a public <code>(Map)</code> constructor gets the map
 * of its properties, else the no-argument constructor is followed by one bean setter per property
 * (String values converted to the setter's type); an object with a public <code>create()</code>
 * stands for its result. An <code>idRef</code> names a DecisionPoint of the service or a
 * service-level Property; a <code>Set</code> is a collection of its entries. A
 * <code>DefaultPDPProxy</code> reads its <code>rightsDocument</code>, a file relative to the
 * configuration file.
 */
public class XmlSecurityConfig implements SecurityConfig {

    private static final Logger LOG = Logger.getLogger(XmlSecurityConfig.class);

    /** The directory against which relative file names of the configuration are resolved. */
    private final File m_baseDir;

    /** The ServiceConfigs by id; replaced as a whole by setConfiguration. */
    private volatile Map m_services = Collections.EMPTY_MAP;

    /**
     * Reads the configuration file.
     *
     * @throws ConfigurationException if it can't be parsed or an object can't be built.
     */
    public XmlSecurityConfig(File pConfigFile) throws IOException {
        m_baseDir = pConfigFile.getAbsoluteFile().getParentFile();
        InputStream lIn = new FileInputStream(pConfigFile);
        try {
            setConfiguration(lIn);
        } finally {
            lIn.close();
        }
    }

    public ServiceConfig getServiceConfig(String pServiceId) {
        return (ServiceConfig) m_services.get(pServiceId);
    }

    /**
     * Replaces the live configuration by the one read from the stream; on failure the old one stays.
     *
     * @throws ConfigurationException if it can't be parsed or an object can't be built.
     */
    public void setConfiguration(InputStream pConfig) throws IOException {
        XmlSecurityConfigDocument lDoc;
        try {
            lDoc = XmlSecurityConfigDocument.Factory.parse(pConfig);
        } catch (XmlException e) {
            throw new ConfigurationException("security configuration can't be parsed: " + e.getMessage(), e);
        }
        Map lServices = new HashMap();
        XmlServiceType[] lXmlServices = lDoc.getSecurityConfig().getServices().getServiceArray();
        for (int i = 0; i < lXmlServices.length; i++) {
            lServices.put(lXmlServices[i].getId(), createService(lXmlServices[i]));
        }
        m_services = lServices;
        LOG.info("security configuration loaded, services " + lServices.keySet());
    }

    private ServiceConfig createService(XmlServiceType pService) {
        // what an idRef may name: service-level property values, then decision points (in order)
        Map lRefs = new HashMap();
        XmlPropertyType[] lProperties = pService.getPropertyArray();
        for (int i = 0; i < lProperties.length; i++) {
            lRefs.put(lProperties[i].getName(), propertyValue(lProperties[i], lRefs));
        }
        XmlDecisionPointType[] lDecisionPoints = pService.getDecisionPoints().getDecisionPointArray();
        for (int i = 0; i < lDecisionPoints.length; i++) {
            lRefs.put(lDecisionPoints[i].getId(), create(lDecisionPoints[i], Object.class, lRefs));
        }
        AuthenticationService lAuthnService = null;
        if (pService.isSetAuthenticationService()) {
            lAuthnService = (AuthenticationService) create(pService.getAuthenticationService(),
                    AuthenticationService.class, lRefs);
        }
        Map lEnfPoints = new HashMap();
        if (pService.isSetEnforcementPoints()) {
            XmlEnforcementPointType[] lXmlEnfPoints = pService.getEnforcementPoints().getEnforcementPointArray();
            for (int i = 0; i < lXmlEnfPoints.length; i++) {
                lEnfPoints.put(lXmlEnfPoints[i].getId(), createEnforcementPoint(lXmlEnfPoints[i], lRefs));
            }
        }
        return new ServiceConfig(lAuthnService, lEnfPoints);
    }

    private EnforcementPointConfig createEnforcementPoint(XmlEnforcementPointType pEnfPoint, Map pRefs) {
        String lClass = pEnfPoint.getClass1() != null ? pEnfPoint.getClass1()
                : PolicyEnforcementServiceImpl.class.getName();
        Object lObject = createObject(lClass, pEnfPoint.getPropertyArray(), pRefs);
        if (!(lObject instanceof PolicyEnforcementServiceImpl)) {
            throw new ConfigurationException("EnforcementPoint '" + pEnfPoint.getId() + "': " + lClass
                    + " is no " + PolicyEnforcementServiceImpl.class.getName());
        }
        PolicyEnforcementServiceImpl lEnfPoint = (PolicyEnforcementServiceImpl) lObject;
        lEnfPoint.setId(pEnfPoint.getId());
        lEnfPoint.setEndpoint(pEnfPoint.getEndpoint());
        lEnfPoint.setEndpointType(pEnfPoint.getEndpointType());
        List lInterceptors = new ArrayList();
        for (int i = 0; i < pEnfPoint.getInterceptorArray().length; i++) {
            lInterceptors.add(create(pEnfPoint.getInterceptorArray(i), Interceptor.class, pRefs));
        }
        lEnfPoint.setInterceptors(lInterceptors);
        if (pEnfPoint.getExceptionHandler() != null) {
            lEnfPoint.setExceptionHandler((ExceptionHandler) create(pEnfPoint.getExceptionHandler(),
                    ExceptionHandler.class, pRefs));
        }
        return lEnfPoint;
    }

    private Object create(XmlParametrisedClassType pElement, Class pType, Map pRefs) {
        Object lObject = createObject(pElement.getClass1(), pElement.getPropertyArray(), pRefs);
        if (!pType.isInstance(lObject)) {
            throw new ConfigurationException(pElement.getClass1() + " is no " + pType.getName());
        }
        return lObject;
    }

    private Object createObject(String pClassName, XmlPropertyType[] pProperties, Map pRefs) {
        Map lValues = new LinkedHashMap();
        for (int i = 0; i < pProperties.length; i++) {
            lValues.put(pProperties[i].getName(), propertyValue(pProperties[i], pRefs));
        }
        try {
            Class lClass = Class.forName(pClassName);
            Object lObject;
            if (lClass.equals(DefaultPDPProxy.class)) {
                lObject = createDefaultPDPProxy(lValues);
            } else if (hasMapConstructor(lClass)) {
                lObject = lClass.getConstructor(new Class[] {Map.class}).newInstance(new Object[] {lValues});
            } else {
                lObject = lClass.getConstructor(new Class[0]).newInstance(new Object[0]);
                for (Iterator i = lValues.entrySet().iterator(); i.hasNext();) {
                    Map.Entry lEntry = (Map.Entry) i.next();
                    setProperty(lObject, (String) lEntry.getKey(), lEntry.getValue());
                }
            }
            Method lCreate = findCreate(lClass);
            return lCreate != null ? lCreate.invoke(lObject, new Object[0]) : lObject;
        } catch (ConfigurationException e) {
            throw e;
        } catch (InvocationTargetException e) {
            throw new ConfigurationException("can't create " + pClassName + ": " + e.getCause(), e.getCause());
        } catch (Exception e) {
            throw new ConfigurationException("can't create " + pClassName + ": " + e, e);
        }
    }

    private Object createDefaultPDPProxy(Map pValues) throws IOException {
        Object lName = pValues.get("rightsDocument");
        if (!(lName instanceof String)) {
            throw new ConfigurationException("DefaultPDPProxy needs the property 'rightsDocument'");
        }
        File lFile = new File((String) lName);
        if (!lFile.isAbsolute()) {
            lFile = new File(m_baseDir, (String) lName);
        }
        InputStream lIn = new FileInputStream(lFile);
        try {
            return new DefaultPDPProxy(lIn);
        } finally {
            lIn.close();
        }
    }

    private static boolean hasMapConstructor(Class pClass) {
        try {
            pClass.getConstructor(new Class[] {Map.class});
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static Method findCreate(Class pClass) {
        try {
            Method lCreate = pClass.getMethod("create", new Class[0]);
            return lCreate.getReturnType() == Void.TYPE ? null : lCreate;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Calls the one-argument setter of the property, preferring one whose type takes the value as it is.
     */
    private static void setProperty(Object pObject, String pName, Object pValue) throws Exception {
        String lSetterName = "set" + Character.toUpperCase(pName.charAt(0)) + pName.substring(1);
        Method lSetter = null;
        Method[] lMethods = pObject.getClass().getMethods();
        for (int i = 0; i < lMethods.length; i++) {
            if (lMethods[i].getName().equals(lSetterName) && lMethods[i].getParameterTypes().length == 1) {
                if (lSetter == null || lMethods[i].getParameterTypes()[0].isInstance(pValue)) {
                    lSetter = lMethods[i];
                }
            }
        }
        if (lSetter == null) {
            throw new ConfigurationException(pObject.getClass().getName() + " has no setter for property '"
                    + pName + "'");
        }
        lSetter.invoke(pObject, new Object[] {convert(pValue, lSetter.getParameterTypes()[0], pName)});
    }

    /**
     * Converts a property value to a setter's type: a String by the type's static
     * <code>valueOf(String)</code> or its <code>(String)</code> constructor, a collection to a Set.
     */
    private static Object convert(Object pValue, Class pType, String pName) throws Exception {
        Class lType = MethodType.methodType(pType).wrap().returnType();
        if (pValue == null && !pType.isPrimitive() || lType.isInstance(pValue)) {
            return pValue;
        }
        if (pValue instanceof Collection && lType.isAssignableFrom(LinkedHashSet.class)) {
            return new LinkedHashSet((Collection) pValue);
        }
        if (pValue instanceof String) {
            try {
                Method lValueOf = lType.getMethod("valueOf", new Class[] {String.class});
                if (Modifier.isStatic(lValueOf.getModifiers()) && lType.isAssignableFrom(lValueOf.getReturnType())) {
                    return lValueOf.invoke(null, new Object[] {pValue});
                }
            } catch (NoSuchMethodException e) {
                // no valueOf: try a constructor
            }
            try {
                return lType.getConstructor(new Class[] {String.class}).newInstance(new Object[] {pValue});
            } catch (NoSuchMethodException e) {
                // no way to convert
            }
        }
        throw new ConfigurationException("property '" + pName + "': can't convert " + pValue + " to "
                + pType.getName());
    }

    /**
     * The value of a property: the object an idRef names, a list of the entries of a Set, else the value.
     */
    private static Object propertyValue(XmlPropertyType pProperty, Map pRefs) {
        if (pProperty.isSetIdRef()) {
            if (!pRefs.containsKey(pProperty.getIdRef())) {
                throw new ConfigurationException("property '" + pProperty.getName() + "': idRef '"
                        + pProperty.getIdRef() + "' names no DecisionPoint or service Property");
            }
            return pRefs.get(pProperty.getIdRef());
        }
        if (pProperty.isSetSet()) {
            List lEntries = new ArrayList();
            XmlPropertyType[] lEntryArray = pProperty.getSet().getEntryArray();
            for (int i = 0; i < lEntryArray.length; i++) {
                lEntries.add(propertyValue(lEntryArray[i], pRefs));
            }
            return lEntries;
        }
        return pProperty.getValue();
    }
}
