package com.velvivex.teampel.project;

import com.velvivex.teampel.imageview.GUIImageWrapper;

import java.util.ArrayList;

/**
 * Keeps at most 20 native images alive by holding one added reference to each, releasing the
 * oldest first.
 */
public class ProjectFileThumbnailCache
{
	private ArrayList<Long>	m_images;
	public ProjectFileThumbnailCache()
	{
		m_images = new ArrayList<Long>();
	}

	public void AddThumbnail(long nativeGUIImage)
	{
		//skip images that are already cached
		for(int i=0; i<m_images.size(); i++)
		{
			long tmp = m_images.get(i);
			if(tmp == nativeGUIImage)
				return;
		}

		//add the new image, releasing the oldest one first if the cache is full
		if(m_images.size() >= 20)
		{
			long toRemove = m_images.get(0);
			GUIImageWrapper.releaseGUIImageData(toRemove);
			GUIImageWrapper.releaseGUIImage(toRemove);
			// toRemove boxes to Long, so this removes by value, not index. Duplicates are never
			// stored, so the first entry goes.
			m_images.remove(toRemove);
		}
		GUIImageWrapper.addrefGUIImage(nativeGUIImage);
		m_images.add(m_images.size(), nativeGUIImage);
	}

	public void Clear()
	{
		for(int i=0; i<m_images.size(); i++)
		{
			long tmp = m_images.get(i);
			GUIImageWrapper.releaseGUIImageData(tmp);
			GUIImageWrapper.releaseGUIImage(tmp);
		}
		m_images.clear();
	}
}
