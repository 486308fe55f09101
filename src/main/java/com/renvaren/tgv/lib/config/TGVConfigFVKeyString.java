/*
 * Lists the view configuration keys as enum constants. TGVConfig's setInt and setString pass a
 * key's toString() to the native engine, and for these constants that is the constant's own name,
 * so each name as written here is the key string the engine receives.
 */
package com.renvaren.tgv.lib.config;

/**
* TGVConfigFVKeyString contains an enumeration of the tgv FV configuration keys.
*/
public enum TGVConfigFVKeyString implements TGVConfigString {
	/**
	 * Renaming a constant, even changing its casing, changes the key string sent to native code.
	 */
	RendererRedrawMode,
	RendererCostLimit,
	FV_ZoomLimitMin,
	FV_ZoomLimitMax,
	FV_zoomInAmount,
	FV_zoomOutAmount,
	FV_zoomInRepeatAmount,
	FV_zoomOutRepeatAmount,
	FV_InitialZoom,
	FV_powerZoomInAmount,
	FV_powerZoomOutAmount,
	FV_powerZoomInRepeatAmount,
	FV_powerZoomOutRepeatAmount,
	FV_panUpAmount,
	FV_panDownAmount,
	FV_panLeftAmount,
	FV_panRightAmount,
	FV_panUpRepeatAmount,
	FV_panDownRepeatAmount,
	FV_panLeftRepeatAmount,
	FV_panRightRepeatAmount,
	FV_panToPageEnable,
	FV_panToPageLeftRight,
	FV_panBorderWidth,
	FV_pageFitDefault,
	FV_applyFitOnPageChange,
	DispmanPageBufferSize,
	FV_panIterations,
	FV_powerZoomPanIterations,
	FV_zoomIterations,
	FV_powerZoomIterations,
	FV_zoomAfterResize,
	FV_zoomNotify,
	FV_textEdgeTuningAdjustEnable,
	FV_textEdgeTuningIntensity,
	FV_textEdgeTuningBrightness,
	FV_textEdgeTuningContrast,
	FV_singlePageLoad,
	DynamicSubsampling,
	FV_StaticSubsampleThresholdOverride,
	FV_bgColour,
	EnableImages,
	FitSmallImages,
	FV_panVertMin,
	FV_panVertMax,
	FV_alwaysCentreSearchResult,
	FV_blockScreenUpdatesOnStartup,
	FV_panLimitsReporting,
	FV_panFocusObjsOnscreen,
	FV_outputFocusInfoAfterKeyRelease,
	EditCursorMode,
	FV_leftAlignLargeDocs;

	/**
	 * Returns 0 for every constant; TGVConfig sends keys to native code by name, not by this
	 * number.
	 */
	public final int toInt() { return 0; }

}
