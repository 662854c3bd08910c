/*
 * Maps each lozenge colour constant to a fixed style keyword, which getStyle returns.
 */
package de.priritor.reconfigure.helpers;

public enum LozengeStyle {
    GREEN("success"),
    RED("removed"),
    PURPLE("new"),
    ORANGE("moved"),
    GREY("bold");

    private final String style;

    LozengeStyle(String style) {
        this.style = style;
    }

    public String getStyle() {
        return style;
    }
}
