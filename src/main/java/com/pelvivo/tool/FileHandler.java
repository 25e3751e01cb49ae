/*
 * Reads and overwrites whole text files as UTF-8. On reading, a missing path, a directory or any
 * read error all give an empty string, so callers cannot tell these cases from an empty file.
 */
package com.pelvivo.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 读写文本文件（登录配置 config.dat 等）。
 */
public class FileHandler {

	/** 读取文件的全部文字；文件不存在或不可读时返回空串。 */
	public String readBinaryFile(String absolutePath) {
		File f = new File(absolutePath);
		if (!f.isFile()) {
			return "";
		}
		try (FileInputStream in = new FileInputStream(f)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/** 以 content 覆盖文件 f。 */
	public void writeBitDataToFile(String content, File f) throws IOException {
		// The false flag truncates the file, so old content is replaced and not appended to; a
		// write failure propagates as IOException.
		try (FileOutputStream out = new FileOutputStream(f, false)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}
}
