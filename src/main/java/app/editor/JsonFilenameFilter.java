/*
 * Accepts file names ending in .json in any letter case and rejects a null name. Locale.US keeps
 * the lower-casing independent of the device language.
 */
package app.editor;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public final class JsonFilenameFilter implements FilenameFilter{
    @Override
    public final boolean accept(File file, String name) {
        return name != null && name.toLowerCase( Locale.US ).endsWith( ".json" );
    }
}
