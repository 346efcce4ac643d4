/*
 * Throws AssertionError with the message whenever the condition is false, whatever the JVM's
 * assertion setting.
 */
package com.sun.sql.util;

public
class UtilDebug
{
    public static void
    assert_(String message, boolean condition)
    {
        if (!condition)
            throw new AssertionError(message);
    }
}
