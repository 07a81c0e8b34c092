package com.norvirel.mobilesdk.detect;

/**
 * Describes a custom layout shown in place of the default "Align and Tap" text in manual card detection.
 * The layout referenced by its layout id is inflated by the SDK; a descriptor without a layout id is rejected.
 */
public class AlignAndTapDescriptor extends HoldSteadyDescriptor {};
