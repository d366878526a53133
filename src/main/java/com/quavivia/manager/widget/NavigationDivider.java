/*
 * A navigation entry with zero label and icon ids and an empty fragment name.
 */
package com.quavivia.manager.widget;

public class NavigationDivider extends NavigationItem {

    public NavigationDivider() {
        super(0, 0, "");
    }

}
