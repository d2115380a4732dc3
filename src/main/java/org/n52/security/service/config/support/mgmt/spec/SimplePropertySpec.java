package org.n52.security.service.config.support.mgmt.spec;

/**
 * A property spec whose value is a plain string rather than a reference to another spec.
 */
public class SimplePropertySpec extends AbstractPropertySpec {
	
	/** The value of this spec, if any. */
	private String m_value;
	
	/**
	 * Creates a <code>SimplePropertySpec</code> instance.
	 * 
	 * @param name the name of the <code>SimplePropertySpec</code>
	 * @param value the simple value of the <code>SimplePropertySpec</code>
	 */
	public SimplePropertySpec(String name, String value) {
		super();
		setValue(value);
		m_name = name;
	}
	
	/**
	 * Set the value
	 */
	public void setValue(String value) {
		this.m_value = value;
	}
	
	/**
	 * Returns the value.
	 */
	public String getValue() {
		return m_value;
	}
	
	/**
	 * Returns a deep copy of this instance.
	 */
	public AbstractPropertySpec copy() {
		// Name and value are strings, so building a new instance fully detaches the copy.
		return new SimplePropertySpec(m_name, m_value);
	}
}
