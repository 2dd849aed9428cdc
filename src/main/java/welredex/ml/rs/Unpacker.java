/*
 * Reads length-prefixed binary packets from a stream into one reusable buffer, then decodes
 * little-endian integers and length-prefixed strings from it in sequence. readNextPacket must run
 * first: it fills the buffer, takes the opcode from the first two bytes and places the read
 * position just past them. Each scan method checks the bytes remaining and throws BAD_PROTOCOL
 * rather than read past the packet.
 */
package welredex.ml.rs;

import welredex.ml.rs.RSException.RSE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public class Unpacker {
	private byte[] bytes;
	private int len;
	private int pos;
	private int opcode;

	public Unpacker() {
		// A packet body can be at most this many bytes, which is the largest length readNextPacket
		// accepts.
		bytes = new byte[65534];
	}

	public void readNextPacket(InputStream is) throws RSException {
		try {
			int tmb = is.read();
			if (tmb < 0)
				throw new RSException(RSE.BAD_COMMUNICATION);
			len = tmb;

			tmb = is.read();
			if (tmb < 0)
				throw new RSException(RSE.BAD_COMMUNICATION);
			// The length is little-endian: header bytes 0x05 0x00 give 5, which is a 2-byte opcode
			// plus 3 bytes of data.
			len += (tmb << 8);

			if (len < 2 || len > bytes.length)
				throw new RSException(RSE.BAD_PROTOCOL);

			int pos = 0;
			// read may return fewer bytes than asked, so this loops until the whole body is in the
			// buffer. The counter is a local, separate from the field set below.
			while (pos < len) {
				tmb = is.read(bytes, pos, len - pos);
				if (tmb == -1)
					throw new RSException(RSE.BAD_COMMUNICATION);
				pos += tmb;
			}

			// Extract opcode
			opcode = (bytes[0] & 0xff) + ((bytes[1] & 0xff) << 8);
			this.pos = 2;
		} catch (IOException e) {
			throw new RSException(RSE.BAD_COMMUNICATION);
		}
	}

	public int getOpcode() {
		return this.opcode;
	}

	public int lenRemain() {
		return len - pos;
	}

	public byte scanUint8() throws RSException {
		if (pos + 1 > len)
			throw new RSException(RSE.BAD_PROTOCOL);
		return bytes[pos++];
	}

	public int scanUint16() throws RSException {
		if (pos + 2 > len)
			throw new RSException(RSE.BAD_PROTOCOL);
		// Low byte first: bytes 0x34 0x12 give 0x1234.
		return ((bytes[pos++] & 0xff) + ((bytes[pos++] & 0xff) << 8));
	}

	public long scanUint32() throws RSException {
		if (pos + 4 > len)
			throw new RSException(RSE.BAD_PROTOCOL);
		return ((bytes[pos++] & 0xffL) + ((bytes[pos++] & 0xffL) << 8) + ((bytes[pos++] & 0xffL) << 16)
				+ ((bytes[pos++] & 0xffL) << 24));
	}

	public long scanUint64() throws RSException {
		if (pos + 8 > len)
			throw new RSException(RSE.BAD_PROTOCOL);
		return ((bytes[pos++] & 0xffL) + ((bytes[pos++] & 0xffL) << 8) + ((bytes[pos++] & 0xffL) << 16)
				+ ((bytes[pos++] & 0xffL) << 24) + ((bytes[pos++] & 0xffL) << 32) + ((bytes[pos++] & 0xffL) << 40)
				+ ((bytes[pos++] & 0xffL) << 48) + ((bytes[pos++] & 0xffL) << 56));
	}

	public String scanString2k() throws RSException {
		return scanString2k("UTF-8");
	}

	public String scanString2k(String encoding) throws RSException {
		// The length counts one trailing byte that is skipped but not decoded. Example: length 4
		// decodes 3 bytes and advances pos by 4; length 0 returns null and consumes only the
		// length field.
		int tmplen = scanUint16();
		if (tmplen == 0)
			return null;
		if (tmplen > len - pos)
			throw new RSException(RSE.BAD_PROTOCOL);

		String returnValue = null;
		try {
			returnValue = new String(bytes, pos, tmplen - 1, encoding);
		} catch (Exception e) {
			throw new RSException(RSE.BAD_STRING);
		}

		pos += tmplen;
		return returnValue;
	}

	// Retrieve the remaining bytes in the buffer into strm so they can be directed
	// elsewhere.
	public void scanTheRest(OutputStream strm) throws RSException, IOException {
		if (len - pos == 0)
			return;
		if (len - pos < 0)
			throw new RSException(RSE.BAD_PROTOCOL);
		strm.write(bytes, pos, len - pos);
		// Setting pos to len makes viewTheEnd return true and lenRemain return zero.
		pos = len;
		return;
	}

	public void scanTheRest(String encoding, Writer writer) throws RSException, IOException {
		if (len - pos == 0)
			return;
		if (len - pos < 0)
			throw new RSException(RSE.BAD_PROTOCOL);
		writer.write(new String(bytes, pos, len - pos, encoding));
		pos = len;
		return;
	}
	
	public boolean viewTheEnd() {
		if (len == pos)
			return true;
		else
			return false;
	}
}
