/*
 * Names three photo storage kinds, each with a lowercase path name; identifyType matches constant
 * names such as "QUEUE", not path names, and unmatched text yields DISPATCH.
 */
package com.dev.lib.basic.utils;

public enum EPhotoStorageType {
	DISPATCH("dispatch"), FIFTEEN("fifteen"), QUEUE("queue");
	private String pathName = null;

	private EPhotoStorageType(final String pathname) {
		this.pathName = pathname;
	}

	public String getPathName() {
		return this.pathName;
	}

	public static EPhotoStorageType identifyType(final String rawData) {
		EPhotoStorageType type = EPhotoStorageType.DISPATCH;
		try {
			type = EPhotoStorageType.valueOf(rawData);
		} catch (IllegalArgumentException e) {
			type = EPhotoStorageType.DISPATCH;
		}
		return type;
	}

}
