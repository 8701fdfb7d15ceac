package com.fentelor.digsig.keys;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;

/**
*
* Very simple client for a remote signature/encryption server.
*
**/
public class SigningClient
{
	public static final int	BBN_ENCRBLOCK_REQ	=	0x0001;
	public static final int	BBN_SIGNCERT_REQ	=	0x0002;
	public static final int	BBN_SIGNCRL_REQ		=	0x0003;
	public static final int	BBN_GETNAME_REQ		=	0x000b;
	public static final int	BBN_GETCAKEY_REQ	=	0x000c;
	public static final int	BBN_TRACE_REQ		=	0x0065;
	   
	public static final int	BBN_ENCRBLOCK_RSP	=	0x0001;
	public static final int	BBN_SIGNCERT_RSP	=	0x0002;
	public static final int	BBN_SIGNCRL_RSP		=	0x0003;
	public static final int	BBN_GETNAME_RSP		=	0x000b;
	public static final int	BBN_GETCAKEY_RSP	=	0x000c;
	public static final int BBN_TRACE_RSP		=	0x0065;

	public static final int	BBN_TRACE_MSG		=	0x03E9;
	// End of message type

	public static final int	OKSUCCESS	=	0;

	public static final int REQ_HEADER_LENGTH	= 4 + 4;
	public static final int REQ_ENCRYPT_LENGTH	= REQ_HEADER_LENGTH + 8;
	public static final int REQ_GETNAME_LENGTH = REQ_HEADER_LENGTH + 4;

	/**
	 *
	 * This method encrypts a data packet using the remote server.
	 * <p>
	 * The serverReference is of the form hardware://host:nnnn/a=b
	 * The b value is a key index and the a value is a box index
	 * while host and nnnn are the host and port to open the connection to.
	 * The data will be wrapped in an ASN.1 structure with the proper
	 * OID for a SHA1 digest for signing.
	 * The encryption process is as follows:
	 * <ul>
	 * <li> {@link #encryptReq(Socket,int,int,byte[]) encryptReq}
	 * is used to encrypt the data.
	 * <li> The returned data is returned
	 * </ul>
	 *
	 * @param serverReference reference indiciating the URL of the server.
	 * @param data data to encrpt.
	 * @return encrypted data.
	**/
	public static byte[] encryptReq(String serverReference,byte[] data)
		throws IOException,MalformedURLException
	{
		// Extract hardware server hostname and port.
		URL keyURL = new URL(serverReference);
		String host = keyURL.getHost();
		int port = keyURL.getPort();
		String fileName = keyURL.getFile();

		// Obtain box index and key index from the URL.
		StringTokenizer strs = new StringTokenizer(fileName,urlDelims);
		int boxIndex = Integer.parseInt(strs.nextToken());
		int keyIndex = Integer.parseInt(strs.nextToken());

		// Add the ASN.1 DER prefix of a SHA1 DigestInfo:
		//            3021       ; SEQ
		//            3009       ; SEQ
		//            0605       ; OID
		// 0x2b,0x0e,0x03,0x02,0x1a; OID is 1.3.14.3.2.26
		//            0500       ; NULL
		//            0414       ; Octet string of length 20

		// Transform data into ASN.1 block.
		byte [] ai = {0x30,0x21,
			 0x30,0x09,
			 0x06,0x05,
			 0x2b,0x0e,0x03,0x02,0x1a,
			 0x05,
			 0x00,
			 0x04,0x14};

		byte [] aidata = new byte[ai.length + data.length];
		System.arraycopy(ai,0,aidata,0,ai.length);
		System.arraycopy(data,0,aidata,ai.length,data.length);

		Socket sock = new Socket(host,port);
		try {
			return encryptReq(sock,boxIndex,keyIndex,aidata);
		} finally {
			sock.close();
		}
	}

