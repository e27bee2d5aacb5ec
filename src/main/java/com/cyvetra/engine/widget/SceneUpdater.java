package com.cyvetra.engine.widget;

import com.cyvetra.engine.callback.Renderable;
import com.cyvetra.engine.task.Task;

/**
 * Task that removes finished tasks of a scene.
 */
final class SceneUpdater implements Task {
    final Scene scene;

    SceneUpdater(Scene scene) {
        this.scene = scene;
    }

    @Override
    public final boolean execute(int progress) {

        Scene scene = this.scene;

        // removes the finished tasks
        for (int i = 0; i < scene.tasks.size(); i++) {
            // process renderable instance/task
            Renderable task = (Renderable) scene.tasks.get(i);
            if (task != null) {
                // if the task has finished
                if (task.isFinished()) {
                    // removes from the list of tasks
                    scene.tasks.remove(task);

                    task.update();
                    i--;
                }
            }
        }

        // done once no task is left
        return scene.tasks.size() == 0;
    }

    @Override
    public final void onRemoved(int progress) {
        Scene scene = this.scene;

        // unregister all timers and animations
        Scene.disposeTasks(scene.tasks);
    }
}
