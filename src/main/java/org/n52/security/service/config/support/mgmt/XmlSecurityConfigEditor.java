/*
 * Loads an XML security configuration file into an XMLBeans document, lets callers read and
 * rewrite the enforcement points of one service inside it, and writes the document back. The
 * constructor parses the file once into m_configDoc, which every other method reads and edits in
 * memory. Nothing reaches disk until update is called. Reading methods turn XML elements into spec
 * objects, while addFor turns an EnforcementPointSpec back into XML, and both locate the service
 * by id through findService. update copies the current file to a ".bak" sibling, saves the edited
 * document over the file, and passes a fresh stream of it to the given XmlSecurityConfig.
 */
package org.n52.security.service.config.support.mgmt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlOptions;
import org.n52.security.service.config.ConfigurationException;
import org.n52.security.service.config.XmlSecurityConfig;
import org.n52.security.service.config.support.mgmt.spec.AbstractPropertySpec;
import org.n52.security.service.config.support.mgmt.spec.AuthSchemesSpec;
import org.n52.security.service.config.support.mgmt.spec.DecisionPointSpec;
import org.n52.security.service.config.support.mgmt.spec.EnforcementPointSpec;
import org.n52.security.service.config.support.mgmt.spec.IdRefPropertySpec;
import org.n52.security.service.config.support.mgmt.spec.InterceptorSpec;
import org.n52.security.service.config.support.mgmt.spec.SimplePropertySpec;
import org.n52.security.service.config.xb.XmlCollectionClassType;
import org.n52.security.service.config.xb.XmlDecisionPointType;
import org.n52.security.service.config.xb.XmlEnforcementPointType;
import org.n52.security.service.config.xb.XmlInterceptorType;
import org.n52.security.service.config.xb.XmlParametrisedClassType;
import org.n52.security.service.config.xb.XmlPropertyType;
import org.n52.security.service.config.xb.XmlSecurityConfigDocument;
import org.n52.security.service.config.xb.XmlServiceType;

/**
 * This class provides a higher level access to the XMLBeans-style XML objects that are
 * representing the XML Security Service Configuration File. It provides methods to create, modify and
 * delete enforcement points that are connected to an OGC Web Service.<br>
 * The XML security configuration file describes the interceptors, exception handlers and properties of the
 * enforcement points, as well as the decision point configuration.
 */
public class XmlSecurityConfigEditor {
	private static final Logger LOG = Logger.getLogger(XmlSecurityConfigEditor.class);
	/**
	 * Evaluated once when the class is loaded; it is used only to skip building the debug message
	 * string in addFor.
	 */
	private static final boolean LOG_IS_DEBUG = LOG.isDebugEnabled();

	/** The XMLBeans representation of the XML Security Config. */
	private XmlSecurityConfigDocument m_configDoc = null;
	/**
	 * The same file is parsed by the constructor, overwritten by update, and used to derive the
	 * backup path.
	 */
	private final File m_configFile;

	/**
	 * Constructs a new XmlSecurityConfigEditor from some file containg an XML Security Configuration
	 * document.
	 *
	 * @param configFile
	 *            the plain text XML security configuration file to be referenced and modified by this
	 *            editor. This file is to be managed by the editor.
	 * @throws IOException
	 *             if the file can't be opened.
	 */
	public XmlSecurityConfigEditor(File configFile) throws IOException {
		this.m_configFile = configFile;
		// A missing or unreadable file fails here with an IOException before anything is parsed.
		FileInputStream configStream = new FileInputStream(configFile);
		try {
			this.m_configDoc = this.init(configStream);
		} finally {
			// The stream is closed whether parsing succeeds or not; a parse failure propagates as
			// the ConfigurationException raised in init.
			IOUtils.closeQuietly(configStream);
		}
	}

	/**
	 * Parses the XML Beans structure from the configuration input stream.
	 */
	private XmlSecurityConfigDocument init(InputStream configStream) {
		try {
			// Comments and processing instructions are dropped while loading, so a later save
			// through update writes the file without them.
			return XmlSecurityConfigDocument.Factory.parse(configStream, new XmlOptions()
					.setLoadStripComments().setLoadStripProcinsts().setLoadStripWhitespace()
					.setLoadTrimTextBuffer());
		} catch (Exception e) {
			// Every failure, including read errors on the stream, is wrapped in
			// ConfigurationException; since neither init nor the constructor declares it, it must
			// be unchecked.
			throw new ConfigurationException("input stream can't be parsed to a SecurityConfig document :"
					+ e, e);
		}
	}


