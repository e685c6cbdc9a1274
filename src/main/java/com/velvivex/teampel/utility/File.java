/*
 * Picks a drawable icon for a file from the end of its name. A table of extensions paired with
 * icons is built on each call and scanned in order. The first entry whose extension equals the
 * name's last characters, compared in lower case, gives the icon. Names with no match get the
 * unknown-file icon.
 */
package com.velvivex.teampel.utility;

import com.velvivex.teampel.R;

public class File {
	
	public static int getFileIcon(String filename)
	{
		// A method-local pairing of an extension with its icon resource id.
		class FileIconRes
		{
			public FileIconRes(String _ext, int _iconRes)
			{
				ext = _ext;
				iconRes = _iconRes;
			}
			String ext;
			int iconRes;
		};
		// Entries are checked top to bottom, so an earlier entry wins if two would match.
		FileIconRes fileIcons[] =
		{
				new FileIconRes(".ra"	, R.drawable.file_audio),
				new FileIconRes(".rax"	, R.drawable.file_audio),
				new FileIconRes(".rm"	, R.drawable.file_audio),
				new FileIconRes(".rmvb"	, R.drawable.file_audio),
				new FileIconRes(".mp3"	, R.drawable.file_audio),
				new FileIconRes(".rmx"	, R.drawable.file_audio),
				new FileIconRes(".rmj"	, R.drawable.file_audio),
				new FileIconRes(".rms"	, R.drawable.file_audio),
				new FileIconRes(".wav"	, R.drawable.file_audio),
				new FileIconRes(".au"	, R.drawable.file_audio),
				new FileIconRes(".aiff"	, R.drawable.file_audio),
				new FileIconRes(".wma"	, R.drawable.file_audio),
				new FileIconRes(".acp"	, R.drawable.file_audio),
				new FileIconRes(".m4a"	, R.drawable.file_audio),
				new FileIconRes(".m4p"	, R.drawable.file_audio),
				new FileIconRes(".url"	, R.drawable.file_audio),
				new FileIconRes(".lnk"	, R.drawable.file_audio),
				
				new FileIconRes(".avi"	, R.drawable.file_video),
				new FileIconRes(".mpeg"	, R.drawable.file_video),
				new FileIconRes(".mov"	, R.drawable.file_video),
								
				new FileIconRes(".jpg"	, R.drawable.file_pic),
				new FileIconRes(".jpeg"	, R.drawable.file_pic),
				new FileIconRes(".gif"	, R.drawable.file_pic),
				new FileIconRes(".png"	, R.drawable.file_pic),
				new FileIconRes(".bmp"	, R.drawable.file_pic),
				
				new FileIconRes(".pdf"	, R.drawable.file_pdf),
				
				new FileIconRes(".ppt"	, R.drawable.file_powerpoint),
				new FileIconRes(".pptx"	, R.drawable.file_powerpoint),
				
				new FileIconRes(".xls"	, R.drawable.file_excel),
				new FileIconRes(".xlsx"	, R.drawable.file_excel),
				
				new FileIconRes(".doc"	, R.drawable.file_word),
				new FileIconRes(".docx"	, R.drawable.file_word),
				
				new FileIconRes(".zip"	, R.drawable.file_package),
				new FileIconRes(".rar"	, R.drawable.file_package),

				new FileIconRes(".txt"	, R.drawable.file_txt),
				
				new FileIconRes(".apk"	, R.drawable.file_install),
		};
		
		for(int i = 0; i < fileIcons.length; i++)
		{			
			// A name shorter than an extension can never match it, so an empty name falls through
			// to the unknown icon.
			int extLength = fileIcons[i].ext.length(); 
			// The tail taken is exactly as long as the extension, so contains acts as an equality
			// test. For example, "Report.PDF" has the 4-character tail ".PDF", which lowercases to
			// ".pdf" and gives the PDF icon. A null filename throws here.
			if(filename.length() >= extLength &&
			   filename.substring(filename.length() - extLength).toLowerCase().contains(fileIcons[i].ext))
			{
				return fileIcons[i].iconRes;
			}
		}		

		return R.drawable.file_unknown;
	}	
}
