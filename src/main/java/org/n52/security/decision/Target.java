/*
 * Holds the subject, resource and action of an authorization question as given, without
 * validation.
 */
package org.n52.security.decision;

import javax.security.auth.Subject;

/**
 * What a decision is asked for: a subject, a resource and an action.
 */
public class Target {
    private Subject mSubject;
    private String mResource;
    private String mAction;

    public Target(Subject pSubject, String pResource, String pAction) {
        mSubject = pSubject;
        mResource = pResource;
        mAction = pAction;
    }

    public Subject getSubject() {
        return mSubject;
    }

    public String getResource() {
        return mResource;
    }

    public String getAction() {
        return mAction;
    }

    /**
     * Fields that are null print as "null". The subject is shown through Subject.toString, so its
     * principals appear in the text.
     */
    public String toString() {
        return "[subject: " + mSubject + ", resource: " + mResource + ", action: " + mAction + "]";
    }
}
