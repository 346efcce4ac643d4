/*
 * Decodes Oracle Net8 response data from the connection's socket: each packet's 8-byte header
 * gives its total length and type, and its body is loaded into primaryPacketData, where the typed
 * readers take values through a read cursor. The typed readers cover length-prefixed B2/B4/SB8
 * numbers, CLR byte strings, fixed-width integers and Cp1252 strings. When a read in PRIMARY state
 * runs past the end of the body, readByte, readBytes and the skip methods fetch the next packet,
 * step over the 2-byte flags of type-6 packets and carry on, so values may span packets.
 * bufferAllData copies all unread data of the current response into a queue and switches to
 * WIRECONTENTIONBUFFER state, after which reads come from that queue; empty throws the rest of a
 * response away. Header parsing can raise the shared comm.maxReceivedPacketSize, which decides
 * whether a packet is taken to be followed by more.
 */
package com.sun.sql.jdbc.oracle.net8;

import com.sun.sql.util.UtilBufferedDataQueue;
import com.sun.sql.util.UtilDebug;
import com.sun.sql.util.UtilException;
import com.sun.sql.util.UtilTransliterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public
class OracleDataProvider
{
    private static String footprint = "$Revision:   1.15.1.4  $";

    /**
     * Type byte (offset 4) of the most recently read packet header; -1 until a header has been
     * read. Type 6 marks a packet whose body starts with 2 flag bytes.
     */
    public int                     currentNSPTPacketType = -1;

    private OracleNet8Communication   comm;
    private InputStream            socketInputStream;
    public UtilTransliterator transliterator;  //Transliterator for character set 
    public UtilTransliterator transliteratorForNationalCharset;  //Transliterator for NCHAR (national character set)

    /**
     * Raw header of the current packet: bytes 0-1 hold the big-endian total length including these
     * 8 bytes, and byte 4 holds the type.
     */
    private byte[]                 packetHeader;
    /**
     * Body of the current packet (total length minus 8). Starts at 2048 bytes and is replaced by a
     * larger array when a body does not fit; it never shrinks.
     */
    private byte[]			   primaryPacketData;
    /**
     * Queue filled by bufferAllData with the rest of a response; created on first use and reused
     * afterwards.
     */
    private UtilBufferedDataQueue  wireContentionBuffer;

    /**
     * Total length of the last packet, header included, or 0 after a timed-out receive.
     * bufferAllData and empty keep fetching while this is at least comm.maxReceivedPacketSize.
     */
    private int                    currentPacketSize;
    /**
     * Count of valid body bytes in primaryPacketData; the next field is the read cursor into them,
     * and the unread part is the difference.
     */
    private int                    numBytesInPrimaryPacketBuffer;
    private int                    numBytesReadFromPrimaryPacketBuffer;


    /**
     * Shared zero-length result that readCLR and readVCS return for null values, so callers must
     * not expect a fresh array.
     */
    private static byte[]          nullValue = new byte[0];
    /**
     * Current source of reads: EMPTY (nothing to read), PRIMARY (current packet, refilled from the
     * socket) or WIRECONTENTIONBUFFER (the queue).
     */
    private int                    providerstatus;

    static final int               EMPTY  = 0;
    static final int               PRIMARY  = 1;
    static final int               WIRECONTENTIONBUFFER  = 2;

    /**
     * Copies the connection's transliterator references as they are now; assigning new ones on the
     * connection later does not reach this provider unless its setters are called.
     */
    public 
    OracleDataProvider(OracleNet8Communication comm)
    {
        this.comm = comm;

        transliterator = this.comm.transliterator;  //Transliterator for character set
        transliteratorForNationalCharset = this.comm.transliteratorForNationalCharset;  //Transliterator for NCHAR (national character set)

        try{
            socketInputStream = this.comm.socket.getInputStream();
        } catch (Exception e){
        }

        // Starts EMPTY with no packet loaded; data arrives only through receive or
        // receiveWithTimeout, since readByte in EMPTY state does not touch the socket.
        currentNSPTPacketType = -1;
        packetHeader = new byte[8];
        primaryPacketData = new byte[2048];
        numBytesInPrimaryPacketBuffer=0;
        numBytesReadFromPrimaryPacketBuffer=0;
        providerstatus = EMPTY;
    }


    /**
     * Any non-zero byte counts as true.
     */
    public final boolean
    readBoolean()
    throws UtilException, 
               SQLException
    {
        return readByte() != 0;
    }

