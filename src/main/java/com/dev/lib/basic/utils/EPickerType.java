/*
 * Lists image picking modes; identifyType maps a constant name to its mode and unmatched text to
 * NATIVE_PICKER.
 */
package com.dev.lib.basic.utils;

public enum EPickerType {
	CAMERA, CUSTOM_CAMERA, NATIVE_PICKER, BOTH;
	public static EPickerType identifyType(final String rawData) {
		EPickerType type = EPickerType.NATIVE_PICKER;
		try {
			type = EPickerType.valueOf(rawData);
		} catch (IllegalArgumentException e) {
			type = EPickerType.NATIVE_PICKER;
		}
		return type;
	}
}
