package com.baidu.appx.model;

/**
 * What a click needs to know of an ad.
 */
public interface AdBase {
	String getClickUrl();

	String getDownloadName();

	int getClickType();
}