    /**
     * Length-prefixed short: the first byte is the count (0 to 2) of big-endian bytes that follow,
     * and 0x81/0x82 mean 1/2 bytes of a negated magnitude. Example: 0x82 0x01 0x00 gives -256;
     * 0x01 0xFF gives 255.
     */
    public final short 
    readB2()
    throws UtilException, 
           SQLException
    {
        switch (readByte())
        {
            case (byte)  0x00:
                return 0;

            case (byte)  0x01:
                return (short) (readByte() & 0x00FF);

            case (byte)  0x02:
                return (short)((readByte() << 8) + (readByte() & 0x00FF));

            case (byte)  0x81:
                return (short) -(readByte() & 0x00FF);

            case (byte)  0x82:
                return (short) -((readByte() << 8) + (readByte() & 0x00FF));

            default:


                // Any other prefix goes to UtilDebug.assert_; if that returns, 0 is the result and
                // nothing after the prefix is consumed.
                UtilDebug.assert_("Unexpected length indicator for readB2", false);
        }
        return 0;
    }


    /**
     * Length-prefixed int: the first byte is the count (0 to 4) of big-endian bytes that follow.
     * Example: 0x02 0x01 0x2C gives 0x012C = 300, and 0x00 alone gives 0.
     */
    public final int
    readB4()
    throws UtilException, 
           SQLException
    {
        switch (readByte())
        {
            case (byte)  0x00:
                return 0;

            case (byte)  0x01:
                return readByte() & 0x000000FF;

            case (byte)  0x02:
                return ((readByte() & 0x000000FF) << 8 )
                    | (readByte() & 0x000000FF);

            case (byte)  0x03:
                return ((readByte() & 0x000000FF) << 16)
                    | ((readByte() & 0x000000FF) << 8 )
                    | (readByte() & 0x000000FF);

            case (byte)  0x04:
                return ((readByte() & 0x000000FF) << 24)
                    | ((readByte() & 0x000000FF) << 16)
                    | ((readByte() & 0x000000FF) << 8 )
                    | (readByte() & 0x000000FF);

            default:
                UtilDebug.assert_("Unexpected length indicator for readB4", false);
        }
        return 0;
    }


    /**
     * Signed variant of up to 8 bytes: the high bit of the prefix is a sign flag and the low 7
     * bits are the byte count. Example: 0x81 0x05 gives -5; 0x02 0x01 0x00 gives 256.
     */
    public final long 
    readSB8()
    throws UtilException, 
           SQLException
    {
        byte val;
        boolean isNegative = false;
        long retval = 0;
        val = readByte();
        if (val  < 0)
        {
            isNegative = true;
            // Clearing the sign bit leaves only the count, so a prefix of 0x83 is handled by case
            // 0x03 and the result is negated at the end.
            val &= 0x7f;
        }

        switch (val)
        {
            case (byte)  0x00:
                break;

            case (byte)  0x01:
                retval = readByte() & 0xffL ;
                break;

            case (byte)  0x02:
                retval = ((long) readByte() & 0xffL)<<8 
                        |((long)readByte() & 0xffL);
                break;

            case (byte)  0x03:
                retval = ((long) readByte() & 0xffL)<<16 
                        |((long)readByte() & 0xffL)<<8
                        |((long)readByte() & 0xffL);
                break;

            case (byte)  0x04:
                retval = ((long)readByte() & 0xffL)<<24
                        |((long)readByte() & 0xffL)<<16
                        |((long)readByte() & 0xffL)<<8
                        |((long)readByte() & 0xffL);
                break;

            case (byte)  0x05:
                retval = ((long)readByte() & 0xffL)<<32
                        |((long)readByte() & 0xffL)<<24
                        |((long)readByte() & 0xffL)<<16
                        |((long)readByte() & 0xffL)<<8
                        |((long)readByte() & 0xffL);
                break;

            case (byte)  0x06:
                retval = ((long)readByte() & 0xffL)<<40
                        |((long)readByte() & 0xffL)<<32
                        |((long)readByte() & 0xffL)<<24
                        |((long)readByte() & 0xffL)<<16
                        |((long)readByte() & 0xffL)<<8
                        |((long)readByte() & 0xffL);
                break;

            case (byte)  0x07:
                retval = ((long)readByte() & 0xffL)<<48
                        |((long)readByte() & 0xffL)<<40
                        |((long)readByte() & 0xffL)<<32
                        |((long)readByte() & 0xffL)<<24
                        |((long)readByte() & 0xffL)<<16
                        |((long)readByte() & 0xffL)<<8
                        |((long)readByte() & 0xffL);
                break;

            case (byte)  0x08:
                retval = ((long)readByte() & 0xffL)<<56
                        |((long)readByte() & 0xffL)<<48
                        |((long)readByte() & 0xffL)<<40
                        |((long)readByte() & 0xffL)<<32
                        |((long)readByte() & 0xffL)<<24
                        |((long)readByte() & 0xffL)<<16
                        |((long)readByte() & 0xffL)<<8
                        |((long)readByte() & 0xffL);
                break;

            // Counts above 8 land here; the sign flag is dropped and 0 is returned.
            default:
                UtilDebug.assert_("Unexpected length indicator for readSB8", false);
                return 0;
        }

        if (isNegative)
            return -retval;
        else
            return retval;
    }


