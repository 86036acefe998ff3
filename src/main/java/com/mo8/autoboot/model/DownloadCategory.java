/*
 * Groups download tasks under a named header for a sectioned list, where the category itself takes
 * the first row and its tasks follow.
 */
package com.mo8.autoboot.model;

import com.mo8.download.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class DownloadCategory {
	
	private String mCategoryName;
	private List<DownloadTask> mCategoryItem = new ArrayList<DownloadTask>();
	private boolean isDownloading ;
	
	
	
	public DownloadCategory(String categoryName ,boolean isDownloading){
		this.mCategoryName = categoryName;
		this.isDownloading = isDownloading ;
	}
	
	
	

	public String getmCategoryName() {
		return mCategoryName;
	}
	
	

	public boolean isDownloading() {
		return isDownloading;
	}


 
	public List<DownloadTask> getmCategoryItem() {
		return mCategoryItem;
	}



	public void addItem(DownloadTask downloadTask){
		this.mCategoryItem.add(downloadTask);
	}
	
	public void addItemFirst(DownloadTask downloadTask){
		this.mCategoryItem.add(0,downloadTask);
	}
	
	public void removeItem(DownloadTask downloadTask){
		mCategoryItem.remove(downloadTask);
	}
	
	
	public void clearAllItem(){
		this.mCategoryItem.clear();
	}
	public boolean contains(DownloadTask downloadTask){
		return mCategoryItem.contains(downloadTask); 
	}


	/**
	 * Position 0 returns this category as the header row, and position p returns task p - 1. With
	 * 3 tasks, positions run from 0 to 3 and getItem(2) gives the second task.
	 */
	public Object getItem(int position) {
		if(position ==0){
			return this;
		} else {
			return this.mCategoryItem.get(position -1) ;
		}
	
	}
	
	
	
	/**
	 * 获取本分类下面item的数量
	 */
	public int getItemCount(){
		return this.mCategoryItem.size();
	}
	/**
	 * 获取item和本身的数量的数量
	 */
	public int getAllCount(){
		// Adds one row for the header, so 3 tasks give 4 rows, which matches the positions getItem
		// accepts.
		return this.mCategoryItem.size() +1 ;

	}
}
