package org.n52.security.service.config.support.mgmt.spec;

/**
 * Represents a property specification that references another spec by Id.
 */
public class IdRefPropertySpec extends AbstractPropertySpec {
	
	/** The Id to which this spec refers, if any. */
	private String m_idRef;
	
	
	/**
	 * Creates an <code>IdRefPropertySpec</code> instance with the given
	 * name and Id reference.
	 * 
	 * @param name the name of the <code>IdRefPropertySpec</code>.
	 * @param idRef the id of the referenced spec
	 */
	public IdRefPropertySpec(String name, String idRef) {
		super();
		// The name is assigned directly while the reference goes through the setter, so an
		// overridden setIdRef also runs during construction.
		setIdRef(idRef);
		m_name = name;
	}
	
	/**
	 * Set the value of the Id reference
	 */
	public void setIdRef(String idRef) {
		this.m_idRef = idRef;
	}
	
	/**
	 * Returns the Id reference.
	 */
	public String getIdRef() {
		return m_idRef;
	}
	
	/**
	 * @see org.n52.security.service.config.support.mgmt.spec.AbstractPropertySpec#copy()
	 */
	public AbstractPropertySpec copy() {
		// Both fields are strings, so a new instance with the same name and reference is enough
		// for a copy.
		return new IdRefPropertySpec(m_name, m_idRef);
	}
}
