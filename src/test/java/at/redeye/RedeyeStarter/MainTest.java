/*
 * Tests run the starter as its own JVM inside a temporary folder, build its input files there with
 * write, and check the results with read. Each call to run stores the merged console output in the
 * output field, so assertions on output must come after run. The tests cover the usage error,
 * launching a jar with its options, the jar_update/jar_old swap, and the fallback to the last jnlp
 * argument.
 */
package at.redeye.RedeyeStarter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String output;

    // Runs the starter in a JVM of its own, in tmp, with stubs/ first on PATH; returns its exit status.
    int run( final String... args ) throws Exception {
	// The command has four fixed entries (java binary, -cp, classes dir, main class), and args
	// follow them, so run("a", "b") builds six entries.
	String[] cmd = new String[args.length + 4];
	cmd[0] = System.getProperty("java.home") + "/bin/java";
	cmd[1] = "-cp";
	cmd[2] = new File("target/classes").getAbsolutePath();
	cmd[3] = Main.class.getName();
	System.arraycopy(args, 0, cmd, 4, args.length);

	ProcessBuilder pb = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true);
	// stubs is resolved against the test's own working directory, not tmp.
	pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
	// stderr is merged into output.txt inside tmp, so read can load it by relative path.
	pb.redirectOutput(new File(tmp.getRoot(), "output.txt"));
	int status = pb.start().waitFor();
	output = read("output.txt");
	return status;
    }

    File write( final String path, final String content ) throws Exception {
	File file = new File(tmp.getRoot(), path);
	// Creating parent directories lets nested paths such as app/lib/app.jar be written.
	file.getParentFile().mkdirs();
	Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	return file;
    }

    String read( final String path ) throws Exception {
	return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void usageWithOneArgument() throws Exception {
	assertEquals(1, run("only-one-arg"));
	assertTrue(output, output.contains("Failed: usage: JAR_FILE OPTIONS ..."));
    }

    @Test
    public void launchStartsJavawWithJarAndOptions() throws Exception {
	File jar = write("app/lib/app.jar", "jar");

	assertEquals(0, run(jar.getPath(), "-x", "y z"));
	assertTrue(output, output.contains("cmd: \"javaw.exe\" \"-jar\" \"" + jar + "\" \"-x\" \"y z\""));
	assertFalse(output, output.contains("Cannot run program"));
    }

    @Test
    public void updateReplacesJarDirAndKeepsPreviousAsJarOld() throws Exception {
	write("app/lib/app.jar", "old");
	write("app/jar_update/app.jar", "new");
	// A nested leftover shows that the existing jar_old is removed entirely, not overwritten.
	write("app/jar_old/nested/left.txt", "leftover");

	assertEquals(0, run("app/lib/app.jar", "-x"));
	assertEquals("new", read("app/lib/app.jar"));
	assertEquals("old", read("app/jar_old/app.jar"));
	assertFalse(new File(tmp.getRoot(), "app/jar_old/nested").exists());
	assertFalse(new File(tmp.getRoot(), "app/jar_update").exists());
    }

    @Test
    public void missingJarFallsBackToLastJnlp() throws Exception {
	assertEquals(0, run("missing.jar", "a.jnlp", "b.jnlp"));

	File log = new File(tmp.getRoot(), "javaws.log");
	// The log may appear after the starter has exited, so this polls for up to about ten seconds
	// (100 tries of 100 ms).
	for( int i = 0; i < 100 && log.length() == 0; i++ ) {
	    Thread.sleep(100);
	}
	assertEquals("b.jnlp\n", read("javaws.log"));
    }
}
