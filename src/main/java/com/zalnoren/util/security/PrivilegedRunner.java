package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs a PrivilegedDispatcher inside AccessController.doPrivileged.
 */
public final class PrivilegedRunner {

	private PrivilegedRunner() {
	}

	/**
	 * Runs dispatcher.dispatchPrivileged(type, arg1, arg2, arg3, arg4) as a
	 * privileged action in the given context, or in the current one when acc
	 * is null. The dispatcher's own exception is thrown unwrapped.
	 */
	public static Object doPrivileged(final AccessControlContext acc,
			final PrivilegedDispatcher dispatcher, final int type,
			final Object arg1, final Object arg2, final Object arg3,
			final Object arg4) throws Exception {
		try {
			return AccessController.doPrivileged(
					new PrivilegedExceptionAction() {
						public Object run() throws Exception {
							return dispatcher.dispatchPrivileged(type, arg1,
									arg2, arg3, arg4);
						}
					}, acc);
		} catch (final PrivilegedActionException e) {
			throw e.getException();
		}
	}
}
