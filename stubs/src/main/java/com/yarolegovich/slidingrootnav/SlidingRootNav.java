// Stand-in for com.yarolegovich.slidingrootnav.SlidingRootNav of SlidingRootNav: the handle on an
// injected side menu. Written for this project from its calls.
package com.yarolegovich.slidingrootnav;

public interface SlidingRootNav {
    boolean isMenuClosed();

    boolean isMenuOpened();

    void openMenu(boolean animated);

    void closeMenu(boolean animated);

    /** A locked menu cannot be dragged open or closed; open/close calls still work. */
    void setMenuLocked(boolean locked);
}
