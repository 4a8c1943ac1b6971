/*
 * Plain holder of a category's numeric id, title and color text, with one getter and one setter
 * per field and no checks on the values set.
 */
package com.maven.mavenflip.model;

public class Category {
    private int categoryId;
    private String title;
    private String color;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
