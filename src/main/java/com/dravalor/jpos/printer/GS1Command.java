/*
 * Holds a single shared table of GS1 Application Identifiers. aiString and aiDataLength are
 * parallel arrays, so entry i of one belongs with entry i of the other, and callers walk the
 * indexes from 0 to getAiTotalLength() - 1.
 */
package com.dravalor.jpos.printer;

/**
 * GS1 Application Identifiers with the length of their data; VARIABLE marks variable-length data.
 */
public class GS1Command {
	/**
	 * A marker set above every fixed length in the table, so a caller can tell variable-length
	 * data from a fixed count.
	 */
	private static final int VARIABLE = 100;
	private static GS1Command gs1Command;

	private static final String[] aiString = {
		"00", "01", "02", "10", "11", "12", "13", "15", "16", "17", "20", "21", "22",
		"240", "241", "250", "251", "30", "3100", "3101", "3102", "3103", "3104", "3105", "37",
		"400", "401", "402", "410", "411", "412", "413", "414", "415", "420", "421", "422",
		"7001", "8004", "8005", "8018", "8020",
		"90", "91", "92", "93", "94", "95", "96", "97", "98", "99"
	};

	/**
	 * Must stay in step with aiString: adding or removing an identifier there needs the matching
	 * length here, at the same index.
	 */
	private static final int[] aiDataLength = {
		18, 14, 14, VARIABLE, 6, 6, 6, 6, 6, 6, 2, VARIABLE, VARIABLE,
		VARIABLE, VARIABLE, VARIABLE, VARIABLE, VARIABLE, 6, 6, 6, 6, 6, 6, VARIABLE,
		VARIABLE, VARIABLE, 17, 13, 13, 13, 13, 13, 13, VARIABLE, VARIABLE, 3,
		13, VARIABLE, 6, 18, VARIABLE,
		VARIABLE, VARIABLE, VARIABLE, VARIABLE, VARIABLE, VARIABLE, VARIABLE, VARIABLE, VARIABLE, VARIABLE
	};

	private GS1Command() {
	}

	public static synchronized GS1Command getInstance() {
		if (gs1Command == null)
			gs1Command = new GS1Command();
		return gs1Command;
	}

	public int getAiTotalLength() {
		return aiString.length;
	}

	public String getAiString(int i) {
		return aiString[i];
	}

	public int getAiStringLength(int i) {
		return aiString[i].length();
	}

	public int getAiDataLength(int i) {
		return aiDataLength[i];
	}
}
