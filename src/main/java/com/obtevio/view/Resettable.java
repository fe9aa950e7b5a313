/*
 * Implemented by screens whose command guard unlock resets.
 */
package com.obtevio.view;

public abstract interface Resettable
{
  public abstract void unlock();
}
