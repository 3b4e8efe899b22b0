/** 
 * Class ServiceRecord is an entity that 
 * represents the abstract type of an Service
 * in JackSMS
 */
final class ServiceRecord {

	/**
	 * Records are stored as Strings whose fields
	 * are delimited by the character '|', eg:
	 * field1 + "|" + field2 + "|" + field3
	 */

	// raw String containing the data, delimited by '|'
	private String raw;

	/**field contains the index whereby each field is delimited
	 * field 1 : 0, index[0]
	 * field 2 : index[0]+1 - index[1]
	 * etc.
	 */
	private int[] separators;

	/**
	 * Constructor of ServiceRecord
	 * @param ServiceManager manager a reference to the ServiceManager owning the ServiceRecord 
	 * @param String r containing the raw of the Service to be parsed
	 */
	public ServiceRecord(ServiceManager manager, String r) 
	{
		// we trim the string, then the length will decrease
		raw=r.replace('\n', ' ').trim();
		// Six separator slots mean exactly seven fields; a seventh '|' would index past the array.
		separators = new int[6];

		// Determine the indexes of the pipe characters
		int j=0;
		for (int i = 0; i < raw.length(); ++i) 
		{
			if (raw.charAt(i) == '|') 
			{
				// Example: "0|JackSMS|145|Username|nessuno|nessuno|Messaggi" gives separators 1,
				// 9, 13, 22, 30, 38.
				separators[j++] = i;
			}
		}

	}

	/**
	 * Gets the ID of the Service
	 * @return String Service ID
	 */
	public final String getId() 
	{
		// Example: with the first separator at 1 the ID is substring(0, 1), "0".
		return (raw.substring(0, separators[0]));
	}

	/**
	 * Gets the NAME of the Service
	 * @return String Service name
	 */
	public final String getName() 
	{
		return (raw.substring(separators[0] + 1, separators[1]));
	}


	/**
	 * Gets the Max length allowed in SMSes by the Service (160, 128...etc.)
	 * @return int Service maxlength
	 */
	public final int getMaxSms() 
	{
		// Throws NumberFormatException if the third field is not a plain integer.
		return Integer.parseInt(raw.substring(separators[1] + 1, separators[2]));
	}

	/**
	 * Gets the arg1 of the Service
	 * @return String Service arg1
	 */
	public final String getData1() 
	{
		return (raw.substring(separators[2] + 1, separators[3]));
	}

	/**
	 * Gets the arg2 of the Service
	 * @return String Service arg2
	 */
	public final String getData2() 
	{
		return (raw.substring(separators[3] + 1, separators[4]));
	}

	/**
	 * Gets the arg3 of the Service
	 * @return String Service arg3
	 */
	public final String getData3() 
	{
		return (raw.substring(separators[4] + 1, separators[5]));
	}

	/**
	 * Gets the description of the Service - 
	 * @return String description
	 */
	public final String getDescription() 
	{
		// The description is everything after the sixth separator.
		return (raw.substring(separators[5] + 1));
	}
}
