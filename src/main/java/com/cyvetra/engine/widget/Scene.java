package com.cyvetra.engine.widget;

import com.cyvetra.engine.callback.Renderable;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.engine.ui.FocusController;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.ui.ViewNode;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Scene widget that holds child widgets, indexes them by id and name, and runs and draws a list of tasks.
 */
public class Scene extends TextItem implements Task {

    /**
     * Constructs a scene.
     */
    public Scene() {
        this((byte)0);
    }

    private Scene(byte unused) {
        // calls super class constructor for usable widget type
        super(7);
    }

    /**
     * A hashtable that maps widget ids and names to the registered widgets.
     */
    private final Hashtable itemsByKey = new Hashtable();

    private int trackId = -1;

    public boolean dirty4 = false;

    private String cacheName = "cache";
    private int typeId = -1;

    private Page pageOne;
    private Page pageTwo;
    private Page pageThree;
    protected Task updater;
    protected final LinkedList tasks;

    {
        updater = new SceneUpdater(this);
        tasks = new LinkedList();
    }

    /**
     * disposes all tasks or animation objects.
     */
    static void disposeTasks(LinkedList tasks) {
        for (int i = 0; i < tasks.size(); i++) {
            // process renderable instance/task
            Renderable task = (Renderable) tasks.get(i);
            if (task != null) {
                task.update();
            }
        }

        // clears the tasks
        tasks.clear();
    }

    /**
     * Attaches subview on this scene with specified link instance.
     */
    public final void attachTo(SlotLink slot, ViewNode parent) {
        // attaches the subview on this scene
        slot.attachSlot(this);
        // adds it to the parent after creation with view hierarchy
        if (parent != null)
            parent.addChild(slot, true);
    }

    @Override
    public final boolean execute(int progress) {
        return true;
    }

    @Override
    public final void onRemoved(int progress) {
        // removes scene from the view
        removeFromParent();
    }

    /**
     * Reads the state of the scene and its child widgets from the data input stream.
     */
    @Override
    public final void readState(DataInputStream in) throws IOException {
        typeId = in.readByte();
        // ids of the children kept as the three pages
        byte param0 = in.readByte();
        byte param1 = in.readByte();
        byte param2 = in.readByte();

        // sets the ID of widget
        widgetId = in.readUnsignedByte();

        // name property for the scene
        if (in.readBoolean()) {
            name = in.readUTF();
        }

        // creates all embedded widgets in this node
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            // reads controls
            Widget view = UiLoader.createControl(in.readUnsignedByte());
            view.readState(in);

            // keeps the children whose id matches one of the page ids
            if (param0 == view.widgetId)
                pageOne = (Page) view;
            else if (param1 == view.widgetId)
                pageTwo = (Page) view;
            else if (param2 == view.widgetId)
                pageThree = (Page) view;

            // widget is added at the end of embedded content
            addChild(view);
        }
    }

    @Override
    public final boolean isFocusable() {
        return false;
    }

    /**
     * sets the value passed to the task worker when this scene is scheduled.
     */
    public final void setTrackId(int id) {
        trackId = id;
    }

    /**
     * schedules this scene with the task worker if a track id is set.
     */
    @Override
    protected final void onDetached(Widget screen) {
        super.onDetached(screen);
        // if the scene has an associated track id
        if (trackId != -1) {
            TaskWorker.instance.scheduleWithDelay(this, 0, trackId);
        }
    }

    /**
     * Retrieve the specified view that is previously added to this scene
     */
    public final Widget findById(int id) {
        // searches id in the hashtable for matching view id
        Enumeration items = itemsByKey.elements();
        while (items.hasMoreElements()) {
            // gets the control for this id
            Widget view = (Widget) items.nextElement();
            // checks if the item's view id is valid
            if (view.widgetId == id)
                return view;
        }
        // no registered view has this id
        return null;
    }

    @Override
    public final void computeLayout(Widget parent) {
        // determines the bounds of the scene based on the parent container's region
        setBounds(parent.posX, parent.posY, parent.width, parent.height);
    }

    @Override
    public final void removeFromParent() {
        // removes from parent screen manager
        super.removeFromParent();
        // stops all task registered , no more callback required
        TaskWorker.instance.removeTask(updater);
        disposeTasks(tasks);
    }

    /**
     * registers the specified widget by id and name in the hash-table of this scene.
     */
    public final void addChild2(Widget child) {
        // adds the widget by its ID in the hash-table
        itemsByKey.put(new Integer(child.widgetId), child);
        // adds the widget by its NAME in the hash-table
        if (child.name != null)
            itemsByKey.put(child.name, child);
    }

    @Override
    public final void relayout() {
        super.relayout();
    }

    public final void clearDirty2() {
        dirty4 = false;
    }

    /**
     * Returns the focus controller of this scene.
     */
    @Override
    public final FocusController getHost() {
        // reference to the input handler
        return inputHandler;
    }

    /**
     * onDestroy() method to clean up scene properties.
     */
    @Override
    protected final void onDestroy() {
        // notifies the listener if the flag is set
        if (dirty4 == true)
            notifyListener();

        // removes the assigned timer to this scene
        TaskWorker.instance.removeTask(this);
    }

    // provides a handler for receiving input event from the toolkit
    private final FocusController inputHandler = new SceneInputListener(this, this);

    // renders the tasks relative to the scene position
    @Override
    public final void paint(ClippedBatch gr) {
        super.paint(gr);

        if (isShown()) {

            // translates the view
            int dx = posX;
            int dy = posY;
            gr.translate(dx, dy);

            // draws all run-able tasks and animations
            for (int i = 0; i < tasks.size(); i++) {
                // renders the task/animation on graphics
                Renderable task = (Renderable) tasks.get(i);
                if (task != null)
                    task.render(gr);
            }
            // move back to the graphics to absolute origin
            gr.translate(-dx, -dy);
        }
    }
}
