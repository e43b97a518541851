package partisan.weforge.xyz.pulse;

/**
 * One of ServiceAdapter's callbacks: the reordered list, the entry to edit or the view holder to
 * drag.
 */
public interface ItemCallback {
    /**
     * The argument's type depends on which callback this is; receivers cast it.
     */
    void invoke(Object item);
}
