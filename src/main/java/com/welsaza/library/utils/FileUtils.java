package com.welsaza.library.utils;

/**
 * File name helpers for file transfers.
 */
public class FileUtils {

	/** the last segment of the path, with its extension */
	public static String getFileNameFromFilePath(String path) {
		// Without '/', lastIndexOf gives -1 and the whole path is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** the {@link FileHandler.FileType} code of the file's extension, 0x00 if unknown */
	public static int getFileTypeFromFile(String path) {
		String name = getFileNameFromFilePath(path);
		// Uses the text after the last dot, e.g. "a.tar.gz" gives "gz". No dot gives "". The
		// extension is lower-cased before comparing.
		String extension = name.indexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
		for (FileHandler.FileType type : FileHandler.FileType.values()) {
			if (type.getType().equals(extension.toLowerCase()))
				return type.getCode();
		}
		return FileHandler.FileType.Unknown.getCode();
	}
}
