package net8example;

import com.sun.sql.jdbc.base.BaseExceptions;
import com.sun.sql.jdbc.base.BaseWarnings;
import com.sun.sql.jdbc.oracle.OracleImplConnection;
import com.sun.sql.jdbc.oracle.net8.OracleDataProvider;
import com.sun.sql.jdbc.oracle.net8.OracleNet8Communication;

import java.io.ByteArrayOutputStream;

import net8stub.Net8ServerStub;

// Plays the rest of the driver: the stand-in server sends the arguments back as one response
// (a B4 count, then each argument as a CLR) and the Net8 layer reads them.
public
class Net8Example
{
    public static void
    main(String[] args)
    throws Exception
    {
        Net8ServerStub server = new Net8ServerStub();
        OracleNet8Communication comm = new OracleNet8Communication(server.getClientSocket(),
                new OracleImplConnection(), new BaseExceptions(), new BaseWarnings());

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int count = args.length;
        // The count is sent as a length byte, then that many big-endian bytes. 300 arguments give
        // 02 01 2C, and no arguments give a single 0.
        int countSize = count == 0 ? 0 : count < 0x100 ? 1 : count < 0x10000 ? 2 : count < 0x1000000 ? 3 : 4;
        body.write(countSize);
        for (int i = countSize - 1; i >= 0; i--)
            body.write(count >> (8 * i));
        for (String arg : args)
            body.write(Net8ServerStub.clr(arg.getBytes("Cp1252")));
        server.send(Net8ServerStub.DATA, body.toByteArray(), 2000);

        OracleDataProvider reader = comm.getReader();
        reader.receive();
        // The two data-flag bytes come before the body, so they must be consumed before readB4.
        reader.readInt16BIG();   // data flags
        int values = reader.readB4();
        for (int i = 0; i < values; i++)
        {
            byte[] value = reader.readCLR(256);
            System.out.println(value.length + " " + new String(value, "Cp1252"));
        }
        comm.close();
        server.close();
    }
}
