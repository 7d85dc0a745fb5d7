/*
 * The two interface languages, each mapped to its two-letter code, for example GALICIAN to "gl".
 */
package eu.ixroto.buscoruna.model;

public enum Language {
  SPANISH("es"),
  GALICIAN("gl");

  private final String code;

  Language(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
