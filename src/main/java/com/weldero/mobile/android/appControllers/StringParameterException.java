/*
 * Checked exception carrying only a message, which it passes straight to Exception.
 */
package com.weldero.mobile.android.appControllers;

public class StringParameterException extends Exception
{
    public StringParameterException(String message)
    {
        super(message);
    }
}
