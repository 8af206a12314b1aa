/*
 * Sends a POST request and reads the reply in one of two ways: through a platform HttpConnection
 * when socketUrl is null, or through a raw SocketConnection, where the request line, headers and
 * body are built in memory by hand. Calls must come in order: open starts the request, setHeader
 * adds headers, openOutputStream returns the stream for the body, and readResponse reads the reply
 * (in socket mode it first sends the request). After that, getHeader, getContentLength and
 * getResponseCode report on the reply, and close releases whatever streams and connection are
 * held. Most failures are swallowed and leave default values in place.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class HttpClient {
    /**
     * Set only in HTTP mode; the other methods test whether it is non-null to choose the HTTP path
     * over the socket path.
     */
    private HttpConnection connection;
    /**
     * Kept across calls to open, so later socket-mode requests reuse the same socket until close.
     */
    private SocketConnection socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * In HTTP mode this is the address opened; in socket mode it is written as the request target,
     * and the host header is cut from it.
     */
    public String url;
    public String contentType;
    public String socketUrl;
    /**
     * Setting this false skips the Content-Type header for one HTTP-mode open only, because open
     * sets it back to true.
     */
    public boolean contentTypeEnabled;
    /**
     * statusCode, contentLength and responseHeaders are filled only by the socket path of
     * readResponse.
     */
    private int statusCode;
    private int contentLength;
    private String responseHeaders;

    /**
     * Socket mode holds the body here so its length is known before the headers go out.
     */
    private ByteArrayOutputStream bodyBuffer;
    private StringBuffer requestBuffer;
    /**
     * The socket reply is matched against this character by character to find the blank line that
     * ends the headers.
     */
    public char[] headerTerminator;

    public HttpClient() {
        responseHeaders = "";
        headerTerminator = new char[]{'\r', '\n', '\r', '\n'};
        socketUrl = null;
        contentTypeEnabled = true;
        bodyBuffer = null;
        connection = null;
        inputStream = null;
        outputStream = null;
    }

    public final void open() throws IOException, ConnectionNotFoundException {
        if (socketUrl != null) {
            // Socket mode: the HTTP request text is built by hand
            if (socket == null) {
                socket = (SocketConnection) Connector.open(socketUrl, Connector.READ_WRITE, true);
            }
            // The reused buffer is emptied so headers from the previous request are not sent
            // again.
            if (requestBuffer == null) {
                requestBuffer = new StringBuffer();
            } else {
                requestBuffer.delete(0, requestBuffer.length());
            }
            requestBuffer.append("POST " + url + " HTTP/1.1\r\n");
        } else {
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            connection.setRequestMethod("POST");
            if (contentTypeEnabled) {
                // An empty contentType falls back to application/octet-stream.
                if (TextUtils.isEmpty(contentType)) {
                    setHeader("Content-Type", "application/octet-stream");
                } else {
                    setHeader("Content-Type", contentType);
                }
            } else {
                contentTypeEnabled = true;
            }
        }
    }

    /**
     * Applies to HTTP mode only; with no connection, the exception is swallowed and nothing
     * changes.
     */
    public final void setMethod(String method) {
        try {
            connection.setRequestMethod(method);
        } catch (Exception e) {
        }
    }

    public final void setHeader(String key, String value) {
        try {
            if (connection != null) {
                connection.setRequestProperty(key, value);
            } else if (this.socketUrl != null) {
                requestBuffer.append(key).append(": ").append(value).append("\r\n");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes each held resource in turn, ignoring failures so that one failed close does not skip
     * the rest, and nulls each field. The aborted flag is not read.
     */
    public final void close(boolean aborted) {
        try {
            if (socket != null) {
                socket.close();
                inputStream = null;
            }
        } catch (Exception ignored) {
        }
        socket = null;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception ignored) {
        }
        inputStream = null;
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception ignored) {
        }
        outputStream = null;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ignored) {
        }
        connection = null;
    }

    public final OutputStream openOutputStream() throws java.io.IOException {
        int i = 0;
        // An input stream left from an earlier reply is closed before a new body is written.
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }
        if (this.outputStream == null) {
            if (socket != null) {
                // Derive the host header from the URL after "://"
                if ((i = url.indexOf(':')) != -1) {
                    int j = url.indexOf("/", i + 3);
                    if (j == -1) {
                        setHeader("host", url.substring(i + 3));
                    } else {
                        setHeader("host", url.substring(i + 3, j));
                    }
                }
                // The body is kept in memory, not written to the socket; readResponse sends it
                // after the headers once its length is known.
                bodyBuffer = new ByteArrayOutputStream();
                return bodyBuffer;
            }
            outputStream = ((OutputConnection) connection).openOutputStream();
        }
        return outputStream;
    }

    /**
     * Returns the body, or a one-byte array when there is no positive length, when an input stream
     * is already open, or when any step throws.
     */
    public final byte[] readResponse() throws java.io.IOException {
        try {
            if (inputStream == null) {
                if (connection != null) {
                    inputStream = ((InputConnection) connection).openInputStream();
                    // A reply with no known length reports -1 here, so no body is read.
                    int length = (int) ((ContentConnection) connection).getLength();
                    if (length > 0) {
                        return readBody(inputStream, length);
                    }
                } else {
                    if (bodyBuffer != null) {
                        // The send order is content-length header, blank line, header text (as
                        // bytes in the platform default encoding), then the buffered body.
                        outputStream = ((OutputConnection) socket).openOutputStream();
                        byte[] body = bodyBuffer.toByteArray();
                        this.setHeader("content-length", "" + body.length);
                        requestBuffer.append("\r\n");
                        outputStream.write(requestBuffer.toString().getBytes());
                        outputStream.write(body);
                        outputStream.flush();
                    }

                    inputStream = ((InputConnection) socket).openInputStream();
                    StringBuffer headers = new StringBuffer();
                    // matched counts how many terminator characters have arrived in a row; any
                    // other character resets it to 0, and reaching 4 means CR LF CR LF was seen
                    // and the body follows.
                    int matched = 0;
                    int read;

                    // Read until the blank line that ends the response headers
                    do {
                        read = inputStream.read();
                        if (read != -1) {
                            char ch = (char) read;
                            headers.append(ch);
                            if (ch == headerTerminator[matched]) {
                                ++matched;
                                if (matched == 4) {
                                    break;
                                }
                            } else {
                                matched = 0;
                            }
                        }
                    } while (read != -1);

                    this.responseHeaders = headers.toString();

                    try {
                        // The status is the token between the first and second spaces: "HTTP/1.1
                        // 200 OK" gives " 200", trimmed to 200. A missing second space or a
                        // non-numeric token gives -1.
                        int start = this.responseHeaders.indexOf(" ");
                        if (start != -1) {
                            int end = this.responseHeaders.indexOf(" ", start + 1);
                            this.statusCode = Integer.parseInt(this.responseHeaders.substring(start, end).trim());
                        }
                    } catch (Exception e) {
                        this.statusCode = -1;
                    }

                    try {
                        // getHeader returns the text after the key up to the line end, e.g. "
                        // 512", which parses to 512. A missing header makes this throw, so the
                        // length becomes 0.
                        this.contentLength = Integer.parseInt(this.getHeader("Content-Length:").trim());
                    } catch (Exception e) {
                        this.contentLength = 0;
                    }

                    if (this.contentLength > 0) {
                        byte[] data = readBody(inputStream, this.contentLength);

                        inputStream.close();
                        inputStream = null;
                        return data;
                    }
                }
            }
        } catch (Exception e) {
        }
        return new byte[1];
    }

    /**
     * Reads at most length bytes in chunks of up to 4096, stopping early at end of stream, so the
     * result can be shorter than length. For length 10000, the reads ask for 4096, 4096, then
     * 1808.
     */
    private static byte[] readBody(InputStream in, int length) throws IOException {
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        int count;
        while (remaining > 0 && (count = in.read(chunk, 0, Math.min(remaining, chunkSize))) != -1) {
            out.write(chunk, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    public final String getHeader(String key) {
        try {
            if (connection != null) {
                return connection.getHeaderField(key);
            }

            // Socket mode finds the first case-sensitive occurrence of key anywhere in the stored
            // headers, so callers include the colon. The value keeps any leading space and runs to
            // the next CR LF; with no line end after it, the substring throws and null is
            // returned.
            int i = this.responseHeaders.indexOf(key);
            if (i == -1) {
                return null;
            }

            int j = this.responseHeaders.indexOf("\r\n", i + 1);
            return this.responseHeaders.substring(i + key.length(), j);
        } catch (Exception ignored) {
            return null;
        }
    }

    public final int getContentLength() {
        // In socket mode this is the value parsed by readResponse, or 0 when the header was
        // missing or unparsable.
        return connection != null ? (int) ((ContentConnection) connection).getLength() : contentLength;
    }

    /**
     * Returns 0 when the connection throws. In socket mode it returns the parsed status: 0 before
     * any reply, -1 for a status line that could not be parsed.
     */
    public final int getResponseCode() throws java.io.IOException {
        int code = 0;
        try {
            if (connection != null) {
                code = connection.getResponseCode();
            } else {
                code = statusCode;
            }
        } catch (Exception e) {
        }
        return code;
    }
}
