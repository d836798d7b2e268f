/*
 * A holder for a wallpaper category: two text fields filled by JSON parsing. typeCode identifies
 * the category and typeName is its label.
 */
package com.velrimex.barrage.bean;

/**
 * One wallpaper category the server lists.
 */
public class ImageTypes {
    private String typeCode;
    private String typeName;

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
