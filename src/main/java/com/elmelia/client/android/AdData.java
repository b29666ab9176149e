package com.elmelia.client.android;

/**
 * The ads that the ad server hands out.
 */
final class AdData {
  /**
   * A holder of the ad types only; never instantiated.
   */
  private AdData() {
  }

  /** A banner ad, its image stored as a file **/
  static final class Banner {
    String id;
    /** Name of the stored image, read with Utils.openFile **/
    String imageFile;
    String clickUrl;
    /** How long the banner is shown, in ms **/
    long displayTime;

    @Override
    public String toString() {
      return "Banner[id=" + id + ", imageFile=" + imageFile + ", clickUrl=" + clickUrl + ", displayTime=" + displayTime + "]";
    }
  }

  /** A video ad, played from its URL **/
  static final class Video {
    String id;
    String videoUrl;
    /**
     * May be null, because the server's answer may leave it out.
     */
    String clickUrl;
  }
}
