package stubs.useradmin;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.util.Arrays;

import org.osgi.service.useradmin.Authorization;

/**
 * Stand-in for the platform's sign-in service, which is not part of this
 * project. Its users come from the framework property "stubs.users": entries
 * "user:password:role,role" separated by white space. Without the property no
 * user can sign in.
 */
public class SimpleLoginStub implements SimpleLogin {

	private final String[] users;

	public SimpleLoginStub(final String users) {
		this.users = null == users ? new String[0] : users.trim().split("\\s+");
	}

	public Authorization login(final String user, final String password) {
		for (int i = 0; i < this.users.length; i++) {
			final String[] fields = this.users[i].split(":", 3);
			if (fields.length == 3 && fields[0].equals(user)
					&& fields[1].equals(password)) {
				return new UserAuthorization(user, fields[2].split(","));
			}
		}
		return null;
	}

	/**
	 * The roles of a signed in user.
	 */
	static final class UserAuthorization implements Authorization {

		private final String name;
		private final String[] roles;

		UserAuthorization(final String name, final String[] roles) {
			this.name = name;
			this.roles = roles;
		}

		public String getName() {
			return this.name;
		}

		public boolean hasRole(final String role) {
			return Arrays.asList(this.roles).contains(role);
		}

		public String[] getRoles() {
			return this.roles.clone();
		}
	}
}
