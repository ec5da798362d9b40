/*
 * Declares calls to set an expanded state and report animation end.
 */
package com.briratec.app.tiles;

public interface Expandable {

    void setIsExpanded(boolean isExpanded);

    void onAnimationEnd(boolean isExpanded);

}
