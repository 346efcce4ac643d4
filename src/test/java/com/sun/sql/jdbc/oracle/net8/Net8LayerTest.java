/*
 * Drives OracleNet8Communication over a loopback socket whose far end is a Net8ServerStub. Each
 * test sends bytes as DATA packets, then reads them through an OracleDataProvider from getReader
 * or getNewReader and checks what comes back. receiveData enters a response and consumes its two
 * zero data-flag bytes before any value is read. connect and disconnect give each test a fresh
 * connection and close both ends afterwards.
 */
package com.sun.sql.jdbc.oracle.net8;

import static net8stub.Net8ServerStub.DATA;
import static net8stub.Net8ServerStub.clr;
import static org.junit.Assert.*;

import com.sun.sql.jdbc.base.BaseExceptions;
import com.sun.sql.jdbc.base.BaseWarnings;
import com.sun.sql.jdbc.oracle.OracleImplConnection;
import com.sun.sql.util.UtilException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Arrays;

import net8stub.Net8ServerStub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public
class Net8LayerTest
{
    private Net8ServerStub server;
    private OracleNet8Communication comm;

    @Before
    public void
    connect()
    throws Exception
    {
        server = new Net8ServerStub();
        comm = new OracleNet8Communication(server.getClientSocket(), new OracleImplConnection(),
                new BaseExceptions(), new BaseWarnings());
    }

    @After
    public void
    disconnect()
    throws Exception
    {
        server.close();
        // Socket.close does nothing on an already closed socket, so this also holds after tests
        // that called comm.close.
        comm.socket.close();
    }

