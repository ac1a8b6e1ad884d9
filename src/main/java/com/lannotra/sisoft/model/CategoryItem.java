/*
 * Pair of an integer code and a label with no setters, so values are fixed after construction; the
 * no-argument form gives code 0 and an empty label.
 */
package com.lannotra.sisoft.model;

public class CategoryItem {
    private int code = 0;
    private String label = "";

    public CategoryItem() {
    }

    public CategoryItem(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
