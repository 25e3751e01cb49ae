/*
 * Filters entries for a file browser. Hidden files are dropped, directories pass only if they list
 * at least one entry and are not DCIM on external storage, and files pass on a lowercase jpg, png
 * or bmp ending.
 */
package com.pelvivo.tool;

import java.io.File;
import java.io.FileFilter;

import android.os.Environment;

/**
 * 文件浏览只显示非空目录(相机目录除外)和 jpg、png、bmp 图片，与 OpenFileResource 分页显示的条件相同。
 */
public class MyFileFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		if (file.isHidden()) {
			return false;
		}
		if (file.isDirectory()) {
			String[] children = file.list();
			return children != null && children.length > 0
					&& !file.getPath().equals(Environment.getExternalStorageDirectory() + "/DCIM");
		}
		return file.getName().matches("^.*?\\.(jpg|png|bmp)$");
	}
}
