package com.ralrolor.mobihelp.util.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.util.ByteArrayBuffer;

public class MultipartEntity {

    /**
     * These fixed separators are always encoded with MultipartDefaults.defaultCharset, never with
     * the entity charset.
     */
    private static final ByteArrayBuffer headerSeparator = encode(MultipartDefaults.defaultCharset, ": ");
    private static final ByteArrayBuffer crlf = encode(MultipartDefaults.defaultCharset, "\r\n");
    private static final ByteArrayBuffer boundaryPrefix = encode(MultipartDefaults.defaultCharset, "--");

	private final String subtype;
    private final Charset charset;
    private final String boundary;
    private final List parts;
    private final HttpMultipartMode mode;

    /**
     * Subtype and boundary are required; a null charset falls back to
     * MultipartDefaults.defaultCharset.
     */
    public MultipartEntity(final String subtype, final Charset charset, final String boundary, final HttpMultipartMode mode) {
		if (subtype == null) {
            throw new IllegalArgumentException("Multipart subtype may not be null");
        }
        if (boundary == null) {
            throw new IllegalArgumentException("Multipart boundary may not be null");
        }

		this.subtype = subtype;
        this.charset = ((charset != null) ? charset : MultipartDefaults.defaultCharset);
        this.boundary = boundary;
        this.parts = new ArrayList();
		this.mode = mode;
    }

	/**
     * Encode the Unicode String using the specified Charset.
     * @param charset to be used
     * @param s String to be encoded
     * @return an encoded byte sequence
     */
    private static ByteArrayBuffer encode(final Charset charset, final String s) {
        final CharBuffer t = CharBuffer.wrap(s);
        final ByteBuffer buf = charset.encode(t);
        // The encoded buffer's capacity can exceed its content, so only the bytes from position
        // through remaining are copied.
        final ByteArrayBuffer bab = new ByteArrayBuffer(buf.remaining());
        bab.append(buf.array(), buf.position(), buf.remaining());
        return bab;
    }
	
	
	  /**
     * Writes the boundaries and headers of all parts to the output,
     * and the part bodies too when {@code write} is set.
     */
     private void writeParts(final HttpMultipartMode mode, final OutputStream out, boolean write) {
        // The boundary uses the entity charset, while "--" and CRLF use the default charset.
        final ByteArrayBuffer boundary = encode(this.charset, getBoundary());
        for (final Iterator it = this.parts.iterator(); it.hasNext(); ) {
            final FormPart part = (FormPart) it.next();
            writeBuffer(boundaryPrefix, out);
            writeBuffer(boundary, out);
            writeBuffer(crlf, out);
            Header h;
            final HeaderGroup headers = part.getHeaders();
			switch (mode) {
				// Only Content-Disposition is written here, plus Content-Type when the body has a
				// filename, both encoded with the entity charset.
				case BROWSER_COMPATIBLE:
	                // Write Content-Disposition, and Content-Type for file parts
					// Use content charset
	                h = part.getHeaders().getFirstHeader("Content-Disposition");
	                writeHeaderEncoded(h, charset, out);
					if(part.getBody().getFilename() != null) {
						h = part.getHeaders().getFirstHeader("Content-Type");
		                writeHeaderEncoded(h, charset, out);
					}
	                break;
				// Every header is written in insertion order, using the default charset.
				case STRICT:
	                // Use strict charset
	                for (final Iterator iterator = headers.iterator(); iterator.hasNext();) {
	                    final Header header = (Header) iterator.next();
	                    writeHeader(header, out);
	                }
	                break;
			default:
				break;
			}
			// This empty line ends the part headers before the body begins.
			writeBuffer(crlf, out);
			if(write)
				part.getBody().writeTo(out);
            writeBuffer(crlf, out);
        }
        writeBuffer(boundaryPrefix, out);
        writeBuffer(boundary, out);
        writeBuffer(boundaryPrefix, out);
        writeBuffer(crlf, out);
    }

	 /**
     * Writes a header to an OutputStream.
     */
	private static void writeHeader(Header header, OutputStream out) {
        writeString(header.getName(), out);
        writeBuffer(headerSeparator, out);
        writeString(header.getBody(), out);
        writeBuffer(crlf, out);
    }
	
	/**
     * Writes a header to an OutputStream encoded with the given charset.
     */
	private static void writeHeaderEncoded(Header header, Charset charset, OutputStream out) {
        writeStringEncoded(header.getName(), charset, out);
        writeBuffer(headerSeparator, out);
        writeStringEncoded(header.getBody(), charset, out);
        writeBuffer(crlf, out);
    }

	/**
     * Writes a String to the OutputStream using the default charset.
     * @param s data to be written
     * @param out Stream to write to
     */
	private static void writeString(final String s, final OutputStream out) {
        final ByteArrayBuffer b = encode(MultipartDefaults.defaultCharset, s);
        writeBuffer(b, out);
    }
	
	 /**
     * Writes a String to the OutputStream using provided character set
     * @param s data to be written
     * @param charset Character set to encode the string
     * @param out Stream to write to
     */
    private static void writeStringEncoded(final String s, final Charset charset, final OutputStream out) {
        final ByteArrayBuffer b = encode(charset, s);
        writeBuffer(b, out);
    }
    
    /**
     * Writes the entire byte buffer to the OutputStream
     * @param b Data to be written
     * @param out Stream to write to
     */
    @SneakyThrows
    private static void writeBuffer(final ByteArrayBuffer b, final OutputStream out) {
        out.write(b.buffer(), 0, b.length());
    }
    
    public void addPart(final FormPart bodyPart) {
        if(bodyPart != null) {
	        this.parts.add(bodyPart);
	    }
    }

    public List getParts() {
        return this.parts;
    }

	public String getBoundary() {
        return this.boundary;
    }

	/**
	 * The total is the sum of the body lengths plus the framing bytes. For example, a 10-byte body
	 * with 90 bytes of framing gives 100. Any part reporting a negative, unknown length makes the
	 * result -1.
	 */
	public long getContentLength() {
        long count = 0;
        for (final Iterator it = this.parts.iterator(); it.hasNext(); ) {
            final FormPart part = (FormPart) it.next();
            final long l = part.getBody().getContentLength();
            if (l < 0) {
                return -1;
            }
            count += l;
        }
		
		final OutputStream os = new ByteArrayOutputStream();
        try {
            // The framing is written to memory without bodies, so only its byte count is added.
            writeParts(mode, os, false);
			final byte[] b = ((ByteArrayOutputStream)os).toByteArray();
			count += b.length;
        } catch (Exception ex) {
            // only an I/O failure leaves the length unknown
            if (!(ex instanceof IOException)) {
                throw ex;
            }
            return -1;
        }

	    return count;
    }

	/**
	 * Writes the same framing that getContentLength measures, this time including each part body.
	 */
	public void writeTo(OutputStream out) {
		writeParts(mode, out, true);
    }

}
