package br.com.ralratro.mbleitornf.barcode;

import java.io.Serializable;

/** A code read by the scanner, put in its result intent. */
public class MBLBarcodeData implements Serializable {

  public final String displayValue;
  public final String rawValue;
  public final int valueType;

  public MBLBarcodeData(String displayValue, String rawValue, int valueType) {
    this.displayValue = displayValue;
    this.rawValue = rawValue;
    this.valueType = valueType;
  }
}
