/*
 * Runs an embedded Jetty server that serves files from the folder given as the second argument, on
 * the port given as the first. Every request passes through a filter first. The filter wraps the
 * response in SecureHttpServletResponse_WebLogic, and the servlet then writes the requested file
 * into that wrapper. After the servlet returns, the filter flushes the wrapper, so the page leaves
 * in the wrapper's form rather than as written.
 */
package example;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import weblogic.servlet.internal.SecureHttpServletResponse_WebLogic;

/**
 * Example host: an embedded Jetty 7 server (servlet 2.5) that does the host's part.
 * A filter wraps each response, a servlet writes the requested file of the folder.
 * Arguments: port folder
 */
public class ExampleServer {
	public static void main(String[] args) throws Exception {
		// Declared final because the anonymous servlet below reads it.
		final File folder = new File(args[1]);
		Server server = new Server(Integer.parseInt(args[0]));
		ServletContextHandler context = new ServletContextHandler();
		context.addFilter(new FilterHolder(new Filter() {
			public void init(FilterConfig config) {
			}

			public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
					throws IOException, ServletException {
				// the Base64 session key that the client's key exchange would have left
				Properties client = new Properties();
				// The query parameter's text is stored as bytes under client_sessionkey. If there
				// is no key parameter, client stays empty.
				String key = request.getParameter("key");
				if (key != null)
					client.put("client_sessionkey", key.getBytes());
				// The arguments are in the order the test's wrapper helper uses: the header script
				// /js/decrypt.js, no deflater, vf "10", no secure mode and no nonce, the client
				// properties, an empty configuration, and no pms or iver.
				SecureHttpServletResponse_WebLogic wrapper = new SecureHttpServletResponse_WebLogic(
						(HttpServletResponse) response, new String[] { "/js/decrypt.js" }, false, "10", false, null,
						client, new Properties(), null, true, null);
				chain.doFilter(request, wrapper);
				// This call is needed after the chain returns. The wrapper hands the tags and
				// encrypted script to the real response only when flushBuffer is called.
				wrapper.flushBuffer();
			}

			public void destroy() {
			}
		}), "/*", 0);
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.setContentType("text/html");
				response.getWriter().print(new String(Files.readAllBytes(new File(folder, request.getPathInfo()).toPath())));
			}
		}), "/*");
		server.setHandler(context);
		server.start();
		server.join();
	}
}
