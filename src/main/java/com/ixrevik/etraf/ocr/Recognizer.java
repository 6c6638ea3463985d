/*
 * Contract for filling a VehicleInfo from a license image file and reporting success.
 */
package com.ixrevik.etraf.ocr;

import com.ixrevik.etraf.billing.VehicleInfo;

import java.io.File;

public interface Recognizer {
	boolean recognize(File file, VehicleInfo info);
}
