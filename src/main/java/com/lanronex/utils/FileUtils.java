/*
 * Works out where images are stored and maps image records to local file paths. Bitmaps are saved,
 * read, checked and deleted in an "/AndroidImage" folder. That folder sits on external storage
 * when it is mounted, otherwise in the app cache. The getPicUrl and portrait methods turn each
 * record's URL into a path under a fixed photo or portrait folder, creating the folder first. The
 * root paths are static and are filled in by the constructor, so an instance has to exist before
 * getStorageDirectory gives a cache-based path.
 */
package com.lanronex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.lanronex.entrys.Classmate;
import com.lanronex.entrys.Friend;
import com.lanronex.entrys.PhotoDetail;
import com.lanronex.entrys.Teacher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 获取SD卡以及手机内存路径，在其目录下创建文件夹，然后获取文件等的工具类
 * 
 */
public class FileUtils {
	/**
	 * Read once when the class loads, so a card mounted later at another path is not noticed.
	 */
	private static String mSdRootPath = Environment
			.getExternalStorageDirectory().getPath();
	/**
	 * Each constructor call overwrites this shared value, so the last Context given wins. Before
	 * any instance exists it is null, and the fallback path becomes "null/AndroidImage".
	 */
	private static String mDataRootPath = null;
	private static String mCacheDir;
	/**
	 * 保存Image的目录名
	 */
	private final static String FOLDER_NAME = "/AndroidImage";

	public FileUtils(Context context) {
		mDataRootPath = context.getCacheDir().getPath();
		// Set only by the first instance, while later instances keep that first cache folder.
		if (mCacheDir == null) {
			mCacheDir = getDiskCacheDir(context, "photo").getAbsolutePath();
		}
	}

