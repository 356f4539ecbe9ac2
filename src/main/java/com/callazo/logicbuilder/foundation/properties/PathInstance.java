package com.callazo.logicbuilder.foundation.properties;

import com.callazo.logicbuilder.foundation.interfaces.Path;

public class PathInstance implements Path {

	/**
	 * Both fields may be null; equals below treats two nulls as a match.
	 */
	protected String path;
	protected String attribute;

	public static final char PATH_SEPARATOR = '/';

	public PathInstance(String path, String attribute)  {
		this.path = path;
		this.attribute = attribute;
	}
	
	public String getPath() {
		return path;
	}

	public String getAttribute() {
		return attribute;
	}

	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Any Path implementation can be equal to this one, even one of another class, as long as
		// path and attribute match.
		if (!(obj instanceof Path)) {
			return false;
		}

		Path other = (Path) obj;
		if (path == null) {
			if (other.getPath() != null) {
				return false;
			}
		}
		else if (!path.equals(other.getPath())) {
			return false;
		}

        if (attribute == null) {
            if (other.getAttribute() != null) {
                return false;
            }
        }
        else if (!attribute.equals(other.getAttribute())) {
            return false;
        }

		return true;                                                                      
	}

	@Override
	public String toString() {
		return path + "." + attribute;
	}

	@Override
	public int hashCode() {
		// Hashes the "path.attribute" text, so a null part hashes as the text "null" and equal
		// objects keep equal hashes.
		return toString().hashCode();
	}

	/**
	 * <p>
	 * Creates a {@link Path} object based on an input full path string. The
	 * full path string is expected to follow the following pattern:
	 * <code>/program/..../microblock_name[UID].attribute_name</code>.
	 * Everything after the first dot ('.') is taken as the attribute; if there
	 * is no dot, the attribute is empty.
	 * </p>
	 * <p>
	 * To access a root-level microblock, specify a single slash ('/') at the
	 * start of the path.
	 * </p>
	 * <p>
	 * An example follows --
	 * 
	 * <pre>
	 * {@code
	 * 
	 * Path path = PathInstance.createPathObjectFromFullPath("/MyNetwork[218]/BinaryInput[22].presentValue");
	 * 
	 * }
	 * </pre>
	 * 
	 * </p>
	 * @param fullPath full path string
	 * @return a Path object
	 */
	public static PathInstance createPathObjectFromFullPath(String fullPath) {
		String attribute = "";
		// Splits at the first dot, so a dot in the path part moves the rest into the attribute;
		// "/a.b/c.d" gives path "/a" and attribute "b/c.d".
		int indexOfDot = fullPath.indexOf('.');
		String path;
		if (indexOfDot != -1) {
			attribute = fullPath.substring(indexOfDot + 1);
			path = fullPath.substring(0, indexOfDot);
		}
		else {
			path = fullPath;
		}
		
		return new PathInstance(path, attribute);
	}
	
	/**
	 * <p>
	 * Gets the final name of a path, which should approximate the microblock name, however note that
	 * it returns the name inside the single quotes of the final step, which might not be the name of the
	 * microblock.
	 * </p>
	 * <p>
	 * For example, a path of {@code /<prg>/pid'PID1'2} would return PID1.
	 * </p>
	 * @param path path containing the final microblock name
	 * @return final microblock name, or null if none could be extracted
	 */
	public static String getLastNodeReferenceName(Path path) {
	    return getLastNodeReferenceName(path.getPath());
	}
	
	/**
	 * <p>
	 *  Gets the text between the first and last single quote of the last step of the given path string.
	 *  {@link #getLastNodeReferenceName(Path)} delegates to this method.
	 * </p>
	 * @param path the value from within the &lt;path&gt; tag in a microblock xml fragment
	 * @return  Reference name found within the single quotes or null if a valid name could not be extracted.
     * 
	 * @see com.callazo.logicbuilder.foundation.properties.PathInstance#getLastNodeReferenceName(Path)
	 */
	   public static String getLastNodeReferenceName(String path) {
	        if(path == null){
                return null;
            }
	       // get the last portion (just past the last slash)
	        String lastPathPortion;
            int indexOfLastSlash = path.lastIndexOf(PathInstance.PATH_SEPARATOR);
            if(indexOfLastSlash == -1)
            {
                lastPathPortion = path;
            }
            else
            {
                // Keeps the slash in the last portion; it holds no quote, so the quote search is
                // unaffected.
                lastPathPortion = path.substring(indexOfLastSlash);
            }

            int indexOfFirstQuote = lastPathPortion.indexOf('\'');
            if(indexOfFirstQuote == -1){
                return null;
            }

            int indexOfLastQuote = lastPathPortion.lastIndexOf('\'');
            // a single quote has no closing counterpart
            if(indexOfLastQuote == indexOfFirstQuote){
                return null;
            }
            return lastPathPortion.substring(indexOfFirstQuote + 1, indexOfLastQuote);
        }

	/**
	 * <p>
	 * Gets a the final name of a path, without the UID. If it can't be found, a null is returned.
	 * </p>
	 * <p>
	 * For example, a path of {@code /<prg>/FixedPolyLinearNoTime[3]} would return FixedPolyLinearNoTime;  a path of {@code /<prg>/pm10airdown}
	 * has no UID and would return null.
     * </p>
	 * @param path path containing the final microblock name
	 * @return final microblock name
	 */
	public static String getLastNodeTag(Path path) {
		if (path == null)  return null;

		// Throws if getPath returns null; only a null Path is guarded.
		int indexOfLastSlash = path.getPath().lastIndexOf(PathInstance.PATH_SEPARATOR);
		if (indexOfLastSlash == -1) return null;

		// For "/prg/Block[3]" the last portion is "Block[3]" and the result is "Block"; a name
		// with no slash is never parsed.
		String lastPathPortion = path.getPath().substring(indexOfLastSlash+1);
		int indexOfBracket = lastPathPortion.indexOf('[');
		if (indexOfBracket == -1)  {
			return null;
		}

		return lastPathPortion.substring(0, indexOfBracket);
 	}

	/**
	 * Gets the parent path of the given path
	 * @param path the path whose parent is sought
	 * @return everything before the last path separator, or null if there is no separator
	 */
	public static String getParentPath(Path path) {
		// A path with a leading slash only, such as "/Block", gives an empty string rather than
		// null.
		int indexOfLastSlash = path.getPath().lastIndexOf(PathInstance.PATH_SEPARATOR);
		if (indexOfLastSlash == -1)  return null;
		
		String parentPath = path.getPath().substring(0, indexOfLastSlash);
		return parentPath;
	}


}
