package com.kc.heartlogic;

/**
 * reportableEx may be null. addExData sets the message as "tag: message".
 */
public class LibExHandlerData {
	public Exception reportableEx;
	public String reportableExAdditionalMessage;
	
	public LibExHandlerData(Exception ex, String messageStr){
		reportableEx = ex;
		reportableExAdditionalMessage = messageStr;
	}
}
