package oak;

/**
 * An item of a sectioned list: items with equal section strings, next to each other, form one
 * section, and the string is the section's title.
 */
public interface Sectionable
{

	/**
	 * Rows with equal strings that are not next to each other still start separate sections.
	 */
	public String getSection();

}
