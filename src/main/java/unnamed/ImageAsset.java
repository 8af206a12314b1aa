package unnamed;

import javax.microedition.lcdui.Image;

// 이미지 데이터를 담는 객체
public final class ImageAsset {

  /**
   * Decoded lazily by getImage; the first constructor's payload, the second constructor's raw
   * bytes.
   */
  private byte[] imageBytes; // 이미지 바이트 데이터

  private Image image; // 디코딩된 이미지 객체

  public String label; // 라벨

  public byte[] data; // 바이트 데이터

  /**
   * Only payload and label are kept; the other arguments are ignored.
   */
  public ImageAsset(String url, String encModel, String rawType, byte[] payload,
      String label) {
    this.data = payload;
    this.imageBytes = payload;
    this.label = label;
  }

  public ImageAsset(int bandId, byte[] raw, int dataFormat, int clusterId) {
    this.imageBytes = raw;
  }

  // 이미지를 처음 요청할 때 디코딩한다.
  public final Image getImage() {
    // Decodes once and reuses the cached Image on later calls.
    if (image == null) {
      image = Image.createImage(imageBytes, 0, imageBytes.length);
    }
    return image;
  }

}
