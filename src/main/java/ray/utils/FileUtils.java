package ray.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files under the external storage ("SD") root. Paths given here are relative to that root.
 */
public class FileUtils {
	private String SDPATH;

	public FileUtils() {
		// The File's string form has no trailing separator, so one is added here. Every path below
		// is joined to this by plain concatenation.
		SDPATH = Environment.getExternalStorageDirectory() + "/";
	}

	public boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

	/**
	 * 将InputStream里的数据写入到SD卡的path目录下的fileName文件中
	 * 
	 * @return the written file, or null when writing fails
	 */
	public File write2SDFromInput(String path, String fileName, InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			// path must end with a separator; the folder is created when missing.
			new File(SDPATH + path).mkdirs();
			file = new File(SDPATH + path + fileName);
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];
			int count;
			while ((count = input.read(buffer)) != -1) {
				// Write only count bytes, because the last read can fill the buffer only in part.
				output.write(buffer, 0, count);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, even mid-copy, gives null, but bytes already written stay in the file.
			file = null;
		} finally {
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
