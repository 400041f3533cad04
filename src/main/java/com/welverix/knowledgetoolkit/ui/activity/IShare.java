/*
 * Reads and sets a boolean share flag on an implementing object.
 */
package com.welverix.knowledgetoolkit.ui.activity;

public interface IShare {
    public boolean isShare();
    public void setShare(boolean share);
}
