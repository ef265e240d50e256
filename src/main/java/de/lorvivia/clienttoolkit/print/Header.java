package de.lorvivia.clienttoolkit.print;

/**
 * One named header line of a printed message, e.g. the subject or the date of a news item.
 */
public class Header {
	private final String value;
	private final String name;
	
	/**
	 * Constructor.
	 * 
	 * @param value Header text
	 * @param name Header name, printed above the text
	 */
	public Header(String value, String name) {
		// Neither argument is checked; null is kept as given.
		this.value = value;
		this.name = name;
	}
	
	public String getValue() {
		return value;
	}
	
	public String getName() {
		return name;
	}
}
