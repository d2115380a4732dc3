package org.n52.security.service.gatekeeper.adapter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.n52.security.enforcement.artifact.Key;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.QueryStringPayload;

/**
 * Simple payload type.
 *
 */
public class SOAPMessagePayloadKVP implements Payload {
    // ~ Instance fields
    // ========================================================

    private Map mParameterMap;

    private String mPrefix = "";

    private String mSuffix = "";

    public SOAPMessagePayloadKVP(SOAPBody body) {
        mParameterMap = new LinkedHashMap();

        Iterator requestNodes = body.getFirstElement().getChildElements();

        while (requestNodes.hasNext()) {
            OMElement elem = (OMElement) requestNodes.next();
            if (elem != null) {
                addParameter(elem.getAttributeValue(new QName("name")), elem.getText());
            }
        }
    }

    // ~ Methods
    // ================================================================

    /**
     * Returns the Iterator over the entries of this payload.
     */
    public Iterator iterator() {
        return mParameterMap.entrySet().iterator();
    }

    /**
     * Returns the size of this payload.
     */
    public int size() {
        return mParameterMap.size();
    }

    /**
     * Get the value for the given parameter key.
     *
     * @param pKey
     * @return the value, or null if the key is not present
     */
    public String getParameterValue(String pKey) {
        Object lParamValue = mParameterMap.get(new Key(pKey));
        return lParamValue == null ? null : (String) lParamValue;
    }

    /**
     * Get all values of the given parameter key contained in a string array. Assuming the
     * values are seperated by a comma, the values within the string are splitted at commas - see
     * also #split(). If the key inherits to no values at all, a String array of size 0 is
     * returned. Otherwise, a String array of size n is returned with all values for the given key.
     *
     * @param pKey the given key or parameter to classify the needed values
     * @return String[] the string array of size n with all values for the key.
     */
    public String[] getParameterValues(String pKey) {
        // first retrieve the parameter string
        String lValues = this.getParameterValue(pKey);

        if (lValues == null || lValues.equals("")) {
            return new String[0];
        }

        return lValues.split(",", -1);
    }

    public void replaceParameter(String pKey, String pValue) {
        mParameterMap.put(new Key(pKey), pValue);
    }

    public void addParameter(String pKey, String pValue) {
        mParameterMap.put(new Key(pKey), pValue);
    }

    /**
     * List to a comma separated string conversion, helper method.
     *
     * @param pList the List of String to be converted!
     * @param pSeparator the separator to appear between the entries of the List
     * @return String String the comma separated List string
     */
    public static String listToString(List pList, String pSeparator) {
        if (pList.size() == 0) {
            return "";
        }

        StringBuffer lCSV = new StringBuffer();
        int i = 0;
        for (i = 0; i < pList.size() - 1; i++) {
            String tValue = (String) pList.get(i);
            lCSV.append(tValue + pSeparator);
        }
        String tValue = (String) pList.get(i);
        lCSV.append(tValue);
        return lCSV.toString();
    }

    public InputStream getAsStream() {
        return new ByteArrayInputStream(this.toString().getBytes());
    }

    public String toString() {
        List lKVPList = new ArrayList();
        for (Iterator itr = mParameterMap.entrySet().iterator(); itr.hasNext();) {
            Map.Entry tEntry = (Map.Entry) itr.next();

            lKVPList.add(QueryStringPayload.encode(tEntry.getKey().toString()) + "="
                    + QueryStringPayload.encode((String) tEntry.getValue()));
        }

        return mPrefix + listToString(lKVPList, "&") + mSuffix;
    }

    public void deleteParameter(String key) {
        mParameterMap.remove(new Key(key));
    }

}
