/*
 * Maps an image URI string to a caller id so that a later image-loaded callback can find it again;
 * Pop removes the entry, and a second Push for the same URI replaces the earlier id.
 */
package com.cs;

import java.util.HashMap;
import java.util.Map;

class ImageInfo 
{
	private static Map<String, String> map = new HashMap<String, String>();
	
	static void Push(String uri, String id)
	{
		try
		{
			map.put(uri, id);
		}
		catch(Exception ex)
		{
		}
	}
	
	static String Pop(String uri)
	{
		String id=null;
		try
		{
			id = map.remove(uri);
		}
		catch(Exception ex)
		{
			id = null;
		}
		return id;
	}
}
