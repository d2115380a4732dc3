package org.n52.security.enforcement.exception;

import java.util.LinkedList;
import java.util.List;

import org.n52.security.enforcement.interceptors.DefaultWMSErrorHandler;

/**
 * Provides the exception handler info of the default WMS error handler.
 * 
 */
public class DefaultExceptionHandlerInfoProvider implements ExceptionHandlerInfoProvider {
    private LinkedList m_excInfos = new LinkedList();
    
    public DefaultExceptionHandlerInfoProvider() {
        register();
    }
    
    protected void register() {
        // register default wms error handler
        add(new ExceptionHandlerInfo(DefaultWMSErrorHandler.class.getName(), "WMS"));
    }
    
    protected void add(ExceptionHandlerInfo excInfo) {
        m_excInfos.add(excInfo);
    }
    

    /* (non-Javadoc)
     * @see org.n52.security.enforcement.exception.ExceptionHandlerInfoProvider#getExceptionHandlerInfos()
     */
    public List getExceptionHandlerInfos() {
        return m_excInfos;
    }
}
