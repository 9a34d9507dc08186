/*
 * Holds the two text values read from a USSD XML reply, an error code and a message, each null
 * until set.
 */
package com.selnevan.ello.ussd;

public final class UssdResponse
{
  private String errorCode;
  private String message;

  public final String getErrorCode()
  {
    return this.errorCode;
  }

  public final String getMessage()
  {
    return this.message;
  }

  public final void setErrorCode(String errorCode)
  {
    this.errorCode = errorCode;
  }

  public final void setMessage(String message)
  {
    this.message = message;
  }
}
