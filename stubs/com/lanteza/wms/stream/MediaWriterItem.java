// Stands in for the media server's MediaWriterItem class.
package com.lanteza.wms.stream;

public class MediaWriterItem
{
}
