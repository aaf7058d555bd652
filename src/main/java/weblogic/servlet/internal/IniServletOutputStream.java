/*
 * Byte-level servlet output that shares its buffer with an IniServletStream writer: raw bytes go
 * straight into that writer's ByteArrayOutputStream, and print/println go through the writer.
 * Before any byte write, the writer is flushed, so earlier printed text reaches the buffer first
 * and text and bytes keep their call order. Nothing leaves memory until the owner reads the buffer
 * through IniServletStream.getBytes.
 */
package weblogic.servlet.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class IniServletOutputStream extends ServletOutputStream {
    private IniServletStream iss ;
    private ByteArrayOutputStream byteOut ;

    public IniServletOutputStream(IniServletStream iss){
	this.iss = iss ;
	// The same buffer object the writer wraps, so both paths fill one byte sequence.
	byteOut = iss.getByteArrayOutputStream() ;
    }
    /**
     * Closing a ByteArrayOutputStream has no effect, so buffered content stays readable
     * afterwards.
     */
    public void close() throws IOException{
	byteOut.close() ;
    }
    public void flush() throws IOException{
	byteOut.flush() ;
    }
    public void write(byte[] b) throws IOException{
	iss.flush() ; // print() 로 쓴 글자가 먼저 나가도록
	byteOut.write(b) ;
    }

    public void write(byte[] b, int off, int len) throws IOException{
	iss.flush() ;
	byteOut.write(b, off, len) ;
    }

    public void write(int b) throws IOException{
	iss.flush() ;
	byteOut.write(b) ;
    }

    public void print(boolean b){ iss.print(b) ; }
    public void print(char c){ iss.print(c) ; }
    public void print(double d){ iss.print(d) ; }
    public void print(float f){ iss.print(f) ; }
    public void print(int i){ iss.print(i) ; }
    public void print(long l){ iss.print(l) ; }
    public void print(String s){ iss.print(s) ; }

    /**
     * Printing an empty string with println emits just the writer's line separator.
     */
    public void println(){ iss.println("") ; }
    public void println(boolean b){ iss.println(b) ; }
    public void println(char c){ iss.println(c) ; }
    public void println(double d){ iss.println(d) ; }
    public void println(float f){ iss.println(f) ; }
    public void println(int i){ iss.println(i) ; }
    public void println(long l){ iss.println(l) ; }
    public void println(String s) { iss.println(s) ; }
}
