package com.pelvivo.tool;

import java.io.File;
import java.io.FileFilter;

/**
 * 文件浏览只显示非空目录和 jpg、png、bmp 图片。
 */
public class MyFileFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		if (file.isDirectory()) {
			String[] children = file.list();
			return children != null && children.length > 0;
		}
		return file.getName().toLowerCase().matches("^.*?\\.(jpg|png|bmp)$");
	}
}
