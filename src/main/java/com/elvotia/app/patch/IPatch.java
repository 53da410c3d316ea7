/*
 * Contract for a one-time maintenance step with an id and a done flag.
 */
package com.elvotia.app.patch;

import com.elvotia.app.util.PSException;

public interface IPatch {
    void main() throws PSException;
    String getId();
    boolean isDone();
    void setDone(boolean value);
}
