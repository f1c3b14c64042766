/*
 * Static helpers that find a declared method by partial name and call it through reflection. Each
 * failure is logged under the "Remote Camera" tag and null is returned instead of throwing. A
 * lookup result can go straight into runMethodFromClass, which does nothing when handed a null
 * Method.
 */
package org.me.reflection;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflection {
	public static Method getMethodFromClass(Object classObject, String methodName) {
		return getMethodFromClass(classObject.getClass().getName(), methodName);
	}
	
	/**
	 * Returns the first declared method (inherited ones are not searched) whose name contains
	 * methodName, so a short name can match several methods; getDeclaredMethods has no fixed
	 * order, so which match wins is not defined.
	 */
	public static Method getMethodFromClass(String className, String methodName) {
		Class<?> classe = null;
	    try {
	        classe = Class.forName(className);
	    } catch (ClassNotFoundException e) {
	        Log.d("Remote Camera", "ClassNotFoundException for "+className+"; Reason: "+e.getLocalizedMessage());
	    }
	    if (classe != null) {
	        Method[] methods = classe.getDeclaredMethods();
	        for (Method method : methods) {
	        	if (method.getName().contains(methodName)) {
	        		return method;
	        	}
	        }
	    }
	    return null;
	}
	
	public static Object runMethodFromClass(String className, Method methodToRun, Object... args) {
		Object objectReturned = null;
		try {
            // The Class object is passed as the receiver through the Object overload. That works
            // for static methods, but an instance method fails with IllegalArgumentException and
            // returns null.
            objectReturned = runMethodFromClass(Class.forName(className), methodToRun, args);
        } catch (ClassNotFoundException e) {
        	Log.d("Remote Camera", "ClassNotFoundException for "+className+"; Reason: "+e.getLocalizedMessage());
        }
        return objectReturned;
	}
    
	public static Object runMethodFromClass(Object classObject, Method methodToRun, Object... args) {
		Object objectReturned = null;
    	if (methodToRun != null ) {
            // setAccessible lets private methods be called; a null result can mean failure, a void
            // method or a real null return.
            methodToRun.setAccessible(true);
            try {
            	objectReturned = methodToRun.invoke(classObject, args);
            } catch (IllegalArgumentException e) {
            	Log.d("Remote Camera", "IllegalArgumentException for "+methodToRun.getName());
            } catch (IllegalAccessException e) {
            	Log.d("Remote Camera", "IllegalAccessException for "+methodToRun.getName());
            } catch (InvocationTargetException e) {
            	Log.d("Remote Camera", "InvocationTargetException for "+methodToRun.getName()+"; Reason: "+e.getLocalizedMessage());
            }
        }
        return objectReturned;
    }
	

}
