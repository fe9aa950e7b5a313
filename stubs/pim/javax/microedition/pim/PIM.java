package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Stand-in for the JSR-75 PIM optional package: the phone's address book, which no registry
 * serves. Its one contact list is read from the plain text file that the system property
 * standin.pim.file names, a contact a line: "name;number;number:mobile", where a number may end in
 * :home, :mobile, :sms or :work.
 */
public class PIM {
	private static final String[] KINDS = { "home", "mobile", "sms", "work" };

	/** Contact.ATTR_HOME, ATTR_MOBILE, ATTR_SMS and ATTR_WORK, in the order of KINDS. */
	private static final int[] ATTRIBUTES = { 8, 16, 256, 512 };

	/** Contact.FN and Contact.TEL: the only fields this address book holds. */
	private static final int FN = 105, TEL = 115;

	protected PIM() {
	}

	public static PIM getInstance() {
		return new PIM();
	}

	public PIMList openPIMList(int type, int mode) throws PIMException {
		final Vector contacts = new Vector();
		try {
			List<String> lines = Files.readAllLines(Paths.get(String.valueOf(System.getProperty("standin.pim.file"))),
					StandardCharsets.UTF_8);
			for (String line : lines) {
				if (line.trim().length() > 0) {
					contacts.addElement(parse(line));
				}
			}
		} catch (IOException e) {
			throw new PIMException("address book not readable: " + e);
		}
		return new ContactList() {
			public boolean isSupportedField(int field) {
				return field == FN || field == TEL;
			}

			public Enumeration items() {
				return contacts.elements();
			}
		};
	}

	private static Contact parse(String line) {
		String[] parts = line.split(";");
		final String name = parts[0].trim();
		final Vector numbers = new Vector();
		final Vector attributes = new Vector();
		for (int i = 1; i < parts.length; i++) {
			String number = parts[i].trim();
			int attribute = 0;
			for (int k = 0; k < KINDS.length; k++) {
				if (number.endsWith(":" + KINDS[k])) {
					number = number.substring(0, number.length() - KINDS[k].length() - 1);
					attribute = ATTRIBUTES[k];
				}
			}
			numbers.addElement(number);
			attributes.addElement(new Integer(attribute));
		}
		return new Contact() {
			public int countValues(int field) {
				return field == TEL ? numbers.size() : field == FN && name.length() > 0 ? 1 : 0;
			}

			public String getString(int field, int index) {
				return field == FN ? name : (String) numbers.elementAt(index);
			}

			public int getAttributes(int field, int index) {
				return ((Integer) attributes.elementAt(index)).intValue();
			}

			public String[] getStringArray(int field, int index) {
				return null;
			}
		};
	}
}
