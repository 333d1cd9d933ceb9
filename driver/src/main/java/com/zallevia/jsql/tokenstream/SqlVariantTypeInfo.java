/*
 * Parses a sql_variant type header: a type byte, a property byte, then properties whose layout
 * depends on both. offset counts the header bytes consumed, so getOffset tells how far the header
 * reaches.
 */
package com.zallevia.jsql.tokenstream;

public class SqlVariantTypeInfo extends TypeInfo {
  
  /**
   * The starting value of 2 covers the type byte and the property byte, which are always read.
   */
  private int offset = 2; // type(1) + propByte(1)
  
  public SqlVariantTypeInfo(TdsByteBuffer byteBuffer) {
    this.type = byteBuffer.readByte() & 0xFF;
    // With a property value of 2, only types 0xA5/0xAD or 0x6C/0x6A read anything. For any other
    // type no bytes are read and offset stays unchanged.
    switch (byteBuffer.readByte()) {
      case 0: break;
      case 1:
        this.scale = byteBuffer.readByte();
        this.offset++;
        break;
      case 2:
        if ((this.type == 0xA5) || (this.type == 0xAD)) {
          this.length = byteBuffer.readUShortLE();
          this.offset += 2;
        } else if ((this.type == 0x6C) || (this.type == 0x6A)) {
          this.precision = byteBuffer.readByte();
          // Precision maps to a storage length: for example, precision 15 falls in 10..19 and
          // gives length 8. A precision outside 1..38 leaves length untouched.
          if (1 <= this.precision && this.precision <= 9) {
              this.length = 4;
          } else if (10 <= this.precision && this.precision <= 19) {
            this.length = 8;
          } else if (20 <= this.precision && this.precision <= 28) {
            this.length = 12;
          } else if (29 <= this.precision && this.precision <= 38) {
            this.length = 16;
          }
          this.scale = byteBuffer.readByte();
          this.offset += 2;
        }
        break;
      case 7:
        // Reads a 5-byte collation, then a 2-byte length, so offset reaches 2 + 7 = 9.
        this.collation = byteBuffer.read(5);
        this.length = byteBuffer.readUShortLE();
        this.offset += 5 + 2;
        break;
      default:
        break;
    }
  }
  
  public int getOffset() {
    return this.offset;
  }
  
}
