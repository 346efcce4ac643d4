/*
 * Builds an SQLException whose message and vendor code both come from the numeric id.
 */
package com.sun.sql.jdbc.base;

import java.sql.SQLException;

public
class BaseExceptions
{
    public SQLException
    getException(int id, String sqlState)
    {
        return new SQLException("Error " + id, sqlState, id);
    }
}
