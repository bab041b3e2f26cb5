/*
 * Fixed pixel sizes and zoom limits used by the canvas layout, all compile-time constants with no
 * state or behaviour.
 */
package com.daltedex.maid.client;

/** Shared layout dimensions and zoom limits for the canvas. */
final class CanvasMetrics {
    static final int PORT = 7;
    static final int NODE_HEADER_H = 19;
    static final int COMPACT_HEADER_H = 17;
    static final int COMPACT_PORT_SPACING = 10;
    /**
     * Derived from the compact header height, so 17 + 5 gives 22 and the value moves with
     * COMPACT_HEADER_H if that changes.
     */
    static final int COMPACT_PORT_FIRST_Y = COMPACT_HEADER_H + 5;
    static final int COMPACT_PORT_BOTTOM = 5;
    static final int COMPACT_MIN_SCREEN_WIDTH = 44;
    static final int COMPACT_TITLE_INSET = 4;
    static final int CASE_ROW_HEIGHT = 19;
    static final int CASE_FIELD_HEIGHT = 16;
    static final int CASE_ADD_HEIGHT = 15;
    static final int CASE_ADD_GAP = 3;
    static final int CASE_BOTTOM_PADDING = 5;
    static final double MIN_ZOOM = 0.1;
    static final double MAX_ZOOM = 2.5;
    static final double CONTENT_ZOOM_THRESHOLD = 0.45;
    static final double PLATE_SCREEN_LINE = 12.0;
    static final double MIN_PLATE_SCREEN_LINE = 7.0;

    private CanvasMetrics() {
    }
}