	/**
	 * 获取储存Image的目录
	 * 
	 * @return
	 */
	private String getStorageDirectory() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED) ? mSdRootPath + FOLDER_NAME
				: mDataRootPath + FOLDER_NAME;
	}

	/**
	 * 保存Image的方法，有sd卡存储到sd卡上，没有就存储到手机内存上
	 * 
	 * @param bitmap
	 * @param fileName
	 * @throws IOException
	 */
	public void savaBitmap(String fileName, Bitmap bitmap) throws IOException {
		if (bitmap == null) {
			return;
		}
		String path = getStorageDirectory();
		File folderFile = new File(path);
		if (!folderFile.exists()) {
			// mkdir makes only the last folder level, so saving fails if the parent folder is
			// missing.
			folderFile.mkdir();
		}
		File file = new File(path + File.separator + fileName);
		// If the file already exists this does nothing, and the stream below then overwrites its
		// contents.
		file.createNewFile();
		FileOutputStream fos = new FileOutputStream(file);
		// Always written as JPEG at quality 100, whatever extension fileName has.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		fos.flush();
		fos.close();
	}

	/**
	 * 从手机上获取Image
	 * 
	 * @param fileName
	 * @return
	 */
	public Bitmap getBitmap(String fileName) {

		// BitmapFactory returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(getStorageDirectory() + File.separator
				+ fileName);
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param fileName
	 * @return
	 */
	public boolean isFileExists(String fileName) {
		return new File(getStorageDirectory() + File.separator + fileName)
				.exists();
	}

	/**
	 * 获取文件大小
	 * 
	 * @param fileName
	 * @return
	 */
	public long getFileSize(String fileName) {
		// File.length gives 0 for a missing file, the same as for an empty one.
		return new File(getStorageDirectory() + File.separator + fileName)
				.length();
	}

	/**
	 * 删除SD卡上的文件夹
	 * 
	 */
	public void deleteFile() {
		File dirFile = new File(getStorageDirectory());
		if (!dirFile.exists()) {
			return;
		}
		if (dirFile.isDirectory()) {
			// Only direct children are deleted. A non-empty subfolder stays, and then the folder
			// delete below returns false and leaves the folder in place.
			String[] children = dirFile.list();
			for (int i = 0; i < children.length; i++) {
				new File(dirFile, children[i]).delete();
			}
		}

		dirFile.delete();
	}

	/****
	 * 获取加载PhotoGalleryList的内容
	 * 
	 * @param photos
	 *            数据集
	 * @return 需要加载网络图的urls
	 */
	public String[] getPicNetUrl(ArrayList<PhotoDetail> photos) {
		String[] picUrl = new String[photos.size()];

		for (int i = 0; i < picUrl.length; i++) {
			picUrl[i] = photos.get(i).getPhotourl().trim();

		}
		return picUrl;
	}

	/**
	 * 获取加载PhotoGalleryList需要填充的本地URL
	 * 
	 * @param photos
	 *            数据集
	 * @return 本地url
	 */
	public String[] getPicUrl(ArrayList<PhotoDetail> photos) {
		return getPicUrl(photos, null);
	}

	/**
	 * 获取加载PhotoGalleryList需要填充的本地URL
	 * 
	 * @param photos
	 *            数据集
	 * @param albumname
	 *            相册名称
	 * @return 本地url
	 */
	public String[] getPicUrl(ArrayList<PhotoDetail> photos, String albumname) {
		String[] picUrl = new String[photos.size()];
		// The album name is joined with no separator, so album "trip" gives the folder
		// "mnt/sdcard/lebaobei/img/phototrip".
		File path = new File("mnt/sdcard/lebaobei/img/photo"
				+ (albumname == null ? "" : albumname));
		if (!path.exists()) {

			path.mkdirs();
		}
		for (int i = 0; i < picUrl.length; i++) {
			// For a URL ending "a/b/照片12.jpg" the text after the last "/" is "照片12.jpg", and
			// removing "照片" leaves "12.jpg". That name is then resolved inside the folder to an
			// absolute path.
			picUrl[i] = photos.get(i)
					.getPhotourl()
					.substring(
							photos.get(i).getPhotourl().lastIndexOf("/") + 1)
					.replace("照片", "");
			File pfile = new File(path, picUrl[i]);
			picUrl[i] = pfile.getAbsolutePath();
		}
		return picUrl;
	}

	/**
	 * 获取Teacher的头像本地地址
	 * 
	 * @param photos
	 *            获取到的数据集
	 * @return
	 */
	public String[] getTecLocPicUrl(ArrayList<Teacher> photos) {
		String[] picUrl = new String[photos.size()];
		// Only the file name after the last "/" is kept, so two portraits with the same name on
		// different servers map to the same local file.
		File path = new File("mnt/sdcard/lebaobei/img/portrait");
		if (!path.exists()) {

			path.mkdirs();
		}
		for (int i = 0; i < picUrl.length; i++) {
			picUrl[i] = photos.get(i).getImageurl()
					.substring(photos.get(i).getImageurl().lastIndexOf("/") + 1);
			File pfile = new File(path, picUrl[i]);
			picUrl[i] = pfile.getAbsolutePath();
		}
		return picUrl;
	}

	/**
	 * 获取Calss的头像本地地址
	 * 
	 * @param photos
	 *            获取到的数据集
	 * @return
	 */
	public String[] getClaLocPicUrl(ArrayList<Classmate> photos) {
		String[] picUrl = new String[photos.size()];
		File path = new File("mnt/sdcard/lebaobei/img/portrait");
		if (!path.exists()) {

			path.mkdirs();
		}
		for (int i = 0; i < picUrl.length; i++) {
			picUrl[i] = photos.get(i).getImageurl()
					.substring(photos.get(i).getImageurl().lastIndexOf("/") + 1);
			File pfile = new File(path, picUrl[i]);
			picUrl[i] = pfile.getAbsolutePath();
		}
		return picUrl;
	}

	/**
	 * 获取Friend的头像本地地址
	 * 
	 * @param photos
	 *            获取到的数据集
	 * @return
	 */
	public String[] getFriLocPicUrl(ArrayList<Friend> photos) {
		String[] picUrl = new String[photos.size()];
		File path = new File("mnt/sdcard/lebaobei/img/portrait");
		if (!path.exists()) {

			path.mkdirs();
		}
		for (int i = 0; i < picUrl.length; i++) {
			picUrl[i] = photos.get(i).getImageurl()
					.substring(photos.get(i).getImageurl().lastIndexOf("/") + 1);
			File pfile = new File(path, picUrl[i]);
			picUrl[i] = pfile.getAbsolutePath();

		}
		return picUrl;
	}

	public File getDiskCacheDir(Context context, String uniqueName) {
		String cachePath;
		// External cache is used when storage is mounted or not removable, otherwise the internal
		// cache is used. The name is added under that cache.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) {
			cachePath = context.getExternalCacheDir().getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		return new File(cachePath + File.separator + uniqueName);
	}

}
