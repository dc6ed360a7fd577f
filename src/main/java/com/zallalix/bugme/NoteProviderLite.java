/*
 * Reuses NoteProvider unchanged under a second class name, adding no behavior of its own.
 */
package com.zallalix.bugme;

public class NoteProviderLite extends NoteProvider {

  public NoteProviderLite() {
    super();
  }
}
