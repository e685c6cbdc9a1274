/*
 * Picks a drawable resource for a file name by its extension. The lower-cased tail of the name is
 * checked against a fixed table in order, and the first match wins; with no match the unknown-file
 * icon is returned.
 */
package com.velvivex.teampel.utility;

import com.velvivex.teampel.R;

public class ZFile {
	public static int getFileIcon(String fileName)
    {
		// Returned when no table entry matches, including names shorter than every extension, such
		// as "ab".
		int iconRes = R.drawable.file_unknown;
		class FileIconRes {
			String ext;
			int iconRes;
			
			public FileIconRes(String _ext, int _iconRes) {
				ext = _ext;
				iconRes = _iconRes;
			}
		}
		
		// The table is rebuilt on every call. Its order matters only when two entries could match
		// the same tail, and entries of different lengths compare against different tails.
		FileIconRes fileIcons[] = {
			new FileIconRes(".ra", R.drawable.file_audio),
			new FileIconRes(".rax", R.drawable.file_audio),
			new FileIconRes(".rm", R.drawable.file_audio),
			new FileIconRes(".rmvb", R.drawable.file_audio),
			new FileIconRes(".mp3", R.drawable.file_audio),
			new FileIconRes(".rmx", R.drawable.file_audio),
			new FileIconRes(".rmj", R.drawable.file_audio),
			new FileIconRes(".rms", R.drawable.file_audio),
			new FileIconRes(".wav", R.drawable.file_audio),
			new FileIconRes(".au", R.drawable.file_audio),
			new FileIconRes(".aiff", R.drawable.file_audio),
			new FileIconRes(".wma", R.drawable.file_audio),
			new FileIconRes(".acp", R.drawable.file_audio),
			new FileIconRes(".m4a", R.drawable.file_audio),
			new FileIconRes(".m4p", R.drawable.file_audio),
			new FileIconRes(".url", R.drawable.file_audio),
			new FileIconRes(".lnk", R.drawable.file_audio),
			new FileIconRes(".avi", R.drawable.file_video),
			new FileIconRes(".mpeg", R.drawable.file_video),
			new FileIconRes(".mov", R.drawable.file_video),
			new FileIconRes(".jpg", R.drawable.file_pic),
			new FileIconRes(".jpeg", R.drawable.file_pic),
			new FileIconRes(".gif", R.drawable.file_pic),
			new FileIconRes(".png", R.drawable.file_pic),
			new FileIconRes(".bmp", R.drawable.file_pic),
			new FileIconRes(".pdf", R.drawable.file_pdf),
			new FileIconRes(".ppt", R.drawable.file_powerpoint),
			new FileIconRes(".pptx", R.drawable.file_powerpoint),
			new FileIconRes(".xls", R.drawable.file_excel),
			new FileIconRes(".xlsx", R.drawable.file_excel),
			new FileIconRes(".doc", R.drawable.file_word),
			new FileIconRes(".docx", R.drawable.file_word),
			new FileIconRes(".zip", R.drawable.file_package),
			new FileIconRes(".rar", R.drawable.file_package),
			new FileIconRes(".txt", R.drawable.file_txt),
			new FileIconRes(".apk", R.drawable.file_install),
		};
		
		for (int i = 0; i < fileIcons.length; ++i) {
			final int extLength = fileIcons[i].ext.length();
			// Names shorter than the extension are skipped, so substring never gets a negative
			// start.
			if (fileName.length() >= extLength) {
				// Only the last extLength characters are taken and lower-cased, so the match
				// ignores case: "Report.PDF" has length 10, ".pdf" has length 4, substring(6)
				// gives ".PDF", which becomes ".pdf" and matches.
				final String ext = fileName.substring(
						fileName.length() - extLength).toLowerCase();
				
				// Both strings have the same length, so contains is true only when they are equal.
				// "movie.rmvb" fails ".rm" (tail "mvb") and matches ".rmvb".
				if (ext.contains(fileIcons[i].ext)) {
					iconRes = fileIcons[i].iconRes;
					break;
				}
			}
		}
		
    	return iconRes;
    }
}
