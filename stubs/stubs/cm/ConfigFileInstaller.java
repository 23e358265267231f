package stubs.cm;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.felix.cm.file.ConfigurationHandler;
import org.apache.felix.fileinstall.ArtifactInstaller;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Stand-in for the platform's configuration file tooling. File Install reads a
 * file "a-b.cfg" as the factory configuration "b" of the PID "a", so a PID
 * that holds a dash, such as "mbs.remote.json-rpc", has no file of its own.
 * This installer, ranked before File Install's own, takes the files of the
 * watched folder whose name holds a dash: "PID.cfg" (properties, all values
 * strings) or "PID.config" (Felix's typed format) updates the configuration
 * PID through ConfigurationAdmin, and removing the file deletes it.
 */
public class ConfigFileInstaller implements ArtifactInstaller {

	private final ServiceTracker cm;

	public ConfigFileInstaller(final ServiceTracker cm) {
		this.cm = cm;
	}

	public boolean canHandle(final File file) {
		final String name = file.getName();
		return (name.endsWith(".cfg") || name.endsWith(".config"))
				&& name.indexOf('-') > 0;
	}

	public void install(final File file) throws Exception {
		final Dictionary props;
		try (InputStream in = new FileInputStream(file)) {
			if (file.getName().endsWith(".config")) {
				props = ConfigurationHandler.read(in);
			} else {
				final Properties p = new Properties();
				p.load(in);
				props = new Hashtable(p);
			}
		}
		admin().getConfiguration(pid(file), null).update(props);
	}

	public void update(final File file) throws Exception {
		install(file);
	}

	public void uninstall(final File file) throws Exception {
		admin().getConfiguration(pid(file), null).delete();
	}

	private ConfigurationAdmin admin() throws InterruptedException {
		return (ConfigurationAdmin) this.cm.waitForService(10000);
	}

	private static String pid(final File file) {
		return file.getName().substring(0, file.getName().lastIndexOf('.'));
	}
}
