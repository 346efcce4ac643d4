package net8stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

// Stand-in for the database server's side of a Net8 connection, which can't be had here.
// It listens on the loopback address, hands its caller the connected client socket and
// sends what its caller gives it as Net8 packets; it makes up no answers of its own.
public
class Net8ServerStub
{
    public static final int DATA = 6;

    private Socket server;
    private Socket client;

    public
    Net8ServerStub()
    throws IOException
    {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            server = listener.accept();
        }
    }

    public Socket
    getClientSocket()
    {
        return client;
    }

    // Sends body in packets of at most maxPacketSize bytes; all but the last are full size.
    public void
    send(int packetType, byte[] body, int maxPacketSize)
    throws IOException
    {
        int headerSize = packetType == DATA ? 10 : 8;   // a DATA packet adds 2 bytes of data flags
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int off = 0;
        do
        {
            int len = Math.min(body.length - off, maxPacketSize - headerSize);
            byte[] header = new byte[headerSize];
            header[0] = (byte) ((headerSize + len) >> 8);
            header[1] = (byte) (headerSize + len);
            header[4] = (byte) packetType;
            out.write(header);
            out.write(body, off, len);
            off += len;
        } while (off < body.length);
        OutputStream socketOut = server.getOutputStream();
        socketOut.write(out.toByteArray());
        socketOut.flush();
    }

    public void
    close()
    throws IOException
    {
        server.close();
    }

    // A CLR value: up to 252 bytes behind one length byte, longer ones as 0xFE, chunks of up to 64 bytes, 0.
    public static byte[]
    clr(byte[] value)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (value.length <= 252)
        {
            out.write(value.length);
            out.write(value, 0, value.length);
            return out.toByteArray();
        }
        out.write(0xFE);
        for (int off = 0; off < value.length; off += 64)
        {
            int len = Math.min(64, value.length - off);
            out.write(len);
            out.write(value, off, len);
        }
        out.write(0);
        return out.toByteArray();
    }
}
