/*
 * Parses JSON text into a DefaultJsonObject on behalf of JsonModelParser, and
 * LocationEngineService.onCreate installs it as JsonModelParser.instance. Text that is malformed
 * or is not a JSON object is logged and yields null.
 */
package com.draradex.locationengine.apklib.json;

import static com.draradex.locationengine.lib.util.ErrorLogger.logError;

import com.draradex.locationengine.lib.json.JsonModelParser;
import com.draradex.locationengine.lib.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class DefaultJsonObjectFactory extends JsonModelParser
{
	/*
	 * (non-Javadoc)
	 * @see com.draradex.locationengine.lib.json.JsonModelParser#getObject(java.lang.String)
	 */
	@Override
	protected JsonObject getObject(String json)
	{
		try
		{
			return new DefaultJsonObject(new JSONObject(json));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			logError("DefaultJsonObjectFactory", e);
		}
		
		return null;
	}
}