	/**
	 * Removes the enforcement point with the given id from the given service.
	 *
	 * @return the id of the removed enforcement point, or <code>null</code> if none was found.
	 */
	public String deleteFor(String enfPointId, String serviceId) {
		// get XML Service
		XmlServiceType service = this.findService(serviceId);
		if (service == null) {
			// An unknown service id is treated as a caller error, whereas an unknown enforcement
			// point id only yields null.
			throw new IllegalArgumentException("Could not find service with id '" + serviceId + "'");
		}

		// Only the first enforcement point whose id matches is removed.
		return this.removeEnforcementPoint(service, enfPointId);
	}

	/**
	 * Adds an enforcement point to the given service, replacing the one with <code>oldId</code> if given.
	 */
	public void addFor(EnforcementPointSpec enfSpec, String oldId, String serviceId) {
		// get XML Service
		XmlServiceType service = this.findService(serviceId);
		if (service == null) {
			throw new IllegalArgumentException("Could not find service with id '" + serviceId + "'");
		}

		// STEP 1: delete corresponding enforcement point
		if (oldId != null) {
			String enfPointId = this.removeEnforcementPoint(service, oldId);
			if (LOG_IS_DEBUG && (enfPointId != null)) {
				LOG.debug("Removed existing EnforcementPoint '" + enfPointId
						+ "', which is supposed to be replaced by a new one.");
			}
		}

		// STEP 2: add enforcement point
		XmlServiceType.EnforcementPoints enforcementPoints;
		// The EnforcementPoints container is optional in the document and is created on the first
		// add.
		if (service.isSetEnforcementPoints()) {
			 // already have enforcemnt points
			enforcementPoints = service.getEnforcementPoints();
		} else {
			// don't have one yet
			enforcementPoints = service.addNewEnforcementPoints();
		}

		// The new element is appended after the existing ones, so a replaced enforcement point
		// moves to the end of the list.
		XmlEnforcementPointType enfPoint = enforcementPoints.addNewEnforcementPoint();
		enfPoint.setId(enfSpec.getId());
		enfPoint.setEndpoint(enfSpec.getEndpoint());
		enfPoint.setEndpointType(enfSpec.getEndpointType());
		enfPoint.setClass1(enfSpec.getClazz());

		// properties
		List<AbstractPropertySpec> properties = enfSpec.getProperties();
		// Properties are written in list order; fillProperty decides whether a value or an idRef
		// is set.
		for (Iterator<AbstractPropertySpec> propertyIterator = properties.iterator(); propertyIterator
				.hasNext();) {
			XmlPropertyType prop = enfPoint.addNewProperty();
			AbstractPropertySpec propSpec = propertyIterator.next();
			this.fillProperty(prop, propSpec);
		}

		// authentication schemes
		AuthSchemesSpec authSchemesSpec = enfSpec.getAuthSchemes();
		Set<String> authSchemes = authSchemesSpec.getAuthSchemes();
		// Schemes are stored as an ordinary property named "authenticationSchemes" holding a set,
		// the same name getEnforcementPointsFrom looks for when reading. For example, two schemes
		// give one property with two value-only entries; an empty set writes no property at all.
		if (authSchemes.size() > 0) {
			XmlPropertyType authSchemesProp = enfPoint.addNewProperty();
			authSchemesProp.setName("authenticationSchemes");
			XmlCollectionClassType authSchemesPropSet = authSchemesProp.addNewSet();

			// Entry order follows the iteration order of the Set.
			for (Iterator<String> authSchemeIterator = authSchemes.iterator(); authSchemeIterator.hasNext();) {
				XmlPropertyType authSchemesPropSetEntry = authSchemesPropSet.addNewEntry();
				String scheme = authSchemeIterator.next();
				authSchemesPropSetEntry.setValue(scheme);
			}
		}

		// interceptors
		List<InterceptorSpec> interceptors = enfSpec.getInterceptors();
		// Each interceptor gets its class and its own properties, which are filled by the same
		// fillProperty used for enforcement point properties.
		for (Iterator<InterceptorSpec> interceptorIterator = interceptors.iterator(); interceptorIterator
				.hasNext();) {
			XmlInterceptorType ic = enfPoint.addNewInterceptor();
			InterceptorSpec icSpec = interceptorIterator.next();
			ic.setClass1(icSpec.getClazz());
			List<AbstractPropertySpec> icProps = icSpec.getProperties();

			for (Iterator<AbstractPropertySpec> icPropIterator = icProps.iterator(); icPropIterator
					.hasNext();) {
				XmlPropertyType prop = ic.addNewProperty();
				AbstractPropertySpec propSpec = icPropIterator.next();
				this.fillProperty(prop, propSpec);
			}
		}

		// exception handler
		XmlParametrisedClassType newExcHandler = enfPoint.addNewExceptionHandler();
		newExcHandler.setClass1(enfSpec.getExceptionHandlerClass());
	}


