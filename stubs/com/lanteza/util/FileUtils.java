// Replaces the media server's FileUtils: moves an old recording to its first free versioned name.
package com.lanteza.util;

import java.io.File;

public class FileUtils
{
	public static void versionFile(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		String ext = dot < 0 ? "" : name.substring(dot);
		File versioned;
		for (int i = 0; (versioned = new File(file.getParentFile(), base + "_" + i + ext)).exists(); i++)
			;
		file.renameTo(versioned);
	}
}
