package com.calvodor.sdkbase;

/**Tools*/
public class Tools 
{

	public static String join(Object[] array, String separator)
	{
		// handle null and zero elements before building a buffer
		if (array == null || array.length == 0)
		{
			return "";
		}

		if (separator == null)
		{
			separator = "";
		}

		StringBuffer result = new StringBuffer();
		for (Object i : array)
		{
			// A null element is appended as the text "null".
			result.append(i + separator);
		}

		// drop the trailing separator
		result.setLength(result.length() - separator.length());
		return result.toString();
	}

}
