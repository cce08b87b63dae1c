/*
 * Wraps one blocking TCP socket for subclasses and keeps a thread-safe bit set of state flags
 * beside it. openSocket connects and caches the input and output streams, write and readBytes use
 * those streams, and closeSocket releases everything and nulls the fields. canUse reports whether
 * the current socket is still connected. The socket and stream fields are volatile and are shared
 * between whichever threads open, read, write and close.
 */
package com.lanveria.entity.voice.socket.base;

import android.util.Log;

import com.lanveria.texaspoker.LanveriaApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Flag values are distinct bits, so several can be held in one int at once.
 */
public class SocketBase {
    public static final int FLAG_OPEN = 0x0100;
    public static final int FLAG_NEED_CONNECT = 0x0001;
    public static final int FLAG_SET_TIMEOIUT = 0x0002;

    private int flag;
    /**
     * A zero-length array serves only as the lock object guarding flag.
     */
    private byte[] syncFlag = new byte[0];

    protected void addFlag(int value) {
        synchronized (syncFlag) {
            // ORs bits in, e.g. flag 0x0001 plus FLAG_OPEN gives 0x0101.
            flag = flag | value;
        }
    }

    protected void removeFlag(int value) {
        synchronized (syncFlag) {
            // Clears just the given bits: 0x0101 with value 0x0001 leaves 0x0100.
            flag = (~value) & flag;
        }
    }

    protected boolean testFlag(int value) {
        synchronized (syncFlag) {
            // True if any of the given bits is set, not necessarily all of them.
            return (value & flag) > 0;
        }
    }

    protected void clearFlag() {
        synchronized (syncFlag) {
            flag = 0;
        }
    }

    private volatile Socket socket = null;
    private volatile InputStream inStream = null;
    private volatile OutputStream outStream = null;

    protected boolean canUse () {
        boolean canuse = false;
        try {
            if (null == socket) {
                canuse = false;
            } else {
                // closeSocket can null socket between the null check and this lock, which throws
                // the NullPointerException caught below and yields false.
                synchronized (socket) {
                    if (socket.isClosed() || (true != socket.isConnected())) {
                        canuse = false;
                    } else {
                        canuse = true;
                    }
                }
            }
        } catch (NullPointerException e) {
            canuse = false;
            e.printStackTrace();
        }
        return canuse;
    }

    protected void write(final byte[] bytes, final int count) throws IOException {
        // Only valid after a successful openSocket; once closeSocket has run outStream is null and
        // this throws.
        outStream.write(bytes, 0, count);
        outStream.flush();
    }

    protected void canUseRemote() throws IOException {

    }

    /**
     * Empty hook; nothing in this class calls it.
     */
    protected void setOpenSocketResultType(int ok) {

    }

    /**
     * Empty hook that openSocket calls on failure with the exception message.
     */
    protected void uploadOpenSocketFailed(String host, int port, String reason) {

    }

    protected boolean openSocket(final String host, final int port, final int timeout,
                              final int needreport) {
        if (LanveriaApp.getApplication().isDebug())
            Log.d("SocketBase","openSocket "+host+":"+port);
        String strLastError = "";

        try {
            InetSocketAddress address = new InetSocketAddress(host, port);
            socket = new Socket();
            // The timeout is in milliseconds; zero waits without limit.
            socket.connect(address, timeout);
            // Disables Nagle batching so small writes go out at once, and turns off linger so
            // close does not block on unsent data.
            socket.setTcpNoDelay(true);
            socket.setSoLinger(false, 0);

            inStream = socket.getInputStream();
            outStream = socket.getOutputStream();

        } catch (UnknownHostException e) {
            strLastError = e.getMessage();
            return ("".equals(strLastError));
        } catch (NoRouteToHostException e) {
            strLastError = e.getMessage();
            return ("".equals(strLastError));
        } catch (PortUnreachableException e) {
            strLastError = e.getMessage();
            return ("".equals(strLastError));
        } catch (ConnectException e) {
            strLastError = e.getMessage();
            return ("".equals(strLastError));
        } catch (SocketException e) {
            strLastError = e.getMessage();
            return ("".equals(strLastError));
        } catch (SocketTimeoutException e) {
            strLastError = e.getMessage();
            return ("".equals(strLastError));
        } catch (IOException e) {
            strLastError = e.getMessage();
            return ("".equals(strLastError));
        } catch (IllegalArgumentException e) {
            strLastError = e.getMessage();
            return ("".equals(strLastError));
        } finally {
            // Runs on every exit path; on success strLastError keeps its initial value, so
            // failures are reported only when needreport is positive.
            if (!"".equals(strLastError)) {
                if (needreport > 0) {
                    uploadOpenSocketFailed(host, port, strLastError);
                }
            }
        }

        return true;
    }

    private int lengthRead;
    private int lengthSum;

    /**
     * Blocks until exactly length bytes fill buf from offset. Returns 1 when all bytes arrive, 0
     * when there is no stream or a read times out, and -1 at end of stream or on any other error.
     * length_in is not read.
     */
    protected int readBytes(final byte[] buf, int offset, final int length, int length_in) {
        if (inStream == null)
            return 0;
        if (LanveriaApp.getApplication().isDebug())
            Log.d("ScoektBase", offset + "-" + length);

        try {
            lengthSum = 0;
            while (lengthSum != length) {
                if (LanveriaApp.getApplication().isDebug())
                    Log.d("ScoektBase", "start:"+(offset+lengthSum)+" length:"+(length-lengthSum));
                // read may return fewer bytes than asked, so the loop keeps going. For length 8,
                // reads of 5 and then 3 bring lengthSum to 8 and the loop ends.
                lengthRead = inStream.read(buf, offset + lengthSum,
                    (length - lengthSum));
                if (-1 == lengthRead) {
                    if (LanveriaApp.getApplication().isDebug())
                        Log.d("ScoektBase","readBytes -1");
                    return -1;
                } else {
                    lengthSum += lengthRead;
                }
            }
            if (LanveriaApp.getApplication().isDebug())
                Log.d("ScoektBase","readBytes "+length);
        } catch (SocketTimeoutException e1) {
            return 0; // 超时
        } catch (IOException e) {
            return -1; // 错误
        } catch (Exception e) {
            return -1;
        }
        return 1; // OK
    }

    protected void closeSocket() {
        Log.d("ScoektBase","closeSocket");
        // Each step has its own try so a failing shutdown or close does not skip the rest. The
        // finally blocks null the fields so canUse and readBytes see the socket as gone.
        if (null != socket) {
            try {
                Log.d("ScoektBase","shutdownInput");
                socket.shutdownInput();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                Log.d("ScoektBase","shutdownOutput");
                socket.shutdownOutput();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (null != inStream) {
                try {
                    Log.d("ScoektBase","inStream close");
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    inStream = null;
                }
            }
            if (null != outStream) {
                try {
                    Log.d("ScoektBase","outStream close");
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    outStream = null;
                }
            }
            try {
                Log.d("ScoektBase","sock close");
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                socket = null;
            }
        }
    }
}
