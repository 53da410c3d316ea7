package com.elvotia.app.patch;

/**
 * Holds the done flag of a patch. The id is the patch's class name: distinct per patch and stable
 * as long as the class keeps its name (the build does not obfuscate).
 */
public abstract class APatch implements IPatch {
    protected boolean done = false;

    @Override
    public String getId() {
        return getClass().getName();
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public void setDone(boolean value) {
        done = value;
    }
}