    private static byte[]
    bytes(int... values)
    {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    private static byte[]
    concat(byte[]... parts)
    throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part);
        return out.toByteArray();
    }

    // n bytes with no zero among them, so that data flags (0) would show
    private static byte[]
    pattern(int n)
    {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i % 251 + 1);
        return b;
    }

    private static OracleDataProvider
    receiveData(OracleDataProvider reader)
    throws Exception
    {
        reader.receive();
        assertEquals(0, reader.readInt16BIG());   // data flags
        return reader;
    }

    @Test
    public void
    readersShareTheSocketAndCloseClosesIt()
    throws Exception
    {
        server.send(DATA, bytes(1, 3), 2000);
        server.send(DATA, bytes(2), 2000);
        // Both one-packet responses wait on the socket; the test expects the second reader to take
        // the second packet while 3 stays readable by the first.
        OracleDataProvider first = receiveData(comm.getReader());
        assertEquals(1, first.readByte());
        assertEquals(2, receiveData(comm.getNewReader()).readByte());
        assertEquals(3, first.readByte());
        comm.close();
        assertTrue(server.getClientSocket().isClosed());
    }

    @Test
    public void
    numbersAndStrings()
    throws Exception
    {
        // Traced in order: booleans 1 and 0; B2 as a length byte then big-endian bytes, with 0x81
        // marking a negative one-byte value (-5) and 0x00 meaning zero; B4 and SB8 work the same
        // way, 0x81 0x07 giving -7; Int16 and Int32 low byte first; the BIG forms high byte first;
        // 0xE9 '1' as the string.
        server.send(DATA, bytes(1, 0, 0x02, 0x12, 0x34, 0x81, 0x05, 0x00, 0x03, 0x01, 0x02, 0x03,
                0x05, 1, 2, 3, 4, 5, 0x81, 0x07, 0x34, 0x12, 0x78, 0x56, 0x34, 0x12, 0x12, 0x34, 0x7F,
                0xE9, '1'), 2000);
        OracleDataProvider reader = receiveData(comm.getReader());
        assertTrue(reader.readBoolean());
        assertFalse(reader.readBoolean());
        assertEquals(0x1234, reader.readB2());
        assertEquals(-5, reader.readB2());
        assertEquals(0, reader.readB2());
        assertEquals(0x010203, reader.readB4());
        assertEquals(0x0102030405L, reader.readSB8());
        assertEquals(-7L, reader.readSB8());
        assertEquals(0x1234, reader.readInt16());
        assertEquals(0x12345678, reader.readInt32());
        assertEquals(0x1234, reader.readInt16BIG());
        assertEquals(0x7F, reader.readInt8BIG());
        assertEquals("\u00e91", reader.readString(2));
    }

    @Test
    public void
    clrAndVcsValues()
    throws Exception
    {
        byte[] shortValue = pattern(3);
        byte[] longValue = pattern(300);
        byte[] clrs = concat(clr(shortValue), clr(longValue));
        // The lead bytes 0x00, 0xFD and 0xFF decode as an empty CLR, length -1 and 0 bytes copied;
        // then come four copies of the two CLRs, one per way of reading them, then two VCS values
        // and the marker 0x55.
        server.send(DATA, concat(bytes(0x00, 0xFD, 0xFF), clrs, clrs, clrs, clrs,
                bytes(0x01, 0x03), clr(shortValue), bytes(0x00, 0x55)), 2000);
        OracleDataProvider reader = receiveData(comm.getReader());
        // One-element arrays serve as out parameters; raw[0] may be longer than length[0], hence
        // copyOf below.
        byte[][] raw = new byte[1][];
        int[] length = new int[1];
        assertEquals(0, reader.readCLR(10).length);
        reader.readCLR(raw, length);
        assertEquals(-1, length[0]);
        assertEquals(0, reader.readCLRInBuf(new byte[1], 0, 1));

        assertArrayEquals(shortValue, reader.readCLR(10));
        // The argument doesn't cap the size: the 300-byte value comes back whole with 10.
        assertArrayEquals(longValue, reader.readCLR(10));
        for (byte[] value : new byte[][] {shortValue, longValue})
        {
            reader.readCLR(raw, length);
            assertArrayEquals(value, Arrays.copyOf(raw[0], length[0]));
        }
        byte[] buf = new byte[310];
        assertEquals(3, reader.readCLRInBuf(buf, 5, 3));
        assertEquals(300, reader.readCLRInBuf(buf, 8, 300));
        assertArrayEquals(concat(shortValue, longValue), Arrays.copyOfRange(buf, 5, 308));
        reader.skipCLR();
        reader.skipCLR();
        // A VCS here is its length as a B4 (0x01 0x03 is 3), then a CLR; a zero length has no CLR
        // behind it, as the 0x55 that follows shows.
        assertArrayEquals(shortValue, reader.readVCS());
        assertEquals(0, reader.readVCS().length);
        assertEquals(0x55, reader.readByte());
    }

    @Test
    public void
    valuesSpanPackets()
    throws Exception
    {
        byte[] value = pattern(5000);
        // The CLR takes 5081 bytes (0xFE, 79 chunk lengths, 5000 data bytes, then 0); with 5000,
        // 3000 and 1 more that makes 13082 bytes in 7 packets of at most 1990 body bytes, so each
        // later packet's data flags must stay out of the values.
        server.send(DATA, concat(clr(value), value, new byte[3000], bytes(0x55)), 2000);
        OracleDataProvider reader = receiveData(comm.getReader());
        assertArrayEquals(value, reader.readCLR(256));
        byte[] buf = new byte[5000];
        assertEquals(5000, reader.readBytes(buf, 0, 5000));
        assertArrayEquals(value, buf);
        reader.skipBytes(3000);
        assertEquals(0x55, reader.readByte());
    }

    @Test
    public void
    bufferedRestOutlivesAnotherReadersResponse()
    throws Exception
    {
        byte[] value = pattern(5000);
        server.send(DATA, value, 2000);
        server.send(DATA, bytes(0x66), 2000);
        OracleDataProvider first = receiveData(comm.getReader());
        byte[] buf = new byte[5000];
        first.readBytes(buf, 0, 100);
        // Pulls the rest of this response off the socket into this reader, so the second reader
        // can reach the 0x66 packet behind it.
        first.bufferAllData();
        assertEquals(0x66, receiveData(comm.getNewReader()).readByte());
        assertEquals(value[100], first.readByte());
        // Offsets traced: 100 read, value[100] read, 101 skipped, 2998 into 102 to 3099, 1000
        // skipped up to 4099, then 900 into 4100 to 4999, covering all 5000.
        first.skipByte();
        assertEquals(2998, first.readBytes(buf, 102, 2998));
        first.skipBytes(1000);
        assertEquals(900, first.readBytes(buf, 4100, 900));
        assertArrayEquals(Arrays.copyOfRange(value, 102, 3100), Arrays.copyOfRange(buf, 102, 3100));
        assertArrayEquals(Arrays.copyOfRange(value, 4100, 5000), Arrays.copyOfRange(buf, 4100, 5000));
    }

    @Test
    public void
    emptyDropsTheRestOfAResponse()
    throws Exception
    {
        server.send(DATA, pattern(5000), 2000);
        server.send(DATA, bytes(0x66), 2000);
        OracleDataProvider reader = receiveData(comm.getReader());
        // Discards the rest of the 5000-byte response, including packets still on the socket, so
        // the same reader's next receive lands on the 0x66 response.
        reader.empty();
        receiveData(reader);
        assertTrue(reader.moreUnbufferedDataToReturn());
        assertEquals(0x66, reader.readByte());
        assertFalse(reader.moreUnbufferedDataToReturn());
        server.close();
        // With the server gone, the test relies on this call for the -1 below, where
        // serverClosingWithinAResponseGivesUtilException gets a UtilException instead.
        reader.notifyLastPacket();
        assertEquals(-1, reader.readByte());   // nothing more is asked of the socket
    }

    @Test
    public void
    unknownLengthIndicatorsThrow()
    throws Exception
    {
        // Each byte is a length its reader rejects; a failed read must consume only that byte,
        // since each following call meets the next indicator.
        server.send(DATA, bytes(0x05, 0x05, 0x09), 2000);
        OracleDataProvider reader = receiveData(comm.getReader());
        String[] names = {"readB2", "readB4", "readSB8"};
        for (String name : names)
        {
            try
            {
                if (name.equals("readB2"))
                    reader.readB2();
                else if (name.equals("readB4"))
                    reader.readB4();
                else
                    reader.readSB8();
                fail(name);
            }
            catch (AssertionError e)
            {
                assertEquals("Unexpected length indicator for " + name, e.getMessage());
            }
        }
    }

    @Test
    public void
    serverClosingWithinAResponseGivesUtilException()
    throws Exception
    {
        // Closing right after sending still leaves the byte readable; the second readByte goes
        // past it to the closed socket, and the test expects code 1001.
        server.send(DATA, bytes(1), 2000);
        server.close();
        OracleDataProvider reader = receiveData(comm.getReader());
        reader.readByte();
        try
        {
            reader.readByte();
            fail();
        }
        catch (UtilException e)
        {
            assertEquals(1001, e.number);
        }
    }

    @Test
    public void
    receiveWithTimeoutGivesUpWhenNothingComes()
    throws Exception
    {
        // Nothing was sent, so this must return false rather than block.
        assertFalse(comm.getReader().receiveWithTimeout());
    }

    @Test
    public void
    closeFailureGives08001()
    throws Exception
    {
        Socket failing = new Socket()
        {
            public void
            close()
            throws IOException
            {
                throw new IOException("refused");
            }
        };
        try
        {
            // close must turn the IOException into an SQLException with state 08001; a null
            // connection and null warnings are enough for this path.
            new OracleNet8Communication(failing, null, new BaseExceptions(), null).close();
            fail();
        }
        catch (SQLException e)
        {
            assertEquals("08001", e.getSQLState());
        }
    }

    @Test
    public void
    packetsUpTo2019BytesRaiseTheFullSizeThatBufferingReadsOn()
    throws Exception
    {
        // On the wire: 2010 bytes go out as one 2020-byte packet, 2005 as 2010 plus 15, and 1995
        // as 2000 plus 15, since each packet carries at most max minus 10 header bytes.
        server.send(DATA, new byte[2010], 2020);
        server.send(DATA, new byte[2005], 2010);
        server.send(DATA, new byte[1995], 2000);
        OracleDataProvider reader = comm.getReader();
        reader.receive();
        // The 2020-byte packet, above 2019, leaves the full size at 2000.
        assertEquals(2000, comm.maxReceivedPacketSize);
        reader.receive();
        assertEquals(2010, comm.maxReceivedPacketSize);
        reader.empty();   // reads on past the full-size packet
        receiveData(reader);
        reader.bufferAllData();   // a 2000-byte packet is no longer full size
        // Only the 1990 body bytes of the 2000-byte packet come back: a packet below the 2010 full
        // size ends the response, so the 5-byte packet after it is not read.
        assertEquals(1990, reader.readBytes(new byte[1995], 0, 1995));
    }
}
