package com.baidu.appx.util;

public class DisplayHelper {
	public static final HostConfig hostConfig = HostConfig.instance;
}
