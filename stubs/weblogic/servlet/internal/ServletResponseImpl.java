// Stand-in for WebLogic's own ServletResponseImpl, the host's class, which is not rebuilt here.
// It holds only what HttpServletResponse (servlet 2.5) asks for and SecureHttpServletResponse_WebLogic
// does not write; the wrapper never sets this own state.
package weblogic.servlet.internal;

import javax.servlet.http.HttpServletResponse;

public abstract class ServletResponseImpl implements HttpServletResponse {
	public String getContentType() {
		// In this stub the method always returns null, while the HttpServletResponse contract
		// returns the content type that was set.
		return null;
	}

	public void setCharacterEncoding(String charset) {
	}
}
