package com.elvodor.l4d2;

import java.util.Locale;

/** Pure decisions for graphics-profile application. */
public final class ProfilePolicy {
    public static final int AUTO = 0;
    public static final int ADRENO = 1;
    public static final int MALI = 2;

    public static boolean isMali(int profile, String renderer) {
        if (profile == MALI) return true;
        if (profile == ADRENO) return false;

        // A null renderer counts as empty, so AUTO with no renderer is not Mali.
        String lower = renderer == null ? "" : renderer.toLowerCase(Locale.ROOT);

        return lower.contains("mali") || lower.contains("immortalis");
    }

    /**
     * Plan the change to the dynamic-rendering key. With Mali it is forced to "false"
     * and the prior value is kept as backup (an existing backup is kept as is);
     * otherwise a forced "false" is restored from the backup.
     */
    public static Change plan(boolean mali, boolean backupPresent, String backupValue, String currentValue) {
        if (mali) {
            // Writes only when the value is not already "false". Keeping an existing backup stops
            // repeated applies from overwriting the original with "false".
            return new Change(!"false".equals(currentValue), "false", true,
                    backupPresent ? backupValue : currentValue);
        }

        // Restore the original value.
        if (backupPresent && "false".equals(currentValue)) {
            return new Change(true, backupValue, false, null);
        }

        // Nothing to restore: the current value is left alone.
        return new Change(false, currentValue, false, null);
    }

    /**
     * write says whether to store value. applied is true only when forcing for Mali. backup is
     * null unless forcing.
     */
    public static final class Change {
        public final boolean write;
        public final String value;
        public final boolean applied;
        public final String backup;

        Change(boolean write, String value, boolean applied, String backup) {
            this.write = write;
            this.value = value;
            this.applied = applied;
            this.backup = backup;
        }
    }
}
