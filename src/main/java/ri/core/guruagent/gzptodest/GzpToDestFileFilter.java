/*
 * Turns LOCATIONMATCHON into one case-insensitive regular expression per ';'-separated wildcard
 * pattern. It accepts every directory plus any file whose whole name matches one of them, and a
 * null or blank value means "*.gzp".
 */
package ri.core.guruagent.gzptodest;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts directories (so the search goes into them) and files matching LOCATIONMATCHON: wildcard
 * patterns ('*', '?', case ignored) separated by ';'. No pattern means "*.gzp".
 */
public class GzpToDestFileFilter implements FileFilter
{
    private Pattern[] _patterns;

    public GzpToDestFileFilter( String locationMatchOn )
    {
        String s = (locationMatchOn == null || locationMatchOn.trim().length() == 0) ? "*.gzp" : locationMatchOn;
        String[] parts = s.split(";");
        _patterns = new Pattern[parts.length];
        for ( int i=0; i<parts.length; i++ )
        {
            StringBuilder rx = new StringBuilder();
            for ( char ch : parts[i].trim().toCharArray() )
            {
                // Each character other than '*' and '?' is quoted literally, so "a?.gz*" matches
                // "aB.GZP" but not "xab.gzp". An empty part, as from a trailing ';', matches only
                // an empty name.
                if ( ch == '*' ) rx.append(".*");
                else if ( ch == '?' ) rx.append('.');
                else rx.append(Pattern.quote(String.valueOf(ch)));
            }
            _patterns[i] = Pattern.compile(rx.toString(), Pattern.CASE_INSENSITIVE);
        }
    }

    public boolean accept( File f )
    {
        if ( f.isDirectory() )
        {
            return true;
        }
        for ( Pattern p : _patterns )
        {
            if ( p.matcher(f.getName()).matches() )
            {
                return true;
            }
        }
        return false;
    }
}
