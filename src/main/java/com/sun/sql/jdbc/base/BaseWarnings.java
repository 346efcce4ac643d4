/*
 * An empty public class with no fields or methods, so its instances carry no state.
 */
package com.sun.sql.jdbc.base;

public
class BaseWarnings
{
}
