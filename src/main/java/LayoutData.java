/**
 * Six integer screen positions kept as one shared constant table.
 */
interface LayoutData {
    static final int[] SCREEN_POSITION = {118, 190, 265, 85, 170, 90};
}
