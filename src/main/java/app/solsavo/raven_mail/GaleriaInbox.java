/*
 * Holds a single image from put until the first take, which returns it and empties the slot, so a
 * second take gives null.
 */
package app.solsavo.raven_mail;

/** Última imagen que compartió la galería, hasta que MainActivity la toma (una vez). */
public final class GaleriaInbox {
  public static final GaleriaInbox INSTANCE = new GaleriaInbox();

  private byte[] image;

  private GaleriaInbox() {
  }

  public void put(byte[] bytes) {
    this.image = bytes;
  }

  public byte[] take() {
    byte[] bytes = this.image;
    this.image = null;
    return bytes;
  }
}
