/*
 * processError accepts a service exception, and its body takes no action.
 */
package com.pelvalix.utils;

import com.pelvalix.webservice.ServiceException;

public class ErrorManager {

	public static void processError(ServiceException ex) {

	}
}
