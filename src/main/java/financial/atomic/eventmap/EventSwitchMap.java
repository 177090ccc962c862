/*
 * Builds, once when the class loads, a table from Transact.Event ordinals to the case numbers 1 to
 * 8, so a switch can branch on fixed ints.
 */
package financial.atomic.eventmap;

import financial.atomic.transact.Transact;

public abstract class EventSwitchMap {

    public static final int[] $EnumSwitchMapping$0;

    static {
        // The table is sized to the enum's current length, and ordinals left unset stay 0, which
        // no case uses.
        int[] mapping = new int[Transact.Event.values().length];
        // Each entry has its own catch, so a constant absent at run time skips only that entry.
        try {
            mapping[Transact.Event.CLOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Transact.Event.INTERACTION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Transact.Event.OPEN_URL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Transact.Event.DATA_REQUEST.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Transact.Event.FINISH.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Transact.Event.LAUNCH.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Transact.Event.TASK_STATUS_UPDATE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Transact.Event.AUTH_STATUS_UPDATE.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = mapping;
    }

}
