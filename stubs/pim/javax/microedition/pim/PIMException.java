package javax.microedition.pim;

/**
 * Stand-in for the JSR-75 PIM optional package of a phone (see PIM).
 */
public class PIMException extends Exception {
	public PIMException(String message) {
		super(message);
	}
}
