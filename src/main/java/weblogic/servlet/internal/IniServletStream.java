/*
 * PrintWriter that collects text in an in-memory ByteArrayOutputStream. getBytes flushes pending
 * characters into it, returns a copy and empties it, so each call yields only output written since
 * the previous call.
 */
package weblogic.servlet.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class IniServletStream extends PrintWriter {
    public ByteArrayOutputStream byteOut = null ;

    public IniServletStream(ByteArrayOutputStream byteOut){
	    super(byteOut) ;
	    this.byteOut = byteOut ;
    }

    public ByteArrayOutputStream getByteArrayOutputStream(){
	    return byteOut ;
    }

    public byte[] getBytes() throws IOException{
	    flush() ;
	    byteOut.flush() ;
	    byte bytes[] = byteOut.toByteArray() ;
	    byteOut.reset() ;
	    return bytes ;
    }
}