	/**
	 * Determines the decision point specifications of the given service from the
	 * loaded document and returns a {@link List} of these specifications.
	 *
	 * @return a {@link List} of decision point specifications (
	 *         {@link DecisionPointSpec}), that are held by the
	 *         document. The list will be <code>empty</code> if there are no
	 *         decision point specifications in the document, but never
	 *         <code>null</code>.
	 */

	public List getDecisionPointsFrom(String serviceId) {
		// A raw list that holds DecisionPointSpec objects.
		List decPointSpecs = new LinkedList();

		// get XML Service
		XmlServiceType service = this.findService(serviceId);
		if (service == null) {
			throw new IllegalArgumentException("Could not find service with id '" + serviceId + "'");
		}

		// Only the id of each decision point is carried into its spec.
		XmlDecisionPointType[] decisionPointArray = service.getDecisionPoints().getDecisionPointArray();
		for (int i = 0; (i < decisionPointArray.length); i++) {
		    XmlDecisionPointType xmlDecisionPointType = decisionPointArray[i];

	        decPointSpecs.add(new DecisionPointSpec(xmlDecisionPointType.getId()));
		}

		return decPointSpecs;
	}



	/**
	 * Determines the enforcement point specifications of the given service from
	 * the loaded document and returns a {@link List} of these specifications.
	 * This list will never be <code>null</code>, but it can be
	 * <code>empty</code>.
	 *
	 * @return a {@link List} of enforcement point specifications (
	 *         {@link EnforcementPointSpec}), that are held by the
	 *         document. The list will be <code>empty</code> if there are no
	 *         enforcement point specifications in the document, but never
	 *         <code>null</code>.
	 */
	public List getEnforcementPointsFrom(String serviceId) {
		List enfPointSpecs = new LinkedList();

		// get XML Service
		XmlServiceType service = this.findService(serviceId);
		if (service == null) {
			throw new IllegalArgumentException("Could not find service with id '" + serviceId + "'");
		}

		// A service without an EnforcementPoints container yields an empty list rather than an
		// exception.
		if (!service.isSetEnforcementPoints()) {
			// return an empty list, there are no enforcement points
			// defined
			return enfPointSpecs;
		}

		XmlServiceType.EnforcementPoints enforcementPoints = service.getEnforcementPoints();
		XmlEnforcementPointType[] enfPointArray = enforcementPoints.getEnforcementPointArray();
		for (int i = 0; i < enfPointArray.length; i++) {
			XmlEnforcementPointType xmlEnfPointType = enfPointArray[i];
			EnforcementPointSpec enforcementPointSpec = new EnforcementPointSpec();
			enforcementPointSpec.setId(xmlEnfPointType.getId());
			enforcementPointSpec.setEndpoint(xmlEnfPointType.getEndpoint());
			enforcementPointSpec.setEndpointType(xmlEnfPointType.getEndpointType());
			// This reads the handler element directly; addFor always writes one for every
			// enforcement point it creates.
			enforcementPointSpec.setExceptionHandlerClass(xmlEnfPointType.getExceptionHandler().getClass1());
			enforcementPointSpec.setClazz(xmlEnfPointType.getClass1());

			// get interceptors
			XmlInterceptorType[] xmlInterceptorTypes = xmlEnfPointType.getInterceptorArray();
			for (int j = 0; j < xmlInterceptorTypes.length; j++) {
				XmlInterceptorType xmlInterceptorType = xmlInterceptorTypes[j];
				InterceptorSpec interceptorSpec = new InterceptorSpec(xmlInterceptorType.getClass1());

				XmlPropertyType[] xmlPropertyTypes = xmlInterceptorType.getPropertyArray();
				for (int k = 0; k < xmlPropertyTypes.length; k++) {
					XmlPropertyType xmlPropertyType = xmlPropertyTypes[k];
					// getPropertySpec picks the spec kind from whichever attribute, idRef or
					// value, is set on the XML property.
					interceptorSpec.addProperty(this.getPropertySpec(xmlPropertyType));

				}
				enforcementPointSpec.addInterceptor(interceptorSpec);
			}

			// get properties
			XmlPropertyType[] xmlPropertyTypes = xmlEnfPointType.getPropertyArray();
			for (int j = 0; j < xmlPropertyTypes.length; j++) {
				XmlPropertyType xmlPropertyType = xmlPropertyTypes[j];
				enforcementPointSpec.addProperty(this.getPropertySpec(xmlPropertyType));

				// determine supported authentication schemes
				if (xmlPropertyType.getName() != null
						&& xmlPropertyType.getName().equals("authenticationSchemes")) {
					AuthSchemesSpec schemesSpec = new AuthSchemesSpec();
					XmlPropertyType[] entryArray = xmlPropertyType.getSet().getEntryArray();
					for (int k = 0; k < entryArray.length; k++) {
						schemesSpec.addAuthScheme(entryArray[k].getValue());
					}
					enforcementPointSpec.setAuthScheme(schemesSpec);
				}

			}

			// Specs are appended in document order, so list positions match the XML element order.
			enfPointSpecs.add(enforcementPointSpec);
		}

		return enfPointSpecs;
	}