    /**
     * Same CLR decoding as readCLR, but the bytes go straight into out_buf from in_outLocation,
     * and the number written is returned. out_buf is never grown, so it must already have room for
     * the whole value.
     */
    public int
    readCLRInBuf(byte out_buf[], int in_outLocation, int maxLength)
    throws UtilException, 
           SQLException
    {
        short shortLen;
        int segmentSize;
        boolean expectSegmentLeng = true;
        boolean firstSegment = true;
        int     index = in_outLocation;

        shortLen = (short) (readByte() & 0x00ff);

        // A first byte of 0, 0xFD or 0xFF marks a null value, which counts as 0 bytes, and nothing
        // more is read.
        if (shortLen == 0 || shortLen == 0xFD || shortLen == 0xFF)
            return 0;

        // 0xFE starts the chunked form: a run of length-prefixed segments closed by a zero length
        // byte. Example: FE 03 a b c 02 d e 00 yields abcde, 5 bytes.
        if (shortLen == 0xFE)
        {
            shortLen = (short)(readByte() & 0x00ff);
            while (shortLen > 0)
            {
                // Once the first segment was shorter than 0x41, and no 0xFF length has been seen
                // since, a length byte of 0xFE is not used as a length: the byte after it is read
                // and used instead.
                if (shortLen == 0x00fe && ! expectSegmentLeng)
                    shortLen = (short)(readByte() & 0x00ff);   //is not really a long segment, segment len is even 0xFE

                if (shortLen == 0x00ff)
                    expectSegmentLeng = true;

                if ( shortLen < 0x0041 && firstSegment)
                    expectSegmentLeng = false;

                firstSegment = false;

                segmentSize = readBytes(out_buf, index, shortLen);
                index += segmentSize;

                shortLen = (short)(readByte() & 0x00ff);
            }
        } else
        {
            // Single-segment form: the first byte itself is the length, 1 to 0xFC.
            readBytes(out_buf, index, shortLen);
            index += shortLen;
        }
        return index - in_outLocation;


    }




    /**
     * Decodes one CLR value into raw[0], reusing the caller's array when it is large enough so one
     * buffer can serve many values. length[0] receives the byte count, or -1 for null. Bytes of
     * raw[0] past length[0] are left over from earlier use.
     */
    public void
    readCLR(byte[][] raw, int[] length)
    throws UtilException, 
           SQLException
    {
        short shortLen;
        int offset = 0;
        int segmentSize;
        boolean expectSegmentLeng = true;
        boolean firstSegment = true;

        shortLen = (short) (readByte() & 0x00ff);

        if (shortLen == 0 ||
            shortLen == 0xFD  || 
            shortLen == 0xFF)
        {
            /* Null value */
            length[0] = -1;
            return;
        }


        if (shortLen == 0xFE)
        {
            // Chunked values get a 256-byte starting buffer when the caller passed none.
            if (raw[0] == null)
                raw[0] = new byte[256];

            /* Multiple bytes */
            shortLen = (short)(readByte() & 0x00ff);
            while (shortLen > 0)
            {

                if (shortLen == 0x00fe && ! expectSegmentLeng)
                    shortLen = (short)(readByte() & 0x00ff);   //is not really a long segment, segment len is even 0xFE

                if (shortLen == 0x00ff)
                    expectSegmentLeng = true;

                if (shortLen  < 0x0041 && firstSegment)
                    expectSegmentLeng = false;

                firstSegment = false;

                // A buffer under 0xFF bytes grows to exactly the size needed and a larger one to
                // eight times its length, which always suffices because a segment is at most 0xFF
                // bytes. Example: 256-byte buffer, offset 200, segment 100: 300 > 256, so the new
                // array has 2048 bytes with the first 256 copied over.
                if (offset + shortLen > raw[0].length)
                {
                    int      newlength;
                    byte[] newraw;

                    if (raw[0].length < 0xFF)
                        newlength = offset + shortLen;
                    else
                        newlength = raw[0].length * 8;

                    newraw = new byte[newlength];
                    System.arraycopy(raw[0], 0, newraw, 0, raw[0].length);
                    raw[0] = newraw;
                }

                segmentSize = readBytes(raw[0], offset, shortLen);

                offset += segmentSize;
                shortLen = (short)(readByte() & 0x00ff);
            }
            length[0] = offset;

        } else
        {
            /* One byte */
            if ((raw[0] == null) || (raw[0].length < shortLen))
                raw[0] = new byte[shortLen];
            readBytes(raw[0], 0, shortLen);
            length[0] = shortLen;
        }
    }

