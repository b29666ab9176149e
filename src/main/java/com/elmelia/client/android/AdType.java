package com.elmelia.client.android;

/**
 * The video ad slots: before the application's content, or inside it.
 */
enum AdType {
  /**
   * Each slot carries its VDO.AD_TYPE_ constant, and VDOActivity maps that constant back to the
   * slot.
   */
  preapp(VDO.AD_TYPE_PRE_APP_VIDEO), inapp(VDO.AD_TYPE_IN_APP_VIDEO);

  /** The VDO.AD_TYPE_ constant reported to the listener **/
  final int vdoType;

  AdType(int vdoType) {
    this.vdoType = vdoType;
  }
}
