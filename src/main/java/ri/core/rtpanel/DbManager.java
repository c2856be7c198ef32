package ri.core.rtpanel;

/**
 * Command line helpers shared by the SM applications.
 */
public class DbManager {

	/**
	 * Joins the args with single spaces; an arg that is empty or holds a space is put in quotes, so
	 * Csv.toArray(s, ' ') gives the args back.
	 */
	public static String getAsSpaceDelimitedString(String[] args) {
		int len = args == null ? 0 : args.length;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			String arg = args[i] == null ? "" : args[i];
			if (i > 0) {
				sb.append(' ');
			}
			if (arg.length() == 0 || arg.indexOf(' ') >= 0) {
				sb.append('"').append(arg).append('"');
			} else {
				sb.append(arg);
			}
		}
		return sb.toString();
	}
}
