/*
 * Replaces a program's jar directory with a staged update and then starts the program in a new
 * process. main checks the jar path, may switch to the last .jnlp argument for webstart, then
 * builds Main, whose constructor derives the sibling directories jar_update and jar_old. update
 * runs only when jar_update exists and rotates the directories before startOrig launches the child
 * process and exits.
 */
package at.redeye.RedeyeStarter;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main {

    File jar_file;
    File jar_dir;
    File jar_update_dir;
    File jar_root_dir;
    File jar_old_dir;

    /**
     * For /app/lib/x.jar this gives jar_dir /app/lib, jar_root_dir /app, jar_update_dir
     * /app/jar_update and jar_old_dir /app/jar_old. A missing file is only reported and
     * construction continues.
     */
    public Main(final String path_to_jar_file) {

        jar_file = new File(path_to_jar_file);
	
	if( ! jar_file.exists() ) {
	    error("file " + path_to_jar_file + " does not exists");
	}

	jar_file = jar_file.getAbsoluteFile();
	jar_dir = jar_file.getParentFile();
	jar_root_dir = jar_dir.getParentFile();
	jar_update_dir = new File(jar_root_dir + "/jar_update");
	jar_old_dir = new File(jar_root_dir + "/jar_old");
	
    }
    
    public static void failed( final String msg ) {
        System.out.println("Failed: " + msg );
        System.exit(1);
    }

    public static void error( final String msg ) {
        System.out.println("Error: " + msg );
    }

    public static void info( final String msg ) {
        System.out.println("Info: " + msg );
    }
    
    public static void main(final String[] args) {

        if( args.length < 2 ) {
            failed("usage: JAR_FILE OPTIONS ...");
        }
	
	File jar_file = new File(args[0]);
	boolean use_webstart = false;
	
	if( !jar_file.exists() ) {
	    error("file " + jar_file + " does not exists, falling back to webstart");
	    
	    // The loop does not break, so the last argument ending in .jnlp is the one used.
	    for( String arg : args ) {
		if( arg.endsWith(".jnlp") ) {
		    jar_file = new File(arg);
		    use_webstart = true;
		    error("fall back to webstart");
		}
	    }
	}
	
        Main main = new Main( args[0] );

        if( main.haveSomethingToUpdate() ) {
            main.update();
        }

	String[] other_args = null;
	
	if( use_webstart ) {
	    other_args = new String[2];
	    other_args[0] = "javaws.exe";
	    other_args[1] = jar_file.toString();
	} 
	else {
	    // Every original argument, including the jar path, follows "-jar". For example, [a.jar,
	    // -x] becomes javaw.exe -jar a.jar -x.
	    other_args = new String[args.length+2];
	    other_args[0] = "javaw.exe";
 	    other_args[1] = "-jar";
	    
	    System.arraycopy(args, 0, other_args, 2, args.length);
        }

        main.startOrig( other_args );
    }

    private boolean haveSomethingToUpdate() {
        if( !jar_update_dir.exists() ) {
            info("nothing to update dir " + jar_update_dir + " does not exists");
            return false;
        }

        info("new update available");

        return true;
    }

    private void startOrig(String[] other_args) {
        try {

	    // The quoted string is only printed; exec receives the array itself, so the quotes are
	    // never passed to the child.
	    StringBuffer cmd = new StringBuffer();
	    for( String s : other_args ) {
		cmd.append('"');
		cmd.append(s);
		cmd.append("\" ");
	    }
	    
	    System.out.println("cmd: " + cmd );
	    
            Runtime.getRuntime().exec(other_args);
            // Exits right after the child starts without waiting for it. On IOException the error
            // is logged and main simply returns.
            System.exit(0);
        } catch (IOException ex) {
	    Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void update() {

        // Clears the earlier backup first so that jar_dir can be renamed onto jar_old_dir.
        if( jar_old_dir.exists() ) {
            info("deleting old directory");

            if( !DeleteDir.deleteDirectory(jar_old_dir) ) {
                error("deleting directory " + jar_old_dir + " failed");
                return;
            }
        }

        info("rename " + jar_dir + " to " + jar_old_dir);

        if( !jar_dir.renameTo(jar_old_dir) ) {
            error("cannot rename " + jar_dir + " to " + jar_old_dir + " updated aborted");
            return;
        }

        info("rename " + jar_update_dir + " to " + jar_dir);

        // If the new version cannot be moved in, the backup is renamed back to jar_dir.
        if( !jar_update_dir.renameTo(jar_dir) ) {
            error("cannot rename " + jar_update_dir + " to " + jar_dir);
            // try to restore the previous version
            if( !jar_old_dir.renameTo(jar_dir) ) {
                error("cannot rename " + jar_old_dir + " to " + jar_dir);
                return;
            }
            return;
        }
    }
}
