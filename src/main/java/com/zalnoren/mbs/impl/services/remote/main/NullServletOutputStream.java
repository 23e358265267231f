package com.zalnoren.mbs.impl.services.remote.main;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * A servlet output stream that discards what is written.
 */
final class NullServletOutputStream extends ServletOutputStream {

	public void write(final int b) {
	}

	public boolean isReady() {
		return true;
	}

	public void setWriteListener(final WriteListener writeListener) {
	}
}
