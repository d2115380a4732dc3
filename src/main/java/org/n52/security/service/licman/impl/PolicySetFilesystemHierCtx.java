package org.n52.security.service.licman.impl;

import com.sun.xacml.AbstractPolicy;
import com.sun.xacml.Policy;
import com.sun.xacml.PolicySet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMParserOptions;
import org.n52.security.service.licman.License;
import org.n52.security.service.licman.LicenseFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A hierarchical store of licenses and XACML policies on the file system: the object bound to a name
 * <code>a/b/c</code> is the XML file <code>a/b/c.xml</code> (components URL-encoded) under the directory of the
 * environment key <code>pap.file.savedir</code>.
 */
public class PolicySetFilesystemHierCtx {

	private static final Logger sLogger = Logger.getLogger(PolicySetFilesystemHierCtx.class);

	private static final boolean sDebug = sLogger.isDebugEnabled();

	private File mSaveDir;

	public PolicySetFilesystemHierCtx(Hashtable pEnv) {
		mSaveDir = new File((String) pEnv.get("pap.file.savedir"));
		mSaveDir.mkdirs();
	}

	/**
	 * Writes a License, Policy or PolicySet as XML file.
	 * 
	 * @throws NameAlreadyBoundException
	 *             when the name is bound already.
	 */
	public void bind(Name pName, Object pObject) throws NamingException {
		if (sDebug) {
			sLogger.debug("bind(" + pName + ")");
		}
		if (!(pObject instanceof AbstractPolicy)) {
			throw new NamingException("Cannot store objects of type " + pObject.getClass().getName());
		}
		File lFile = getFile(pName);
		if (lFile.exists()) {
			throw new NameAlreadyBoundException(pName + " is already bound.");
		}
		lFile.getParentFile().mkdirs();
		try {
			OutputStream lOut = new FileOutputStream(lFile);
			try {
				((AbstractPolicy) pObject).encode(lOut);
			} finally {
				lOut.close();
			}
		} catch (Exception e) {
			throw namingException("Cannot write " + lFile, e);
		}
	}

	/** Removes the file bound to the name; an unbound name is left as it is. */
	public void unbind(Name pName) throws NamingException {
		if (sDebug) {
			sLogger.debug("unbind(" + pName + ")");
		}
		File lFile = getFile(pName);
		if (lFile.exists() && !lFile.delete()) {
			throw new NamingException("Cannot delete " + lFile);
		}
	}

	/**
	 * Reads the object bound to the name: a License (with its policies) or a Policy / PolicySet. A name below a
	 * PolicySet (<code>a/b/c</code> with no file of its own) is the child of that id of the PolicySet <code>a/b</code>.
	 * 
	 * @throws NameNotFoundException
	 *             when nothing is bound to the name.
	 */
	public Object lookup(Name pName) throws NamingException {
		if (sDebug) {
			sLogger.debug("lookup(" + pName + ")");
		}
		File lFile = getFile(pName);
		if (!lFile.exists()) {
			Object lParent = pName.size() > 1 ? lookup(pName.getPrefix(pName.size() - 1)) : null;
			if (lParent instanceof PolicySet) {
				for (Iterator i = ((PolicySet) lParent).getChildren().iterator(); i.hasNext();) {
					AbstractPolicy lChild = (AbstractPolicy) i.next();
					if (lChild.getId().toString().equals(pName.get(pName.size() - 1))) {
						return lChild;
					}
				}
			}
			throw new NameNotFoundException(pName + " is not bound.");
		}
		try {
			Document lDocument;
			InputStream lIn = new FileInputStream(lFile);
			try {
				lDocument = DOMParser.createNew(DOMParserOptions.getDefault()).parse(new InputSource(lIn));
			} finally {
				lIn.close();
			}
			Element lRoot = lDocument.getDocumentElement();
			if ("License".equals(lRoot.getLocalName())) {
				return LicenseFactory.getInstance().create(lDocument, false, true);
			} else if ("PolicySet".equals(lRoot.getLocalName())) {
				return PolicySet.getInstance(lRoot);
			} else {
				return Policy.getInstance(lRoot);
			}
		} catch (Exception e) {
			throw namingException("Cannot read " + lFile, e);
		}
	}

	private File getFile(Name pName) {
		File lFile = mSaveDir;
		for (int i = 0; i < pName.size() - 1; i++) {
			lFile = new File(lFile, URLEncoder.encode(pName.get(i), StandardCharsets.UTF_8));
		}
		return new File(lFile, URLEncoder.encode(pName.get(pName.size() - 1), StandardCharsets.UTF_8) + ".xml");
	}

	private NamingException namingException(String pMessage, Exception pCause) {
		sLogger.error(pMessage, pCause);
		NamingException lException = new NamingException(pMessage + ": " + pCause.getMessage());
		lException.setRootCause(pCause);
		return lException;
	}
}
