/*
 * Scans a folder whose subfolders are treated as buckets, collects each bucket's non-PNG files as
 * video items, and extracts a thumbnail frame from a video file. getVideoBuckets calls
 * getVideoItems for each entry and then reads the isEmpty field that call just set. The two must
 * therefore run in that order on one thread. The public list fields are replaced with new lists on
 * each call instead of being cleared.
 */
package com.ralrilor.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.ralrilor.bean.VideoBucket;
import com.ralrilor.bean.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoHelper {
	public List<VideoBucket> videoBucketList;
	public List<VideoItem> videoItemList;
	public boolean isEmpty = false;

	public VideoHelper() {
		videoBucketList = new ArrayList<VideoBucket>();
	}

	public List<VideoBucket> getVideoBuckets(String Path) {
		File file = new File(Path);
		// Returns null when the path is missing or lists no entries; otherwise it returns the
		// bucket list, which may still be empty.
		List<VideoBucket> tempList = null;
		videoBucketList = new ArrayList<VideoBucket>();
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files != null && files.length != 0) {
				for (int i = files.length - 1; i >= 0; i--) {
					File temp = files[i];
					VideoBucket item = new VideoBucket();
					item.videoList = getVideoItems(temp.getAbsolutePath());
					item.bucketName = temp.getName();
					// Entries whose listing is null or empty, such as plain files, are skipped. A
					// folder that holds only PNG files is still kept, with an empty video list.
					if(!isEmpty)videoBucketList.add(item);
				}
				tempList = videoBucketList;
			}
		}
		return tempList;
	}

	public List<VideoItem> getVideoItems(String bucketPath) {
		videoItemList = null;
		videoItemList = new ArrayList<VideoItem>();
		try {
			File file = new File(bucketPath);
			File[] files = file.listFiles();
			if (files != null) {
				if (files.length == 0)
					isEmpty = true;
				else
					isEmpty = false;
				for (int i = files.length - 1; i >= 0; i--) {
					File temp = files[i];
					// Matches ".png" anywhere in the name, so clip.png.mp4 is skipped too.
					if (temp.getName().contains(".png")) continue;
					VideoItem item = new VideoItem();
					item.videoName = temp.getName();
					item.videoPath = temp.getAbsolutePath();
					videoItemList.add(item);
				}
			} else {
				isEmpty = true;
			}
		} catch (Exception e) {
			// Any exception is printed, and the items gathered so far are returned.
			e.printStackTrace();
		}
		return videoItemList;
	}
	
	public Bitmap getVideoThumbnail(String filePath)
    {
        Bitmap res = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(filePath);
            res = retriever.getFrameAtTime();
        }
        catch(IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }
        catch(RuntimeException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                // Released in finally, so the retriever is freed whether a frame was read or
                // setDataSource failed; a failure leaves the result null.
                retriever.release();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return res;
    }
}
