/*
 * Tests JNDIView end to end: one in-memory LDAP server on port 10389 is loaded from an LDIF file
 * once for the whole class, and each test launches JNDIView in a separate JVM through run, then
 * checks its combined output and exit status. The properties helper writes a temporary file that
 * points the LDAP factory at a chosen DN, so a test can pick the root that gets listed. All tests
 * need target/classes to hold the compiled program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** Runs JNDIView as a user does, in its own process, against an in-memory LDAP server. */
public class JNDIViewTest {
  static InMemoryDirectoryServer server;
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Exit code of the most recent run call, set only after the child process ends.
   */
  int status;

  @BeforeClass
  public static void start() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 10389));
    // A null schema turns off schema checking, so the LDIF entries need not match a standard
    // schema.
    config.setSchema(null);
    server = new InMemoryDirectoryServer(config);
    // The true flag clears any existing entries before the import.
    server.importFromLDIF(true, "src/test/resources/naming.ldif");
    server.startListening();
  }

  @AfterClass
  public static void stop() {
    server.shutDown(true);
  }

  String run(String classes, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", classes, "JNDIView"));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // Output is read to the end before waitFor, so the child cannot block on a full pipe; stderr
    // is merged in, so error messages land in the returned string.
    String out = new String(p.getInputStream().readAllBytes());
    status = p.waitFor();
    return out;
  }

  String properties(String factory, String dn) throws Exception {
    File f = tmp.newFile();
    // The provider URL ends in the given DN, so a DN such as "ou=mail,dc=example,dc=com" makes
    // that entry the listed root.
    Files.write(f.toPath(), ("java.naming.factory.initial=" + factory
        + "\njava.naming.provider.url=ldap://localhost:10389/" + dn + "\n").getBytes());
    return f.getPath();
  }

  /**
   * Expected mail subtree when it is the root. The replace below adds four spaces to each line, so
   * "  +- cn=greeting" becomes "      +- cn=greeting".
   */
  static final String MAIL = "  +- cn=greeting\n  +- cn=missing\n  +- ou=smtp\n      +- cn=relay\n";

  @Test
  public void listsDefaultTree() throws Exception {
    assertEquals("InitialContext\n  +- ou=jms\n  |   +- ou=queues\n  |       +- cn=orders\n  +- ou=mail\n"
        + MAIL.replace("  +- ", "      +- "), run("target/classes"));
  }

  @Test
  public void lastReadableFileWins() throws Exception {
    String missing = tmp.getRoot() + "/missing.properties";
    String out = run("target/classes", missing, properties("com.sun.jndi.ldap.LdapCtxFactory", "ou=mail,dc=example,dc=com"));
    // The unreadable file is reported, yet listing still uses the later readable one.
    assertTrue(out.startsWith("No access to " + missing));
    assertTrue(out.endsWith("\nInitialContext\n" + MAIL));
  }

  @Test
  public void verboseShowsClasses() throws Exception {
    String out = run("target/classes", "-v");
    assertTrue(out.contains("\n  +- ou=jms (class: javax.naming.directory.DirContext)\n"));
    assertTrue(out.contains("\n      +- cn=greeting (class: java.lang.String)\n"));
    assertTrue(out.contains("\n      +- cn=missing (class: example.NoSuchClass)\n"));
  }

  @Test
  public void helpPrintsUsage() throws Exception {
    for (String flag : new String[] {"-h", "-?"}) {
      String out = run("target/classes", flag);
      assertTrue(out.startsWith("usage: JNDIView [-v] [-h] [jndi.properties file]\n"));
      assertFalse(out.contains("InitialContext"));
      assertEquals(0, status);
    }
  }

  @Test
  public void errorPaths() throws Exception {
    assertTrue(run("target/classes", properties("example.NoFactory", "dc=example,dc=com"))
        .startsWith("no initial context available: "));
    // The header is printed before the listing fails.
    assertTrue(run("target/classes", properties("com.sun.jndi.ldap.LdapCtxFactory", "ou=none,dc=example,dc=com"))
        .startsWith("InitialContext\nerror while listing context "));
    File alone = tmp.newFolder();
    // With only the class file on the classpath, nothing else from target/classes can be found.
    Files.copy(new File("target/classes/JNDIView.class").toPath(), alone.toPath().resolve("JNDIView.class"));
    assertEquals("unable to read properties... \n", run(alone.getPath()));
    assertEquals(1, status);
  }
}
