// Stands in for the media server's map of an application's streams.
package com.lanteza.wms.stream;

public class MediaStreamMap
{
	private final ApplicationInstance appInstance;

	public MediaStreamMap(ApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public ApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
