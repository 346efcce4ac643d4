/*
 * A checked exception that carries a numeric error code, both in number and in its message.
 */
package com.sun.sql.util;

public
class UtilException extends Exception
{
    public final int number;

    public
    UtilException(int number)
    {
        super("Util error " + number);
        this.number = number;
    }
}
