/*
 * Holds the per-screen flags and title that a fragment fills in its constructor and that
 * BaseFragment.onResume applies to the host's toolbar, drawer and navigation menu. Every setter
 * returns the same instance, so calls chain, as in
 * setToolBar(true).setBackArrow(true).setTitle(id). Unset fields keep the Java defaults (false, 0,
 * null), except colorFrame and fitsSystemWindows.
 */
package ru.lorlalor.core.activity;

import ru.lorlalor.core.R;

public class ActivitySettings {
    private boolean leftMenu;
    private boolean coder;
    private boolean toolBar;
    private boolean backArrow;
    private int idMenu;
    private String title;
    private int idString;
    private boolean disablerScroll;
    private boolean tabLayout;
    /**
     * Defaults to the c_prime colour resource id, not to a resolved colour value.
     */
    private int colorFrame = R.color.c_prime;
    private boolean toolbarShadow;
    /**
     * True by default; while it holds, BaseFragment pads the drawer header by the status bar
     * height on Lollipop and later.
     */
    private boolean fitsSystemWindows = true;

    public boolean isFitsSystemWindows()
    {
        return fitsSystemWindows;
    }

    public ActivitySettings setFitsSystemWindows(boolean fitsSystemWindows)
    {
        this.fitsSystemWindows = fitsSystemWindows;
        return this;
    }

    public int getColorFrame() {
        return colorFrame;
    }

    public ActivitySettings setColorFrame(int colorFrame) {
        this.colorFrame = colorFrame;
        return this;
    }

    public boolean isToolbarShadow() {
        return toolbarShadow;
    }

    public ActivitySettings setToolbarShadow(boolean toolbarShadow) {
        this.toolbarShadow = toolbarShadow;
        return this;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stores only the resource id and keeps any earlier text in title. BaseFragment prefers
     * non-empty text, so setTitle("A") followed by setTitle(id) still shows A.
     */
    public ActivitySettings setTitle(int idString) {
        this.idString = idString;
        return this;
    }

    public ActivitySettings setTitle(String title) {
        this.title = title;
        // -1 marks a text title. BaseFragment shows a resource id only when it is above 0, so a
        // null or empty text here falls back to the empty app title.
        this.idString = -1;
        return this;
    }

    public int getIdMenu() {
        return idMenu;
    }

    public ActivitySettings setIdMenu(int idMenu) {
        this.idMenu = idMenu;
        return this;
    }

    public int getIdString() {
        return idString;
    }

    public boolean isBackArrow() {
        return backArrow;
    }

    public ActivitySettings setBackArrow(boolean backArrow) {
        this.backArrow = backArrow;
        return this;
    }

    public boolean isDisablerScroll() {
        return disablerScroll;
    }

    public ActivitySettings setDisablerScroll(boolean disablerScroll) {
        this.disablerScroll = disablerScroll;
        return this;
    }

    public boolean isCoder() {
        return coder;
    }

    public ActivitySettings setCoder(boolean coder) {
        this.coder = coder;
        return this;
    }

    public boolean isTabLayout() {
        return tabLayout;
    }

    public ActivitySettings setTabLayout(boolean tabLayout) {
        this.tabLayout = tabLayout;
        return this;
    }

    public boolean isLeftMenu() {
        return leftMenu;
    }

    public ActivitySettings setLeftMenu(boolean leftMenu) {
        this.leftMenu = leftMenu;
        return this;
    }

    public boolean isToolBar() {
        return toolBar;
    }

    public ActivitySettings setToolBar(boolean toolBar) {
        this.toolBar = toolBar;
        return this;
    }
}
