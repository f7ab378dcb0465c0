/*
 * Maps colour targets to integer colours, with an optional backup theme consulted when a key has
 * no value here.
 */
package com.pelvalix.entities;

import java.util.HashMap;

public class Theme extends HashMap<Color.Target, Integer> {

    private static final long serialVersionUID = -3639246081062047750L;

    private final Theme mBackupTheme;

    public Theme(int capacity) {
        super(capacity);
        mBackupTheme = null;
    }

    public Theme(Theme backupTheme) {
        mBackupTheme = backupTheme;
    }

    @Override
    public Integer get(Object key) {
        // A missing key or a null value falls through to the backup theme, and that theme may in
        // turn fall back to its own backup.
        Integer res = super.get(key);

        if (res == null && mBackupTheme != null) {
            res = mBackupTheme.get(key);
        }

        return res;
    }
}
