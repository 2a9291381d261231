/*
 * Prints the names bound in a JNDI initial context as an indented tree, descending into every
 * binding whose class implements Context. The constructor does all the work: it reads the
 * arguments, loads naming properties from a file or the classpath default, builds the
 * InitialContext and starts the walk. listContext lists one level, prints each name and recurses
 * into subcontexts with a deeper indent. Failing to read the properties or create the context ends
 * the process.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/** A class that displays the JNDI tree of an initial context.
 *
 */
public class JNDIView {
  boolean verbose;

  static Class contextClass;

  public JNDIView(String args[]) throws Exception {
    Properties props = new Properties();
    verbose = false;
    // The classpath default is opened first and is replaced only when a later non-flag argument
    // opens as a file, so the last readable file wins; if neither exists, loading fails and the
    // process exits with status 1.
    InputStream propIn = getClass().getResourceAsStream("/default.properties");
    for(int i = 0; i < args.length; i++) {
      if(args[i].equals("-v")) {
        verbose = true;
      }
      else if(args[i].startsWith("-h") || args[i].equals("-?")) {
        System.out.println("usage: " + this.getClass().getName() + " [-v] [-h] [jndi.properties file]");
        System.out.println("       -v ... verbose: list additional the types behind the names");
        System.out.println("       -h ... help: print this help");
        System.out.println("       jndi.properties file enables you to specify a jndi.properties file");
        System.out.println("                       if not given, the default.properties is used");
        System.out.println("");
        System.out.println("C-2000 Alex Sample <alex.sample@mail.example>");
        // Help exits at once, so arguments after it are never read.
        System.exit(0);
      }
      else {
        try {
          InputStream in = new FileInputStream(args[i]);
          if(propIn != null) propIn.close();
          propIn = in;
        }
        catch(Exception e) {
          System.out.println("No access to " + args[i] + ". exception: " + e.getMessage());
          System.out.println("using default settings...");
        }
      }
    }

    try {
      props.load(propIn);
      propIn.close();
    }
    catch(Exception e) {
      System.out.println("unable to read properties... ");
      System.exit(1);
    }
    try {
      InitialContext ctx = new InitialContext(props);
      System.out.println("InitialContext");
      listContext(ctx, " ");
    }
    catch(Exception e){
      System.out.println("no initial context available: " + e.getMessage());
      System.exit(1);
    }
  }

  private void listContext(Context ctx, String indent) {

    try {
      NamingEnumeration ne = ctx.list("");
      while(ne.hasMore()) {
        NameClassPair ncp = (NameClassPair)ne.next();
        boolean isContext = false;
	try {
	  // If the bound class cannot be loaded here, isContext stays false and the entry is printed
	  // as a leaf.
	  Class clazz = Class.forName(ncp.getClassName());
	  // The Context class is resolved once and kept in the static field for all later entries.
	  if (contextClass == null) contextClass = classForName("javax.naming.Context");
	  if (contextClass.isAssignableFrom(clazz))
	     isContext = true;
	 }
	 catch (ClassNotFoundException e) {
	 }
	 System.out.println(indent + " +- " + ncp.getName() + 
	                    (verbose ? " (class: " + ncp.getClassName() + ")" : ""));
	 if (isContext) {
	   String name = ncp.getName();
	   try {
	     // hasMore is checked first so the bar continues only when siblings follow: " |  " under a
	     // non-last entry, "    " under the last.
	     listContext((Context) ctx.lookup(name), indent + (ne.hasMore() ? " |  " : "    "));
	   } catch (Throwable t) {
	     System.out.println("Failed to lookup: "+name+" as a Context");
	   }
	 }
      }
      ne.close();
    } catch (NamingException e) {
      // A listing error ends only this level; the parent keeps listing.
      System.out.println("error while listing context " + ctx.toString() + ": " + e.getMessage());
    }
  }


  public static void main(String args[]) throws Exception{
    new JNDIView(args);
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // The checked exception is rethrown as an Error so callers need not declare it.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
