// Stand-in for the mod menu's Menu (not here): it keeps the icon it was made with.
package com.android.support;

public class Menu {
    private final String icon;

    public Menu(String icon) {
        this.icon = icon;
    }

    public String Icon() {
        return icon;
    }
}
