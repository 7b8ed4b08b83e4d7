package widget;

/**
 * Implemented by a parent view that gives the hint of the editors inside it.
 */
public interface HintProvider {
    /**
     * Given to editors nested inside this view, also below plain intermediate layouts.
     */
    CharSequence getHint();
}
