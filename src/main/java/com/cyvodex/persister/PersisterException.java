package com.cyvodex.persister;

/**
 * This is a generic persister exception class used to wrap most exceptions.
 */

@SuppressWarnings("serial")
public class PersisterException extends RuntimeException {

  public PersisterException (Throwable e) {
    super(e);
    // Copies the cause's stack trace so the wrapper points where the failure happened.
    setStackTrace(e.getStackTrace());
  }

  public PersisterException (Throwable e, String msg) {
    super(msg, e);
    setStackTrace(e.getStackTrace());
  }

  public PersisterException (String msg) {
    super(msg);
  }
}
