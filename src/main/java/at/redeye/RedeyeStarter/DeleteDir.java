package at.redeye.RedeyeStarter;

import java.io.File;
import java.nio.file.Files;

public class DeleteDir {

    // Deletes dir with all it holds; links are removed, never followed. Returns whether dir itself is gone.
    public static boolean deleteDirectory( final File dir ) {

	File[] files = dir.listFiles();

	if( files != null ) {
	    for( File file : files ) {
		// Linked directories are deleted as plain entries, so the files they point to survive.
		if( file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ) {
		    deleteDirectory(file);
		} else if( !file.delete() ) {
		    Main.error("cannot delete " + file);
		}
	    }
	}

	return dir.delete();
    }
}
