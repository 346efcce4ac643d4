/*
 * Holds one connection's socket together with a single writer and reader built on it, plus the
 * transliterators, exception source and packet-size limits they consult. The reader made in the
 * constructor takes the socket's input stream and the transliterator fields from this object at
 * once, so socket is assigned before it, while the transliterators are still unset then.
 * getNewReader builds further readers on the same socket, and one reader can be kept as the
 * registered reader.
 */
package com.sun.sql.jdbc.oracle.net8;

import com.sun.sql.jdbc.base.BaseExceptions;
import com.sun.sql.jdbc.base.BaseWarnings;
import com.sun.sql.jdbc.oracle.OracleImplConnection;
import com.sun.sql.util.UtilTransliterator;

import java.net.Socket;
import java.sql.SQLException;

public
class OracleNet8Communication
{
    private static String footprint = "$Revision:   3.10.1.1  $";


    public Socket          socket;
    public OracleImplConnection       implConn;
    private OracleDataProvider       reader;
    private OracleDataConsumer       writer;
    private OracleDataProvider       RegisteredReader = null;

    public BaseExceptions      exceptions;
    public UtilTransliterator transliterator;  //Transliterator for character set
    public UtilTransliterator transliteratorForNationalCharset;  //Transliterator for NCHAR (national character set)

    public int             maxPacketSize = 2047;
    /**
     * Raised by OracleDataProvider when headers report larger packets, up to 2019; a received
     * packet this size or larger is treated as followed by more.
     */
    public int             maxReceivedPacketSize = 2000;
    BaseWarnings warnings;

    public 
    OracleNet8Communication(Socket s, OracleImplConnection conn, 
                            BaseExceptions ex, BaseWarnings w)
    throws SQLException
    {
        exceptions = ex;
        warnings = w;

        implConn    = conn;
        socket = s;

        writer  = new OracleDataConsumer(this);

        reader  = new OracleDataProvider(this);

    }

    public OracleDataProvider getRegisteredReader(){
        return RegisteredReader;
    }
    
    public void setRegisteredReader(OracleDataProvider registeredReader){
        RegisteredReader = registeredReader;
    }

    public OracleDataProvider
    getReader()
    {
        return reader;
    }
    
    public OracleDataProvider
    getNewReader()
    {
    	return new OracleDataProvider(this);
    }

    public OracleDataConsumer
    getWriter()
    {
        return writer;
    }



    public void
    setNSPTPacketType
    (
      int ptype
    )
    {
      writer.setNSPTPacketType(ptype);
    }


    public void
    close()
    throws SQLException
    {
        try
        {
            socket.close();
        }
        catch (Exception e)
        {
            // Any failure closing the socket is reported as exception 7001 with SQLState 08001.
            throw exceptions.getException(7001, "08001");
        }
    }

}
