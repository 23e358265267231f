package com.zalnoren.mbs.impl.services.remote.main;

import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wrapper for a servlet response which redirects any output to /dev/null.
 */
final class Wrapper extends HttpServletResponseWrapper {

	/**
	 * Created once and shared by every response the wrapper wraps later. As the class comment
	 * says, their output is discarded. setContentLength is ignored, so no length set for that
	 * output reaches the real response.
	 */
	private final ServletOutputStream os;
	private final PrintWriter wr;

	/**
	 * Creates the response wrapper.
	 * 
	 * @param response
	 *            the servlet response to wrap.
	 */
	public Wrapper(final HttpServletResponse response) {
		super(response);
		os = new NullServletOutputStream();
		wr = new PrintWriter(os);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpServletResponseWrapper#setContentLength(int)
	 */
	public void setContentLength(final int len) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpServletResponseWrapper#getOutputStream()
	 */
	public ServletOutputStream getOutputStream() {
		return os;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServletResponseWrapper#getWriter()
	 */
	public PrintWriter getWriter() {
		return wr;
	}
}
