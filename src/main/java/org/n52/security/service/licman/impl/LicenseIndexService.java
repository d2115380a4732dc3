package org.n52.security.service.licman.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NameAlreadyBoundException;

import org.apache.log4j.Logger;
import org.n52.security.service.licman.LicenseFilterCriterion;

/**
 * This class provides a service for indexing and retrieving licenses. The index
 * is serialized as list of <CODE>LicenseIndexElement</CODE>s that are
 * contained in a file.
 */

public class LicenseIndexService {

	private static final Logger sLogger = Logger
			.getLogger((LicenseIndexService.class));
	private static final boolean sDebug = sLogger.isDebugEnabled();
	/**
	 * Replaced in the constructor by a synchronized wrapper around the restored or empty list.
	 */
	private List mLicenseIndexElements = new ArrayList();
	File mLicIndexFile;

	/**
	 * Create a LicenseIndexService based on a given license
	 * indexfile name which should contain License Index Elements
	 * 
	 * @param pLicenseIndexFilename
	 *            path of the license index file
	 */
	public LicenseIndexService(String pLicenseIndexFilename) {
		List tmpIndexElements = new ArrayList();

		if (sDebug)
			sLogger.debug("LicenseIndexService(" + pLicenseIndexFilename + ")");

		mLicIndexFile = new File(pLicenseIndexFilename);
		// A missing, unreadable or incompatible file leaves the index empty rather than failing
		// construction; the next write overwrites the file.
		if (mLicIndexFile.exists()) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new FileInputStream(mLicIndexFile));
				tmpIndexElements = (List) ois.readObject();
				sLogger.info("Restored " + tmpIndexElements.size()
						+ " license indexes from license index file.");
			} catch (IOException ioex) {
				sLogger.warn("Could not restore license indexes from "
						+ mLicIndexFile, ioex);
			} catch (ClassNotFoundException cnfex) {
				sLogger.error("Temporary license indexes file "
						+ mLicIndexFile + " contains classes that are "
						+ "not available", cnfex);
			} finally {
				try {
					if (ois != null) {
						ois.close();
					}
				} catch (IOException ioex1) {
					sLogger.error("Could not close " + mLicIndexFile, ioex1);
				}
			}
		}
		// Individual list calls are synchronized, but the check-then-add in add and the loop in
		// delete are not atomic as a whole.
		mLicenseIndexElements = Collections
				.synchronizedList(tmpIndexElements);
	}

	/**
	 * add a <CODE>LicenseIndexElement</CODE> to the license management
	 * service
	 * 
	 * @param pLicenseIndexElement
	 *            the element to add
	 */
	public void add(LicenseIndexElement pLicenseIndexElement)
			throws NameAlreadyBoundException {
		if (sDebug) {
			sLogger.debug("add()");
		}

		// License IDs must be unique; a duplicate is rejected before anything is added or written.
		for (int i = 0; i < mLicenseIndexElements.size(); i++) {
			LicenseIndexElement temp = (LicenseIndexElement) mLicenseIndexElements
					.get(i);
			if (pLicenseIndexElement.getLicID().equals(temp.getLicID())) {
				throw new NameAlreadyBoundException("License with ID "
						+ pLicenseIndexElement.getLicID()
						+ " is already bound.");
			}
		}

		mLicenseIndexElements.add(pLicenseIndexElement);
		// The whole list is rewritten on every change, so each write costs time proportional to
		// the index size.
		writeFile();
	}

	/**
	 * writes all license index elements to the license index file
	 */
	private synchronized void writeFile() {
		if (sDebug) {
            sLogger.debug("writeFile()");
        }
		
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(mLicIndexFile));
			// Serializes the synchronized wrapper itself, which the constructor reads back as a
			// List.
			oos.writeObject(mLicenseIndexElements);
		} catch (IOException ioex) {
			// A failed write is only logged; the in-memory index keeps the change, so memory and
			// file can differ until the next successful write.
			sLogger.warn("Could not store license indizes in "
					+ mLicIndexFile, ioex);
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
			} catch (IOException ioex1) {
				sLogger.error("Could not close " + mLicIndexFile, ioex1);
			}
		}
	}

	/**
	 * find all licenses that match the given
	 * <CODE>LicenseFilterCriterion</CODE>
	 * 
	 * @param pLicenseFilterCriterion
	 *            criterion for filtering
	 * @return a list containing the license ids of all licenses that match the
	 *         given <CODE>LicenseFilterCriterion</CODE>
	 */
	public synchronized List find(LicenseFilterCriterion pLicenseFilterCriterion) {
		if (sDebug) {
			sLogger.debug("find()");
		}
		List lLicenseIds = new ArrayList();
		LicenseIndexElement temp;

		for (int i = 0; i < mLicenseIndexElements.size(); i++) {
			temp = (LicenseIndexElement) mLicenseIndexElements.get(i);
			if (temp.matches(pLicenseFilterCriterion)) {
				lLicenseIds.add(temp.getLicID());
			}
		}
		return lLicenseIds;
	}

	/**
	 * remove the <CODE>LicenseIndexElement</CODE> with the given id
	 * 
	 * @param pId
	 *            the id of the <CODE>LicenseIndexElement</CODE> to remove
	 */
	public void delete(String pId) {
		if (sDebug) {
			sLogger.debug("delete()");
		}
		// When an element is removed, the next one shifts into index i and the loop's increment
		// skips it.
		for (int i = 0; i < mLicenseIndexElements.size(); i++) {
			LicenseIndexElement temp = (LicenseIndexElement) mLicenseIndexElements
					.get(i);
			if (temp.getLicID().equals(pId)) {
				mLicenseIndexElements.remove(i);
			}
		}
		writeFile();
	}

	/**
	 * replaces the element with the same license id in the license management index
	 * 
	 * @param pLicenseIndexElement
	 *            the element to touch
	 */
	public void update(LicenseIndexElement pLicenseIndexElement)
			throws Exception {
		if (sDebug) {
			sLogger.debug("touch()");
		}
		// Because delete removes by ID before add checks for duplicates, add does not throw
		// NameAlreadyBoundException here for an existing ID.
		delete(pLicenseIndexElement.getLicID());
		add(pLicenseIndexElement);
		// add already wrote the file, so this writes it a second time.
		writeFile();
	}

}
