/*
 * Single-method callback run on a filter click, receiving a boolean flag.
 */
package com.pelvalix.utils;

public interface OnClickFilter
{
    public void onClick(boolean _hideDate);
}
