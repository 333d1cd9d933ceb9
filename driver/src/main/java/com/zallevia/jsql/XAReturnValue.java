/*
 * Pairs an int status with a byte array; package-private, with fields only.
 */
package com.zallevia.jsql;

class XAReturnValue
{
  int nStatus;
  byte[] bData;
}
