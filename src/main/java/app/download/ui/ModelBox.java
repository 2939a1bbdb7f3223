/*
 * Singleton with no state of its own: each call goes straight to TaskModelBox, so this view and
 * the box share one store.
 */
package app.download.ui;

import app.download.action.DownloadAction;

/**
 * ui.DownloadTask's view of TaskModelBox: an ad's TaskModel and its actions.
 */
public class ModelBox {
    private static final ModelBox INSTANCE = new ModelBox();

    public static ModelBox getInstance() {
        return INSTANCE;
    }

    public TaskModel getModel(long id) {
        // Returns the box's task params for the id, typed as a TaskModel.
        return TaskModelBox.getInstance().getTaskParams(id);
    }

    public DownloadAction getAction(long id) {
        return TaskModelBox.getInstance().getAction(id);
    }

    public void addAction(DownloadAction action) {
        TaskModelBox.getInstance().addAction(action);
    }
}
