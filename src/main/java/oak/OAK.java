/*
 * Declares one shared string constant, named for use as a log tag.
 */
package oak;

public interface OAK
{

	/**
	 * Classes implementing this interface can refer to it unqualified.
	 */
	public static final String LOGTAG = "OAK";

}
