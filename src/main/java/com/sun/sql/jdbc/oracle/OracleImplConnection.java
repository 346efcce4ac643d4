/*
 * An empty public class with no fields or methods of its own, holding no state.
 */
package com.sun.sql.jdbc.oracle;

public
class OracleImplConnection
{
}
