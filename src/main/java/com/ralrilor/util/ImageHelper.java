/*
 * Lists image folders and files from the file system. getImageBuckets makes one bucket per child
 * folder, filling each through getImageItems, and skips folders that getImageItems flags as empty
 * through the shared isEmpty field. getDetailImageItems picks files whose name, minus its last six
 * characters, equals a given key. Each call replaces the list it returns, so earlier results held
 * by callers are not changed.
 */
package com.ralrilor.util;

import com.ralrilor.bean.ImageBucket;
import com.ralrilor.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageHelper {
	public ArrayList<String> imagePathList;
	public List<ImageItem> imageItemList;
	/**
	 * Written by each listing call and read by getImageBuckets right after getImageItems returns.
	 * Calls must stay in that order for the flag to match the folder just listed.
	 */
	public boolean isEmpty = false;

	public List<ImageBucket> imageBucketList = new ArrayList<ImageBucket>();

	/**
	 * Returns null when the path does not exist or has no entries, and otherwise the new bucket
	 * list.
	 */
	public List<ImageBucket> getImageBuckets(String Path) {
		File file = new File(Path);
		imageBucketList = new ArrayList<ImageBucket>();
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files != null && files.length != 0) {
				// Walks listFiles from the end, so buckets come out in the reverse of the order
				// listFiles returns.
				for (int index = files.length - 1; index >= 0; index--) {
					File tempFile = files[index];
					ImageBucket item = new ImageBucket();
					item.imageList = getImageItems(tempFile.getAbsolutePath());

					item.bucketName = tempFile.getName();

					// A child that is a plain file lists as null and sets isEmpty to true, so only
					// non-empty folders become buckets.
					if (!isEmpty)
						imageBucketList.add(item);
				}
				return imageBucketList;
			}

		}

		return null;
	}

	/**
	 * Returns an empty list, never null, when the path is missing or nothing matches. It also sets
	 * isEmpty according to whether the folder had any entries.
	 */
	public ArrayList<String> getDetailImageItems(String Path, String timeDate) {
		imagePathList = null;
		imagePathList = new ArrayList<String>();
		try {
			File file = new File(Path);
			File[] files = file.listFiles();

			if (files != null) {
				if (files.length == 0) {
					isEmpty = true;
				} else {
					isEmpty = false;
				}

				for (int index = files.length - 1; index >= 0; index--) {
					File tempFile = files[index];
					String name = tempFile.getName();
					// Names shorter than six characters are skipped, because substring would
					// otherwise get a negative end index.
					if (name.length() < 6)
						continue;
					// Drops the last six characters: "abcdef.jpg" has length 10 and becomes
					// "abcd", which is compared with timeDate.
					name = name.substring(0, tempFile.getName().length() - 6);
					if (name.equals(timeDate))
						imagePathList.add(tempFile.getAbsolutePath());
				}
			} else {
				isEmpty = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return imagePathList;
	}

	/**
	 * Returns one ImageItem per entry, with the name as imageId and the absolute path. Entries
	 * come in reverse listFiles order, and the list is empty, not null, when the path cannot be
	 * listed.
	 */
	public List<ImageItem> getImageItems(String Path) {
		imageItemList = null;
		imageItemList = new ArrayList<ImageItem>();
		try {
			File file = new File(Path);
			File[] files = file.listFiles();

			if (files != null) {
				if (files.length == 0) {
					isEmpty = true;
				} else {
					isEmpty = false;
				}

				for (int index = files.length - 1; index >= 0; index--) {
					File tempFile = files[index];
					ImageItem item = new ImageItem();
					item.imageId = tempFile.getName();
					item.imagePath = tempFile.getAbsolutePath();
					imageItemList.add(item);
				}
			} else {
				isEmpty = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return imageItemList;
	}
}
