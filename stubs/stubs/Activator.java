package stubs;

import java.util.Hashtable;

import org.apache.felix.fileinstall.ArtifactInstaller;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import stubs.cm.ConfigFileInstaller;
import stubs.useradmin.SimpleLoginStub;

/**
 * Starts the stand-ins of stubs/: the sign-in service and the configuration
 * file installer.
 */
public class Activator implements BundleActivator {

	private ServiceTracker cm;

	public void start(final BundleContext context) {
		context.registerService(SimpleLogin.class.getName(),
				new SimpleLoginStub(context.getProperty("stubs.users")), null);
		this.cm = new ServiceTracker(context, ConfigurationAdmin.class.getName(), null);
		this.cm.open();
		final Hashtable props = new Hashtable();
		props.put(Constants.SERVICE_RANKING, Integer.valueOf(1));
		context.registerService(ArtifactInstaller.class.getName(),
				new ConfigFileInstaller(this.cm), props);
	}

	public void stop(final BundleContext context) {
		this.cm.close();
	}
}
