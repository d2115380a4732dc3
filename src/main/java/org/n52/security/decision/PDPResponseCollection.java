package org.n52.security.decision;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The responses of a decision point to a PDPRequestCollection.
 */
public class PDPResponseCollection {
    private List mResponses = new ArrayList();

    public void add(PDPResponse pResponse) {
        mResponses.add(pResponse);
    }

    public Iterator iterator() {
        return mResponses.iterator();
    }
}
