/*
 * Keeps the communication object it was built with, plus a public packet type that callers can set
 * and read.
 */
package com.sun.sql.jdbc.oracle.net8;

public
class OracleDataConsumer
{
    /**
     * Holds -1 until setNSPTPacketType stores a type.
     */
    public int                     currentNSPTPacketType = -1;

    private OracleNet8Communication   comm;

    public
    OracleDataConsumer(OracleNet8Communication comm)
    {
        this.comm = comm;
    }

    public void
    setNSPTPacketType(int ptype)
    {
        currentNSPTPacketType = ptype;
    }
}
