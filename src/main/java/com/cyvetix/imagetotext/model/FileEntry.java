package com.cyvetix.imagetotext.model;

/**
 * One entry of FileUtils' file lists: a file (name, extension, size, date, directory) or, with
 * header set, the folder header that starts a directory's group.
 */
public class FileEntry {

	private String directory;
	private String date;
	private String name;
	private String extension;
	private String size;
	private boolean header;

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public boolean isHeader() {
		return header;
	}

	public void setHeader(boolean header) {
		this.header = header;
	}
}
