package com.lanteza.wms.mediawriter.flv;

public class MediaWriterFLV$Exception extends RuntimeException
{
}