	/**
	 *
	 * This method performs a encryption request to the server
	 * packaged in the socket, using the given box and key indexes.
	 * The data is sent as given, it is not wrapped in an ASN.1 block.<br>
	 * The transaction with the server is done as follows:
	 * <ul>
	 * <li> Send data:<br>
	 * <table>
	 * <tr><th align=left>Field</th><th>Length (bytes)</th><th>Value</th></tr>
	 * <tr><td>Length</td><td>4</td><td>Integer in network format, 16 plus length of data</td></tr>
	 * <tr><td>Request type</td><td>2</td><td>BBN_ENCRBLOCK_REQ (0x0001)</td></tr>
	 * <tr><td>Box Index</td><td>2</td><td>Index of hardware box to use</td></tr>
	 * <tr><td>Key Index</td><td>2</td><td>Index of key to use</td></tr>
	 * <tr><td>Padding</td><td>2</td><td>0</td></tr>
	 * <tr><td>Flags</td><td>4</td><td>Flags, 0</td></tr>
	 * <tr><td>Length</td><td>4</td><td>Length of data in network format</td></tr>
	 * <tr><td>Data</td><td>variable</td><td>Actual data</td></tr>
	 * </table>
	 * <li>Receive data:<br>
	 * <table>
	 * <tr><th align=left>Field</th><th>Length (bytes)</th><th>Value</th></tr>
	 * <tr><td>Length</td><td>4</td><td>Integer in network format length of response (ignored)</td></tr>
	 * <tr><td>Response type</td><td>2</td><td>ignored</td></tr>
	 * <tr><td>Response Code</td><td>4</td><td>Response code (0 for success)</td></tr>
	 * <tr><td>Padding</td><td>2</td><td>ignored</td></tr>
	 * <tr><td>Length</td><td>4</td><td>Length of data in network format, including the following byte</td></tr>
	 * <tr><td>Padding</td><td>1</td><td>ignored</td></tr>
	 * <tr><td>Data</td><td>variable</td><td>Encrypted data</td></tr>
	 * </table>
	 * </ul>
	 *
	 * @param sock Socket instance to use to connect to server.
	 * @param data data to encrpt.
	 * @return encrypted data.
	**/
	public static byte[] encryptReq(Socket sock,int boxIndex,int keyIndex,byte[] data)
		throws IOException
	{
		// Transform input data.
		DataOutputStream dos = new DataOutputStream(sock.getOutputStream());
		// Length of request, request type, boxIndex, keyIndex, padding,
		// flags, length of data, data.
		int headerLen = REQ_ENCRYPT_LENGTH + data.length;
		dos.writeInt(headerLen);
		dos.writeShort((short)BBN_ENCRBLOCK_REQ);
		dos.writeShort((short)boxIndex);
		dos.writeShort((short)keyIndex);
		dos.writeShort((short)0);
		dos.writeInt(0);
		dos.writeInt(data.length);
		dos.write(data);
		dos.flush();

		// Read input response.
		DataInputStream dis = new DataInputStream(sock.getInputStream());
		dis.readInt();
		dis.readShort();
		// Response code.
		int retCode = dis.readInt();
		dis.readShort();

		if (retCode != OKSUCCESS) {
			throw new IOException("Got error code "+retCode+" from server");
		}

		// Return message
		byte[] message = null;
		int msgLen = dis.readInt();
		dis.readByte();
		if (msgLen > 0) {
			message = new byte[msgLen-1];
			dis.readFully(message);
		}
		return message;
	}