    /**
     * Returns a new array exactly as long as the value; maxLength is only the starting size for
     * gathering a chunked value, not a limit. A null value comes back as the shared nullValue.
     */
    public byte[]
    readCLR(int maxLength)
    throws UtilException, 
           SQLException
    {
        short shortLen;
        byte[] retval = null;
        int offset = 0;
        int segmentSize;
        boolean expectSegmentLeng = true;
        boolean firstSegment = true;


        shortLen = (short) (readByte() & 0x00ff);

        if (shortLen == 0 ||
            shortLen == 0xFD  || 
            shortLen == 0xFF)
        {
            /* Null value */
            return nullValue;
        }


        if (shortLen == 0xFE)
        {
            /* Multiple bytes */

            byte[] raw;
            raw = new byte[maxLength];

            shortLen = (short)(readByte() & 0x00ff);
            while (shortLen > 0)
            {

                if (shortLen == 0x00fe && ! expectSegmentLeng)
                    shortLen = (short)(readByte() & 0x00ff);   //is not really a long segment, segment len is even 0xFE

                if (shortLen == 0x00ff)
                    expectSegmentLeng = true;

                if (shortLen  < 0x0041 && firstSegment)
                    expectSegmentLeng = false;

                firstSegment = false;


                // When a segment would overflow, the buffer grows to eight times its size or to
                // the size needed, whichever is larger. Example: maxLength 100, offset 90, segment
                // 50: new size max(800, 140) = 800, and maxLength becomes 800 for later checks.
                if (offset + shortLen > maxLength)
                {
                    int      newlength;
                    byte[] newraw;

                    newlength = Math.max(maxLength * 8, offset + shortLen);

                    newraw = new byte[newlength];
                    System.arraycopy(raw, 0, newraw, 0, maxLength);
                    raw = newraw;
                    maxLength = newlength;
                }

                segmentSize = readBytes(raw, offset, shortLen);

                offset += segmentSize;
                shortLen = (short)(readByte() & 0x00ff);
            }

            // Trims the working buffer down to the bytes actually read.
            retval = new byte[offset];
            System.arraycopy(raw, 0, retval, 0, offset);

        } else
        {
            /* One byte */
            retval = new byte[shortLen];

            readBytes(retval, 0, shortLen);
        }
        return retval;
    }

    /**
     * Walks one CLR value with the same prefix and segment rules as readCLR and consumes its bytes
     * without storing them, keeping the cursor in line when a value is not wanted.
     */
    public void
    skipCLR()
    throws UtilException, 
           SQLException
    {
        short shortLen;
        boolean expectSegmentLeng = true;
        boolean firstSegment = true;


        shortLen = (short) (readByte() & 0x00ff);

        if (shortLen == 0 ||
            shortLen == 0xFD  || 
            shortLen == 0xFF)
        {
            /* Null value */
            return;
        }


        if (shortLen == 0xFE)
        {
            /* Multiple bytes */


            shortLen = (short)(readByte() & 0x00ff);
            while (shortLen > 0)
            {

                if (shortLen == 0x00fe && ! expectSegmentLeng)
                    shortLen = (short)(readByte() & 0x00ff);   //is not really a long segment, segment len is even 0xFE

                if (shortLen == 0x00ff)
                    expectSegmentLeng = true;

                if (shortLen  < 0x0041 && firstSegment)
                    expectSegmentLeng = false;

                firstSegment = false;


                // skipBytes crosses into following packets just as readBytes does.
                skipBytes(shortLen);
                shortLen = (short)(readByte() & 0x00ff);
            }
        } else
        {
            /* One byte */

            skipBytes(shortLen);
        }
    }

    /**
     * A B4-encoded size comes first; 0 means null and nothing more is read. Otherwise the size
     * seeds readCLR's buffer. Example: 0x01 0x20 followed by a CLR value reads that value with a
     * 32-byte starting buffer.
     */
    public byte[]
    readVCS()
    throws UtilException, 
           SQLException
    {
        int maxLength = readB4();
        if (maxLength == 0)
            return nullValue;

        return readCLR(maxLength);
    }



    /**
     * Big-endian 2-byte read straight from the current body, with no test against
     * numBytesInPrimaryPacketBuffer and no fetch of a next packet. Example: 0x01 0x02 gives 258.
     */
    public final short 
    readInt16BIG()
    throws UtilException
    {
        return (short)(((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0x000000FF) << 8)+
                ((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0x000000FF)));
    }

