/*
 * Notified, with no arguments, after the shared filter has been updated.
 */
package com.pelvalix.utils;

public interface FilterManagerCallback
{
    public void refreshFilter();
}