	/**
	 *
	 * This method performs a get box index, key index request
	 * to the server packaged in the Socket sock.
	 * The key is found by the specified name passed as the key.
	 * <p>
	 * The transaction with the server is done as follows:
	 * <ul>
	 * <li> Send data:<br>
	 * <table>
	 * <tr><th align=left>Field</th><th>Length (bytes)</th><th>Value</th></tr>
	 * <tr><td>Length</td><td>4</td><td>Integer in network format, 12 plus length of data</td></tr>
	 * <tr><td>Request type</td><td>2</td><td>BBN_GETNAME_REQ (0x000b)</td></tr>
	 * <tr><td>Padding 1</td><td>2</td><td>0x0000</td></tr>
	 * <tr><td>Padding 2</td><td>2</td><td>0x0000</td></tr>
	 * <tr><td>Padding 3</td><td>2</td><td>0x0000</td></tr>
	 * <tr><td>Length</td><td>4</td><td>Length of data in network format</td></tr>
	 * <tr><td>Data</td><td>variable</td><td>Actual data (name in this case)</td></tr>
	 * </table>
	 * <li>Receive data:<br>
	 * <table>
	 * <tr><th align=left>Field</th><th>Length (bytes)</th><th>Value</th></tr>
	 * <tr><td>Length</td><td>4</td><td>Integer in network format length of response (ignored)</td></tr>
	 * <tr><td>Response type</td><td>2</td><td>ignored</td></tr>
	 * <tr><td>Response Code</td><td>4</td><td>Response code (0 for success)</td></tr>
	 * <tr><td>Padding</td><td>2</td><td>ignored</td></tr>
	 * <tr><td>Box index</td><td>2</td><td>Box index requested</td></tr>
	 * <tr><td>Key index</td><td>2</td><td>Key index requested</td></tr>
	 * </table>
	 * </ul>
	 *
	 * @param sock Socket instance to use to connect to server.
	 * @param key Key data as a binary representation of a SHA1 number
	 * in network byte order.
	 * @return key reference of form box index &lt;&lt; 16 | key index
	**/
	public static int getIndexesByName(Socket sock,byte[] key)
		throws IOException
	{
		// Transform out data.
		DataOutputStream dos = new DataOutputStream(sock.getOutputStream());
		int headerLen = REQ_GETNAME_LENGTH + key.length;
		dos.writeInt(headerLen);
		dos.writeShort((short)BBN_GETNAME_REQ);
		dos.writeShort((short)0);
		dos.writeShort((short)0);
		dos.writeShort((short)0);
		dos.writeInt(key.length);
		dos.write(key);
		dos.flush();

		// Read in data.
		DataInputStream dis = new DataInputStream(sock.getInputStream());
		dis.readInt();
		dis.readShort();
		// Response code.
		int retCode = dis.readInt();
		dis.readShort();

		if (retCode != OKSUCCESS) {
			throw new IOException("Got error code from signing server "+retCode+" from server");
		}

		// Box index.
		int boxIndex = dis.readUnsignedShort();
		// Key index.
		int keyIndex = dis.readUnsignedShort();

		return (boxIndex << 16) | keyIndex;
	}


	public static void main(String[] args)
	{
		// Test different encryption requests with the hardware encryption
		// client.
		System.out.println("");
		System.out.println("running SigningClient.main() ...");

		Socket sock = null;
		try
		{
			String what = args[0];
			String host = args[1];
			int port = Integer.parseInt(args[2]);

			System.out.println("open Connection: "+host+":"+port);
			sock = new Socket(host,port);

			if (what.equals("encrypt"))
			{
				int boxIndex = Integer.parseInt(args[3]);
				int keyIndex = Integer.parseInt(args[4]);
				byte digest[] = new byte[32];
				for (int i=0; i < digest.length; i++)
					digest[i] = (byte) (i+1);
				System.out.print("digest: ");
				System.out.println(new BigInteger(digest).toString(16));
				byte[] encrypted = encryptReq(sock,boxIndex,keyIndex,digest);
				System.out.print("encrypted: ");
				System.out.println(new BigInteger(1,encrypted).toString(16));
			}
			else if (what.equals("get"))
			{
				String keyName = args[3];
				BigInteger key = new BigInteger(keyName,16);
				byte[] keyTmpBytes = key.toByteArray();
				byte[] keyBytes = keyTmpBytes;
				System.out.println("keyName: "+keyName);
				System.out.println("keyBytes: ("+keyBytes.length+") "+new String(keyBytes));

				int indexes = getIndexesByName(sock,keyBytes);
				System.out.println(	"indexes: "+indexes+
					" Box index: "+(indexes>>>16)+
					" Key index: "+(indexes&0xFFFF));
			}
			sock.close();
			sock = null;
		}
		catch(Throwable thro)
		{
			thro.printStackTrace(System.out);
			try
			{
				if (sock != null)
					sock.close();
			}
			catch(IOException ioex)
			{
				ioex.printStackTrace(System.out);
			}
		}

		System.out.println("done.");
	}

	/** Delimiters used to split the box and key index out of the URL path. */
	static final String urlDelims = "/=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
}
