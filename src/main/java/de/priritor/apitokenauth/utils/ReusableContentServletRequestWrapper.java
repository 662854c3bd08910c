/*
 * Reads the whole request body into memory once, in the constructor, so later filters and handlers
 * can each read it again from the start. getInputStream returns a fresh stream over the stored
 * bytes on every call, getReader decodes them with the request's charset, and getInputAsString
 * returns them as text. The inner stream class answers the servlet non-blocking API from the
 * buffer, where data is always ready.
 */
package de.priritor.apitokenauth.utils;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * A wrapper for {@link HttpServletRequest} that buffers the incoming
 * {@link #getInputStream() input stream} into a byte array for re-reading.
 */
public class ReusableContentServletRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] sourceInputStreamBytes;
    private final Charset charset;

    public ReusableContentServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);

        // This consumes the wrapped request's stream entirely, so the wrapper must be built before
        // anything else reads the body; the whole body then stays in memory for the life of the
        // request.
        this.sourceInputStreamBytes = IOUtils.toByteArray(super.getInputStream());
        // Falls back to UTF-8 when the request declares no encoding or one the JVM does not
        // support.
        this.charset = super.getCharacterEncoding() != null && Charset.isSupported(super.getCharacterEncoding()) ? Charset.forName(super.getCharacterEncoding()) : StandardCharsets.UTF_8;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Each call starts a new stream at position zero, so one consumer draining it does not
        // affect the next.
        return new ArrayBasedServletInputStream(sourceInputStreamBytes);
    }

    @Override
    public BufferedReader getReader() throws IOException {
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(sourceInputStreamBytes), this.charset));
    }

    public String getInputAsString() {
        // An empty body gives null rather than an empty string.
        return sourceInputStreamBytes.length == 0 ? null : new String(sourceInputStreamBytes, this.charset);
    }

    private static final class ArrayBasedServletInputStream extends ServletInputStream {

        private final ByteArrayInputStream sourceByteArrayInputStream;
        private ReadListener readListener;

        private ArrayBasedServletInputStream(byte[] content) {
            this.sourceByteArrayInputStream = new ByteArrayInputStream(content);
        }

        @Override
        public boolean isFinished() {
            // ByteArrayInputStream.available reports exactly the unread byte count, so zero means
            // the end of the body.
            return sourceByteArrayInputStream.available() == 0;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public int read() throws IOException {
            if (!isFinished()) {
                return sourceByteArrayInputStream.read();
            }

            // Each read that hits the end notifies a registered listener; if onAllDataRead throws
            // an IOException, it is passed to onError and then rethrown.
            if (this.readListener != null) {
                try {
                    this.readListener.onAllDataRead();
                } catch (final IOException e) {
                    this.readListener.onError(e);
                    throw e;
                }
            }
            return -1;
        }

        @Override
        public int available() throws IOException {
            return sourceByteArrayInputStream.available();
        }

        @Override
        public void setReadListener(ReadListener readListener) {
            // The listener is called at once, since the buffer is either already drained or has
            // data ready; an IOException goes to onError and does not propagate.
            this.readListener = readListener;
            try {
                if (isFinished()) {
                    readListener.onAllDataRead();
                } else {
                    readListener.onDataAvailable();
                }
            } catch (final IOException e) {
                readListener.onError(e);
            }
        }
    }
}
