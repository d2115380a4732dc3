package org.n52.security.decision;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The requests sent to a decision point in one call.
 */
public class PDPRequestCollection {
    private List mRequests = new ArrayList();

    public void add(PDPRequest pRequest) {
        mRequests.add(pRequest);
    }

    public Iterator iterator() {
        return mRequests.iterator();
    }
}
