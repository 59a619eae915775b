// Replaces the media server's AMFUtils: Java values to AMF0 values.
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;

public class AMFUtils
{
	public static AMFData[] convertParams(Object[] params)
	{
		AMFData[] amfData = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
		{
			Object param = params[i];
			if (param instanceof AMFData)
				amfData[i] = (AMFData) param;
			else
				amfData[i] = new AMFDataItem(param == null || param instanceof Number || param instanceof Boolean ? param : param.toString());
		}
		return amfData;
	}
}
