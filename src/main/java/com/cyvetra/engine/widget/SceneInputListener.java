/*
 * Ties a FocusController, rooted at the given widget, to the one scene it keeps for callers.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.ui.FocusController;

/**
 * Focus controller of a scene.
 */
final class SceneInputListener extends FocusController {
    final Scene scene;

    SceneInputListener(Scene scene, Widget root) {
        super(root, true);
        this.scene = scene;
    }
}