	private void fillProperty(XmlPropertyType prop, AbstractPropertySpec propSpec) {
		// The name is always copied. Only the two known subclasses also set a value or an idRef;
		// for example, a SimplePropertySpec named "x" with value "1" sets name "x" and value "1",
		// and any other subclass sets the name only.
		prop.setName(propSpec.getName());

		if (propSpec instanceof SimplePropertySpec) {
			SimplePropertySpec simpleProp = (SimplePropertySpec) propSpec;
			prop.setValue(simpleProp.getValue());
		} else if (propSpec instanceof IdRefPropertySpec) {
			IdRefPropertySpec refProp = (IdRefPropertySpec) propSpec;
			prop.setIdRef(refProp.getIdRef());
		}
	}


	private AbstractPropertySpec getPropertySpec(XmlPropertyType property) {
		// idRef is checked first, so a property carrying both an idRef and a value becomes an
		// IdRefPropertySpec.
		if (property.isSetIdRef()) {
			return new IdRefPropertySpec(property.getName(), property.getIdRef());
		} else if (property.isSetValue()) {
			return new SimplePropertySpec(property.getName(), property.getValue());
		} else {
			// A property that has neither attribute, such as one holding a set, produces a warning
			// and a null result.
			LOG.warn("XML Property " + property.toString()
					+ " can not be assigned to one of the known Property Specs. Ignoring it.");
			return null;
		}
	}


	/**
	 * Synchronized so that two update calls on one editor do not interleave their backup and save
	 * steps.
	 */
	public synchronized void update(XmlSecurityConfig oldConfig) throws IOException {
		XmlOptions opts = new XmlOptions().setSavePrettyPrint();

		// create backup of old file
		File backupFile = new File(this.m_configFile.getAbsoluteFile() + ".bak");
		FileInputStream fileInputStream = new FileInputStream(this.m_configFile);
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(backupFile);
			// The copy must finish before the config file is reopened for writing below, because that
			// reopening truncates it.
			IOUtils.copy(fileInputStream, fileOutputStream);
		} finally {
			IOUtils.closeQuietly(fileInputStream);
			IOUtils.closeQuietly(fileOutputStream);
		}

		// update config file
		FileOutputStream configOutputStream = new FileOutputStream(this.m_configFile);
		try {
			// The document is saved pretty-printed, so the file layout differs from the original
			// even where nothing was edited.
			this.m_configDoc.save(configOutputStream, opts);
		} finally {
			configOutputStream.close();
		}

		// update OGC Service Security Config
		oldConfig.setConfiguration(this.m_configDoc.newInputStream());

	}

	private XmlServiceType findService(String id) {
		// A linear scan over all services that returns the first one whose id matches exactly.
		XmlServiceType[] services = this.m_configDoc.getSecurityConfig().getServices().getServiceArray();
		for (int i = 0; i < services.length; i++) {
			XmlServiceType service = services[i];
			if (service.getId().equals(id)) {
				return service;
			}
		}

		return null;
	}

	private String removeEnforcementPoint(XmlServiceType service, String epID) {
		if (!service.isSetEnforcementPoints()) {
			return null;
		}
		// The array index equals the element's position in the container, which is what allows
		// removal by index below.
		XmlEnforcementPointType[] enfPoints = service.getEnforcementPoints().getEnforcementPointArray();
		for (int i = 0; i < enfPoints.length; i++) {
			XmlEnforcementPointType enfPoint = enfPoints[i];
			String enfPointId = enfPoint.getId();
			if (enfPointId.equals(epID)) {
				// The method returns right after the first match, so later enforcement points with
				// the same id stay in place.
				service.getEnforcementPoints().removeEnforcementPoint(i);
				return enfPointId;
			}
		}
		return null;
	}
}
