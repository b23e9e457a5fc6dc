package com.melvimex.guestapp.logging;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;

/**
 * Simple factory to take in a conversion pattern and create the appropriate
 *  Log4j pattern layout based on avaliabilty of pattern layouts
 *   
 *  Works to try to use the enhanced pattern layout
 */

public class PatternLayoutFactory {

	public PatternLayoutFactory() {
		
	}
	
	/**
	 * Creates the pattern layout
	 * @param format The conversion pattern
	 * @return a new Layout instance
	 */
	public Layout createLayout(String format) {
		Layout layout = null;
		
    	// EnhancedPatternLayout is loaded by reflection, so this class still loads against log4j
    	// versions that do not have it.
    	if (LoggingConfig.isEnhancedLogPatternSupported()) {
    		try {
                // Any reflection failure below is swallowed, and layout stays null.
                final Class enhancedLayoutClass = Class
                        .forName("org.apache.log4j.EnhancedPatternLayout");
                
                final Constructor enhancedLayoutConstructor = enhancedLayoutClass
                        .getConstructor(String.class);
                layout = (Layout) enhancedLayoutConstructor.newInstance(format);
            } catch (final InstantiationException e) {
            } catch (final IllegalAccessException e) {
            } catch (final IllegalArgumentException e) {
            } catch (final InvocationTargetException e) {
            } catch (final NoSuchMethodException e) {
            } catch (final SecurityException e) {
            } catch (final ClassNotFoundException e) {
            }
    	}
        
        // Null here means either enhanced layouts are unsupported or the reflective build failed.
        // Both cases fall back to a plain PatternLayout with the same pattern.
        if (layout == null)
        	layout = new PatternLayout(format);
        
        return layout;
	}

}
