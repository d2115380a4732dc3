package org.n52.security.enforcement.artifact;

/**
 * A named value that travels with a Transferable, e.g. its <code>Content-Type</code>.
 */
public interface TransferAttribute {

    String getName();

    Object getValue();
}
