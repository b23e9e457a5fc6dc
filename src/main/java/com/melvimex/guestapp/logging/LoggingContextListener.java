package com.melvimex.guestapp.logging;

import com.melvimex.platform.log.AsyncAppenderHelper;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Servlet context listener that subscribes the webapp to platform log format and logger override updates
 */
public class LoggingContextListener implements ServletContextListener {
    /**
     * Subscriber for updated log pattern layouts, possible to be null if an exception is thrown when intializing it
     */
	private WebappLogFormatsSubscriber logFormatsSubscriber;
	
	/**
	 * If an exception occurs during initialization of the log formats subscriber this will be set so we can log the
	 * exception when the container starts
	 */
	private Throwable logFormatsInitError;
	
	/**
     * Subscriber for private logger configurations, possible to be null if an exception is thrown when intializing it
     */
	private WebappLogOverrideSubscriber logOverrideSubscriber;
	
	/**
	 * If an exception occurs during initialization of the logger configuration override subscriber this will be set so we can log the
	 * exception when the container starts
	 */
    private Throwable logOverrideInitError;
	
	/**
	 * Set once at construction and decides whether the subscribers are built at all.
	 */
	private final boolean loggingEnabled;
	
	public static String defaultLog4jLocation = "WEB-INF/classes/log4j.xml";
	
	public LoggingContextListener() {
		this.loggingEnabled = LoggingConfig.isLoggingSupported();
		
		if (this.loggingEnabled) {
			// Each subscriber is built in its own try block, so one failure does not stop the
			// other. The error is kept and reported through the servlet context log in
			// contextInitialized.
			try {
				this.logFormatsSubscriber = new WebappLogFormatsSubscriber();
			} catch (Throwable t) {
				this.logFormatsInitError = t;
			}
			
			try {
				this.logOverrideSubscriber = new WebappLogOverrideSubscriber();
			} catch (Throwable t) {
	            this.logOverrideInitError = t;
			}
		} else {
			this.logFormatsSubscriber = null;
			this.logOverrideSubscriber = null;
		}
	}
	
	@Override
	public void contextInitialized(ServletContextEvent sce) {
	    if (this.loggingEnabled) {
    		sce.getServletContext().log("Melvimex application platform logging features enabled");
    		
    		// subscribe to log pattern layout updates
    		if (this.logFormatsSubscriber != null) {
    			AsyncAppenderHelper
    			    .subscribePatternLayoutUpdate(this.logFormatsSubscriber);
    			sce.getServletContext().log("Melvimex application log4j format propagation enabled");
    		} else if (this.logFormatsInitError != null) {
                sce.getServletContext().log("Melvimex application log4j format propagation disabled", this.logFormatsInitError);
    		} else {
    	        sce.getServletContext().log("Melvimex application log4j format propagation disabled");
    		}
    		
    		// subscribe to loggers configuration override updates
    		if (this.logOverrideSubscriber != null) {
    			AsyncAppenderHelper.subscribeLogOverrideUpdate(this.logOverrideSubscriber);
    		} else if (this.logOverrideInitError != null) {
                sce.getServletContext().log("Melvimex log4j application logger configuration disabled", this.logOverrideInitError);
    		} else {
    	        sce.getServletContext().log("Melvimex log4j application logger configuration disabled");
    		}
	    } else {
	        sce.getServletContext().log("Melvimex application platform logging features disabled");
	    }
	}
	
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// Unsubscribes only the subscribers that were built, in the reverse order of subscription.
		if (this.logOverrideSubscriber != null)
			AsyncAppenderHelper.unsubscribeLogOverrideUpdate(this.logOverrideSubscriber);
		
		if (this.logFormatsSubscriber != null)
			AsyncAppenderHelper.unsubscribePatternLayoutUpdate(this.logFormatsSubscriber);
	}
}
