/*
 * Builds a multipart/form-data body in one in-memory buffer that every getter reads from. The
 * first part writes the opening boundary, each later part is preceded by a CRLF and the boundary,
 * and closeStream appends the final boundary once. getContentLength calls closeStream, so the
 * length always includes that ending. writeTo and getContent hand out the whole buffer, and
 * getContentType announces the same random boundary.
 */
package com.meldelix.core.dapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

/**
 * A multipart/form-data request body built in memory: text fields and file parts are added in
 * order, then closeStream() writes the closing boundary.
 */
public class SimpleMultipartEntity implements HttpEntity {

    private static final char[] BOUNDARY_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final String mBoundary;
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private boolean mIsSetFirst = false;
    private boolean mIsSetLast = false;

    public SimpleMultipartEntity() {
        final StringBuilder buf = new StringBuilder();
        final Random rand = new Random();
        // Draws 30 characters from the 64-character set, giving one of 64^30 possible boundaries.
        for (int i = 0; i < 30; i++) {
            buf.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
        }
        mBoundary = buf.toString();
    }

    private void writeFirstBoundaryIfNeeds() throws IOException {
        if (!mIsSetFirst) {
            mOut.write(("--" + mBoundary + "\r\n").getBytes("UTF-8"));
        }
        // Set after the first call either way, so the opening boundary is written once, unless a
        // failed file part clears the flag again.
        mIsSetFirst = true;
    }

    /** Writes the closing boundary; nothing can be added after it. */
    public void closeStream() {
        // Repeated calls, including each one made by getContentLength, write nothing more.
        if (mIsSetLast) {
            return;
        }
        try {
            mOut.write(("\r\n--" + mBoundary + "--\r\n").getBytes("UTF-8"));
        } catch (final IOException e) {
            e.printStackTrace();
        }
        mIsSetLast = true;
    }

    public void addPart(final String key, final String value) {
        try {
            writeFirstBoundaryIfNeeds();
            // After only the opening boundary, the buffer's size equals that line's length; the
            // boundary is ASCII, so chars equal bytes. A larger size means a part is already there
            // and needs a separator. Example: with boundary B, the first part follows "--B\r\n"
            // directly, and the second gets "\r\n--B\r\n" first.
            if (mOut.size() > ("--" + mBoundary + "\r\n").length()) {
                mOut.write(("\r\n--" + mBoundary + "\r\n").getBytes("UTF-8"));
            }
            mOut.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n").getBytes("UTF-8"));
            mOut.write(value.getBytes("UTF-8"));
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    public void addPart(final String key, final String fileName, final InputStream fin) {
        // Recorded so that a failed read can cut the buffer back to where this part began.
        final int start = mOut.size();
        final boolean wasSetFirst = mIsSetFirst;
        try {
            writeFirstBoundaryIfNeeds();
            if (mOut.size() > ("--" + mBoundary + "\r\n").length()) {
                mOut.write(("\r\n--" + mBoundary + "\r\n").getBytes("UTF-8"));
            }
            mOut.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\"\r\n")
                    .getBytes("UTF-8"));
            mOut.write("Content-Type: application/octet-stream\r\n".getBytes("UTF-8"));
            mOut.write("Content-Transfer-Encoding: binary\r\n\r\n".getBytes("UTF-8"));
            final byte[] tmp = new byte[4096];
            int l;
            while ((l = fin.read(tmp)) != -1) {
                mOut.write(tmp, 0, l);
            }
            mOut.flush();
        } catch (final IOException e) {
            e.printStackTrace();
            // Rewrites only the first start bytes and restores the first-boundary flag, so the
            // entity is as it was before this call, then rethrows unchecked.
            final byte[] kept = mOut.toByteArray();
            mOut.reset();
            mOut.write(kept, 0, start);
            mIsSetFirst = wasSetFirst;
            throw new IllegalStateException("Failed to read file part", e);
        }
    }

    @Override
    public long getContentLength() {
        // Closing here makes the reported length match what writeTo sends.
        closeStream();
        return mOut.toByteArray().length;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + mBoundary);
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        outstream.write(mOut.toByteArray());
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public void consumeContent() throws IOException, UnsupportedOperationException {
        // isStreaming always returns false, so this never throws and the method does nothing.
        if (isStreaming()) {
            throw new UnsupportedOperationException("Streaming entity does not implement #consumeContent()");
        }
    }

    @Override
    public InputStream getContent() throws IOException, UnsupportedOperationException {
        return new ByteArrayInputStream(mOut.toByteArray());
    }
}
