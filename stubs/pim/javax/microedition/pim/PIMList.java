package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Stand-in for the JSR-75 PIM optional package of a phone (see PIM).
 */
public interface PIMList {
	boolean isSupportedField(int field);

	Enumeration items() throws PIMException;
}
