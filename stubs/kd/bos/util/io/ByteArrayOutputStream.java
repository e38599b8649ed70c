// Stand-in of the host platform API (kd.bos): the platform's byte array output stream (the JDK one here).
package kd.bos.util.io;

public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
    public ByteArrayOutputStream() {
        super();
    }
}
