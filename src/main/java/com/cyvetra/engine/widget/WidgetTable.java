/*
 * Holds the name tables Widget reaches by implementing this interface: attribute names matched by
 * fixed position in getProperty and refreshValue, and tag names chosen by a widget's numeric type.
 */
package com.cyvetra.engine.widget;

public interface WidgetTable {
    /**
     * Widget reads entries 0, 1, 9 and 10 by position, so reordering this array changes which
     * names getProperty answers to.
     */
    public static final String[] attributeNames = new String[]{
        "id", "name", "src", "image","seled","value","text","fcusd","visible","datapd","fcuswt","amodel","action"};

    /**
     * A widget's type is its index here, so entries must keep their positions.
     */
    public static final String[] tagNames = new String[]{
    "widget", "text", "textfield", "textarea","button","listitem","list",
            "popupbox","pattern","animation","desktop","screen","action","line",
            "rect","chip","label","menu","menupopup","inline","scrollbar","menuitem",
            "checkbox","tabitem","tabitembutton","tabfolder","scrollpane","radiobutton",
            "radiogroup","gauge","window","dnd","roulette", "circle"
    };

    /**
     * Runs parallel to tagNames index by index, as the trailing comments show; one class may serve
     * several tags, such as StyledBox at 13, 14 and 33.
     */
    public static final Class[] widgetClasses = new Class[]{
            Widget.class,//widget
            TextElement.class,//text
            EditField.class,//textfield
            ReflowText.class,//textarea
            PaddedWidget.class,//button
            ContainerCell.class,//listitem
            FlowContainer.class,//list
            Scene.class,//popupbox
            TextLabel2.class,//pattern
            TextWidget.class,//animation
            ScreenManager.class,//desktop
            Screen.class,//screen
            TextItem.class,//action
            StyledBox.class,//line
            StyledBox.class,//rect
            TiledImage.class,//chip
            TextLabel.class,//label
            Page.class,//menu
            PageFrame.class,//menupopup
            SlotLink.class,//inline
            ScrollBar.class,//scrollbar
            Screen2.class,//menuitem
            EmptyWidget.class,//checkbox
            TabItem.class,//tabitem
            TabButton.class,//tabitembutton
            TabFolder.class,//tabfolder
            ScrollPane.class,//scrollpane
            Option.class,//radiobutton
            SelectionGroup.class,//radiogroup
            ProgressBar.class,//gauge
            Layer.class,//window
            SwitchWidget.class,//dnd
            LoadableNode.class,//roulette
            StyledBox.class//circle
    };


}
