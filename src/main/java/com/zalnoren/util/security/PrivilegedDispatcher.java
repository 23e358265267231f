package com.zalnoren.util.security;

/**
 * Code that PrivilegedRunner runs inside a privileged block.
 */
public interface PrivilegedDispatcher {

	/**
	 * Runs the privileged action of the given type with up to four arguments.
	 */
	Object dispatchPrivileged(int type, Object arg1, Object arg2,
			Object arg3, Object arg4) throws Exception;
}
