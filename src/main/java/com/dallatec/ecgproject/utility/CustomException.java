package com.dallatec.ecgproject.utility;

/**
 * Checked exception carrying only a message.
 */
public class CustomException extends Exception {
	   // Constructor that accepts a message
	   public CustomException(String message)
	   {
	      super(message);
	      fillInStackTrace();
	   }
}
