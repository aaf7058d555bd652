/*
 * Wraps an HttpServletResponse and gives the application in-memory output in place of the real
 * writer and stream; every other call is passed straight to the wrapped response. Nothing written
 * reaches the client until flushBuffer runs. flushBuffer then copies external script, link and
 * content-type meta tags in plain text, and encrypts the whole buffered page. Encryption
 * compresses the page if requested, may add a random prefix, and ciphers it with a key chosen from
 * the version flag, mode and iver. The result is Base64-encoded and wrapped in a script that calls
 * a client decrypt function.
 */
package weblogic.servlet.internal;

import com.initech.core.crypto.INICipher;
import com.initech.core.crypto.INIMessageDigest;
import com.initech.core.crypto.INISecureRandom;
import com.initech.core.util.Base64Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Key;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.crypto.SecretKey;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class SecureHttpServletResponse_WebLogic extends ServletResponseImpl implements HttpServletResponse {
	private HttpServletResponse response;
	/**
	 * The writer and the output stream share one ByteArrayOutputStream, so text and bytes end up
	 * in a single buffer in call order.
	 */
	private IniServletStream servletOut = new IniServletStream(new ByteArrayOutputStream());
	private IniServletOutputStream servletOutputStream = new IniServletOutputStream(servletOut);
	String[] scripts = null;
	boolean deflater = false;
	String vf_str = "0";
	boolean secure_mode = false;
	Properties clientProp = null;
	byte[] pms = null;
	/**
	 * When true, the next encrypted block is preceded by a script include for each entry in
	 * scripts; encryptResponse sets it false after the first use.
	 */
	boolean jsHeaderFlag = false;
	String iver_str = null;			
	Properties confProp = null;
	// 멤버변수 IV_SPEC 을 생성하는 부분
	private byte[] IV_SPEC = "INITECH PLUGIN..".getBytes();
	/**
	 * In secure mode without iver, this is XORed with the client session key to form the data key.
	 */
	byte[] nonce_secretkey = null;
	
	/**
	  *scripts        javascript (remote)
	  *prop           properties
	  *vf             version flag
	 */
	public SecureHttpServletResponse_WebLogic(HttpServletResponse response, String[] scripts, boolean deflater, String vf, 
			boolean secure_mode, byte[] nonce_secretkey,Properties prop, Properties confprop, byte[] pms, boolean jsFlag, String iver){
		this.response = response;
		this.scripts = scripts;
		this.deflater = deflater;
		this.vf_str = vf;
		this.secure_mode = secure_mode;
		this.clientProp = prop;
		this.pms = pms;
		this.jsHeaderFlag = jsFlag;
		this.iver_str = iver;
		this.confProp = confprop;
		this.nonce_secretkey = nonce_secretkey;
	}
	
	/**
	 * Returns the buffering writer, not the wrapped response's writer.
	 */
	public PrintWriter getWriter() throws IOException{
		return servletOut;
	}
	public void setContentLength (int len) {
		response.setContentLength(len);
	}
	public void setContentType(String type){
		response.setContentType(type);
	}
	public ServletOutputStream getOutputStream() throws IOException {
		return servletOutputStream;
	}
	public String getCharacterEncoding() {
		return response.getCharacterEncoding();	
	}
	public void addCookie(Cookie cookie){
		response.addCookie(cookie);	
	}
	public boolean containsHeader(String name){
		return response.containsHeader(name);
	}
	public void setStatus(int sc, String sm) {
		response.setStatus(sc, sm);
	}
	public void setStatus(int sc) {
		response.setStatus(sc);
	}
	public void setHeader(String name, String value){
		response.setHeader(name, value);
	}
	public void setIntHeader(String name, int value){
		response.setIntHeader(name, value);
	}
	public void setDateHeader(String name, long date){
		response.setDateHeader(name, date);
	}
	public void sendError(int sc, String msg) throws IOException {
		response.sendError(sc, msg);
	}
	public void sendError(int sc) throws IOException {
		response.sendError(sc);	
	}
	public void sendRedirect(String location) throws IOException {
		response.sendRedirect(location);
	}
	public String encodeUrl(String url){
		return response.encodeUrl(url);
	}
	public String encodeRedirectUrl(String url){
		return response.encodeRedirectUrl(url);
	}
	public String encodeRedirectURL(String url) {
		return response.encodeRedirectURL(url);
	}
	public String encodeURL(String url) {
		return response.encodeURL(url);
	}
	public void addHeader(String name, String value) {
		response.addHeader(name, value);
	}
	public void addIntHeader(String name, int value) {
		response.addIntHeader(name, value);
	}
	public void addDateHeader(String name, long date) {
		response.addDateHeader(name, date);	
	}
	public int getBufferSize() {
		return response.getBufferSize();
	}
	public void setLocale(Locale loc) {
		response.setLocale(loc);
	}
	public Locale getLocale() {
		return response.getLocale();
	}
	public void reset(){
		response.reset();
	}
	public void flushBuffer() throws IOException {
		try {
			//업무단에서 servlet.getWriter() 하여 servletOut에 쓰기한 데이터를 
			//byte[] 형태로 떨어낸다.
			byte[] data=servletOut.getBytes();
			
			// Decoded with the platform default charset; this string supplies the tag text, and
			// its uppercased copy supplies the positions.
			String orgBuf = new String(data);
			// 한 글자씩 대문자로 바꾼다. toUpperCase()는 ß 를 SS 로 늘려 strBuf 의 위치가 orgBuf 와 어긋난다.
			char[] upper = orgBuf.toCharArray();
			for(int k=0;k<upper.length;k++) upper[k] = Character.toUpperCase(upper[k]);
			String strBuf = new String(upper);
			StringBuffer outBuf=new StringBuffer();
			HashMap dupMap = new HashMap();

			// SCRIPT, LINK, META 태그는 암호화된 데이터 앞에 평문으로 내보낸다.
			int i,b,pos=0;
			// The bound keeps substring(i,i+7) and substring(i,i+5) inside the string, so a page
			// of 7 characters or fewer is not scanned.
			for(i=0;i<strBuf.length()-7;i++){
				// A script tag is copied only when SRC appears before its closing '>', and a
				// closing tag is added: <script src="a.js"> becomes <script src="a.js"></script>
				// plus a newline. Inline scripts are not copied.
				if(strBuf.substring(i,i+7).equals("<SCRIPT")){
					b=strBuf.indexOf('>',i+7);
					// If no '>' follows, i is not moved and scanning goes on at the next
					// character.
					if (b>0){
						pos = strBuf.indexOf("SRC", i+7);
						if (pos > 0 && pos < b) {
							String keyword =  orgBuf.substring(i, b+1);
							// Keys are the exact original tag text, so a tag repeated word for
							// word is emitted once, while tags that differ only in case or spacing
							// are each emitted.
							if (dupMap.get(keyword)== null){
								outBuf.append(keyword);
								outBuf.append("</script>");
								outBuf.append('\n');
								dupMap.put(keyword, new Boolean(true));
							}
						}
						// Setting i to the '>' lets the loop's i++ resume just after the tag.
						i = b;
					}
				}else if(strBuf.substring(i,i+5).equals("<LINK")){
					b=strBuf.indexOf('>',i+5);
					if (b>0){
						String keyword =  orgBuf.substring(i, b+1);
						if (dupMap.get(keyword)== null){
							outBuf.append(keyword);
							outBuf.append('\n');
							dupMap.put(keyword, new Boolean(true));
						}
						i = b;
					}
				}else if(strBuf.substring(i,i+5).equals("<META")){
					b=strBuf.indexOf('>',i+5);
					if (b>0){
						// Only a META tag that mentions CONTENT-TYPE, in any case, before its '>'
						// is copied.
						pos = strBuf.indexOf("CONTENT-TYPE", i+5);
						if (pos > 0 && pos < b) {
							String keyword = orgBuf.substring(i, b+1);
							if (dupMap.get(keyword)== null){
								outBuf.append(keyword);
								outBuf.append('\n');
								dupMap.put(keyword, new Boolean(true));
							}
						}
						i = b;
					}
				}
			}
			dupMap.clear();
			
			
			//servletOut 데이터(업무단에서 servlet.getWriter()하여 쓰여진 데이터)를 인코딩 하기위함
			String encData=encryptResponse(data);
			
			// The plain tags are written first, then the encrypted script block, and the wrapped
			// response is flushed.
			PrintWriter out = response.getWriter();
			out.println(outBuf.toString());		
			out.println(encData);		
			out.flush();
			response.flushBuffer();
			
		} catch(Exception e){
			// Any failure, including encryption errors, reaches the caller as an IOException
			// carrying only the message text.
			throw new IOException(e.toString());
		}

	}
	public boolean isCommitted() {
		return response.isCommitted();
		
	}
	public void  setBufferSize(int size) {
		response.setBufferSize(size);

	}
	public void resetBuffer() {
		response.resetBuffer();
	}

	/**
	 * Runs Encrypt, then Base64, then converts the result to a string in the configured encoding,
	 * and finally wraps it in script with makeJavaScript. Returns null for null input.
	 */
	public String encryptResponse(byte[] bytes) throws Exception {
		String str = null;
		String LINE_SEPARATOR = System.getProperty("line.separator");
		
		if (bytes == null) {
			return null;
		}
		
		try {
			
			bytes = Encrypt(bytes);

			bytes = Base64Util.encode(bytes);

			str = newStringForClient(bytes);

			str = makeJavaScript(str, scripts, LINE_SEPARATOR, jsHeaderFlag);

			// Clearing the flag means the script includes appear only in the first block this
			// response emits.
			if(jsHeaderFlag){
				jsHeaderFlag = false;
			}

		} catch (Exception e) {
			throw new Exception("encryptResponse(byte[] bytes) 를 통해 클라이언트로 내려오는 데이터를 암호화 하는 도중 오류가 발생했습니다." + e.toString());
		}
		
		return str;		
	}
	
	/**
	 * Builds the cipher input and key in a fixed order: optional compression, key selection,
	 * Base64 decoding of the key, key parsing, an optional random prefix, then encryption with
	 * IV_SPEC.
	 */
	public byte[] Encrypt (byte[] bytes) throws Exception{
		
		if(bytes == null){
			throw new Exception("암호화할 값이 존재하지 않습니다.");
		}//end if
		String alg = null;
		SecretKey secretKey = null;
		byte[] byteSessionKey = null;
		Compress compress = new Compress();

		// Compression happens before the prefix and encryption, which is the order the client's
		// IdecryptWithGunzip expects.
		if(deflater && bytes != null) bytes=compress.gzip(bytes);

		alg = confProp.getProperty("DataEncryptAlg", "SEED/CBC/PKCS5Padding");
		
		// Version "21" takes its key from clientProp's ClientRNServerR. With iver "100", that
		// value is Base64-decoded and run through the hash derivation, which also resets IV_SPEC.
		if(vf_str.equals("21")){
			if("100".equals(iver_str)) {
				byteSessionKey = (byte[])clientProp.get("ClientRNServerR");
				try {
					byteSessionKey = Base64Util.decode(byteSessionKey);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				byteSessionKey = generateSecretKeyServerToClient(byteSessionKey,"SHA256");	
			} else
				byteSessionKey = (byte[])clientProp.get("ClientRNServerR");
			

		} else {
		    if(secure_mode){

		    	// With iver "100", the key comes from pms through the hash derivation.
		    	if(iver_str!= null && !iver_str.equals("")) {
		    		if(iver_str.equals("100")) {
		    			byteSessionKey = generateSecretKeyServerToClient(pms,"SHA256");
		    		}
		    	} else {
					byte[] c_sKey =null;	
					
			    	c_sKey = (byte[])clientProp.get("client_sessionkey");	
					
					if(c_sKey == null){
						throw new Exception("CLIENT SESSIONKEY is null.");
					}	
			    	// The key length follows nonce_secretkey, and c_sKey must be at least that
			    	// long.
			    	byteSessionKey = XOR(nonce_secretkey,c_sKey);	
				} 
		    	
		    	
		    }else{
		    	
		    	if(iver_str!= null && !iver_str.equals("")) {
		    		if(iver_str.equals("100")) {
		    			byteSessionKey = generateSecretKeyServerToClient(pms,"SHA256");
		    		}
		    	} else {
		    		byteSessionKey = (byte[])clientProp.get("client_sessionkey");
		    	}
		    }
		}
	    try{
	    	// Every branch yields the key as Base64 text, and it is decoded to raw bytes here.
	    	byteSessionKey = Base64Util.decode(byteSessionKey);
	    } catch (IOException e1) {
		    e1.printStackTrace();
	    }
	    secretKey = parseSecretKey(alg,byteSessionKey);
	    
	    // For these versions the plaintext becomes "r=" + 16 random bytes + "&dt=" + data. A
	    // 100-byte body becomes 2 + 16 + 4 + 100 = 122 bytes before encryption.
	    if(vf_str.equals("10") || vf_str.equals("11") || vf_str.equals("21")){
	    
	    	INISecureRandom sr = new INISecureRandom();
	    	byte[] data_random = null;
	    	byte[] r_tag = "r=".getBytes();
	    	byte[] dt_tag = "&dt=".getBytes();
	    	
	    	byte[] random_result = null;
	    	byte[] dt_result = null;
	    	
	    	try{
	    		data_random = sr.doSecureRandom(16);  // 16 byte Random data 생성
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	
	    	random_result = new byte[r_tag.length + data_random.length];
	    	System.arraycopy(r_tag, 0, random_result, 0, r_tag.length);
	    	System.arraycopy(data_random, 0, random_result, r_tag.length, data_random.length);
	    	
	    	dt_result = new byte[dt_tag.length + bytes.length];
	    	System.arraycopy(dt_tag, 0, dt_result, 0, dt_tag.length);
	    	System.arraycopy(bytes, 0, dt_result, dt_tag.length, bytes.length);
	    	
	    	byte[] enc_data = new byte[random_result.length + dt_result.length];
	    	System.arraycopy(random_result, 0, enc_data, 0, random_result.length);
	    	System.arraycopy(dt_result, 0, enc_data, random_result.length, dt_result.length);
	    	
	    	
	    	bytes = enc_data;
	    }
	    
	    // Uses IV_SPEC, which may have been replaced earlier in this same call.
	    bytes = encryptByte(bytes,alg,secretKey);	  
	    
	    return bytes;
	}
	private String newStringForClient(byte[] bytes) {
		String encodingFlag = null;
		String encodingTo = null;
		
		encodingFlag = (String)confProp.get("EncodingFlag");

		try{
			// If EncodingFlag is absent or "0", the platform default charset is used. Otherwise
			// EncodingTo is used when set; an unknown name prints a trace and yields null.
			if(encodingFlag != null && !encodingFlag.equals("0")){
				encodingTo = (String)confProp.get("EncodingTo");
				if(encodingTo == null)
				    return new String(bytes);
				else
				    return new String(bytes, encodingTo);
			}
			return new String(bytes);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	public String makeJavaScript(String data, String []scripts, String sep, boolean headerFlag)
	{
		StringBuffer sb = null;
		StringTokenizer sToken = null;
		sb = new StringBuffer();
		// sep는 LINE_SEPARATOR 이다.
		sToken = new StringTokenizer( data, sep );

		if(headerFlag && scripts != null){
			for(int i=0;i<scripts.length;i++){
				if(scripts[i] != null){
					sb.append("<script language=\"javascript\" src=\"");
					sb.append(scripts[i]);
					sb.append("\"></script>\n");
				}
			}
		}

		sb.append("<script language=\"javascript\">\nvar clientenc=\"\";\n");
		sb.append("clientenc +=\"");
		while( sToken.hasMoreTokens() ) {
			sb.append( sToken.nextToken() );
			// A backslash-n escape is appended, so each line stays inside one JavaScript string
			// literal.
			sb.append("\\n");
		}//end while
		sb.append("\";\n");
		  
		// Compression takes precedence: a compressed page always uses the gunzip decrypt call,
		// whatever the version flag.
		if( deflater ){
			sb.append("document.write(IdecryptWithGunzip(clientenc));\n</script>");
		}else if( vf_str.equals("21")) {
			sb.append("\nvar randomkey=\"\";\n");
			sb.append("randomkey +=\"");
			// ClientRNServerR is embedded with its newlines removed, so it fits on one line of the
			// literal.
			sb.append(new String((byte[])clientProp.get("ClientRNServerR")).replaceAll("\\n",""));
			sb.append("\\n");
			sb.append("\";\n");
			sb.append("document.write(vf21forIdecrypt(clientenc, randomkey));\n</script>");
		} else {
			sb.append("document.write(Idecrypt(clientenc));\n</script>");	
		}//end if

		return sb.toString();
	}

	/**
	 * Makes a SecretKey for alg from raw key bytes with INICipher. If that fails, an exception
	 * naming alg and the cause is thrown.
	 */
	private SecretKey parseSecretKey(String alg, byte[] bytes) throws Exception{
		//여기서 alg는 SEED/CBC/NoPadding 이런식으로 넘어옴
		SecretKey sk = null;
		try{
			sk = INICipher.Symmetric_makeSessionKey(bytes,alg,"Initech");
		}catch(Exception e){
			String newAlg = null;
			while(true){
				if(newAlg == null){
					throw new Exception("alg:" + alg + ", newAlg:" + newAlg + ", trace:" + e.getMessage());
				}
				try{
					newAlg = confProp.getProperty("DataEncryptAlg", "SEED/CBC/PKCS5Padding");
					sk = parseSecretKey(newAlg,bytes);
					return sk;
				}catch(Exception ee){
				}
			}
		}//end try
 
		return sk;
	}
	
	/**
	 * Each of the first 64 seed bytes is inverted by XOR 0xFF, so seed must hold at least 64
	 * bytes. The result is hashed; for SHA256 the 32-byte digest gives the key from bytes 0–15 and
	 * the IV from bytes 16–31.
	 */
	private byte[] generateSecretKeyServerToClient(byte[] seed, String hash){
		byte[] hashpms = new byte[32];
		byte[] key_by_pms = new byte[16];
		byte[] iv_by_pms = new byte[16];
		byte[] inverted_seed = new byte[64];
		
		for(int i=0;i<inverted_seed.length;i++) {
			inverted_seed[i] = (byte)(seed[i]^0xFF);
		}
		
		try {
			hashpms = INIMessageDigest.doDigest(inverted_seed, hash);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 해시값의 앞 16바이트는 키, 뒤 16바이트는 IV 로 사용
		System.arraycopy(hashpms, 0, key_by_pms, 0, key_by_pms.length);
		System.arraycopy(hashpms, key_by_pms.length, iv_by_pms, 0, iv_by_pms.length);
		
		// Replaces the instance IV, so every later encryptByte call on this response uses the
		// derived IV.
		IV_SPEC = new byte[16];
		System.arraycopy(iv_by_pms, 0, IV_SPEC, 0, IV_SPEC.length);
		
		try {
			// The key is returned Base64-encoded because Encrypt decodes every key before parsing
			// it.
			key_by_pms = Base64Util.encode(key_by_pms);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return key_by_pms;
	}

	private byte[] encryptByte(byte[] bytes, String alg, Key key) throws Exception{
		try{
			return INICipher.Symmetric_encrypt(key,IV_SPEC, alg, bytes);
		}catch(Exception e){
			throw new Exception("alg:" + alg + ", trace:" + e.getMessage());
		}
	}

	/**
	 * The result has key's length; security must be at least that long, or indexing throws.
	 */
	public byte[] XOR(byte[] key, byte[] security) {
		byte[] result = new byte[key.length];

		for(int i=0;i< key.length;i++)
			result[i] = (byte)(key[i]^security[i]);
			
		return result;
	}

}