    /**
     * Little-endian 4-byte read from the current packet. Example: 0x2C 0x01 0x00 0x00 gives 300.
     * All four bytes must be in this packet; otherwise UnsupportedOperationException is thrown and
     * the cursor stays where it was.
     */
    public final int
    readInt32()
    throws UtilException
    {
        if ( (numBytesInPrimaryPacketBuffer - numBytesReadFromPrimaryPacketBuffer) >= 4)
            return ((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] &0x000000FF )
                    +  ((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++]&0x000000FF )<< 8)
                    +  ((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++]&0x000000FF )<< 16)
                    +  ((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++]&0x000000FF )<< 24));
        else
          {
              if (providerstatus == PRIMARY)
                  throw new UnsupportedOperationException("Method readInt32()" 
                                                          +" on with split packets not yet implemented.");
              else
            	  throw new UnsupportedOperationException("Method readInt32()" 
                                                          +" on wirecontentionBuffer not yet implemented.");
          }
    }

    /**
     * Little-endian 2-byte read: 0x2C 0x01 gives 300. Both bytes must be in the current packet,
     * else UnsupportedOperationException with the cursor unmoved.
     */
    public final short 
    readInt16() 
    throws UtilException
    {
        if ((numBytesInPrimaryPacketBuffer - numBytesReadFromPrimaryPacketBuffer) >= 2) 
            return (short)((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0x000000FF)+
                    ((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0x000000FF) << 8));
        else
          {
              if (providerstatus == PRIMARY)
                  throw new UnsupportedOperationException("Method readInt16()" 
                                                          +" on with 2 bytes split not yet implemented.");
              else
            	  throw new UnsupportedOperationException("Method getByte()"
                                                          +" on wirecontentionBuffer not yet implemented.");
          }
    }

    /**
     * Runs after every packet fetched in the middle of a read, so the values continue after the
     * flags. Packets of other types are read from their first body byte.
     */
    private final void 
    processNSPTDAHeader() 
    {
        // data packets carry a 2-byte data flags field after the header
        if (currentNSPTPacketType == 6)
            numBytesReadFromPrimaryPacketBuffer += 2;
    }

    /**
     * Plain readByte, so it may fetch the next packet like any other read.
     */
    public final byte
    readInt8BIG()
    throws UtilException, SQLException
    {
        return readByte();
    }


    /**
     * Decodes length bytes of the current packet as Cp1252, falling back to the platform default
     * charset when Cp1252 is not supported, and advances the cursor. The whole string must lie in
     * the current packet's unread bytes, else UnsupportedOperationException.
     */
    public final String 
    readString(int length)
    throws UtilException
    {
        String retVal;
        if ((numBytesReadFromPrimaryPacketBuffer + length)  <= numBytesInPrimaryPacketBuffer)
          {
              try {
            	  retVal = new String(primaryPacketData,numBytesReadFromPrimaryPacketBuffer,length,"Cp1252");
              } catch (UnsupportedEncodingException e){
            	  retVal = new String(primaryPacketData,numBytesReadFromPrimaryPacketBuffer,length);
              }
              numBytesReadFromPrimaryPacketBuffer+=length;
              return retVal;
          }
        else
        	throw new UnsupportedOperationException("Method readString()" 
                    +" on spanning 2 packets or on wirecontentionBuffer not yet implemented.");
    }

    /**
     * In PRIMARY state an exhausted packet triggers a blocking receive of the next one, after
     * which the read is retried, so a packet that holds nothing after its flags leads to another
     * fetch. In WIRECONTENTIONBUFFER state one byte comes from the queue, or -1 if it has none. In
     * EMPTY state -1 is returned without reading.
     */
    public final byte
    readByte()
    throws UtilException, SQLException
    {    	 
    	  if (numBytesReadFromPrimaryPacketBuffer < numBytesInPrimaryPacketBuffer)
              return primaryPacketData[numBytesReadFromPrimaryPacketBuffer++];
    	 else {
    		 if(providerstatus==PRIMARY)
    		   {
    			 receive();
                 processNSPTDAHeader();
                 return readByte();
    		   }
    		 else if (providerstatus==WIRECONTENTIONBUFFER)
    		   {
    			 byte[] b = new byte[1];
    			 return wireContentionBuffer.read(b, 0, 1) == 1 ? b[0] : -1;
    		   }
    		 else
                return -1;
    	}
    }


    /**
     * In PRIMARY state, copies len bytes into b at off and returns len, recursing across as many
     * packets as needed. Copies under 15 bytes use a loop and longer ones System.arraycopy, with
     * the same result. In other states the queue's read result is returned, which may be less than
     * len.
     */
    public final int
    readBytes (byte[] b, int off, int len)
    throws UtilException, SQLException
    {
	    if ((numBytesReadFromPrimaryPacketBuffer + len) <= numBytesInPrimaryPacketBuffer) {
		   if (len < 15) {
			      int i;
                  for (i=len; i > 0 ;i--)
                   b[off++] = primaryPacketData[numBytesReadFromPrimaryPacketBuffer++];
                return len;
		   }
		   System.arraycopy(primaryPacketData,numBytesReadFromPrimaryPacketBuffer,b,off,len);
		   numBytesReadFromPrimaryPacketBuffer+=len;
		   return len;
	    } else{
	    	if (providerstatus==PRIMARY) {
	            // Takes what is left of this packet first, then fetches the next packet and reads
	            // the rest. Example: 10 bytes left and len 30 copy 10 here and 20 from the next
	            // packet.
	            int available = numBytesInPrimaryPacketBuffer - numBytesReadFromPrimaryPacketBuffer;
	            if (available < 15) {
	               int i;
                  for (i=available; i>0; i--)
                   b[off++] = primaryPacketData[numBytesReadFromPrimaryPacketBuffer++];
	            } else
	            {
	             System.arraycopy(primaryPacketData,numBytesReadFromPrimaryPacketBuffer,b,off,numBytesInPrimaryPacketBuffer - numBytesReadFromPrimaryPacketBuffer);
	             off+=available;
	            }
	           receive();
	           processNSPTDAHeader();
	           readBytes(b,off,len- available);
	           return len;
	        } else
	        	{
	        		return wireContentionBuffer.read(b,off,len);
	        	}
	     }
    }


    
    /**
     * Skips one byte, fetching the next packet if the current one is used up; in EMPTY state
     * nothing happens.
     */
    public final void
    skipByte()
    throws UtilException, SQLException
    {
      if (numBytesReadFromPrimaryPacketBuffer < numBytesInPrimaryPacketBuffer)
          numBytesReadFromPrimaryPacketBuffer +=1;
      else
      { if (providerstatus==PRIMARY) 
          { receive();
            processNSPTDAHeader();
            skipByte();   //is in the next packet
          }
        else if (providerstatus==WIRECONTENTIONBUFFER)
          wireContentionBuffer.skip(1);
        }
    }

    /**
     * Same packet-crossing rule as readBytes: skipping 30 with 10 left drops those 10, receives
     * the next packet and skips 20 there. In any state other than PRIMARY the skip goes to the
     * queue.
     */
    public final void
    skipBytes(int len)
    throws UtilException, SQLException
    {
	    if ((numBytesReadFromPrimaryPacketBuffer + len) <= numBytesInPrimaryPacketBuffer) 
           numBytesReadFromPrimaryPacketBuffer+=len;
        else 
        {
         if (providerstatus==PRIMARY) {
          int available = numBytesInPrimaryPacketBuffer-numBytesReadFromPrimaryPacketBuffer;
          receive();
          processNSPTDAHeader();
          skipBytes(len-available);
         } else
          wireContentionBuffer.skip(len);
         }
    }




    /**
     * Replaces only this provider's reference; the connection's field is not changed.
     */
    public void
    setTransliterator
    (
      UtilTransliterator trans
    )
    {
      transliterator = trans;
    }

    public void
    setTransliteratorForNationalCharacterSet
    (
      UtilTransliterator trans
    )
    {
      transliteratorForNationalCharset = trans;
    }

    public UtilTransliterator
    getTransliterator()
    {
      return transliterator;
    }

    public UtilTransliterator
    getTransliteratorForNationalCharset()
    {
      return transliteratorForNationalCharset;
    }


    /**
     * Moves the rest of the current response off the socket. The unread part of this packet and
     * each following packet go into the queue, and reads then come from the queue in
     * WIRECONTENTIONBUFFER state. In EMPTY or queue state it does nothing.
     */
    public void
    bufferAllData()
    throws UtilException, SQLException
    {
      if (providerstatus==EMPTY)
       return; 

      else if (providerstatus==PRIMARY) {
          if (wireContentionBuffer == null)
                wireContentionBuffer = new UtilBufferedDataQueue(0);
      
      if (numBytesReadFromPrimaryPacketBuffer < numBytesInPrimaryPacketBuffer)
        wireContentionBuffer.write(primaryPacketData,
                                          numBytesReadFromPrimaryPacketBuffer,
                                          numBytesInPrimaryPacketBuffer-numBytesReadFromPrimaryPacketBuffer);

      // The loop stops at the first packet shorter than comm.maxReceivedPacketSize, or when
      // receiveWithTimeout finds no data and sets currentPacketSize to 0.
      while (currentPacketSize >= comm.maxReceivedPacketSize)   //a full-size packet may be followed by more packets
        {
           if (receiveWithTimeout())
              {
                processNSPTDAHeader();
                wireContentionBuffer.write(primaryPacketData,
                                          numBytesReadFromPrimaryPacketBuffer,
                                          numBytesInPrimaryPacketBuffer-numBytesReadFromPrimaryPacketBuffer);
              }
        }
        // Zeroing the cursors makes readByte and the others fall through to the queue.
        numBytesInPrimaryPacketBuffer=0;
        numBytesReadFromPrimaryPacketBuffer=0;
        providerstatus = WIRECONTENTIONBUFFER;
      } else return;

    }

    /**
     * Goes back to EMPTY only if the current packet has been read to its end; with bytes still
     * unread the state is kept.
     */
    public void
    notifyLastPacket()
    {
        if (providerstatus==PRIMARY && numBytesInPrimaryPacketBuffer == numBytesReadFromPrimaryPacketBuffer)
        {
          numBytesInPrimaryPacketBuffer=0;
          numBytesReadFromPrimaryPacketBuffer=0;
          providerstatus = EMPTY;
        }
    }

    /**
     * Throws away the rest of the current response. In PRIMARY state it receives and drops packets
     * while they are full-size, up to the first shorter packet or a timeout. In queue state it
     * empties the queue. Either way the state ends as EMPTY.
     */
    public void
    empty()
    throws UtilException, SQLException
    {
        if (providerstatus==EMPTY)
         return; 
        else if (providerstatus==PRIMARY) {
          while (currentPacketSize >= comm.maxReceivedPacketSize)   //discard packets following a full-size packet
           {
            if (!receiveWithTimeout())
            currentPacketSize = 0;
            } 
          numBytesInPrimaryPacketBuffer=0;
          numBytesReadFromPrimaryPacketBuffer=0;
          providerstatus = EMPTY;
        } else {
        if(wireContentionBuffer!=null)
         wireContentionBuffer.empty();
        providerstatus = EMPTY;
        }
    }

    /**
     * Waits for a packet header by polling available(). After a 1 ms pause, 8 or more ready bytes
     * are read at once; otherwise it sleeps 2, 4, 8 ... ms while nothing is available, adding each
     * sleep to the total before taking it. The last sleep starts at a total of 8190 ms and lasts
     * 8192 ms, so giving up takes about 16.4 s. Returns false when no byte arrived and true once a
     * header has been read.
     */
    private boolean 
    ProcessPacketStartFromSocketWithTimeouts()
    throws UtilException, SQLException
    {
        int totalTimeWaited;
        int sleep;
	    try
		{
            // An interrupt during a sleep sets the thread's interrupt flag again; later sleeps
            // then end at once while the counted total still grows.
            try {Thread.sleep(1);} catch(InterruptedException e){Thread.currentThread().interrupt();};
		    if (socketInputStream.available() >= 8)
		    {
			    ProcessPacketStartFromSocket();
			    return true;
		    } 
		    totalTimeWaited = 0;
		    sleep = 1;

            try {Thread.sleep(1);} catch(InterruptedException e){Thread.currentThread().interrupt();};
		    while (totalTimeWaited < 10 * 1000 && socketInputStream.available() == 0)
		    {
			    sleep *= 2;
			    totalTimeWaited += sleep;
			    try {Thread.sleep(sleep);} catch(InterruptedException e){Thread.currentThread().interrupt();};
		    }
		    // One available byte is enough here; ProcessPacketStartFromSocket then blocks until
		    // all 8 header bytes are in.
		    if (socketInputStream.available() > 0)
		    {
			    ProcessPacketStartFromSocket();
			    return true;
		    }
		}
		catch (IOException e)
		{
			 throw new UtilException(1001);    
		}
	    return false;
    }

    /**
     * Reads exactly 8 header bytes, looping because read may return fewer; end of stream gives
     * UtilException 1001.
     */
    private void 
    ProcessPacketStartFromSocket()
    throws UtilException, SQLException
    {
        try
        {
            int pos = 0;
            int len = 8;
            int lenRead;
            
            do {
                lenRead = socketInputStream.read(packetHeader, pos, len);
                if (lenRead == -1)
                  throw new UtilException(1001);
                len -= lenRead;
                pos += lenRead;
            } while (len > 0);
        }

        catch (InterruptedIOException e)
        {
             // This catch must stay before the IOException one, since InterruptedIOException is
             // its subclass: a socket read timeout becomes SQLException SOCKETTIMEOUT, and other
             // I/O errors become UtilException 1001.
             throw new SQLException("SOCKETTIMEOUT"); 
        } catch (IOException e)
        {
             throw new UtilException(1001);    
        }




	    /*
	    ** 
	    ** NSPTHRSIZ :
	    ** typedef unsigned short nspptl;  
	    ** 
	    ** NS PROTOCOL CONTROL DATA STRUCTURE
	    ** struct nspcon
	    ** {
	    **	used for allocating the packet header before a packet is sent. 
	    ** One may need to know the size of physical_length first ?
	    ** nspptl   physical_length;         length of physical packet 
	    **                                 NSPTHDRSIZ .. MAXSENDSDU+NSPTHDRSIZ-1
	    ** unsigned nspmaj:8;              Major protocol version 
	    ** unsigned nspmin:8;              Minor protocol version 
	    ** nspptl   packet_checksum;       complement of packet without this field 
	    ** unsigned packet_type:8;         Packet type
	    ** unsigned packet_submitflags:2;  first:1 last:1
	    ** unsigned packet_flags:6;          
	    ** nspptl   header_checksum;       complement of header without this field 
	    ** 

 
        *
	    * TTIPKT :
	    ** struct ttipkt                               
	    ** {
	    **   TTIPKT_H(ttipkt);
	    **   ub1 dat[MAXSENDSDU+NSPTHDRSIZ];
	    ** 
	    ** #define TTIPKT_H(x) struct { NSPCON_N(x); }
	    ** #define NSPCON_N(x)  
	    **       NSPTI2 physical_length; 
	    **       ub1  nspmaj;            
	    **       ub1  nspmin;            
	    **       NSPTI2 packet_checksum; 
	    **       ub1  packet_type;      
	    **       ub1  packet_flags;      
	    **       NSPTI2 header_checksum; 
	    * 
    */

	   /*
	    *   
	    *    Getting some of the headers and checking them
	    *    Changed the maxReceivedPacketSize if needed.
 	    */

        currentPacketSize =((packetHeader[0] & 0x00FF) << 8) 
                           + (packetHeader[1] & 0x00FF);
		// Total length comes from bytes 0-1, big-endian and header included, so 0x07 0xDA gives
		// 2010.
		currentNSPTPacketType = packetHeader[4];

        // comm.maxReceivedPacketSize can only rise here, and only to sizes of at most 2019.
        // Example: starting at 2000, a 2010-byte packet raises it to 2010, while a 3000-byte one
        // leaves it at 2000, though that packet still counts as full-size in bufferAllData and
        // empty.
        if (currentPacketSize > comm.maxReceivedPacketSize  && currentPacketSize <= 2019 )
	     {
             /*
	         ** Will increase maxReceivedPacketSize only when it meets some limits
	         */
	         comm.maxReceivedPacketSize = currentPacketSize;
	      }
    }

    /**
     * Reads the whole body (total length minus the 8 header bytes), blocking as needed, and puts
     * the cursor at its start. It relies on currentPacketSize, so it must follow a header read.
     */
    private final void 
    populatePrimaryBuffer()
    throws UtilException, SQLException
    {
        try
        {
            int pos = 0;
            int len = currentPacketSize-8;
            int lenRead;

            // The array is only ever enlarged, so after one large packet the bigger buffer is
            // kept.
            if (len > primaryPacketData.length)
                primaryPacketData = new byte[len];
            
            while (len > 0) {
                lenRead = socketInputStream.read(primaryPacketData, pos, len);
                if (lenRead == -1)
                  throw new UtilException(1001);
                len -= lenRead;
                pos += lenRead;
            }

            numBytesInPrimaryPacketBuffer = pos;
            numBytesReadFromPrimaryPacketBuffer = 0;
         return;

        }
        catch (InterruptedIOException e)
        {
             throw new SQLException("SOCKETTIMEOUT"); 
        } catch (IOException e)
        {
             throw new UtilException(1001);    
        }

    }


    /**
     * Polling variant of receive. Returns true with a new packet loaded, or false after the wait
     * with the counters and currentPacketSize at 0, which ends the loops in bufferAllData and
     * empty. The state is PRIMARY in both cases.
     */
    public final boolean 
    receiveWithTimeout()
    throws UtilException, SQLException
    {
        providerstatus = PRIMARY;
        if (ProcessPacketStartFromSocketWithTimeouts())
        {
          populatePrimaryBuffer();
          providerstatus = PRIMARY;
          return true;
        } else
		   {
          numBytesInPrimaryPacketBuffer=0;
          numBytesReadFromPrimaryPacketBuffer=0;
          currentPacketSize = 0;
                return false;
           }
        
    }

    /**
     * Blocking fetch of the next packet, header then body, leaving state PRIMARY with the cursor
     * at the body start; the read methods call it when a packet runs out.
     */
    public final void 
    receive()
    throws UtilException, SQLException
    
    {
       providerstatus = PRIMARY;
       ProcessPacketStartFromSocket();
       populatePrimaryBuffer();
       providerstatus = PRIMARY;
    }

    /**
     * True only in PRIMARY state with unread bytes in the current packet; data still on the socket
     * or in the queue is not counted.
     */
    public boolean moreUnbufferedDataToReturn()
    {
        if (providerstatus == PRIMARY)
            return (numBytesReadFromPrimaryPacketBuffer < numBytesInPrimaryPacketBuffer);
        else
            return false;
    }

}
